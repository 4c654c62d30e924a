// Natives of exa.io2.ChannelByteReader: a TCP (or TLS) socket read as a ByteReader.
#include "Channel.h"
#include "exa_io2_ChannelByteReader.h"

using namespace io2;

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_ChannelByteReader_init(JNIEnv* env, jobject self, jlong len) {
    guard(env, [&] { gni::setObject(env, self, new ChannelReader(len)); });
}

// The reader shares the socket of the writer.
JNIEXPORT void JNICALL Java_exa_io2_ChannelByteReader_initFromWriter(JNIEnv* env, jobject self, jobject writer, jlong len) {
    guard(env, [&] {
        auto* w = dynamic_cast<ChannelWriter*>(gni::getObject(env, writer));
        if (w == nullptr) throw Error("writer is closed");
        auto* r = new ChannelReader(len);
        r->sock = w->sock;
        gni::setObject(env, self, r);
    });
}

CHANNEL_NATIVES(ChannelByteReader)

}
