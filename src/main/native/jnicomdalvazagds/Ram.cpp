// Ram: a concurrent in-memory sorted buffer of key/values and deletions (values compressed by an
// exa.io2 codec when one is named), read through RamReaderTD, enumerated, and flushed into a slot.
// RamWriter and RamReader share the Ram's own C++ object (Java never frees them).
#include "gds.h"

#include "com_dalvaza_gds_Ram.h"
#include "com_dalvaza_gds_RamEnumerator.h"
#include "com_dalvaza_gds_RamFlusher.h"
#include "com_dalvaza_gds_RamReader.h"
#include "com_dalvaza_gds_RamReaderTD.h"
#include "com_dalvaza_gds_RamWriter.h"

using namespace gds;
using atom::unchecked;
using io2::Error;

namespace {

typedef std::map<std::string, std::pair<bool, std::string>> Entries;  // key -> (deleted, stored value)

class Ram : public atom::OStream {
public:
    std::mutex m;
    Entries entries;
    std::string codec;
    long long bytes = 0, cap = -1;

    std::string pack(const std::string& v) const { return gds::pack(codec, v); }
    std::string unpack(const std::string& v) const { return gds::unpack(codec, v); }

    void write(const atom::Record& r) override {
        size_t o, n;
        atom::splitKV(r.data, o, n);
        std::string key = r.data.substr(o, n), value = r.deleted ? std::string() : pack(r.data.substr(o + n));
        std::lock_guard<std::mutex> l(m);
        auto it = entries.find(key);
        if (it == entries.end() && cap >= 0 && (long long)entries.size() >= cap) throw Error("Ram is full (" + std::to_string(cap) + " rows)");
        if (it != entries.end()) bytes -= it->first.size() + it->second.second.size();
        bytes += key.size() + value.size();
        entries[key] = {r.deleted, value};
    }

    // The entries as one slot (values unpacked), and the buffer emptied when take.
    Slot slot(bool take, int* added = nullptr, int* deleted = nullptr) {
        Entries e;
        {
            std::lock_guard<std::mutex> l(m);
            if (take) {
                e.swap(entries);
                bytes = 0;
            } else {
                e = entries;
            }
        }
        Slot s{{-1, -1}, std::make_shared<Storage>(), std::make_shared<Storage>()};
        for (auto& x : e) (x.second.first ? s.deleted : s.data)->kvs.emplace_back(x.first, x.second.first ? "" : unpack(x.second.second));
        if (added) *added = s.data->kvs.size();
        if (deleted) *deleted = s.deleted->kvs.size();
        return s;
    }

