// com.dalvaza.gds on the C++ side: a generational store of sorted key/value storages on a WormFS.
// A table <gds>/<table> holds slots slot_<from>_<to>/, each with a "data" storage (added keys),
// a "deleted" storage (deleted keys) and a "structure" ini file (a section per storage: type,
// compression, count). A run is Ref keyLen + key + Ref valueLen + value per entry, in key order.
// A strBTree storage <name> keeps its leaves in <name>-tail: runs of up to leafSize entries, each
// through the codec of its compression ("none": raw); <name> is its head: Ref leaf count, then per
// leaf Ref firstKeyLen + first key, Ref offset, Ref size (in the tail), Ref entry count; then
// Ref hash count and Ref bloomLen + the bloom filter of the keys (no filter: 0 and 0). The other
// types keep the whole run in <name>, through the codec (the compact types: see Storage).
// Slot enumerators and writers are the atom streams of libjniexaio2atom, slot writers the atoms
// of libjniexaio2fs.
#ifndef COM_DALVAZA_GDS_GDS_H
#define COM_DALVAZA_GDS_GDS_H

#include "../jniexaio2atom/atom.h"
#include "../jniexaio2fs/wormfs.h"

#include <map>
#include <memory>
#include <mutex>

namespace gds {

struct StorageParams : gni::Object {
    std::string type = "strBTree", compression = "none";
    int keyLength = -1, valueLength = -1, leafSize = 0, bloomSize = 0;
    bool set = false;
};
struct ReadParams : gni::Object {};
struct EnumParams : gni::Object {
    std::string prefix;
    int depthLimit = -1;
    bool leafOnly = false, prefixOnly = false, withData = true, withDeleted = false;
};
struct SlotParams : gni::Object {
    StorageParams data, deleted;
    bool dropDeleted = false;
};
struct SlotEnumParams : gni::Object {
    EnumParams data, deleted;
};

typedef std::pair<std::string, std::string> KV;

// A sorted storage: the whole run in kvs, or for a strBTree its head, the leaves read on demand.
struct Storage {
    std::vector<KV> kvs;
    struct Leaf {
        std::string first;
        uint64_t offset, size, count, start;  // start: the rank of its first entry
    };
    std::vector<Leaf> leaves;
    std::string bloom, codec;
    uint64_t hashes = 0;
    bool tree = false;
    size_t size() const { return tree ? (leaves.empty() ? 0 : leaves.back().start + leaves.back().count) : kvs.size(); }
    const KV& at(size_t i);
    size_t lowerBound(const std::string& key);
    // The entry of key; reads counts the leaves read from disk, bloomError is set when the filter let
    // an absent key through.
    const KV* find(const std::string& key, int& reads, bool& bloomError);
    const std::vector<KV>& leaf(size_t i, int& reads);
    // The files of a storage at base: name and bytes.
    static std::vector<std::pair<std::string, std::string>> encode(const std::string& base, const std::vector<KV>& kvs, const StorageParams& p);
    static std::shared_ptr<Storage> load(wormfs::FS* fs, const std::string& path, const std::string& codec, const std::string& type = "");

private:
    std::unique_ptr<wormfs::OpenFile> tail;
    std::vector<std::unique_ptr<std::vector<KV>>> cache;
    std::mutex lock;
};
bool isTree(const std::string& type);
// Bytes through a codec of exa.io2 and back ("none" or empty: as they are).
std::string pack(const std::string& codec, const std::string& s);
std::string unpack(const std::string& codec, const std::string& s);
// The entries of a run (IOException, naming path, when it is corrupted).
std::vector<KV> decodeRun(const std::string& raw, const std::string& path);

// The "structure" file: section -> key -> value.
typedef std::map<std::string, std::map<std::string, std::string>> Ini;
std::string writeIni(const Ini& ini);
Ini readIni(const std::string& text);
std::string readFile(wormfs::FS* fs, const std::string& path);

struct SlotId {
    int from, to;
};

// One open slot: its data and deleted storages.
struct Slot {
    SlotId gens;
    std::shared_ptr<Storage> data, deleted;
};

struct GDS : gni::Object {
    GDS(JNIEnv* env, jobject fs, const std::string& path) : fs(env, fs), path(path) {}
    wormfs::FSRef fs;
    std::string path;
};

struct Table : gni::Object {
    Table(JNIEnv* env, jobject fs, const std::string& path) : fs(env, fs), path(path) {}
    wormfs::FSRef fs;
    std::string path;
    SlotParams slotParams;
    EnumParams enumParams;
    // Slots sorted by from (then widest first); without aux only those no other slot contains.
    std::vector<SlotId> slots(bool includeAux);
    std::string slotPath(SlotId s) const;
    // The main slots inside [from, to] (-1: no bound), oldest first.
    std::vector<SlotId> range(int from, int to);
    Slot open(SlotId s);
    Ini structure(SlotId s);
};

struct TableReader : gni::Object {
    std::vector<Slot> slots;  // oldest first
};

// A lookup context over slots, newest first (also used by the Ram reader).
struct Lookup : gni::Object {
    std::vector<Slot> slots;
    std::vector<int> gets, getsWithValue, diskReads, bloomErrors;
    // The storage entry of the newest slot that has key; deleted tells which storage.
    virtual const KV* find(const std::string& key, bool& deleted);
    virtual std::vector<Slot> snapshot() { return slots; }
};

// The records of slots merged by key, the newest slot winning, with prefix and deletions filtering.
class SlotsStream : public atom::IStream {
public:
    SlotsStream(std::vector<Slot> slots, const EnumParams& p, const std::string& prefix);
    void reset(const std::string& prefix);

protected:
    bool fetch(atom::Record& r) override;

private:
    std::vector<Slot> slots;
    EnumParams params;
    std::string prefix;
    io2::Comparator cmp{io2::Comparator::AtomKey};
    std::vector<std::unique_ptr<atom::IStream>> in;
    std::unique_ptr<atom::Merger> merger;
};

// Writes a slot (an atom stream and a WormFS atom).
class SlotWriter : public atom::OStream, public wormfs::Atom {
public:
    SlotWriter(Table* t, SlotId gens, const SlotParams& p);
    void write(const atom::Record& r) override;
    void finish() override;
    std::vector<wormfs::NewFile*> files() override;
    void put(const std::string& key, const std::string& value, bool deleted);

private:
    wormfs::FSRef fs;
    std::string dir;
    SlotParams params;
    std::map<std::string, std::pair<bool, std::string>> entries;
    std::vector<std::unique_ptr<wormfs::NewFile>> out;
    bool finished = false;
};

// The files of an "fsm" storage besides <base> (see fsm.cpp): name and bytes.
std::vector<std::pair<std::string, std::string>> fsmFiles(const std::string& base, const StorageParams& p,
                                                          const std::vector<std::pair<std::string, std::string>>& kvs);

template <class T> T* need(JNIEnv* env, jobject o, const char* what) {
    T* p = o ? dynamic_cast<T*>(gni::getObject(env, o)) : nullptr;
    if (p == nullptr) throw io2::Error(std::string(what) + " is closed or missing", "java/lang/NullPointerException");
    return p;
}
std::string bytes(JNIEnv* env, jbyteArray a);

}  // namespace gds

#endif
