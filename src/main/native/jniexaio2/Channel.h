// The natives that ChannelByteReader and ChannelByteWriter share (they declare the same Channel
// members): CHANNEL_NATIVES(ChannelByteReader) defines them for one class.
#ifndef EXA_IO2_CHANNEL_H
#define EXA_IO2_CHANNEL_H

#include "net.h"

#define CHANNEL_TIMEOUT(C, Name, field)                                                                  \
    JNIEXPORT jint JNICALL Java_exa_io2_##C##_get##Name(JNIEnv* env, jobject self) {                     \
        return guard(env, [&] { return jint(socketOf(env, self)->field); });                              \
    }                                                                                                     \
    JNIEXPORT jint JNICALL Java_exa_io2_##C##_set##Name(JNIEnv* env, jobject self, jint t) {             \
        return guard(env, [&] { Socket* s = socketOf(env, self); jint old = s->field; s->field = t; return old; }); \
    }

#define CHANNEL_NATIVES(C)                                                                               \
    CHANNEL_TIMEOUT(C, ConnectTimeout, connectTimeout)                                                   \
    CHANNEL_TIMEOUT(C, ReadTimeout, readTimeout)                                                         \
    CHANNEL_TIMEOUT(C, WriteTimeout, writeTimeout)                                                       \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_connect(JNIEnv* env, jobject self, jstring url) {           \
        guard(env, [&] { socketOf(env, self)->connect(gni::toString(env, url)); });                       \
    }                                                                                                     \
    JNIEXPORT jstring JNICALL Java_exa_io2_##C##_remoteAddress(JNIEnv* env, jobject self) {               \
        return guard(env, [&] { return gni::toJava(env, socketOf(env, self)->address(false)); });          \
    }                                                                                                     \
    JNIEXPORT jstring JNICALL Java_exa_io2_##C##_localAddress(JNIEnv* env, jobject self) {                \
        return guard(env, [&] { return gni::toJava(env, socketOf(env, self)->address(true)); });           \
    }                                                                                                     \
    JNIEXPORT jboolean JNICALL Java_exa_io2_##C##_isConnected(JNIEnv* env, jobject self) {                \
        auto* h = dynamic_cast<SocketHolder*>(gni::getObject(env, self));                                 \
        return h != nullptr && h->sock->connected();                                                      \
    }                                                                                                     \
    SSL_NATIVES(C)                                                                                        \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_enableSSL(JNIEnv* env, jobject self, jboolean client) {     \
        guard(env, [&] { socketOf(env, self)->startSSL(!client); });                                      \
    }                                                                                                     \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_setRateLimit(JNIEnv* env, jobject self, jlong bps) {        \
        guard(env, [&] { socketOf(env, self)->rateLimit = bps; });                                        \
    }

// The SSL members of Connection, also those of HTTPConnection (but enableSSL).
#define SSL_NATIVES(C)                                                                                    \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_disableSSL(JNIEnv* env, jobject self) {                     \
        guard(env, [&] { socketOf(env, self)->stopSSL(); });                                              \
    }                                                                                                     \
    JNIEXPORT jboolean JNICALL Java_exa_io2_##C##_isSSL(JNIEnv* env, jobject self) {                      \
        return guard(env, [&] { return jboolean(socketOf(env, self)->ssl != nullptr); });                 \
    }                                                                                                     \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_sslLoadServerCertificate(JNIEnv* env, jobject self, jstring p) { \
        guard(env, [&] { socketOf(env, self)->serverCert = gni::toString(env, p); });                     \
    }                                                                                                     \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_sslLoadClientCertificate(JNIEnv* env, jobject self, jstring p) { \
        guard(env, [&] { socketOf(env, self)->clientCert = gni::toString(env, p); });                     \
    }                                                                                                     \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_sslRequireCertificate(JNIEnv* env, jobject self, jboolean on) { \
        guard(env, [&] { socketOf(env, self)->requireCert = on; });                                       \
    }                                                                                                     \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_sslSetVerifyCertificatePath(JNIEnv* env, jobject self, jstring p) { \
        guard(env, [&] { socketOf(env, self)->verifyPath = gni::toString(env, p); });                     \
    }                                                                                                     \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_sslLoadDefaultServerCertificate(JNIEnv* env, jclass, jstring p) { \
        guard(env, [&] { Socket::defaultServerCert = gni::toString(env, p); });                           \
    }                                                                                                     \
    JNIEXPORT void JNICALL Java_exa_io2_##C##_sslLoadDefaultClientCertificate(JNIEnv* env, jclass, jstring p) { \
        guard(env, [&] { Socket::defaultClientCert = gni::toString(env, p); });                           \
    }

#endif
