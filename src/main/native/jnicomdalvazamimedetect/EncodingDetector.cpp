// Natives of EncodingDetector: uchardet, whose detector the Java object keeps from its first detect()
// until close().
#include "mimedb.h"
#include "com_dalvaza_mimedetect_EncodingDetector.h"

#include <uchardet/uchardet.h>

using namespace mimedetect;

namespace {

struct Detector : gni::Object {
    uchardet_t u = uchardet_new();
    ~Detector() { uchardet_delete(u); }
};

jstring detect(JNIEnv* env, jobject self, const Bytes& b) {
    Detector* d = gni::get<Detector>(env, self);
    if (d == nullptr) {
        d = new Detector();
        gni::setObject(env, self, d);
    }
    uchardet_reset(d->u);
    if (uchardet_handle_data(d->u, b.p, b.n) != 0) return nullptr;
    uchardet_data_end(d->u);
    std::string charset = uchardet_get_charset(d->u);
    return charset.empty() ? nullptr : gni::toJava(env, charset);
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL Java_com_dalvaza_mimedetect_EncodingDetector_detect(JNIEnv* env, jobject self, jbyteArray buffer) {
    jstring r = nullptr;
    guard(env, [&] { r = detect(env, self, fromArray(env, buffer)); });
    return r;
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_mimedetect_EncodingDetector_detectByteBuffer(JNIEnv* env, jobject self, jobject buf) {
    jstring r = nullptr;
    guard(env, [&] { r = detect(env, self, fromByteBuffer(env, buf)); });
    return r;
}

JNIEXPORT void JNICALL Java_com_dalvaza_mimedetect_EncodingDetector_close(JNIEnv* env, jobject self) {
    delete gni::get<Detector>(env, self);
    gni::setObject(env, self, nullptr);
}

}
