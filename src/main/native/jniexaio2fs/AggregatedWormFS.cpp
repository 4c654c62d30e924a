// exa.io2.fs.AggregatedWormFS: committed files are grouped in numbered generations, each one a
// file /awormfsgen.<serial> of the parent WormFS: the bytes of its files one after the other,
// then its index (name, then per file: path, offset, size, modification time), then the offset
// of that index and the magic "AWORMFS1" (integers little-endian, strings as int32 length +
// UTF-8). Files written to a named generation (commitFilesTo, commitAtomsTo) are appended to
// its pending file, which is published by commitGeneration(s); a generation committed under a
// name it already has keeps the older files that it does not replace. Plain files of the parent
// ("alien" files) stay visible beside the generations; the newest generation holding a path wins.
#include "wormfs.h"
#include "exa_io2_fs_AggregatedWormFS.h"

#include <chrono>
#include <map>
#include <mutex>

using namespace io2;
using namespace wormfs;

namespace {

const std::string PREFIX = "/awormfsgen.";
const char MAGIC[8] = {'A', 'W', 'O', 'R', 'M', 'F', 'S', '1'};

struct GenFile {
    int64_t offset = 0, size = 0, modified = 0;
};

struct Generation {
    int64_t serial = -1;
    std::string name;
    std::map<std::string, GenFile> files;
    int64_t size() const {
        int64_t n = 0;
        for (auto& f : files) n += f.second.size;
        return n;
    }
};

std::string genPath(int64_t serial) { return PREFIX + std::to_string(serial); }

int64_t genSerial(const std::string& path) {
    if (path.compare(0, PREFIX.size(), PREFIX) != 0 || path.size() == PREFIX.size()) return -1;
    for (size_t i = PREFIX.size(); i < path.size(); i++)
        if (!isdigit(uint8_t(path[i]))) return -1;
    return std::stoll(path.substr(PREFIX.size()));
}

bool under(const std::string& path, const std::string& dir) {
    return path.size() > dir.size() && path.compare(0, dir.size(), dir) == 0 && path[dir.size()] == '/';
}

int64_t now() {
    return std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::system_clock::now().time_since_epoch()).count();
}

std::string getString(Reader& r) {
    int32_t n = r.get<int32_t>(LE);
    if (n < 0) throw Error("corrupt generation index");
    std::string s(size_t(n), '\0');
    r.readFully(&s[0], s.size());
    return s;
}

void putString(Writer& w, const std::string& s) {
    w.put<int32_t>(int32_t(s.size()), LE);
    w.write(s.data(), s.size());
}

void pipe(Reader& in, Writer& out) {
    std::vector<char> b(65536);
    while (size_t k = in.readSome(b.data(), b.size())) out.write(b.data(), k);
}

// An existing plain file of the parent, handed to a generation (the factory's migration).
class AlienFile : public NewFile {
public:
    AlienFile(FS* parent, const std::string& path) : NewFile(path, 0), parent(parent) {}
    void finish() override {}
    std::unique_ptr<OpenFile> reread() override { return parent->open(path, -1); }

protected:
    void backendWrite(const char*, size_t) override { throw Error("alien file " + path + " cannot be written"); }
    void publish() override {}
    void discard() override {}

private:
    FS* parent;
};

class AggFS : public FS {
public:
    AggFS(JNIEnv* env, jobject parent) : FS(fs(env, parent)->readOnly), parent(env, parent) { reload(); }

    struct Pending {
        std::unique_ptr<NewFile> out;
        Generation gen;
        std::vector<std::string> aliens;
    };

