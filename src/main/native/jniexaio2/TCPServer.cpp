// Natives of exa.io2.TCPServer: accepts Channel objects (ChannelByteReader).
#include "net.h"
#include "exa_io2_TCPServer.h"

using namespace io2;

static Listener* listener(JNIEnv* env, jobject self) {
    auto* l = dynamic_cast<Listener*>(gni::getObject(env, self));
    if (l == nullptr) throw Error("server is closed");
    return l;
}

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_TCPServer_init(JNIEnv* env, jobject self, jstring address, jint backlog, jboolean ssl) {
    guard(env, [&] { gni::setObject(env, self, new Listener(gni::toString(env, address), backlog, ssl)); });
}

// timeout as for HTTPServer.accept; the channel reads with bufferSize bytes of buffer.
JNIEXPORT jobject JNICALL Java_exa_io2_TCPServer_accept(JNIEnv* env, jobject self, jint timeout, jlong bufferSize) {
    return guard(env, [&]() -> jobject {
        Listener* l = listener(env, self);
        std::shared_ptr<Socket> sock = l->accept(timeout == -2 ? 1000 : timeout);
        if (timeout >= -1) sock->readTimeout = sock->writeTimeout = timeout;
        if (l->ssl) {
            try {
                sock->startSSL(true);
            } catch (const Error& e) {
                throw Error(std::string("TLS handshake failed: ") + e.what(), "java/net/SocketTimeoutException");
            }
        }
        jobject channel = newJava(env, "exa/io2/ChannelByteReader", "(J)V", bufferSize);
        dynamic_cast<SocketHolder*>(gni::getObject(env, channel))->sock = sock;
        return channel;
    });
}

JNIEXPORT jint JNICALL Java_exa_io2_TCPServer_port(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jint(listener(env, self)->port()); });
}

JNIEXPORT jstring JNICALL Java_exa_io2_TCPServer_address(JNIEnv* env, jobject self) {
    return guard(env, [&] {
        std::string a = listener(env, self)->address();
        a = a.substr(0, a.rfind(':'));
        if (a.size() > 2 && a.front() == '[') a = a.substr(1, a.size() - 2);
        return gni::toJava(env, a);
    });
}

}
