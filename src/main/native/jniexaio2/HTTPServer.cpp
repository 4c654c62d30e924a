// Natives of exa.io2.HTTPServer: accepts ServerHTTPConnection objects.
#include "net.h"
#include "exa_io2_HTTPServer.h"

using namespace io2;

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_HTTPServer_init(JNIEnv* env, jobject self, jstring address, jint backlog, jboolean ssl) {
    guard(env, [&] { gni::setObject(env, self, new Listener(gni::toString(env, address), backlog, ssl)); });
}

// timeout as for Listener::accept, the time-outs of the connection.
JNIEXPORT jobject JNICALL Java_exa_io2_HTTPServer_accept(JNIEnv* env, jobject self, jint timeout, jlong) {
    return guard(env, [&]() -> jobject {
        auto c = std::make_unique<HTTPConn>(false);
        c->sock = Listener::of(env, self)->accept(timeout);
        jobject conn = newJava(env, "exa/io2/ServerHTTPConnection", "()V");
        gni::setObject(env, conn, c.release());
        return conn;
    });
}

JNIEXPORT jint JNICALL Java_exa_io2_HTTPServer_port(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jint(Listener::of(env, self)->port()); });
}

JNIEXPORT jstring JNICALL Java_exa_io2_HTTPServer_address(JNIEnv* env, jobject self) {
    return guard(env, [&] {
        return gni::toJava(env, Listener::of(env, self)->host());
    });
}

}
