// The natives of GDS, Table, the parameters, the table readers, enumerators and slot builders,
// DictionaryTD and Writer (see gds.h).
#include "gds.h"

#include "com_dalvaza_gds_CompactedSlotBuilder.h"
#include "com_dalvaza_gds_DictionaryTD.h"
#include "com_dalvaza_gds_GDS.h"
#include "com_dalvaza_gds_SlotBuilder.h"
#include "com_dalvaza_gds_SlotEnumParams.h"
#include "com_dalvaza_gds_SlotParams.h"
#include "com_dalvaza_gds_SlotReadParams.h"
#include "com_dalvaza_gds_StorageEnumParams.h"
#include "com_dalvaza_gds_StorageParams.h"
#include "com_dalvaza_gds_StorageReadParams.h"
#include "com_dalvaza_gds_Table.h"
#include "com_dalvaza_gds_TableEnumerator.h"
#include "com_dalvaza_gds_TableReader.h"
#include "com_dalvaza_gds_TableReaderTD.h"
#include "com_dalvaza_gds_Writer.h"

#include <algorithm>
#include <numeric>

using namespace gds;
using io2::Error;
using io2::guard;
using atom::unchecked;

namespace {

Table* table(JNIEnv* env, jobject o) { return need<Table>(env, o, "table"); }

jobject newGens(JNIEnv* env, SlotId s) {
    jclass c = env->FindClass("com/dalvaza/gds/Gens");
    jobject g = env->NewObject(c, env->GetMethodID(c, "<init>", "(II)V"), s.from, s.to);
    env->DeleteLocalRef(c);
    io2::checkJava(env);
    return g;
}

jobjectArray gensArray(JNIEnv* env, const std::vector<SlotId>& v) {
    jclass c = env->FindClass("com/dalvaza/gds/Gens");
    jobjectArray a = env->NewObjectArray(v.size(), c, nullptr);
    for (size_t i = 0; i < v.size(); i++) {
        jobject g = newGens(env, v[i]);
        env->SetObjectArrayElement(a, i, g);
        env->DeleteLocalRef(g);
    }
    env->DeleteLocalRef(c);
    return a;
}

std::vector<wormfs::Entry> slotFiles(Table* t, const std::vector<SlotId>& slots) {
    std::vector<wormfs::Entry> all;
    for (SlotId s : slots) {
        wormfs::Entry e;
        if (!t->fs->stat(t->slotPath(s), e)) continue;
        all.push_back(e);
        t->fs->list(t->slotPath(s), true, false, all);
    }
    return all;
}

jobjectArray entries(JNIEnv* env, const std::vector<wormfs::Entry>& v) {
    jclass c = env->FindClass("exa/io2/fs/WormFSDEntry");
    jobjectArray a = env->NewObjectArray(v.size(), c, nullptr);
    for (size_t i = 0; i < v.size(); i++) {
        jobject e = wormfs::newEntry(env, v[i]);
        env->SetObjectArrayElement(a, i, e);
        env->DeleteLocalRef(e);
    }
    env->DeleteLocalRef(c);
    return a;
}

long long count(Table* t, int from, int to, const char* section) {
    long long n = 0;
    for (SlotId s : t->range(from, to)) n += std::stoll("0" + t->structure(s)[section]["count"]);
    return n;
}

std::vector<Slot> openSlots(Table* t, int from, int to) {
    std::vector<Slot> v;
    for (SlotId s : t->range(from, to)) v.push_back(t->open(s));
    return v;
}

void setEnum(JNIEnv* env, jobject self, jbyteArray prefix, jint depthLimit, jboolean leafOnly, jboolean prefixOnly,
             jboolean withData, jboolean withDeleted) {
    auto* p = new EnumParams();
    p->prefix = bytes(env, prefix);
    p->depthLimit = depthLimit;
    p->leafOnly = leafOnly;
    p->prefixOnly = prefixOnly;
    p->withData = withData;
    p->withDeleted = withDeleted;
    gni::setObject(env, self, p);
}

void setStorage(JNIEnv* env, jobject self, const char* type, int keyLength, int valueLength, jstring compressor, bool set, int leafSize = 0,
                int bloomSize = 0) {
    auto* p = new StorageParams();
    p->leafSize = leafSize;
    p->bloomSize = bloomSize;
    p->type = type;
    p->keyLength = keyLength;
    p->valueLength = set ? 0 : valueLength;
    p->set = set;
    if (compressor != nullptr) p->compression = gni::toString(env, compressor);
    if (p->compression.empty()) p->compression = "none";
    gni::setObject(env, self, p);
}

Lookup* lookup(JNIEnv* env, jobject self) { return need<Lookup>(env, self, "dictionary"); }

void setBuffer(JNIEnv* env, jobject buf, const std::string* s) {
    jclass c = env->GetObjectClass(buf);
    env->SetLongField(buf, env->GetFieldID(c, "address", "J"), s ? jlong(intptr_t(s->data())) : 0);
    env->SetLongField(buf, env->GetFieldID(c, "capacity", "J"), s ? jlong(s->size()) : 0);
    env->DeleteLocalRef(c);
}

std::string direct(jlong address, jlong capacity) { return std::string(reinterpret_cast<const char*>(intptr_t(address)), size_t(capacity)); }

const std::string* entry(Lookup* l, const std::string& key) {
    bool deleted;
    auto* e = l->find(key, deleted);
    return e && !deleted ? &e->second : nullptr;
}

bool isDeleted(Lookup* l, const std::string& key) {
    bool deleted = false;
    return l->find(key, deleted) && deleted;
}

void put(JNIEnv* env, jobject self, const std::string& k, const std::string& v, bool deleted) {
    atom::ostream(env, self)->write(atom::Record{atom::makeKV(k.data(), k.size(), v.data(), deleted ? 0 : v.size()), deleted});
}

}  // namespace