    void reload() {
        std::lock_guard<std::recursive_mutex> l(m);
        gens.clear();
        std::vector<Entry> root;
        parent->list("", false, false, root);
        for (auto& e : root) {
            int64_t s = genSerial(e.path);
            if (s < 0 || e.dir) continue;
            Generation& g = gens[s];
            g.serial = s;
            std::unique_ptr<OpenFile> r = parent->open(e.path, -1);
            if (e.size < 16) throw Error("corrupt generation " + e.path);
            r->seekTo(e.size - 16);
            int64_t index = r->get<int64_t>(LE);
            char magic[8];
            r->readFully(magic, 8);
            if (memcmp(magic, MAGIC, 8) != 0) throw Error("not a generation: " + e.path);
            r->seekTo(index);
            g.name = getString(*r);
            for (int64_t n = r->get<int64_t>(LE); n > 0; n--) {
                GenFile& f = g.files[getString(*r)];
                f.offset = r->get<int64_t>(LE), f.size = r->get<int64_t>(LE), f.modified = r->get<int64_t>(LE);
            }
        }
        reindex();
    }
    void reindex() {
        index.clear();
        for (auto& g : gens)
            for (auto& f : g.second.files) index[f.first] = std::make_pair(g.first, f.second);
    }
    int64_t nextSerial() {
        int64_t s = gens.empty() ? 1 : gens.rbegin()->first + 1;
        for (auto& p : pending) s = std::max(s, p.second.gen.serial + 1);
        Entry e;
        while (parent->stat(genPath(s), e)) s++;
        return s;
    }
    Generation* byName(const std::string& name) {
        for (auto& g : gens)
            if (g.second.name == name) return &g.second;
        return nullptr;
    }
    Generation& known(int64_t serial) {
        auto i = gens.find(serial);
        if (i == gens.end()) throw Error("no generation " + std::to_string(serial));
        return i->second;
    }
    std::unique_ptr<OpenFile> openIn(const Generation& g, const GenFile& f) {
        return std::unique_ptr<OpenFile>(new RangeFile(parent->open(genPath(g.serial), -1), f.offset, f.size));
    }
    void copyInto(NewFile& out, Generation& dst, const std::string& path, Reader& in, int64_t modified) {
        GenFile& f = dst.files[path];
        f.offset = out.tell();
        pipe(in, out);
        f.size = out.tell() - f.offset;
        f.modified = modified;
    }
    // Writes the index of g after its files, publishes the generation file and registers it.
    void seal(NewFile& out, Generation& g) {
        int64_t at = out.tell();
        putString(out, g.name);
        out.put<int64_t>(int64_t(g.files.size()), LE);
        for (auto& f : g.files) {
            putString(out, f.first);
            out.put<int64_t>(f.second.offset, LE), out.put<int64_t>(f.second.size, LE), out.put<int64_t>(f.second.modified, LE);
        }
        out.put<int64_t>(at, LE);
        out.write(MAGIC, 8);
        out.commit();
        gens[g.serial] = g;
    }
    // Rewrites generation g without the files that drop() selects (removes it when none is left).
    template <class F> void rewrite(Generation& g, F drop) {
        Generation kept;
        kept.serial = g.serial, kept.name = g.name;
        std::unique_ptr<NewFile> out;
        for (auto& f : g.files) {
            if (drop(f.first)) continue;
            if (!out) out = parent->create(genPath(g.serial), Write | Create | Reset, -1);
            copyInto(*out, kept, f.first, *openIn(g, f.second), f.second.modified);
        }
        if (out) {
            seal(*out, kept);
        } else {
            int64_t s = g.serial;
            parent->remove(genPath(s));
            gens.erase(s);
        }
    }

    void append(const std::string& name, const std::vector<Atom*>& atoms) {
        writable();
        std::lock_guard<std::recursive_mutex> l(m);
        Pending& p = pending[name];
        if (!p.out) {
            p.gen.serial = nextSerial(), p.gen.name = name;
            p.out = parent->create(genPath(p.gen.serial), Write | Create | Reset, -1);
        }
        for (Atom* a : atoms) a->finish();
        for (Atom* a : atoms)
            for (NewFile* f : a->files()) {
                if (f->done) throw Error("file " + f->path + " was already committed or aborted");
                bool alien = dynamic_cast<AlienFile*>(f) != nullptr;
                Entry e;
                int64_t modified = alien && parent->stat(f->path, e) ? e.modified : now();
                copyInto(*p.out, p.gen, f->path, *f->reread(), modified);
                if (alien) p.aliens.push_back(f->path);
                f->abort();
            }
    }
    void commitGeneration(const std::string& name) {
        writable();
        std::lock_guard<std::recursive_mutex> l(m);
        auto i = pending.find(name);
        if (i == pending.end()) return;
        Pending p = std::move(i->second);
        pending.erase(i);
        Generation* old = byName(name);
        if (old)
            for (auto& f : old->files)
                if (!p.gen.files.count(f.first)) copyInto(*p.out, p.gen, f.first, *openIn(*old, f.second), f.second.modified);
        int64_t oldSerial = old ? old->serial : -1;
        seal(*p.out, p.gen);
        if (oldSerial >= 0) {
            parent->remove(genPath(oldSerial));
            gens.erase(oldSerial);
        }
        for (auto& a : p.aliens) parent->remove(a);
        reindex();
    }
    void commitAll() {
        std::lock_guard<std::recursive_mutex> l(m);
        std::map<int64_t, std::string> bySerial;
        for (auto& p : pending) bySerial[p.second.gen.serial] = p.first;
        for (auto& s : bySerial) commitGeneration(s.second);
    }
    void deleteGeneration(const std::string& name) {
        writable();
        std::lock_guard<std::recursive_mutex> l(m);
        pending.erase(name);
        while (Generation* g = byName(name)) {
            int64_t s = g->serial;
            parent->remove(genPath(s));
            gens.erase(s);
        }
        reindex();
    }

