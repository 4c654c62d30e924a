// exa.io2.fs on the C++ side: a WormFS (write once, read many) is a wormfs::FS kept in the
// __gni_user_data of its Java object. New files are written to wormfs::NewFile objects (the
// C++ object of a WormFSWriter, an io2::Writer) and stay invisible until a commit publishes
// them; an abort drops them. What a WormFS commits is a wormfs::Atom: a new file, or an object
// of another library (an atom stream writing new files) that derives from wormfs::Atom, whose
// Java object implements exa.io2.fs.WormFSAtom. WormFS.commitAtoms finds it with
// dynamic_cast<wormfs::Atom*>(gni::getObject(env, javaAtom)).
#ifndef EXA_IO2_FS_WORMFS_H
#define EXA_IO2_FS_WORMFS_H

#include "../jniexaio2/io2.h"

#include <functional>
#include <memory>
#include <string>
#include <vector>

namespace wormfs {

class NewFile;
class OpenFile;

// What a WormFS commits or aborts as one unit (Java: exa.io2.fs.WormFSAtom).
class Atom {
public:
    virtual ~Atom() {}
    // Completes what the atom writes (buffers, trailers, indexes) before its files are published.
    virtual void finish() = 0;
    // The new files that the atom publishes when committed, or drops when aborted.
    virtual std::vector<NewFile*> files() = 0;
};

// A file being written: its bytes are not visible at its path until publish().
class NewFile : public io2::Writer, public Atom {
public:
    NewFile(const std::string& path, long bufferSize) : io2::Writer(bufferSize), path(path) {}
    ~NewFile();
    void finish() override { if (!closed) { sync(); close(); } }
    std::vector<NewFile*> files() override { return {this}; }
    // Makes the finished bytes visible at path (once), then runs afterPublish.
    void commit();
    // Drops the bytes (no effect once committed).
    void abort();
    // The bytes written, once finished (an aggregated WormFS copies them into a generation).
    virtual std::unique_ptr<OpenFile> reread() = 0;

    std::string path;  // in the WormFS that created it
    bool done = false;
    std::function<void()> afterPublish;  // e.g. moveFile removes its source
    jweak proxy = nullptr;               // the Java WormFSWriter

protected:
    virtual void publish() = 0;
    virtual void discard() = 0;
};

// A file opened for reading: the C++ object of a WormFSReaderInternal, borrowed by its
// WormFSReader (cleared when the file is closed).
class OpenFile : public io2::Reader {
public:
    explicit OpenFile(long bufferSize) : io2::Reader(bufferSize) {}
    ~OpenFile();
    void release(JNIEnv* env);
    jweak proxy = nullptr;
};

// A reader over bytes [offset, offset + size) of another one.
class RangeFile : public OpenFile {
public:
    RangeFile(std::unique_ptr<OpenFile> in, int64_t offset, int64_t size);

protected:
    size_t backendRead(char* dst, size_t n) override;
    void backendSeekTo(int64_t offset) override;

private:
    std::unique_ptr<OpenFile> in;
    int64_t offset, size, at = 0;
};

struct Entry {
    std::string path;
    bool dir = false;
    int64_t modified = 0, changed = 0, accessed = 0, size = 0;
};

// A WormFS. Paths are in the form that norm() gives ("/a/b", "" for the root).
class FS : public gni::Object {
public:
    explicit FS(bool readOnly) : readOnly(readOnly) {}
    static std::string norm(const std::string& path);
    void writable() const;

    virtual std::unique_ptr<NewFile> create(const std::string& path, int access, long bufferSize) = 0;
    virtual std::unique_ptr<OpenFile> open(const std::string& path, long bufferSize) = 0;
    virtual bool stat(const std::string& path, Entry& e) = 0;
    // The entries under dir (FileNotFoundException if it is missing), sorted.
    virtual void list(const std::string& dir, bool recurse, bool follow, std::vector<Entry>& out) = 0;
    // Removes a file or a whole directory; false if there was nothing. "" empties the WormFS.
    virtual bool remove(const std::string& path) = 0;
    // Removes the directory if it is empty (IOException if not).
    virtual void prune(const std::string&) {}
    // Publishes the files of the atoms (finished first), or drops them.
    virtual void commit(const std::vector<Atom*>& atoms);
    virtual void abort(const std::vector<Atom*>& atoms);
    virtual void cleanup(const std::string&) {}
    virtual bool moveDirectory(const std::string&, const std::string&) { return false; }
    // The file of the local file system that holds path, or "".
    virtual std::string localPath(const std::string&) { return ""; }
    virtual int visibility() { return 2; }  // BaseWormFS.Visibility: 1 Process, 2 Machine, 3 Network

    // A new file at dst (or dst/basename(src) when dst is a directory) holding the bytes of src.
    std::unique_ptr<NewFile> copy(const std::string& src, const std::string& dst);

    bool readOnly;
};

// The FS of a Java WormFS (IOException if it is closed).
FS* fs(JNIEnv* env, jobject wormFS);
// A global reference to a Java WormFS whose FS another one uses (a sub or aggregated WormFS).
class FSRef {
public:
    FSRef(JNIEnv* env, jobject wormFS) : ref(env->NewGlobalRef(wormFS)) {}
    ~FSRef();
    FS* operator->() const { return get(); }
    FS* get() const { return fs(io2::currentEnv(), ref); }
    jobject ref;
};

// True for the name of a temporary file (<pid>.<n>) that a process no longer alive left behind.
bool leftByDeadProcess(const std::string& tmpName);

// Java objects.
std::vector<std::string> strings(JNIEnv* env, jobjectArray a);
jobjectArray toJava(JNIEnv* env, const std::vector<std::string>& v);
jobject newEntry(JNIEnv* env, const Entry& e);
// A new WormFSWriter that owns f.
jobject newWriter(JNIEnv* env, std::unique_ptr<NewFile> f);
// The atoms of a WormFSAtom[] (IOException for an object that is no atom).
std::vector<Atom*> atoms(JNIEnv* env, jobjectArray a);

}  // namespace wormfs

#endif
