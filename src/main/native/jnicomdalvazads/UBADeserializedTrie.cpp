// The compiled trie (written by UBATrie/UBATST.compile): UBADeserializedTrieData loads it from a file
// or bytes, UBADeserializedTrie looks keys up by binary search, UBADeserializedTrieIterator walks it.
#include "ds.h"
#include "com_dalvaza_ds_UBADeserializedTrie.h"
#include "com_dalvaza_ds_UBADeserializedTrieData.h"
#include "com_dalvaza_ds_UBADeserializedTrieIterator.h"

#include <cstring>
#include <fstream>
#include <iterator>

using namespace ds;

namespace {

class TrieData : public gni::Object {
public:
    explicit TrieData(std::string bytes) : b(std::move(bytes)) {
        if (b.size() < 12 || b.compare(0, 8, "UBADTRIE") != 0 || (b.size() - 12) / 16 < le32(8))
            throw Error{"not a compiled trie", "java/lang/IllegalArgumentException"};
        n = le32(8);
        for (size_t i = 0; i < n; i++)
            if (size_t(le32(12 + 16 * i)) + le32(16 + 16 * i) > b.size() || size_t(le32(20 + 16 * i)) + le32(24 + 16 * i) > b.size())
                throw Error{"corrupt compiled trie", "java/lang/IllegalArgumentException"};
    }
    uint32_t le32(size_t at) const {
        uint32_t v = 0;
        for (int i = 0; i < 4; i++) v |= uint32_t(uint8_t(b[at + i])) << (8 * i);
        return v;
    }
    std::string key(size_t i) const { return b.substr(le32(12 + 16 * i), le32(16 + 16 * i)); }
    std::string value(size_t i) const { return b.substr(le32(20 + 16 * i), le32(24 + 16 * i)); }
    const std::string* find(const std::string& k, std::string& out) const {
        size_t lo = 0, hi = n;
        while (lo < hi) {
            size_t mid = (lo + hi) / 2;
            if (key(mid) < k) lo = mid + 1;
            else hi = mid;
        }
        if (lo == n || key(lo) != k) return nullptr;
        out = value(lo);
        return &out;
    }
    std::string b;
    size_t n;
};

// The deserialized trie keeps its data object alive through the Java reference; it holds the pointer.
class Trie : public gni::Object {
public:
    explicit Trie(const TrieData* d) : d(d) {}
    const TrieData* d;
};

class TrieCursor : public Cursor {
public:
    explicit TrieCursor(const TrieData* d) : d(d) {}
    bool next() override { return on = ++i < d->n; }
    std::string key() const override { return d->key(i); }
    std::string value() const override { return d->value(i); }

private:
    const TrieData* d;
    size_t i = size_t(-1);
};

const TrieData* trie(JNIEnv* env, jobject self) { return object<Trie>(env, self)->d; }

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBADeserializedTrieData_init(JNIEnv* env, jobject self, jstring path) {
    guard(env, [&] {
        std::string p = utf8(env, path);
        std::ifstream in(p, std::ios::binary);
        if (!in) throw Error{"cannot read " + p, "java/lang/IllegalArgumentException"};
        gni::setObject(env, self, new TrieData(std::string(std::istreambuf_iterator<char>(in), {})));
    });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBADeserializedTrieData_initWithBytes(JNIEnv* env, jobject self, jbyteArray bytesArray) {
    guard(env, [&] { gni::setObject(env, self, new TrieData(bytes(env, bytesArray))); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBADeserializedTrie_init(JNIEnv* env, jobject self, jobject data) {
    guard(env, [&] { gni::setObject(env, self, new Trie(object<TrieData>(env, data))); });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBADeserializedTrie_getEntry(JNIEnv* env, jobject self, jstring str) {
    return guard(env, [&] {
        std::string v;
        return trie(env, self)->find(utf8(env, str), v) ? toJava(env, v) : nullptr;
    });
}
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBADeserializedTrie_getEntryString(JNIEnv* env, jobject self, jstring str) {
    return guard(env, [&] {
        std::string v;
        return trie(env, self)->find(utf8(env, str), v) ? toJavaString(env, v) : nullptr;
    });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBADeserializedTrie_getEntryFP(JNIEnv* env, jobject self, jlong fp) {
    return guard(env, [&] {
        std::string v;
        return trie(env, self)->find(fpKey(fp), v) ? toJava(env, v) : nullptr;
    });
}
JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ds_UBADeserializedTrie_getEntryApprox(JNIEnv* env, jobject self, jstring str, jint n,
                                                                                      jfloat alpha, jfloat beta, jfloat gamma,
                                                                                      jfloat delta, jfloat epsilon) {
    return guard(env, [&] {
        const TrieData* d = trie(env, self);
        ApproxSearch search(utf8(env, str), beta, gamma, delta, epsilon);
        for (size_t i = 0; i < d->n; i++) search.add(d->key(i), d->value(i));
        return search.result(env, n, alpha);
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBADeserializedTrieIterator_init(JNIEnv* env, jobject self, jobject data) {
    guard(env, [&] { gni::setObject(env, self, new TrieCursor(object<TrieData>(env, data))); });
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_ds_UBADeserializedTrieIterator_next(JNIEnv* env, jobject self) { return cursorNext(env, self); }
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBADeserializedTrieIterator_getKey(JNIEnv* env, jobject self) {
    return cursorKey(env, self);
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBADeserializedTrieIterator_getValue(JNIEnv* env, jobject self) {
    return cursorValue(env, self);
}
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBADeserializedTrieIterator_getKeyString(JNIEnv* env, jobject self) {
    return cursorKeyString(env, self);
}
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBADeserializedTrieIterator_getValueString(JNIEnv* env, jobject self) {
    return cursorValueString(env, self);
}

}  // extern "C"