    // FS
    std::unique_ptr<NewFile> create(const std::string& path, int access, long bufferSize) override {
        Entry e;
        if ((access & New) && stat(path, e)) throw Error("WormFS file already exists: " + path);
        return parent->create(path, access & ~New, bufferSize);
    }
    std::unique_ptr<OpenFile> open(const std::string& path, long bufferSize) override {
        std::lock_guard<std::recursive_mutex> l(m);
        auto i = index.find(path);
        if (i != index.end()) return openIn(gens[i->second.first], i->second.second);
        if (hidden && genSerial(path) >= 0) throw Error("cannot open " + path + ": no such file", "java/io/FileNotFoundException");
        return parent->open(path, bufferSize);
    }
    bool stat(const std::string& path, Entry& e) override {
        std::lock_guard<std::recursive_mutex> l(m);
        auto i = index.find(path);
        if (i != index.end()) {
            e = Entry();
            e.path = path, e.size = i->second.second.size;
            e.modified = e.changed = e.accessed = i->second.second.modified;
            return true;
        }
        if (!(hidden && genSerial(path) >= 0) && parent->stat(path, e)) return true;
        auto j = index.upper_bound(path + "/");
        if (!path.empty() && (j == index.end() || !under(j->first, path))) return false;
        e = Entry();
        e.path = path, e.dir = true;
        return true;
    }
    void list(const std::string& dir, bool recurse, bool follow, std::vector<Entry>& out) override {
        std::lock_guard<std::recursive_mutex> l(m);
        std::map<std::string, Entry> found;
        try {
            std::vector<Entry> v;
            parent->list(dir, recurse, follow, v);
            for (auto& e : v)
                if (!(hidden && genSerial(e.path) >= 0)) found[e.path] = e;
        } catch (const Error&) {
        }
        for (auto i = index.upper_bound(dir + "/"); i != index.end() && under(i->first, dir); ++i) {
            for (size_t s = i->first.find('/', dir.size() + 1); s != std::string::npos; s = i->first.find('/', s + 1)) {
                Entry& d = found[i->first.substr(0, s)];
                d.path = i->first.substr(0, s), d.dir = true;
                d.modified = d.changed = d.accessed = std::max(d.modified, i->second.second.modified);
                if (!recurse) break;
            }
            if (!recurse && i->first.find('/', dir.size() + 1) != std::string::npos) continue;
            Entry& f = found[i->first];
            f = Entry();
            f.path = i->first, f.size = i->second.second.size;
            f.modified = f.changed = f.accessed = i->second.second.modified;
        }
        for (auto& e : found) out.push_back(e.second);
    }
    // A file of a generation is removed by rewriting the generations that hold it.
    bool remove(const std::string& path) override {
        std::lock_guard<std::recursive_mutex> l(m);
        auto drop = [&](const std::string& p) { return path.empty() || p == path || under(p, path); };
        bool removed = false;
        std::vector<int64_t> serials;
        for (auto& g : gens)
            for (auto& f : g.second.files)
                if (drop(f.first)) { serials.push_back(g.first); break; }
        for (int64_t s : serials) rewrite(gens[s], drop);
        removed = !serials.empty();
        reindex();
        Entry e;
        if (path.empty() || (genSerial(path) < 0 && parent->stat(path, e))) removed = parent->remove(path) || removed;
        return removed;
    }
    void prune(const std::string& dir) override { parent->prune(dir); }
    void commit(const std::vector<Atom*>& atoms) override {
        std::lock_guard<std::recursive_mutex> l(m);
        std::string name = noDefault ? std::to_string(nextSerial()) : "default";
        append(name, atoms);
        commitGeneration(name);
    }
    void cleanup(const std::string& path) override { parent->cleanup(path); }
    std::string localPath(const std::string& path) override {
        std::lock_guard<std::recursive_mutex> l(m);
        return index.count(path) ? "" : parent->localPath(path);
    }
    int visibility() override { return parent->visibility(); }

