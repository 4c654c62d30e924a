// com.dalvaza.gds on the C++ side: a generational store of sorted key/value storages on a WormFS.
// A table <gds>/<table> holds slots slot_<from>_<to>/, each with a "data" storage (added keys),
// a "deleted" storage (deleted keys) and a "structure" ini file (a section per storage: type,
// compression, count). A storage file is, after the codec of its compression ("none": raw), the
// sorted run of Ref keyLen + key + Ref valueLen + value (the compact types: see Storage). Slot enumerators and writers are the atom
// streams of libjniexaio2atom, slot writers the atoms of libjniexaio2fs.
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
    int keyLength = -1, valueLength = -1;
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

// A sorted storage loaded in memory.
struct Storage {
    std::vector<std::pair<std::string, std::string>> kvs;
    const std::pair<std::string, std::string>* find(const std::string& key) const;
    // The "compact" types keep 4-byte big-endian keys (ids) with 8-byte big-endian values in a dense
    // array: long BE first id, then per id from it on the value as a little-endian long (absent: Long.MAX_VALUE).
    static std::string encode(const std::vector<std::pair<std::string, std::string>>& kvs, const std::string& codec, const std::string& type = "");
    static std::shared_ptr<Storage> load(wormfs::FS* fs, const std::string& path, const std::string& codec, const std::string& type = "");
};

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
    std::vector<int> gets, getsWithValue;
    // The storage entry of the newest slot that has key; deleted tells which storage.
    virtual const std::pair<std::string, std::string>* find(const std::string& key, bool& deleted);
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
