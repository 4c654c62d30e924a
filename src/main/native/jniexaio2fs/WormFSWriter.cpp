// exa.io2.fs.WormFSWriter and its WormFSByteWriter, which borrows the writer's wormfs::NewFile.
#include "wormfs.h"
#include "exa_io2_fs_WormFSByteWriter.h"
#include "exa_io2_fs_WormFSWriter.h"

using namespace io2;

namespace {

wormfs::NewFile* file(JNIEnv* env, jobject o) {
    wormfs::NewFile* f = o ? dynamic_cast<wormfs::NewFile*>(gni::getObject(env, o)) : nullptr;
    if (f == nullptr) throw Error("WormFSWriter is closed");
    return f;
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL Java_exa_io2_fs_WormFSWriter_getPath(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jstring { return gni::toJava(env, file(env, self)->path); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSWriter_flush(JNIEnv* env, jobject self) {
    guard(env, [&] { file(env, self)->flush(true); });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_WormFSWriter_tell(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jlong { return file(env, self)->tell(); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSWriter_closeNative(JNIEnv* env, jobject self) {
    guard(env, [&] { file(env, self)->finish(); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSByteWriter_init(JNIEnv* env, jobject self, jobject wr) {
    guard(env, [&] { gni::setObject(env, self, file(env, wr)); });
}

}  // extern "C"
