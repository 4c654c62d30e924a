// Natives of exa.io2.ChannelByteWriter: a TCP (or TLS) socket written as a ByteWriter.
#include "Channel.h"
#include "exa_io2_ChannelByteWriter.h"

using namespace io2;

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_ChannelByteWriter_init(JNIEnv* env, jobject self, jlong len) {
    guard(env, [&] { gni::setObject(env, self, new ChannelWriter(len)); });
}

// The writer shares the socket of the reader.
JNIEXPORT void JNICALL Java_exa_io2_ChannelByteWriter_initFromReader(JNIEnv* env, jobject self, jobject reader, jlong len) {
    guard(env, [&] {
        auto* w = dynamic_cast<ChannelReader*>(gni::getObject(env, reader));
        if (w == nullptr) throw Error("reader is closed");
        auto* n = new ChannelWriter(len);
        n->sock = w->sock;
        gni::setObject(env, self, n);
    });
}

CHANNEL_NATIVES(ChannelByteWriter)

}
