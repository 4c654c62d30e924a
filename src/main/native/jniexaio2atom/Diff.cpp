// Prefix-delta coding of the keys of a key/value stream: DiffEncoder writes each key as
// Ref (length of the prefix shared with the previous key) + the rest; DiffDecoder undoes it.
#include "atom.h"
#include "exa_io2_atom_DiffDecoder.h"
#include "exa_io2_atom_DiffEncoder.h"

using namespace io2;
using namespace atom;

namespace {

class DiffEncoder : public OStream {
public:
    explicit DiffEncoder(OStream* out) : out(out) {}
    void write(const Record& r) override {
        size_t o, n;
        splitKV(r.data, o, n);
        std::string key = r.data.substr(o, n);
        size_t common = 0;
        while (common < key.size() && common < last.size() && key[common] == last[common]) common++;
        std::string coded = encodeRef(common) + key.substr(common);
        out->write(Record{makeKV(coded.data(), coded.size(), r.data.data() + o + n, r.data.size() - o - n), r.deleted});
        last = std::move(key);
    }
    void flush() override { out->flush(); }

private:
    OStream* out;  // of the Java FPOStream that the Java DiffEncoder keeps
    std::string last;
};

class DiffDecoder : public IStream {
public:
    explicit DiffDecoder(IStream* in) : in(in) {}

protected:
    bool fetch(Record& r) override {
        if (!in->next(r)) return false;
        size_t o, n, used;
        splitKV(r.data, o, n);
        uint64_t common = decodeRef(r.data.data() + o, n, used);
        if (used == 0 || common > last.size()) throw Error("corrupt diff-coded key");
        last = last.substr(0, size_t(common)) + r.data.substr(o + used, n - used);
        r.data = makeKV(last.data(), last.size(), r.data.data() + o + n, r.data.size() - o - n);
        return true;
    }

private:
    IStream* in;  // of the Java FPIStream that the Java DiffDecoder keeps
    std::string last;
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_atom_DiffEncoder_init(JNIEnv* env, jobject self, jobject out) {
    unchecked(env, [&] { gni::setObject(env, self, new DiffEncoder(ostream(env, out))); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_DiffDecoder_init(JNIEnv* env, jobject self, jobject in) {
    unchecked(env, [&] { gni::setObject(env, self, new DiffDecoder(istream(env, in))); });
}

}  // extern "C"
