// exa.io2.atom on the C++ side: streams of atoms. An atom is a byte string; a key/value atom is
// Ref keyLen + key + value (Ref: the varint of io2::Writer::putRef). On disk a stream is a run of
// Ref atomLen + atom; an empty atom (Ref 0) marks the atom after it as a deleted key.
// The Java FPIStream and FPOStream objects keep an atom::IStream or atom::OStream in their
// __gni_user_data; the natives of libjniexaio2atom drive them through these virtuals, so other
// libraries (GDS enumerators and slot writers) derive their own streams from them and link
// libjniexaio2atom.
#ifndef EXA_IO2_ATOM_ATOM_H
#define EXA_IO2_ATOM_ATOM_H

#include "../jniexaio2/Comparator.h"
#include "../jniexaio2/io2.h"

#include <string>

namespace atom {

// One atom of a stream, or a deleted key (whose atom holds the key and an empty value).
struct Record {
    std::string data;
    bool deleted = false;
};

// A Ref varint.
std::string encodeRef(uint64_t v);
// Key/value atoms.
std::string makeKV(const char* key, size_t keyLen, const char* value, size_t valueLen);
// The key of a key/value atom: offset and length in data (IOException if data is no KV atom).
void splitKV(const std::string& data, size_t& keyOffset, size_t& keyLen);
inline std::string keyOf(const std::string& data) {
    size_t o, n;
    splitKV(data, o, n);
    return data.substr(o, n);
}

// A reader of records (Java: FPIStream).
class IStream : public gni::Object {
public:
    // The next record, false at the end (with one record pushed back by unread first).
    bool next(Record& r);
    void unread(Record&& r) { pending = std::move(r); hasPending = true; }
    // Positions the stream on the first record whose key is not below prefix (bytes order).
    virtual void seekToPrefix(const std::string& prefix);

protected:
    // The next record of the subclass, false at the end.
    virtual bool fetch(Record& r) = 0;
    void dropPending() { hasPending = false; }

private:
    Record pending;
    bool hasPending = false;
};

// A writer of records (Java: FPOStream).
class OStream : public gni::Object {
public:
    virtual void write(const Record& r) = 0;
    virtual void flush() {}
};

// Copies in to out; the number of records.
long long pump(IStream& in, OStream& out);

// The k-way merge of streams sorted by cmp (Java: Merger). Equal records come out in stream order;
// with uniq only the last of them (the newest stream) does.
class Merger : public IStream {
public:
    Merger(const io2::Comparator* cmp, std::vector<IStream*> in, bool uniq);

protected:
    bool fetch(Record& r) override;

private:
    const io2::Comparator* cmp;
    std::vector<IStream*> in;
    std::vector<Record> heads;
    std::vector<bool> live;
    bool uniq, started = false;
};

// io2::guard for natives that declare no checked exception: an IOException becomes a RuntimeException.
template <class F>
auto unchecked(JNIEnv* env, F f) -> decltype(f()) {
    return io2::guard(env, [&]() -> decltype(f()) {
        try {
            return f();
        } catch (const io2::Error& e) {
            if (std::string(e.javaClass).rfind("java/io/", 0) == 0) throw io2::Error(e.what(), "java/lang/RuntimeException");
            throw;
        }
    });
}

// The C++ streams of Java objects (IOException when missing or closed).
IStream* istream(JNIEnv* env, jobject fpiStream);
OStream* ostream(JNIEnv* env, jobject fpoStream);
const io2::Comparator* comparator(JNIEnv* env, jobject ioComparator);

}  // namespace atom

#endif
