// exa.io2.fs.BaseWormFS: the read-only flag and the visibility of the backend's files.
#include "wormfs.h"
#include "exa_io2_fs_BaseWormFS.h"

using namespace io2;

extern "C" {

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_BaseWormFS_isReadOnly(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jboolean { return wormfs::fs(env, self)->readOnly; });
}

JNIEXPORT jint JNICALL Java_exa_io2_fs_BaseWormFS_getVisibilityId(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jint { return wormfs::fs(env, self)->visibility(); });
}

}  // extern "C"
