// UBADictionary and its backends (UBAMap, UBATrie, UBATST), their prefix iterators, and UByteTrie.
#include "ds.h"
#include "com_dalvaza_ds_UBADictionary.h"
#include "com_dalvaza_ds_UBAMap.h"
#include "com_dalvaza_ds_UBAPrefixTSTIterator.h"
#include "com_dalvaza_ds_UBAPrefixTrieIterator.h"
#include "com_dalvaza_ds_UBATST.h"
#include "com_dalvaza_ds_UBATrie.h"
#include "com_dalvaza_ds_UByteTrie.h"

using namespace ds;

namespace {

Dictionary* dict(JNIEnv* env, jobject self) { return object<Dictionary>(env, self); }

// The entries of a sorted dictionary that start with a prefix.
class PrefixCursor : public Cursor {
public:
    PrefixCursor(const std::map<std::string, std::string>& m, const std::string& prefix) : m(m), prefix(prefix) {}
    bool next() override {
        it = started && it != m.end() ? std::next(it) : started ? it : m.lower_bound(prefix);
        started = true;
        return on = it != m.end() && it->first.compare(0, prefix.size(), prefix) == 0;
    }
    std::string key() const override { return it->first; }
    std::string value() const override { return it->second; }

private:
    const std::map<std::string, std::string>& m;
    std::string prefix;
    std::map<std::string, std::string>::const_iterator it;
    bool started = false;
};

void initPrefix(JNIEnv* env, jobject self, jobject dictionary, jstring prefix) {
    guard(env, [&] {
        auto* d = object<SortedDictionary>(env, dictionary);
        gni::setObject(env, self, new PrefixCursor(d->m, utf8(env, prefix)));
    });
}

jobjectArray approx(JNIEnv* env, const std::map<std::string, std::string>& m, jstring str, jint n, jfloat alpha, jfloat beta,
                    jfloat gamma, jfloat delta, jfloat epsilon) {
    ApproxSearch search(utf8(env, str), beta, gamma, delta, epsilon);
    for (const auto& e : m) search.add(e.first, e.second);
    return search.result(env, n, alpha);
}

// A byte for each key, and a default one for the others.
class ByteTrie : public gni::Object {
public:
    ByteTrie(jint estimated, jbyte dflt) : dflt(dflt) { m.reserve(size_t(std::max(estimated, 0))); }
    jbyte get(const std::string& key) const {
        auto it = m.find(key);
        return it == m.end() ? dflt : it->second;
    }
    std::unordered_map<std::string, jbyte> m;
    jbyte dflt;
};

}  // namespace

namespace ds {

jboolean cursorNext(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jboolean(object<Cursor>(env, self)->next()); });
}

template <class F> auto current(JNIEnv* env, jobject self, F f) -> decltype(f(nullptr)) {
    return guard(env, [&] {
        Cursor* c = object<Cursor>(env, self);
        if (!c->on) throw Error{"no current entry", "java/util/NoSuchElementException"};
        return f(c);
    });
}
jbyteArray cursorKey(JNIEnv* env, jobject self) { return current(env, self, [&](Cursor* c) { return toJava(env, c->key()); }); }
jbyteArray cursorValue(JNIEnv* env, jobject self) { return current(env, self, [&](Cursor* c) { return toJava(env, c->value()); }); }
jstring cursorKeyString(JNIEnv* env, jobject self) { return current(env, self, [&](Cursor* c) { return toJavaString(env, c->key()); }); }
jstring cursorValueString(JNIEnv* env, jobject self) {
    return current(env, self, [&](Cursor* c) { return toJavaString(env, c->value()); });
}

}  // namespace ds

