// Stand-alone storages: the files of Storage::encode at <basename> (see gds.h) and
// <basename>.structure ([storage] type, compression, count). Built by StorageBuilder
// (an atom stream and a WormFS atom), read by StorageReader/StorageReaderTD, enumerated by
// StorageEnumerator.
#include "gds.h"

#include "com_dalvaza_gds_Storage.h"
#include "com_dalvaza_gds_StorageBuilder.h"
#include "com_dalvaza_gds_StorageEnumerator.h"
#include "com_dalvaza_gds_StorageReader.h"
#include "com_dalvaza_gds_StorageReaderTD.h"

using namespace gds;
using atom::unchecked;
using io2::Error;
using io2::guard;

namespace {

class StorageWriter : public atom::OStream, public wormfs::Atom {
public:
    StorageWriter(JNIEnv* env, jobject fs, const std::string& base, const StorageParams& p) : fs(env, fs), base(base), params(p) {}
    void write(const atom::Record& r) override {
        if (done) throw Error("storage " + base + " is already finished");
        size_t o, n;
        atom::splitKV(r.data, o, n);
        if (r.deleted) entries.erase(r.data.substr(o, n));
        else entries[r.data.substr(o, n)] = r.data.substr(o + n);
    }
    void finish() override {
        if (done) return;
        std::vector<std::pair<std::string, std::string>> kvs(entries.begin(), entries.end());
        Ini ini;
        ini["storage"] = {{"type", params.type}, {"compression", params.compression}, {"count", std::to_string(kvs.size())}};
        std::vector<std::pair<std::string, std::string>> files = Storage::encode(base, kvs, params);
        files.emplace_back(base + ".structure", writeIni(ini));
        for (auto& f : files) {
            out.push_back(fs->create(f.first, io2::Write | io2::Create | io2::Reset, -1));
            out.back()->write(f.second.data(), f.second.size());
            out.back()->finish();
        }
        entries.clear();
        done = true;
    }
    std::vector<wormfs::NewFile*> files() override {
        std::vector<wormfs::NewFile*> v;
        for (auto& f : out) v.push_back(f.get());
        return v;
    }

private:
    wormfs::FSRef fs;
    std::string base;
    StorageParams params;
    std::map<std::string, std::string> entries;
    std::vector<std::unique_ptr<wormfs::NewFile>> out;
    bool done = false;
};

struct StorageReaderObject : gni::Object {
    Slot slot;
};

Slot load(JNIEnv* env, jobject fs, jstring basename, jobject structure) {
    wormfs::FS* f = wormfs::fs(env, fs);
    std::string base = wormfs::FS::norm(gni::toString(env, basename));
    StorageParams p = *need<StorageParams>(env, structure, "storage params");
    wormfs::Entry e;
    if (f->stat(base + ".structure", e)) {
        Ini ini = readIni(readFile(f, base + ".structure"));
        p.compression = ini["storage"]["compression"];
        p.type = ini["storage"]["type"];
    }
    return Slot{{-1, -1}, Storage::load(f, base, p.compression, p.type), std::make_shared<Storage>()};
}

}  // namespace

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_dalvaza_gds_Storage_remove(JNIEnv* env, jclass, jobject fs, jstring basename, jobject) {
    return unchecked(env, [&]() -> jboolean {
        wormfs::FS* f = wormfs::fs(env, fs);
        std::string base = wormfs::FS::norm(gni::toString(env, basename));
        bool removed = false;
        for (const char* suffix : {"", ".structure", "-tail", "-fsm", "-data", "-idx"}) removed = f->remove(base + suffix) || removed;
        return removed;
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageBuilder_init(JNIEnv* env, jobject self, jobject fs, jstring basename, jobject structure) {
    unchecked(env, [&] {
        wormfs::fs(env, fs);
        gni::setObject(env, self, new StorageWriter(env, fs, wormfs::FS::norm(gni::toString(env, basename)), *need<StorageParams>(env, structure, "storage params")));
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageBuilder_close(JNIEnv* env, jobject self) {
    unchecked(env, [&] { need<StorageWriter>(env, self, "storage builder")->finish(); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageReader_init(JNIEnv* env, jobject self, jobject fs, jstring basename, jobject structure, jobject) {
    guard(env, [&] {
        auto* r = new StorageReaderObject();
        std::unique_ptr<StorageReaderObject> own(r);
        r->slot = load(env, fs, basename, structure);
        gni::setObject(env, self, own.release());
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageReaderTD_init(JNIEnv* env, jobject self, jobject mom) {
    unchecked(env, [&] {
        auto* l = new Lookup();
        l->slots = {need<StorageReaderObject>(env, mom, "storage reader")->slot};
        gni::setObject(env, self, l);
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageEnumerator_init(JNIEnv* env, jobject self, jobject fs, jstring basename, jobject structure,
                                                                   jobject params) {
    guard(env, [&] {
        EnumParams p = params ? *need<EnumParams>(env, params, "storage enum params") : EnumParams();
        gni::setObject(env, self, new SlotsStream({load(env, fs, basename, structure)}, p, p.prefix));
    });
}

}  // extern "C"
