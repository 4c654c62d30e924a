// The StrBTree leaf codecs: whole leaves through the FastLZ, GZIP, LCS and LZ4 codecs of libjniexaio2
// (the stream formats of exa.io2's FastLZWriter, GZipWriter, LCSWriter and LZ4Writer).
#include "../jniexaio2/io2.h"
#include "com_dalvaza_ds_FastLZStrBTreeLeafCompress.h"
#include "com_dalvaza_ds_GZIPStrBTreeLeafCompress.h"
#include "com_dalvaza_ds_LCSStrBTreeLeafCompress.h"
#include "com_dalvaza_ds_LZ4StrBTreeLeafCompress.h"
#include "com_dalvaza_ds_StrBTreeLeafCompressInterface.h"

namespace {

class Codec : public gni::Object {
public:
    explicit Codec(const char* name) : name(name) {}
    std::string name;
};

template <class F> jbyteArray run(JNIEnv* env, jobject self, jbyteArray data, F f) {
    return io2::guard(env, [&]() -> jbyteArray {
        auto* c = static_cast<Codec*>(gni::getObject(env, self));
        if (c == nullptr) throw io2::Error("codec is closed", "java/lang/IllegalStateException");
        if (data == nullptr) throw io2::Error("null data", "java/lang/NullPointerException");
        std::vector<char> in = gni::toBytes(env, data);
        try {
            std::string out = f(c->name, in.data(), in.size());
            return gni::toJava(env, out.data(), out.size());
        } catch (const io2::Error& e) {  // corrupt data: compress and decompress declare no exception
            throw io2::Error(e.what(), "java/lang/IllegalArgumentException");
        }
    });
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_ds_FastLZStrBTreeLeafCompress_init(JNIEnv* env, jobject self) {
    gni::setObject(env, self, new Codec("fastlz"));
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_GZIPStrBTreeLeafCompress_init(JNIEnv* env, jobject self) {
    gni::setObject(env, self, new Codec("gzip"));
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_LCSStrBTreeLeafCompress_init(JNIEnv* env, jobject self) {
    gni::setObject(env, self, new Codec("lcs"));
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_LZ4StrBTreeLeafCompress_init(JNIEnv* env, jobject self) {
    gni::setObject(env, self, new Codec("lz4"));
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_StrBTreeLeafCompressInterface_compress(JNIEnv* env, jobject self, jbyteArray data) {
    return run(env, self, data, io2::compressBuffer);
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_StrBTreeLeafCompressInterface_decompress(JNIEnv* env, jobject self, jbyteArray data) {
    return run(env, self, data, io2::decompressBuffer);
}

}  // extern "C"
