// The atom streams over byte streams: BRIStream (a ByteReader), BWOStream (a ByteWriter),
// BWWFSOStream (a new WormFS file, committed as a wormfs::Atom) and EmptyIStream.
#include "atom.h"
#include "../jniexaio2fs/wormfs.h"
#include "exa_io2_atom_BRIStream.h"
#include "exa_io2_atom_BWOStream.h"
#include "exa_io2_atom_BWWFSOStream.h"
#include "exa_io2_atom_EmptyIStream.h"

using namespace io2;
using namespace atom;

namespace atom {

// Reads one record from r; false at the end.
bool readRecord(Reader& r, Record& out) {
    out.deleted = false;
    for (;;) {
        uint8_t b;
        if (r.read(&b, 1) == 0) {
            if (out.deleted) throw Error("atom stream ends after a deletion mark", "java/io/EOFException");
            return false;
        }
        uint64_t len = b >> 1;
        if (b & 1) {
            uint64_t rest = r.getRef();
            len |= rest << 7;
        }
        if (len == 0 && !out.deleted) {
            out.deleted = true;
            continue;
        }
        out.data.resize(size_t(len));
        r.readFully(out.data.data(), out.data.size());
        return true;
    }
}

void writeRecord(Writer& w, const Record& r) {
    if (r.deleted) w.putRef(0);
    w.putRef(r.data.size());
    w.write(r.data.data(), r.data.size());
}

}  // namespace atom

namespace {

class BRIStream : public IStream {
public:
    explicit BRIStream(Reader* r) : r(r) {}

protected:
    bool fetch(Record& out) override { return readRecord(*r, out); }

private:
    Reader* r;  // of the Java ByteReader that the Java BRIStream keeps
};

class BWOStream : public OStream {
public:
    explicit BWOStream(Writer* w) : w(w) {}
    void write(const Record& r) override { writeRecord(*w, r); }
    void flush() override { w->flush(true); }

private:
    Writer* w;  // of the Java ByteWriter that the Java BWOStream keeps
};

class EmptyIStream : public IStream {
protected:
    bool fetch(Record&) override { return false; }
};

// Writes through a BWOStream (over the new file, or a compressor over it); commit closes that
// stream, which finishes the compressor and the file, and publishes the file.
class BWWFSOStream : public OStream, public wormfs::Atom {
public:
    BWWFSOStream(JNIEnv* env, jobject writer, jobject stream)
        : file(dynamic_cast<wormfs::NewFile*>(gni::getObject(env, writer))),
          writerRef(env->NewGlobalRef(writer)), streamRef(env->NewGlobalRef(stream)) {
        if (file == nullptr) throw Error("WormFSWriter is closed");
    }
    ~BWWFSOStream() {
        try {
            JNIEnv* env = currentEnv();
            env->DeleteGlobalRef(writerRef);
            env->DeleteGlobalRef(streamRef);
        } catch (...) {}
    }
    void write(const Record& r) override { ostream(currentEnv(), streamRef)->write(r); }
    void flush() override { ostream(currentEnv(), streamRef)->flush(); }
    void finish() override {
        if (finished) return;
        JNIEnv* env = currentEnv();
        jclass c = env->GetObjectClass(streamRef);
        env->CallVoidMethod(streamRef, env->GetMethodID(c, "close", "()V"));
        env->DeleteLocalRef(c);
        checkJava(env);
        finished = true;
        file->finish();
    }
    std::vector<wormfs::NewFile*> files() override { return {file}; }

private:
    wormfs::NewFile* file;
    jobject writerRef, streamRef;
    bool finished = false;
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_atom_BRIStream_init(JNIEnv* env, jobject self, jobject br) {
    unchecked(env, [&] { gni::setObject(env, self, new BRIStream(reader(env, br))); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_BWOStream_init(JNIEnv* env, jobject self, jobject bw) {
    unchecked(env, [&] { gni::setObject(env, self, new BWOStream(writer(env, bw))); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_EmptyIStream_init(JNIEnv* env, jobject self) {
    unchecked(env, [&] { gni::setObject(env, self, new EmptyIStream()); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_BWWFSOStream_init(JNIEnv* env, jobject self, jobject, jobject w, jobject, jobject stream) {
    unchecked(env, [&] { gni::setObject(env, self, static_cast<OStream*>(new BWWFSOStream(env, w, stream))); });
}

}  // extern "C"