extern "C" {

JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBADictionary_getEntry(JNIEnv* env, jobject self, jstring str) {
    return guard(env, [&] {
        const std::string* v = dict(env, self)->get(utf8(env, str));
        return v ? toJava(env, *v) : nullptr;
    });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBADictionary_setEntry(JNIEnv* env, jobject self, jstring str, jbyteArray value) {
    guard(env, [&] { dict(env, self)->set(utf8(env, str), bytes(env, value)); });
}
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBADictionary_getEntryString(JNIEnv* env, jobject self, jstring str) {
    return guard(env, [&] {
        const std::string* v = dict(env, self)->get(utf8(env, str));
        return v ? toJavaString(env, *v) : nullptr;
    });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBADictionary_clear(JNIEnv* env, jobject self) {
    guard(env, [&] { dict(env, self)->clear(); });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBADictionary_getEntryFP(JNIEnv* env, jobject self, jlong fp) {
    return guard(env, [&] {
        const std::string* v = dict(env, self)->get(fpKey(fp));
        return v ? toJava(env, *v) : nullptr;
    });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBADictionary_setEntryFP(JNIEnv* env, jobject self, jlong fp, jbyteArray value) {
    guard(env, [&] { dict(env, self)->set(fpKey(fp), bytes(env, value)); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBADictionary_setEntryString(JNIEnv* env, jobject self, jstring key, jstring data) {
    guard(env, [&] { dict(env, self)->set(utf8(env, key), utf8(env, data)); });
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_ds_UBADictionary_delEntryFP(JNIEnv* env, jobject self, jlong fp) {
    return guard(env, [&] { return jboolean(dict(env, self)->del(fpKey(fp))); });
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_ds_UBADictionary_delEntryString(JNIEnv* env, jobject self, jstring key) {
    return guard(env, [&] { return jboolean(dict(env, self)->del(utf8(env, key))); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBAMap_init(JNIEnv* env, jobject self) { gni::setObject(env, self, new HashDictionary()); }

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBATrie_init(JNIEnv* env, jobject self) { gni::setObject(env, self, new SortedDictionary()); }
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBATrie_compile(JNIEnv* env, jobject self, jstring path) {
    guard(env, [&] { writeCompiled(utf8(env, path), object<SortedDictionary>(env, self)->m); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBATST_init(JNIEnv* env, jobject self) { gni::setObject(env, self, new SortedDictionary()); }
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBATST_compile(JNIEnv* env, jobject self, jstring path) {
    guard(env, [&] { writeCompiled(utf8(env, path), object<SortedDictionary>(env, self)->m); });
}
JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ds_UBATST_getEntryApprox(JNIEnv* env, jobject self, jstring str, jint n, jfloat alpha,
                                                                          jfloat beta, jfloat gamma, jfloat delta, jfloat epsilon) {
    return guard(env, [&] { return approx(env, object<SortedDictionary>(env, self)->m, str, n, alpha, beta, gamma, delta, epsilon); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBAPrefixTrieIterator_init(JNIEnv* env, jobject self, jobject trie, jstring prefix) {
    initPrefix(env, self, trie, prefix);
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_ds_UBAPrefixTrieIterator_next(JNIEnv* env, jobject self) { return cursorNext(env, self); }
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBAPrefixTrieIterator_getKey(JNIEnv* env, jobject self) { return cursorKey(env, self); }
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBAPrefixTrieIterator_getValue(JNIEnv* env, jobject self) { return cursorValue(env, self); }
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBAPrefixTrieIterator_getKeyString(JNIEnv* env, jobject self) {
    return cursorKeyString(env, self);
}
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBAPrefixTrieIterator_getValueString(JNIEnv* env, jobject self) {
    return cursorValueString(env, self);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBAPrefixTSTIterator_init(JNIEnv* env, jobject self, jobject tst, jstring prefix) {
    initPrefix(env, self, tst, prefix);
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_ds_UBAPrefixTSTIterator_next(JNIEnv* env, jobject self) { return cursorNext(env, self); }
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBAPrefixTSTIterator_getKey(JNIEnv* env, jobject self) { return cursorKey(env, self); }
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBAPrefixTSTIterator_getValue(JNIEnv* env, jobject self) { return cursorValue(env, self); }
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBAPrefixTSTIterator_getKeyString(JNIEnv* env, jobject self) {
    return cursorKeyString(env, self);
}
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBAPrefixTSTIterator_getValueString(JNIEnv* env, jobject self) {
    return cursorValueString(env, self);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UByteTrie_init(JNIEnv* env, jobject self, jint estimated, jbyte dflt) {
    gni::setObject(env, self, new ByteTrie(estimated, dflt));
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UByteTrie_clear(JNIEnv* env, jobject self) {
    guard(env, [&] { object<ByteTrie>(env, self)->m.clear(); });
}
JNIEXPORT jbyte JNICALL Java_com_dalvaza_ds_UByteTrie_getEntry(JNIEnv* env, jobject self, jstring str) {
    return guard(env, [&] { return object<ByteTrie>(env, self)->get(utf8(env, str)); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UByteTrie_setEntry(JNIEnv* env, jobject self, jstring str, jbyte data) {
    guard(env, [&] { object<ByteTrie>(env, self)->m[utf8(env, str)] = data; });
}
JNIEXPORT jbyte JNICALL Java_com_dalvaza_ds_UByteTrie_getFP(JNIEnv* env, jobject self, jlong fp) {
    return guard(env, [&] { return object<ByteTrie>(env, self)->get(fpKey(fp)); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UByteTrie_setFP(JNIEnv* env, jobject self, jlong fp, jbyte data) {
    guard(env, [&] { object<ByteTrie>(env, self)->m[fpKey(fp)] = data; });
}

}  // extern "C"