extern "C" {

// GDS
JNIEXPORT void JNICALL Java_com_dalvaza_gds_GDS_init(JNIEnv* env, jobject self, jobject fs, jstring path) {
    unchecked(env, [&] {
        wormfs::fs(env, fs);
        gni::setObject(env, self, new GDS(env, fs, wormfs::FS::norm(gni::toString(env, path))));
    });
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_gds_GDS_listTables(JNIEnv* env, jobject self) {
    return unchecked(env, [&]() -> jobjectArray {
        GDS* g = need<GDS>(env, self, "GDS");
        wormfs::Entry e;
        if (!g->fs->stat(g->path, e)) return nullptr;
        std::vector<wormfs::Entry> v;
        g->fs->list(g->path, false, false, v);
        std::vector<std::string> names;
        for (auto& x : v)
            if (x.dir) names.push_back(x.path.substr(x.path.rfind('/') + 1));
        return wormfs::toJava(env, names);
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_GDS_registerCompressor(JNIEnv* env, jclass, jstring, jobject) {
    gni::throwJava(env, "java/lang/UnsupportedOperationException", "GDS: compressors are the codecs of exa.io2 (lcs, gzip, fastlz, lz4)");
}

// Table
JNIEXPORT void JNICALL Java_com_dalvaza_gds_Table_init(JNIEnv* env, jobject self, jobject gds, jstring path) {
    unchecked(env, [&] {
        GDS* g = need<GDS>(env, gds, "GDS");
        gni::setObject(env, self, new Table(env, g->fs.ref, g->path + "/" + gni::toString(env, path)));
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_Table_setDefaultSlotParams(JNIEnv* env, jobject self, jobject p) {
    unchecked(env, [&] { table(env, self)->slotParams = p ? *need<SlotParams>(env, p, "slot params") : SlotParams(); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_Table_setDefaultReadParams(JNIEnv* env, jobject self, jobject) {
    unchecked(env, [&] { table(env, self); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_Table_setDefaultEnumParams(JNIEnv* env, jobject self, jobject p) {
    unchecked(env, [&] { table(env, self)->enumParams = p ? need<SlotEnumParams>(env, p, "enum params")->data : EnumParams(); });
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_gds_Table_slotExists(JNIEnv* env, jobject self, jint from, jint to) {
    return unchecked(env, [&]() -> jboolean {
        wormfs::Entry e;
        Table* t = table(env, self);
        return t->fs->stat(t->slotPath({from, to}), e);
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_Table_removeSlots(JNIEnv* env, jobject self, jobjectArray gens) {
    unchecked(env, [&] {
        Table* t = table(env, self);
        jclass c = env->FindClass("com/dalvaza/gds/Gens");
        jfieldID f = env->GetFieldID(c, "from", "I"), to = env->GetFieldID(c, "to", "I");
        for (jsize i = 0, n = gens ? env->GetArrayLength(gens) : 0; i < n; i++) {
            jobject g = env->GetObjectArrayElement(gens, i);
            t->fs->remove(t->slotPath({env->GetIntField(g, f), env->GetIntField(g, to)}));
            env->DeleteLocalRef(g);
        }
        env->DeleteLocalRef(c);
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_Table_removeSlotsFrom(JNIEnv* env, jobject self, jint genStart) {
    unchecked(env, [&] {
        Table* t = table(env, self);
        for (SlotId s : t->slots(true))
            if (s.from >= genStart) t->fs->remove(t->slotPath(s));
    });
}

static void removeUseless(Table* t, int from, int to) {
    std::vector<SlotId> main = t->slots(false);
    for (SlotId s : t->slots(true)) {
        bool isMain = std::any_of(main.begin(), main.end(), [&](SlotId m) { return m.from == s.from && m.to == s.to; });
        if (!isMain && s.from >= std::max(from, 0) && (to < 0 || s.to <= to)) t->fs->remove(t->slotPath(s));
    }
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_Table_removeUselessSlots(JNIEnv* env, jobject self, jboolean) {
    unchecked(env, [&] { removeUseless(table(env, self), -1, -1); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_Table_removeUselessSlotsForGens(JNIEnv* env, jobject self, jint from, jint to, jboolean) {
    unchecked(env, [&] { removeUseless(table(env, self), from, to); });
}

JNIEXPORT jint JNICALL Java_com_dalvaza_gds_Table_lastGeneration(JNIEnv* env, jobject self) {
    return unchecked(env, [&]() -> jint {
        int last = -1;
        for (SlotId s : table(env, self)->slots(true)) last = std::max(last, s.to);
        return last;
    });
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_gds_Table_listFiles(JNIEnv* env, jobject self, jint from, jint to) {
    return guard(env, [&] { Table* t = table(env, self); return entries(env, slotFiles(t, t->range(from, to))); });
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_gds_Table_listSlots(JNIEnv* env, jobject self, jboolean aux) {
    return guard(env, [&] { return gensArray(env, table(env, self)->slots(aux)); });
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_gds_Table_listSlotsForGens(JNIEnv* env, jobject self, jint from, jint to, jboolean aux) {
    return guard(env, [&] {
        std::vector<SlotId> v;
        for (SlotId s : table(env, self)->slots(aux))
            if (s.from >= std::max(from, 0) && (to < 0 || s.to <= to)) v.push_back(s);
        return gensArray(env, v);
    });
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_gds_Table_diskSpace(JNIEnv* env, jobject self, jint from, jint to) {
    return guard(env, [&]() -> jlong {
        Table* t = table(env, self);
        jlong n = 0;
        for (auto& e : slotFiles(t, t->range(from, to))) n += e.dir ? 0 : e.size;
        return n;
    });
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_gds_Table_addedCount(JNIEnv* env, jobject self, jint from, jint to) {
    return unchecked(env, [&]() -> jlong { return count(table(env, self), from, to, "data"); });
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_gds_Table_deletedCount(JNIEnv* env, jobject self, jint from, jint to) {
    return unchecked(env, [&]() -> jlong { return count(table(env, self), from, to, "deleted"); });
}

// TableReader, TableReaderTD
JNIEXPORT void JNICALL Java_com_dalvaza_gds_TableReader_init(JNIEnv* env, jobject self, jobject t, jint from, jint to, jobject, jboolean) {
    guard(env, [&] {
        auto* r = new TableReader();
        std::unique_ptr<TableReader> own(r);
        r->slots = openSlots(table(env, t), from, to);
        gni::setObject(env, self, own.release());
    });
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_gds_TableReader_slotGen(JNIEnv* env, jobject self, jint gen) {
    return unchecked(env, [&]() -> jobject {
        for (const Slot& s : need<TableReader>(env, self, "table reader")->slots)
            if (s.gens.from <= gen && gen <= s.gens.to) return newGens(env, s.gens);
        return nullptr;
    });
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_gds_TableReader_slotGens(JNIEnv* env, jobject self) {
    return unchecked(env, [&] {
        std::vector<SlotId> v;
        for (const Slot& s : need<TableReader>(env, self, "table reader")->slots) v.push_back(s.gens);
        return gensArray(env, v);
    });
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_gds_TableReader_listFiles(JNIEnv* env, jobject self) {
    return unchecked(env, [&] {
        jclass c = env->GetObjectClass(self);
        jobject t = env->GetObjectField(self, env->GetFieldID(c, "table", "Lcom/dalvaza/gds/Table;"));
        std::vector<SlotId> v;
        for (const Slot& s : need<TableReader>(env, self, "table reader")->slots) v.push_back(s.gens);
        return entries(env, slotFiles(table(env, t), v));
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_TableReaderTD_init(JNIEnv* env, jobject self, jobject reader) {
    unchecked(env, [&] {
        auto* l = new Lookup();
        l->slots = need<TableReader>(env, reader, "table reader")->slots;
        gni::setObject(env, self, l);
    });
}

static jint sum(const std::vector<int>& v) { return std::accumulate(v.begin(), v.end(), 0); }
static jint at(const std::vector<int>& v, jint i) { return i >= 0 && size_t(i) < v.size() ? v[i] : 0; }

JNIEXPORT jint JNICALL Java_com_dalvaza_gds_TableReaderTD_diskReads(JNIEnv* env, jobject self) {
    return unchecked(env, [&] { return sum(lookup(env, self)->diskReads); });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_gds_TableReaderTD_bloomFilterErrors(JNIEnv* env, jobject self) {
    return unchecked(env, [&] { return sum(lookup(env, self)->bloomErrors); });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_gds_TableReaderTD_nbGet(JNIEnv* env, jobject self) {
    return unchecked(env, [&] { return sum(lookup(env, self)->gets); });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_gds_TableReaderTD_nbGetWithValue(JNIEnv* env, jobject self) {
    return unchecked(env, [&] { return sum(lookup(env, self)->getsWithValue); });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_gds_TableReaderTD_nbSlots(JNIEnv* env, jobject self) {
    return unchecked(env, [&] { return jint(lookup(env, self)->slots.size()); });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_gds_TableReaderTD_nbGetInSlot(JNIEnv* env, jobject self, jint i) {
    return unchecked(env, [&] { return at(lookup(env, self)->gets, i); });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_gds_TableReaderTD_nbGetWithValueInSlot(JNIEnv* env, jobject self, jint i) {
    return unchecked(env, [&] { return at(lookup(env, self)->getsWithValue, i); });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_gds_TableReaderTD_diskReadsInSlot(JNIEnv* env, jobject self, jint i) {
    return unchecked(env, [&] { return at(lookup(env, self)->diskReads, i); });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_gds_TableReaderTD_bloomFilterErrorsInSlot(JNIEnv* env, jobject self, jint i) {
    return unchecked(env, [&] { return at(lookup(env, self)->bloomErrors, i); });
}

// DictionaryTD
JNIEXPORT jboolean JNICALL Java_com_dalvaza_gds_DictionaryTD_hasEntry(JNIEnv* env, jobject self, jbyteArray key) {
    return unchecked(env, [&]() -> jboolean { return entry(lookup(env, self), bytes(env, key)) != nullptr; });
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_gds_DictionaryTD_hasEntryDirect(JNIEnv* env, jobject self, jlong a, jlong n) {
    return unchecked(env, [&]() -> jboolean { return entry(lookup(env, self), direct(a, n)) != nullptr; });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_DictionaryTD_getEntryArrayKey(JNIEnv* env, jobject self, jobject out, jbyteArray key) {
    unchecked(env, [&] { setBuffer(env, out, entry(lookup(env, self), bytes(env, key))); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_DictionaryTD_getEntryDirect(JNIEnv* env, jobject self, jobject out, jlong a, jlong n) {
    unchecked(env, [&] { setBuffer(env, out, entry(lookup(env, self), direct(a, n))); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_DictionaryTD_getRandomKeyImpl(JNIEnv* env, jobject self, jobject out, jlong rand) {
    unchecked(env, [&] {
        std::vector<Slot> slots = lookup(env, self)->snapshot();
        size_t n = 0;
        for (const Slot& s : slots) n += s.data->size();
        const std::string* key = nullptr;
        if (n > 0) {
            size_t i = size_t(uint64_t(rand) % n);
            for (const Slot& s : slots) {
                if (i < s.data->size()) { key = &s.data->at(i).first; break; }
                i -= s.data->size();
            }
        }
        setBuffer(env, out, key);
    });
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_gds_DictionaryTD_isDeleted(JNIEnv* env, jobject self, jbyteArray key) {
    return unchecked(env, [&]() -> jboolean { return isDeleted(lookup(env, self), bytes(env, key)); });
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_gds_DictionaryTD_isDeletedDirect(JNIEnv* env, jobject self, jlong a, jlong n) {
    return unchecked(env, [&]() -> jboolean { return isDeleted(lookup(env, self), direct(a, n)); });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_gds_DictionaryTD_size(JNIEnv* env, jobject self) {
    return unchecked(env, [&]() -> jint {
        SlotsStream s(lookup(env, self)->snapshot(), EnumParams(), "");
        atom::Record r;
        jint n = 0;
        while (s.next(r)) n++;
        return n;
    });
}

// TableEnumerator, SlotBuilder, CompactedSlotBuilder
JNIEXPORT void JNICALL Java_com_dalvaza_gds_TableEnumerator_init(JNIEnv* env, jobject self, jobject t, jobject reader, jint from, jint to,
                                                                 jobject eparams, jbyteArray key) {
    guard(env, [&] {
        Table* tb = table(env, t);
        EnumParams p = eparams ? need<SlotEnumParams>(env, eparams, "enum params")->data : tb->enumParams;
        std::vector<Slot> slots = reader ? need<TableReader>(env, reader, "table reader")->slots : openSlots(tb, from, to);
        gni::setObject(env, self, new SlotsStream(slots, p, key ? bytes(env, key) : p.prefix));
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_TableEnumerator_reset(JNIEnv* env, jobject self, jbyteArray prefix) {
    unchecked(env, [&] { need<SlotsStream>(env, self, "enumerator")->reset(bytes(env, prefix)); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_SlotBuilder_init(JNIEnv* env, jobject self, jobject t, jint startGen, jint endGen, jobject sparams) {
    unchecked(env, [&] {
        Table* tb = table(env, t);
        if (startGen < 0) {
            startGen = Java_com_dalvaza_gds_Table_lastGeneration(env, t) + 1;
            endGen = startGen;
        }
        if (endGen < startGen) endGen = startGen;
        gni::setObject(env, self, new SlotWriter(tb, {startGen, endGen}, sparams ? *need<SlotParams>(env, sparams, "slot params") : tb->slotParams));
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_CompactedSlotBuilder_init(JNIEnv* env, jobject self, jobject t, jint from, jint to, jobject eparams,
                                                                      jobject sparams) {
    guard(env, [&] {
        Table* tb = table(env, t);
        std::vector<Slot> slots = openSlots(tb, from, to);
        if (slots.empty()) throw Error("no slot to compact in " + tb->path + " between generations " + std::to_string(from) + " and " + std::to_string(to));
        SlotId gens{slots.front().gens.from, slots.front().gens.to};
        for (const Slot& s : slots) gens.to = std::max(gens.to, s.gens.to);
        auto w = std::make_unique<SlotWriter>(tb, gens, sparams ? *need<SlotParams>(env, sparams, "slot params") : tb->slotParams);
        EnumParams p = eparams ? need<SlotEnumParams>(env, eparams, "enum params")->data : EnumParams();
        p.withData = p.withDeleted = true;
        SlotsStream in(slots, p, "");
        atom::pump(in, *w);
        gni::setObject(env, self, w.release());
    });
}

// Writer
JNIEXPORT void JNICALL Java_com_dalvaza_gds_Writer_appendInt(JNIEnv* env, jobject self, jint key) {
    guard(env, [&] { put(env, self, atom::encodeRef(uint32_t(key)), "", false); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_Writer_appendIntV(JNIEnv* env, jobject self, jint key, jbyteArray v) {
    guard(env, [&] { put(env, self, atom::encodeRef(uint32_t(key)), bytes(env, v), false); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_Writer_appendByteValues(JNIEnv* env, jobject self, jobjectArray keys, jobjectArray values, jint nb) {
    guard(env, [&] {
        for (jint i = 0; i < nb; i++) {
            auto k = jbyteArray(env->GetObjectArrayElement(keys, i)), v = jbyteArray(env->GetObjectArrayElement(values, i));
            put(env, self, bytes(env, k), bytes(env, v), false);
            env->DeleteLocalRef(k);
            env->DeleteLocalRef(v);
        }
    });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_Writer_deleteInt(JNIEnv* env, jobject self, jint key) {
    guard(env, [&] { put(env, self, atom::encodeRef(uint32_t(key)), "", true); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_Writer_deleteByteKeys(JNIEnv* env, jobject self, jobjectArray keys, jint nb) {
    guard(env, [&] {
        for (jint i = 0; i < nb; i++) {
            auto k = jbyteArray(env->GetObjectArrayElement(keys, i));
            put(env, self, bytes(env, k), "", true);
            env->DeleteLocalRef(k);
        }
    });
}

// Parameters
JNIEXPORT void JNICALL Java_com_dalvaza_gds_SlotParams_dataDeletedInit(JNIEnv* env, jobject self, jobject data, jobject deleted, jboolean drop) {
    unchecked(env, [&] {
        auto* p = new SlotParams();
        std::unique_ptr<SlotParams> own(p);
        p->data = *need<StorageParams>(env, data, "storage params");
        p->deleted = *need<StorageParams>(env, deleted, "storage params");
        p->dropDeleted = drop;
        gni::setObject(env, self, own.release());
    });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_SlotParams_dataInit(JNIEnv* env, jobject self, jobject data, jboolean drop) {
    Java_com_dalvaza_gds_SlotParams_dataDeletedInit(env, self, data, data, drop);
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_SlotReadParams_dataDeletedInit(JNIEnv* env, jobject self, jobject, jobject) {
    gni::setObject(env, self, new ReadParams());
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_SlotReadParams_dataInit(JNIEnv* env, jobject self, jobject) {
    gni::setObject(env, self, new ReadParams());
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_SlotEnumParams_dataDeletedInit(JNIEnv* env, jobject self, jobject data, jobject deleted) {
    unchecked(env, [&] {
        auto* p = new SlotEnumParams();
        std::unique_ptr<SlotEnumParams> own(p);
        p->data = *need<EnumParams>(env, data, "storage enum params");
        p->deleted = *need<EnumParams>(env, deleted, "storage enum params");
        gni::setObject(env, self, own.release());
    });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_SlotEnumParams_dataInit(JNIEnv* env, jobject self, jobject data) {
    Java_com_dalvaza_gds_SlotEnumParams_dataDeletedInit(env, self, data, data);
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageReadParams_mmapInit(JNIEnv* env, jobject self, jboolean, jboolean, jboolean) {
    gni::setObject(env, self, new ReadParams());
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageReadParams_sequentialInit(JNIEnv* env, jobject self) { gni::setObject(env, self, new ReadParams()); }
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageReadParams_directInit(JNIEnv* env, jobject self) { gni::setObject(env, self, new ReadParams()); }
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageReadParams_randomInit(JNIEnv* env, jobject self) { gni::setObject(env, self, new ReadParams()); }
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageReadParams_pageCacheInit(JNIEnv* env, jobject self, jobject) {
    gni::setObject(env, self, new ReadParams());
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageEnumParams_mmapInit(JNIEnv* env, jobject self, jboolean, jboolean, jboolean, jbyteArray prefix,
                                                                       jint depth, jboolean leaf, jboolean prefixOnly, jboolean data, jboolean del) {
    unchecked(env, [&] { setEnum(env, self, prefix, depth, leaf, prefixOnly, data, del); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageEnumParams_sequentialInit(JNIEnv* env, jobject self, jbyteArray prefix, jint depth, jboolean leaf,
                                                                             jboolean prefixOnly, jboolean data, jboolean del) {
    unchecked(env, [&] { setEnum(env, self, prefix, depth, leaf, prefixOnly, data, del); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageEnumParams_directInit(JNIEnv* env, jobject self, jbyteArray prefix, jint depth, jboolean leaf,
                                                                         jboolean prefixOnly, jboolean data, jboolean del) {
    unchecked(env, [&] { setEnum(env, self, prefix, depth, leaf, prefixOnly, data, del); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageEnumParams_randomInit(JNIEnv* env, jobject self, jbyteArray prefix, jint depth, jboolean leaf,
                                                                         jboolean prefixOnly, jboolean data, jboolean del) {
    unchecked(env, [&] { setEnum(env, self, prefix, depth, leaf, prefixOnly, data, del); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageEnumParams_pageCacheInit(JNIEnv* env, jobject self, jobject, jbyteArray prefix, jint depth,
                                                                            jboolean leaf, jboolean prefixOnly, jboolean data, jboolean del) {
    unchecked(env, [&] { setEnum(env, self, prefix, depth, leaf, prefixOnly, data, del); });
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_gds_StorageParams_files(JNIEnv* env, jobject self, jstring basename) {
    return unchecked(env, [&] {
        std::string base = gni::toString(env, basename);
        std::vector<std::string> v = {base, base + ".structure"};
        if (isTree(need<StorageParams>(env, self, "storage params")->type)) v.push_back(base + "-tail");
        return wormfs::toJava(env, v);
    });
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_gds_StorageParams_isCompact(JNIEnv* env, jclass, jobject fs, jstring base) {
    return unchecked(env, [&]() -> jboolean {
        wormfs::FS* f = wormfs::fs(env, fs);
        std::string s = wormfs::FS::norm(gni::toString(env, base)) + ".structure";
        wormfs::Entry e;
        return f->stat(s, e) && readIni(readFile(f, s))["storage"]["type"].rfind("compact", 0) == 0;
    });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_strBTreeInit(JNIEnv* env, jobject self, jint, jint leaf, jint bloom, jstring c, jint, jint) {
    unchecked(env, [&] { setStorage(env, self, "strBTree", -1, -1, c, false, leaf, bloom); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_strBTreeSetInit(JNIEnv* env, jobject self, jint, jint leaf, jint bloom, jstring c, jint) {
    unchecked(env, [&] { setStorage(env, self, "strBTreeSet", -1, -1, c, true, leaf, bloom); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_strBTreeLookupInit(JNIEnv* env, jobject self, jint, jint, jint v, jint leaf, jint bloom,
                                                                            jstring c) {
    unchecked(env, [&] { setStorage(env, self, "strBTreeLookup", -1, v, c, false, leaf, bloom); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_trieInit(JNIEnv* env, jobject self, jint) {
    unchecked(env, [&] { setStorage(env, self, "trie", -1, -1, nullptr, false); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_trieSetInit(JNIEnv* env, jobject self, jint) {
    unchecked(env, [&] { setStorage(env, self, "trieSet", -1, -1, nullptr, true); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_trieLookupInit(JNIEnv* env, jobject self, jint, jint, jint v) {
    unchecked(env, [&] { setStorage(env, self, "trieLookup", -1, v, nullptr, false); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_fsmInit(JNIEnv* env, jobject self, jint, jint k, jint v, jint) {
    unchecked(env, [&] { setStorage(env, self, "fsm", k, v, nullptr, v == 0); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_linearInit(JNIEnv* env, jobject self, jint, jint k, jint v) {
    unchecked(env, [&] { setStorage(env, self, "linear", k, v, nullptr, false); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_linearSetInit(JNIEnv* env, jobject self, jint, jint k) {
    unchecked(env, [&] { setStorage(env, self, "linearSet", k, 0, nullptr, true); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_linearLookupInit(JNIEnv* env, jobject self, jint, jint, jint k, jint v) {
    unchecked(env, [&] { setStorage(env, self, "linearLookup", k, v, nullptr, false); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_islandInit(JNIEnv* env, jobject self, jint, jint k, jint v) {
    unchecked(env, [&] { setStorage(env, self, "island", k, v, nullptr, false); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_islandSetInit(JNIEnv* env, jobject self, jint, jint k) {
    unchecked(env, [&] { setStorage(env, self, "islandSet", k, 0, nullptr, true); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_islandLookupInit(JNIEnv* env, jobject self, jint, jint, jint k, jint v) {
    unchecked(env, [&] { setStorage(env, self, "islandLookup", k, v, nullptr, false); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_compactInit(JNIEnv* env, jobject self, jint, jint k, jint v) {
    unchecked(env, [&] { setStorage(env, self, "compact", k, v, nullptr, false); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_compactSetInit(JNIEnv* env, jobject self, jint, jint k) {
    unchecked(env, [&] { setStorage(env, self, "compactSet", k, 0, nullptr, true); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_StorageParams_compactLookupInit(JNIEnv* env, jobject self, jint, jint, jint k, jint v) {
    unchecked(env, [&] { setStorage(env, self, "compactLookup", k, v, nullptr, false); });
}

}  // extern "C"
