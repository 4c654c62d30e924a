// Natives of exa.io2.HTTPByteWriter: the body of the message an HTTPConnection sends.
#include "net.h"
#include "exa_io2_HTTPByteWriter.h"

using namespace io2;

extern "C" JNIEXPORT void JNICALL Java_exa_io2_HTTPByteWriter_init(JNIEnv* env, jobject self, jobject conn, jlong bufferSize) {
    guard(env, [&] { gni::setObject(env, self, new HTTPBodyWriter(httpConn(env, conn), bufferSize)); });
}
