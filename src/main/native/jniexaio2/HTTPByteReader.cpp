// Natives of exa.io2.HTTPByteReader: the body of the message an HTTPConnection receives.
#include "net.h"
#include "exa_io2_HTTPByteReader.h"

using namespace io2;

extern "C" JNIEXPORT void JNICALL Java_exa_io2_HTTPByteReader_init(JNIEnv* env, jobject self, jobject conn, jlong bufferSize) {
    guard(env, [&] { gni::setObject(env, self, new HTTPBodyReader(httpConn(env, conn), bufferSize)); });
}
