// exa.io2.fs.WormFSReaderInternal owns the wormfs::OpenFile of a file opened for reading; its
// WormFSReader borrows it and is cleared when the file closes.
#include "wormfs.h"
#include "exa_io2_fs_WormFSReader.h"
#include "exa_io2_fs_WormFSReaderInternal.h"

using namespace io2;

namespace {

wormfs::OpenFile* file(JNIEnv* env, jobject o) {
    wormfs::OpenFile* f = o ? dynamic_cast<wormfs::OpenFile*>(gni::getObject(env, o)) : nullptr;
    if (f == nullptr) throw Error("WormFSReaderInternal is closed");
    return f;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSReader_init(JNIEnv* env, jobject self, jobject internal) {
    guard(env, [&] {
        wormfs::OpenFile* r = file(env, internal);
        if (r->proxy) env->DeleteWeakGlobalRef(r->proxy);
        r->proxy = env->NewWeakGlobalRef(self);
        gni::setObject(env, self, r);
    });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSReaderInternal_closeNative(JNIEnv* env, jobject self) {
    guard(env, [&] { file(env, self)->release(env); });
}

}  // extern "C"
