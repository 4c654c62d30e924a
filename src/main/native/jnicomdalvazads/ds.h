// com.dalvaza.ds on the C++ side: byte-string dictionaries (hash map, trie, TST), the compiled trie
// that UBATrie/UBATST.compile write and UBADeserializedTrieData reads, and the helpers they share.
#ifndef DALVAZA_DS_DS_H
#define DALVAZA_DS_DS_H

#include "gni.h"

#include <cstdint>
#include <map>
#include <stdexcept>
#include <string>
#include <unordered_map>
#include <vector>

namespace ds {

// A failure thrown to Java as an exception of class javaClass.
struct Error {
    std::string message;
    const char* javaClass;
};

// Runs f, turning an Error into a pending Java exception (and then returns a zero value).
template <class F>
auto guard(JNIEnv* env, F f) -> decltype(f()) {
    try {
        return f();
    } catch (const Error& e) {
        gni::throwJava(env, e.javaClass, e.message);
    } catch (const std::bad_alloc&) {
        gni::throwJava(env, "java/lang/OutOfMemoryError", "com.dalvaza.ds: out of memory");
    } catch (const std::exception& e) {
        gni::throwJava(env, "java/lang/IllegalStateException", e.what());
    }
    return decltype(f())();
}

// Keys and values are byte strings: a Java String is its UTF-8 bytes, a fingerprint its 8 big-endian bytes.
std::string utf8(JNIEnv* env, jstring s);
std::string fpKey(jlong fp);
std::string bytes(JNIEnv* env, jbyteArray a);
jbyteArray toJava(JNIEnv* env, const std::string& s);
jstring toJavaString(JNIEnv* env, const std::string& utf8);
// The dictionary, trie or B-tree object of a Java object; IllegalStateException once it is closed.
template <class T> T* object(JNIEnv* env, jobject self) {
    T* t = dynamic_cast<T*>(gni::getObject(env, self));
    if (t == nullptr) throw Error{"com.dalvaza.ds: object is closed", "java/lang/IllegalStateException"};
    return t;
}

// The dictionary behind UBADictionary: UBAMap hashes its keys, UBATrie and UBATST keep them sorted.
class Dictionary : public gni::Object {
public:
    virtual const std::string* get(const std::string& key) const = 0;
    virtual void set(const std::string& key, const std::string& value) = 0;
    virtual bool del(const std::string& key) = 0;
    virtual void clear() = 0;
};

template <class M> class MapDictionary : public Dictionary {
public:
    const std::string* get(const std::string& key) const override {
        auto it = m.find(key);
        return it == m.end() ? nullptr : &it->second;
    }
    void set(const std::string& key, const std::string& value) override { m[key] = value; }
    bool del(const std::string& key) override { return m.erase(key) > 0; }
    void clear() override { m.clear(); }
    M m;
};
using HashDictionary = MapDictionary<std::unordered_map<std::string, std::string>>;
using SortedDictionary = MapDictionary<std::map<std::string, std::string>>;

// A cursor over sorted entries (the prefix iterators): next() moves to the first entry, then to the
// following ones, and says whether there is one.
class Cursor : public gni::Object {
public:
    virtual bool next() = 0;
    bool on = false;  // the last next() found an entry
    virtual std::string key() const = 0;
    virtual std::string value() const = 0;
};
// The accessors of the Java iterators over a Cursor.
jbyteArray cursorKey(JNIEnv* env, jobject self);
jbyteArray cursorValue(JNIEnv* env, jobject self);
jstring cursorKeyString(JNIEnv* env, jobject self);
jstring cursorValueString(JNIEnv* env, jobject self);
jboolean cursorNext(JNIEnv* env, jobject self);

// Sorted entries, written by compile() and read back by the deserialized trie.
// Layout: "UBADTRIE", LE32 count, count x (LE32 key offset, LE32 key length, LE32 value offset,
// LE32 value length), then the bytes; offsets from the start of the file.
void writeCompiled(const std::string& path, const std::map<std::string, std::string>& entries);

struct Match {
    std::string key, value;
    float distance;
};
// Weighted Damerau distance from the query to each key of a sorted sequence (keys sharing a prefix share
// their rows); keeps the nbEntries closest whose distance is at most the best one times alpha.
// beta: a missing or extra letter, gamma: an accented letter for its base letter, delta: another letter,
// epsilon: two letters exchanged.
class ApproxSearch {
public:
    ApproxSearch(const std::string& query, float beta, float gamma, float delta, float epsilon);
    void add(const std::string& key, const std::string& value);
    jobjectArray result(JNIEnv* env, int nbEntries, float alpha);

private:
    std::vector<uint32_t> q, prev;
    std::vector<std::vector<float>> rows;
    float beta, gamma, delta, epsilon;
    std::vector<Match> matches;
};
std::vector<uint32_t> codePoints(const std::string& utf8);

}  // namespace ds

#endif
