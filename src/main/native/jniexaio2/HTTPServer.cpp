// Natives of exa.io2.HTTPServer: accepts ServerHTTPConnection objects.
#include "net.h"
#include "exa_io2_HTTPServer.h"

using namespace io2;

static Listener* listener(JNIEnv* env, jobject self) {
    auto* l = dynamic_cast<Listener*>(gni::getObject(env, self));
    if (l == nullptr) throw Error("server is closed");
    return l;
}

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_HTTPServer_init(JNIEnv* env, jobject self, jstring address, jint backlog, jboolean ssl) {
    guard(env, [&] { gni::setObject(env, self, new Listener(gni::toString(env, address), backlog, ssl)); });
}

// timeout (ms): how long to wait for a client, and the time-outs of its connection; -1 blocks;
// -2 waits one second (so that a serving loop checks for its end) and leaves the connection's.
// A failed TLS handshake is a time-out too: the loop goes on with the next client.
JNIEXPORT jobject JNICALL Java_exa_io2_HTTPServer_accept(JNIEnv* env, jobject self, jint timeout, jlong) {
    return guard(env, [&]() -> jobject {
        Listener* l = listener(env, self);
        auto c = std::make_unique<HTTPConn>(false);
        c->sock = l->accept(timeout == -2 ? 1000 : timeout);
        if (timeout >= -1) c->sock->readTimeout = c->sock->writeTimeout = timeout;
        if (l->ssl) {
            try {
                c->sock->startSSL(true);
            } catch (const Error& e) {
                throw Error(std::string("TLS handshake failed: ") + e.what(), "java/net/SocketTimeoutException");
            }
        }
        jobject conn = newJava(env, "exa/io2/ServerHTTPConnection", "()V");
        gni::setObject(env, conn, c.release());
        return conn;
    });
}

JNIEXPORT jint JNICALL Java_exa_io2_HTTPServer_port(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jint(listener(env, self)->port()); });
}

JNIEXPORT jstring JNICALL Java_exa_io2_HTTPServer_address(JNIEnv* env, jobject self) {
    return guard(env, [&] {
        std::string a = listener(env, self)->address();
        a = a.substr(0, a.rfind(':'));
        if (a.size() > 2 && a.front() == '[') a = a.substr(1, a.size() - 2);
        return gni::toJava(env, a);
    });
}

}
