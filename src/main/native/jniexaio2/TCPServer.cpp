// Natives of exa.io2.TCPServer: accepts Channel objects (ChannelByteReader).
#include "net.h"
#include "exa_io2_TCPServer.h"

using namespace io2;

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_TCPServer_init(JNIEnv* env, jobject self, jstring address, jint backlog, jboolean ssl) {
    guard(env, [&] { gni::setObject(env, self, new Listener(gni::toString(env, address), backlog, ssl)); });
}

// timeout as for Listener::accept; the channel reads with bufferSize bytes of buffer.
JNIEXPORT jobject JNICALL Java_exa_io2_TCPServer_accept(JNIEnv* env, jobject self, jint timeout, jlong bufferSize) {
    return guard(env, [&]() -> jobject {
        std::shared_ptr<Socket> sock = Listener::of(env, self)->accept(timeout);
        jobject channel = newJava(env, "exa/io2/ChannelByteReader", "(J)V", bufferSize);
        dynamic_cast<SocketHolder*>(gni::getObject(env, channel))->sock = sock;
        return channel;
    });
}

JNIEXPORT jint JNICALL Java_exa_io2_TCPServer_port(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jint(Listener::of(env, self)->port()); });
}

JNIEXPORT jstring JNICALL Java_exa_io2_TCPServer_address(JNIEnv* env, jobject self) {
    return guard(env, [&] {
        return gni::toJava(env, Listener::of(env, self)->host());
    });
}

}