    FSRef parent;
    std::recursive_mutex m;
    std::map<int64_t, Generation> gens;
    std::map<std::string, std::pair<int64_t, GenFile>> index;
    std::map<std::string, Pending> pending;
    int64_t maxMemory = 0;
    bool noDeletes = false, hidden = false, noDefault = false, checksum = false;
};

AggFS* agg(JNIEnv* env, jobject self) {
    AggFS* a = dynamic_cast<AggFS*>(gni::getObject(env, self));
    if (a == nullptr) throw Error("AggregatedWormFS is closed");
    return a;
}

std::string str(JNIEnv* env, jstring s) { return gni::toString(env, s); }

}  // namespace

#define SETTING(Name, type, field)                                                                         \
    JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_set##Name(JNIEnv* env, jobject self, type v) { \
        guard(env, [&] { agg(env, self)->field = v; });                                                    \
    }                                                                                                      \
    JNIEXPORT type JNICALL Java_exa_io2_fs_AggregatedWormFS_get##Name(JNIEnv* env, jobject self) {         \
        return guard(env, [&]() -> type { return agg(env, self)->field; });                                \
    }

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_init(JNIEnv* env, jobject self, jobject parent, jint) {
    guard(env, [&] { gni::setObject(env, self, new AggFS(env, parent)); });
}

SETTING(MaxMemoryFileSize, jlong, maxMemory)
SETTING(NoDeletes, jboolean, noDeletes)
SETTING(HiddenGeneration, jboolean, hidden)
SETTING(NoDefaultGeneration, jboolean, noDefault)
SETTING(UseContentChecksum, jboolean, checksum)

JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_reloadGenerations(JNIEnv* env, jobject self) {
    guard(env, [&] { agg(env, self)->reload(); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_preSyncAtomsTo(JNIEnv* env, jobject self, jstring name, jobjectArray atoms) {
    guard(env, [&] { agg(env, self)->append(str(env, name), wormfs::atoms(env, atoms)); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_commitAtomsTo(JNIEnv* env, jobject self, jstring name, jobjectArray atoms) {
    guard(env, [&] { agg(env, self)->append(str(env, name), wormfs::atoms(env, atoms)); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_commitFilesTo(JNIEnv* env, jobject self, jstring name, jobjectArray files) {
    guard(env, [&] { agg(env, self)->append(str(env, name), wormfs::atoms(env, files)); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_commitGeneration(JNIEnv* env, jobject self, jstring name) {
    guard(env, [&] {
        if (name) agg(env, self)->commitGeneration(str(env, name));
        else agg(env, self)->commitAll();
    });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_commitGenerations(JNIEnv* env, jobject self, jobjectArray names) {
    guard(env, [&] {
        if (names == nullptr) agg(env, self)->commitAll();
        for (auto& n : strings(env, names)) agg(env, self)->commitGeneration(n);
    });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_deleteGeneration(JNIEnv* env, jobject self, jstring name) {
    guard(env, [&] { agg(env, self)->deleteGeneration(str(env, name)); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_deleteGenerations(JNIEnv* env, jobject self, jobjectArray names) {
    guard(env, [&] {
        for (auto& n : strings(env, names)) agg(env, self)->deleteGeneration(n);
    });
}

// Deletes the generations older than the named one, except the count newest of them.
JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_cleanPreviousGenerations(JNIEnv* env, jobject self, jstring name, jint count) {
    guard(env, [&] {
        AggFS* a = agg(env, self);
        std::lock_guard<std::recursive_mutex> l(a->m);
        Generation* g = a->byName(str(env, name));
        if (g == nullptr) throw Error("no generation named " + str(env, name));
        std::vector<std::string> older;
        for (auto i = a->gens.rbegin(); i != a->gens.rend(); ++i)
            if (i->first < g->serial) older.push_back(i->second.name);
        for (size_t i = size_t(std::max(count, 0)); i < older.size(); i++) a->deleteGeneration(older[i]);
    });
}

JNIEXPORT jint JNICALL Java_exa_io2_fs_AggregatedWormFS_getOriginInternal(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jint {
        AggFS* a = agg(env, self);
        std::string p = FS::norm(str(env, path));
        std::lock_guard<std::recursive_mutex> l(a->m);
        Entry e;
        if (a->index.count(p)) return 2;
        return !(a->hidden && genSerial(p) >= 0) && a->parent->stat(p, e) ? 1 : 0;
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_AggregatedWormFS_isAlienFile(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jboolean {
        std::string p = FS::norm(str(env, path));
        Entry e;
        return genSerial(p) < 0 && agg(env, self)->parent->stat(p, e);
    });
}

// The serial of the generation holding the file; -1 for an existing path that no generation holds.
JNIEXPORT jlong JNICALL Java_exa_io2_fs_AggregatedWormFS_getSerial(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jlong {
        AggFS* a = agg(env, self);
        std::string p = FS::norm(str(env, path));
        std::lock_guard<std::recursive_mutex> l(a->m);
        auto i = a->index.find(p);
        if (i != a->index.end()) return i->second.first;
        Entry e;
        if (a->stat(p, e)) return -1;
        throw Error(p + ": no such file", "java/io/FileNotFoundException");
    });
}

JNIEXPORT jlongArray JNICALL Java_exa_io2_fs_AggregatedWormFS_getSerials(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jlongArray {
        AggFS* a = agg(env, self);
        std::lock_guard<std::recursive_mutex> l(a->m);
        std::vector<jlong> v;
        for (auto& g : a->gens) v.push_back(g.first);
        jlongArray out = env->NewLongArray(v.size());
        checkJava(env);
        env->SetLongArrayRegion(out, 0, v.size(), v.data());
        return out;
    });
}

// The name of a generation; "-" for -1 (a path that no generation holds).
JNIEXPORT jstring JNICALL Java_exa_io2_fs_AggregatedWormFS_getGeneration(JNIEnv* env, jobject self, jlong serial) {
    return guard(env, [&]() -> jstring {
        AggFS* a = agg(env, self);
        std::lock_guard<std::recursive_mutex> l(a->m);
        return gni::toJava(env, serial == -1 ? "-" : a->known(serial).name);
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_AggregatedWormFS_getGenerationCount(JNIEnv* env, jobject self, jlong serial) {
    return guard(env, [&]() -> jlong {
        AggFS* a = agg(env, self);
        std::lock_guard<std::recursive_mutex> l(a->m);
        return jlong(a->known(serial).files.size());
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_AggregatedWormFS_getGenerationSize(JNIEnv* env, jobject self, jlong serial) {
    return guard(env, [&]() -> jlong {
        AggFS* a = agg(env, self);
        std::lock_guard<std::recursive_mutex> l(a->m);
        return a->known(serial).size();
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_AggregatedWormFS_getGenerationSerial(JNIEnv* env, jobject self, jstring name) {
    return guard(env, [&]() -> jlong {
        AggFS* a = agg(env, self);
        std::lock_guard<std::recursive_mutex> l(a->m);
        Generation* g = a->byName(str(env, name));
        if (g == nullptr) throw Error("no generation named " + str(env, name));
        return g->serial;
    });
}

JNIEXPORT jstring JNICALL Java_exa_io2_fs_AggregatedWormFS_getGenerationFilename(JNIEnv* env, jobject self, jlong serial) {
    return guard(env, [&]() -> jstring {
        AggFS* a = agg(env, self);
        std::lock_guard<std::recursive_mutex> l(a->m);
        return gni::toJava(env, genPath(a->known(serial).serial));
    });
}

// Empties the parent WormFS: generations and plain files.
JNIEXPORT void JNICALL Java_exa_io2_fs_AggregatedWormFS_removeAll(JNIEnv* env, jclass, jobject parent) {
    guard(env, [&] {
        FS* f = fs(env, parent);
        f->writable();
        f->remove("");
    });
}

JNIEXPORT jobject JNICALL Java_exa_io2_fs_AggregatedWormFS_newAlienFile(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jobject {
        std::string p = FS::norm(str(env, path));
        return newWriter(env, std::unique_ptr<NewFile>(new AlienFile(agg(env, self)->parent.get(), p)));
    });
}

}  // extern "C"