    int count(bool deleted) {
        std::lock_guard<std::mutex> l(m);
        int n = 0;
        for (auto& x : entries) n += x.second.first == deleted;
        return n;
    }
};

class RamLookup : public Lookup {
public:
    explicit RamLookup(Ram* ram) : ram(ram) {}
    const std::pair<std::string, std::string>* find(const std::string& key, bool& deleted) override {
        gets.resize(1);
        getsWithValue.resize(1);
        gets[0]++;
        std::pair<bool, std::string> e;
        {
            std::lock_guard<std::mutex> l(ram->m);
            auto it = ram->entries.find(key);
            if (it == ram->entries.end()) return nullptr;
            e = it->second;
        }
        deleted = e.first;
        if (!deleted) getsWithValue[0]++;
        last = {key, deleted ? std::string() : ram->unpack(e.second)};
        return &last;
    }
    std::vector<Slot> snapshot() override { return {ram->slot(false)}; }

private:
    Ram* ram;
    std::pair<std::string, std::string> last;
};

class RamFlushStream : public SlotsStream {
public:
    RamFlushStream(Slot s, const EnumParams& p, int added, int deleted) : SlotsStream({s}, p, ""), added(added), deleted(deleted) {}
    int added, deleted;
};

Ram* ram(JNIEnv* env, jobject o) { return need<Ram>(env, o, "Ram"); }

void init(JNIEnv* env, jobject self, jstring compression, jlong sizeHint, jboolean limited) {
    auto* r = new Ram();
    if (compression != nullptr) r->codec = gni::toString(env, compression);
    if (limited && sizeHint > 0) r->cap = sizeHint;
    gni::setObject(env, self, r);
}

EnumParams showing(bool deleted) {
    EnumParams p;
    p.withDeleted = deleted;
    return p;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_gds_Ram_initWithKeyAndCompression(JNIEnv* env, jobject self, jint, jstring compression, jlong sizeHint,
                                                                         jboolean limited) {
    unchecked(env, [&] { init(env, self, compression, sizeHint, limited); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_Ram_initWithKeyAndValue(JNIEnv* env, jobject self, jint, jint, jlong sizeHint, jboolean limited) {
    unchecked(env, [&] { init(env, self, nullptr, sizeHint, limited); });
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_gds_Ram_flushToSlot(JNIEnv* env, jobject self, jobject table) {
    return unchecked(env, [&]() -> jobject {
        Table* t = need<Table>(env, table, "table");
        int gen = -1;
        for (SlotId s : t->slots(true)) gen = std::max(gen, s.to);
        auto w = std::make_unique<SlotWriter>(t, SlotId{gen + 1, gen + 1}, t->slotParams);
        SlotsStream in({ram(env, self)->slot(true)}, showing(true), "");
        atom::pump(in, *w);
        jclass c = env->FindClass("com/dalvaza/gds/SlotBuilder");
        jobject sb = env->NewObject(c, env->GetMethodID(c, "<init>", "(Lcom/dalvaza/gds/Table;Lcom/dalvaza/gds/SlotEnumParams;Lcom/dalvaza/gds/SlotParams;)V"),
                                    table, nullptr, nullptr);
        env->DeleteLocalRef(c);
        io2::checkJava(env);
        gni::setObject(env, sb, w.release());
        return sb;
    });
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_gds_Ram_currentBufferSize(JNIEnv* env, jobject self) {
    return unchecked(env, [&]() -> jlong {
        Ram* r = ram(env, self);
        std::lock_guard<std::mutex> l(r->m);
        return r->bytes;
    });
}

JNIEXPORT jint JNICALL Java_com_dalvaza_gds_Ram_addedCount(JNIEnv* env, jobject self) {
    return unchecked(env, [&] { return ram(env, self)->count(false); });
}

JNIEXPORT jint JNICALL Java_com_dalvaza_gds_Ram_deletedCount(JNIEnv* env, jobject self) {
    return unchecked(env, [&] { return ram(env, self)->count(true); });
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_gds_Ram_reset(JNIEnv* env, jobject self) {
    return unchecked(env, [&]() -> jboolean {
        Ram* r = ram(env, self);
        std::lock_guard<std::mutex> l(r->m);
        bool had = !r->entries.empty();
        r->entries.clear();
        r->bytes = 0;
        return had;
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_RamWriter_init(JNIEnv* env, jobject self, jobject r) {
    unchecked(env, [&] { gni::setObject(env, self, ram(env, r)); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_RamReader_init(JNIEnv* env, jobject self, jobject r) {
    unchecked(env, [&] { gni::setObject(env, self, ram(env, r)); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_RamReaderTD_init(JNIEnv* env, jobject self, jobject reader) {
    unchecked(env, [&] { gni::setObject(env, self, new RamLookup(ram(env, reader))); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_RamEnumerator_init(JNIEnv* env, jobject self, jobject r, jboolean showDeleted, jint) {
    unchecked(env, [&] { gni::setObject(env, self, new SlotsStream({ram(env, r)->slot(false)}, showing(showDeleted), "")); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_RamFlusher_init(JNIEnv* env, jobject self, jobject r, jboolean showDeleted) {
    unchecked(env, [&] {
        int added, deleted;
        Slot s = ram(env, r)->slot(true, &added, &deleted);
        gni::setObject(env, self, new RamFlushStream(s, showing(showDeleted), added, deleted));
    });
}

JNIEXPORT jint JNICALL Java_com_dalvaza_gds_RamFlusher_addedCount(JNIEnv* env, jobject self) {
    return unchecked(env, [&] { return need<RamFlushStream>(env, self, "Ram flusher")->added; });
}

JNIEXPORT jint JNICALL Java_com_dalvaza_gds_RamFlusher_deletedCount(JNIEnv* env, jobject self) {
    return unchecked(env, [&] { return need<RamFlushStream>(env, self, "Ram flusher")->deleted; });
}

}  // extern "C"
