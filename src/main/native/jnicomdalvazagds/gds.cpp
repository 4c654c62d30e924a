// Storages, slots, tables and their streams (see gds.h).
#include "gds.h"

#include <algorithm>
#include <climits>
#include <cstdio>

using io2::Error;

namespace gds {

std::string bytes(JNIEnv* env, jbyteArray a) {
    if (a == nullptr) return "";
    std::vector<char> v = gni::toBytes(env, a);
    return std::string(v.begin(), v.end());
}

bool isTree(const std::string& type) { return type.rfind("strBTree", 0) == 0; }
static bool isCompact(const std::string& type) { return type.rfind("compact", 0) == 0; }
static const uint64_t absent = 0x7fffffffffffffffULL;

std::string pack(const std::string& codec, const std::string& s) {
    return codec.empty() || codec == "none" ? s : io2::compressBuffer(codec, s.data(), s.size());
}

std::string unpack(const std::string& codec, const std::string& s) {
    return codec.empty() || codec == "none" ? s : io2::decompressBuffer(codec, s.data(), s.size());
}

static std::string run(const std::vector<KV>& kvs, size_t from, size_t to) {
    std::string s;
    for (size_t i = from; i < to; i++) s += atom::encodeRef(kvs[i].first.size()) + kvs[i].first + atom::encodeRef(kvs[i].second.size()) + kvs[i].second;
    return s;
}

std::vector<KV> decodeRun(const std::string& raw, const std::string& path) {
    std::vector<KV> kvs;
    for (size_t at = 0; at < raw.size();) {
        std::string part[2];
        for (std::string& p : part) {
            size_t used;
            uint64_t n = io2::decodeRef(raw.data() + at, raw.size() - at, used);
            if (used == 0 || at + used + n > raw.size()) throw Error("corrupted storage " + path);
            p.assign(raw, at + used, n);
            at += used + n;
        }
        kvs.emplace_back(std::move(part[0]), std::move(part[1]));
    }
    return kvs;
}

// The bloom filter's bit of key for hash j (double hashing over FNV-1a and a mix of it).
static uint64_t bloomBit(const std::string& key, uint64_t j, uint64_t bits) {
    uint64_t h1 = 1469598103934665603ULL;
    for (unsigned char c : key) h1 = (h1 ^ c) * 1099511628211ULL;
    uint64_t h2 = (h1 ^ (h1 >> 33)) * 0xff51afd7ed558ccdULL;
    return (h1 + j * ((h2 ^ (h2 >> 33)) | 1)) % bits;
}

std::vector<std::pair<std::string, std::string>> Storage::encode(const std::string& base, const std::vector<KV>& kvs, const StorageParams& p) {
    if (isCompact(p.type)) {
        std::string s;
        if (!kvs.empty()) {
            for (const auto& e : kvs)
                if (e.first.size() != 4 || e.second.size() > 8) throw Error("a compact storage holds 4-byte keys and 8-byte values", "java/lang/IllegalArgumentException");
            uint64_t first = io2::decode(kvs.front().first.data(), 4, io2::BE), last = io2::decode(kvs.back().first.data(), 4, io2::BE);
            s.assign(8 + 8 * (last - first + 1), '\0');
            io2::encode(first, 8, io2::BE, &s[0]);
            for (uint64_t i = 0; i <= last - first; i++) io2::encode(absent, 8, io2::LE, &s[8 + 8 * i]);
            for (const auto& e : kvs)
                io2::encode(io2::decode(e.second.data(), e.second.size(), io2::BE), 8, io2::LE, &s[8 + 8 * (io2::decode(e.first.data(), 4, io2::BE) - first)]);
        }
        return {{base, s}};
    }
    if (!isTree(p.type)) {
        std::vector<std::pair<std::string, std::string>> files = {{base, pack(p.compression, run(kvs, 0, kvs.size()))}};
        if (p.type == "fsm")
            for (auto& f : fsmFiles(base, p, kvs)) files.push_back(f);
        return files;
    }
    size_t leafSize = p.leafSize > 0 ? p.leafSize : 32;
    uint64_t bits = uint64_t(std::max(p.bloomSize, 0)) * 8, hashes = 0;
    if (bits > 0 && !kvs.empty()) hashes = std::max<uint64_t>(1, std::min<uint64_t>(16, uint64_t(0.69 * bits / kvs.size() + 0.5)));
    std::string head = atom::encodeRef((kvs.size() + leafSize - 1) / leafSize), tail, bloom(hashes ? bits / 8 : 0, '\0');
    for (size_t i = 0; i < kvs.size(); i += leafSize) {
        size_t n = std::min(leafSize, kvs.size() - i);
        std::string leaf = pack(p.compression, run(kvs, i, i + n));
        head += atom::encodeRef(kvs[i].first.size()) + kvs[i].first + atom::encodeRef(tail.size()) + atom::encodeRef(leaf.size()) + atom::encodeRef(n);
        tail += leaf;
    }
    for (const KV& e : kvs)
        for (uint64_t j = 0; j < hashes; j++) {
            uint64_t b = bloomBit(e.first, j, bits);
            bloom[b / 8] |= char(1 << (b % 8));
        }
    head += atom::encodeRef(hashes) + atom::encodeRef(bloom.size()) + bloom;
    return {{base, head}, {base + "-tail", tail}};
}

std::string readFile(wormfs::FS* fs, const std::string& path) {
    std::unique_ptr<wormfs::OpenFile> f = fs->open(path, -1);
    std::string s;
    char b[65536];
    while (size_t n = f->readSome(b, sizeof b)) s.append(b, n);
    f->close();
    return s;
}

std::shared_ptr<Storage> Storage::load(wormfs::FS* fs, const std::string& path, const std::string& codec, const std::string& type) {
    auto st = std::make_shared<Storage>();
    std::string raw = readFile(fs, path);
    if (isTree(type)) {
        size_t at = 0;
        auto ref = [&](uint64_t then) {
            size_t used;
            uint64_t v = io2::decodeRef(raw.data() + at, raw.size() - at, used);
            if (used == 0 || at + used + then * v > raw.size()) throw Error("corrupted storage " + path);
            at += used;
            return v;
        };
        for (uint64_t n = ref(0), start = 0; n > 0; n--) {
            Leaf l;
            uint64_t k = ref(1);
            l.first = raw.substr(at, k);
            at += k;
            l.offset = ref(0), l.size = ref(0), l.count = ref(0), l.start = start;
            start += l.count;
            st->leaves.push_back(l);
        }
        st->hashes = ref(0);
        uint64_t b = ref(1);
        st->bloom = raw.substr(at, b);
        st->tree = true;
        st->codec = codec;
        st->cache.resize(st->leaves.size());
        if (!st->leaves.empty()) st->tail = fs->open(path + "-tail", -1);
        return st;
    }
    if (isCompact(type)) {
        if (raw.size() < 8) return st;
        uint64_t first = io2::decode(raw.data(), 8, io2::BE);
        for (size_t i = 0; 8 + 8 * (i + 1) <= raw.size(); i++) {
            uint64_t v = io2::decode(&raw[8 + 8 * i], 8, io2::LE);
            if (v == absent) continue;
            std::string k(4, '\0'), val(8, '\0');
            io2::encode(first + i, 4, io2::BE, &k[0]);
            io2::encode(v, 8, io2::BE, &val[0]);
            st->kvs.emplace_back(k, val);
        }
        return st;
    }
    st->kvs = decodeRun(unpack(codec, raw), path);
    return st;
}

const std::vector<KV>& Storage::leaf(size_t i, int& reads) {
    std::lock_guard<std::mutex> g(lock);
    if (!cache[i]) {
        std::string raw(leaves[i].size, '\0');
        tail->seekTo(leaves[i].offset);
        tail->readFully(&raw[0], raw.size());
        cache[i].reset(new std::vector<KV>(decodeRun(unpack(codec, raw), "leaf")));
        reads++;
    }
    return *cache[i];
}

// The leaf that may hold key (the last one whose first key is not above it), or leaves.size().
static size_t leafOf(const std::vector<Storage::Leaf>& leaves, const std::string& key) {
    size_t l = std::upper_bound(leaves.begin(), leaves.end(), key, [](const std::string& k, const Storage::Leaf& x) { return k < x.first; }) - leaves.begin();
    return l == 0 ? leaves.size() : l - 1;
}

static size_t lower(const std::vector<KV>& v, const std::string& key) {
    return std::lower_bound(v.begin(), v.end(), key, [](const KV& e, const std::string& k) { return e.first < k; }) - v.begin();
}

const KV& Storage::at(size_t i) {
    if (!tree) return kvs[i];
    size_t l = std::upper_bound(leaves.begin(), leaves.end(), i, [](size_t x, const Leaf& f) { return x < f.start; }) - leaves.begin() - 1;
    int reads = 0;
    return leaf(l, reads)[i - leaves[l].start];
}

size_t Storage::lowerBound(const std::string& key) {
    if (!tree) return lower(kvs, key);
    size_t l = leafOf(leaves, key);
    if (l == leaves.size()) return 0;
    int reads = 0;
    return leaves[l].start + lower(leaf(l, reads), key);
}

const KV* Storage::find(const std::string& key, int& reads, bool& bloomError) {
    const std::vector<KV>* v = &kvs;
    if (tree) {
        for (uint64_t j = 0; j < hashes; j++) {
            uint64_t b = bloomBit(key, j, bloom.size() * 8);
            if (!(bloom[b / 8] & (1 << (b % 8)))) return nullptr;
        }
        size_t l = leafOf(leaves, key);
        if (l == leaves.size()) return nullptr;
        v = &leaf(l, reads);
    }
    size_t i = lower(*v, key);
    if (i < v->size() && (*v)[i].first == key) return &(*v)[i];
    bloomError = hashes > 0;
    return nullptr;
}

std::string writeIni(const Ini& ini) {
    std::string s;
    for (const auto& sec : ini) {
        s += "[" + sec.first + "]\n";
        for (const auto& kv : sec.second) s += kv.first + "=" + kv.second + "\n";
    }
    return s;
}

Ini readIni(const std::string& text) {
    Ini ini;
    std::string sec;
    size_t at = 0;
    while (at < text.size()) {
        size_t e = text.find('\n', at);
        if (e == std::string::npos) e = text.size();
        std::string line = text.substr(at, e - at);
        at = e + 1;
        if (line.size() > 1 && line[0] == '[') sec = line.substr(1, line.find(']') - 1);
        else if (line.find('=') != std::string::npos) ini[sec][line.substr(0, line.find('='))] = line.substr(line.find('=') + 1);
    }
    return ini;
}

std::string Table::slotPath(SlotId s) const {
    return path + "/slot_" + std::to_string(s.from) + "_" + std::to_string(s.to);
}

std::vector<SlotId> Table::slots(bool includeAux) {
    std::vector<SlotId> all;
    wormfs::Entry e;
    if (!fs->stat(path, e)) return all;
    std::vector<wormfs::Entry> entries;
    fs->list(path, false, false, entries);
    for (const wormfs::Entry& x : entries) {
        std::string name = x.path.substr(x.path.rfind('/') + 1);
        int a, b, n = 0;
        if (x.dir && sscanf(name.c_str(), "slot_%d_%d%n", &a, &b, &n) == 2 && size_t(n) == name.size()) all.push_back({a, b});
    }
    std::sort(all.begin(), all.end(), [](SlotId x, SlotId y) { return x.from != y.from ? x.from < y.from : x.to > y.to; });
    if (includeAux) return all;
    std::vector<SlotId> main;
    for (SlotId s : all) {
        bool aux = false;
        for (SlotId t : all)
            if (t.from <= s.from && s.to <= t.to && (t.from != s.from || t.to != s.to)) aux = true;
        if (!aux) main.push_back(s);
    }
    return main;
}

std::vector<SlotId> Table::range(int from, int to) {
    std::vector<SlotId> r;
    for (SlotId s : slots(false))
        if (s.from >= std::max(from, 0) && s.to <= (to < 0 ? INT_MAX : to)) r.push_back(s);
    return r;
}

Ini Table::structure(SlotId s) {
    return readIni(readFile(fs.get(), slotPath(s) + "/structure"));
}

Slot Table::open(SlotId s) {
    Ini ini = structure(s);
    Slot slot{s, nullptr, nullptr};
    slot.data = Storage::load(fs.get(), slotPath(s) + "/data", ini["data"]["compression"], ini["data"]["type"]);
    slot.deleted = Storage::load(fs.get(), slotPath(s) + "/deleted", ini["deleted"]["compression"], ini["deleted"]["type"]);
    return slot;
}

const KV* Lookup::find(const std::string& key, bool& deleted) {
    for (auto* v : {&gets, &getsWithValue, &diskReads, &bloomErrors}) v->resize(slots.size());
    for (size_t i = slots.size(); i-- > 0;) {
        gets[i]++;
        bool falseDeleted = false, falseData = false;
        if (auto* e = slots[i].deleted->find(key, diskReads[i], falseDeleted)) {
            deleted = true;
            return e;
        }
        auto* e = slots[i].data->find(key, diskReads[i], falseData);
        bloomErrors[i] += falseDeleted + falseData;
        if (e) {
            getsWithValue[i]++;
            deleted = false;
            return e;
        }
    }
    return nullptr;
}

namespace {

// The records of one slot: its data and deleted storages merged by key, from prefix on; with
// leafOnly, a record per strBTree leaf instead (see gds.h).
class SlotStream : public atom::IStream {
public:
    SlotStream(const Slot& s, const std::string& prefix, const EnumParams& p) : s(s), prefix(prefix), leafOnly(p.leafOnly) {
        if (leafOnly) {
            if (p.withData) addLeaves(*s.data, false);
            if (p.withDeleted) addLeaves(*s.deleted, true);
            std::stable_sort(leaves.begin(), leaves.end(), [](const atom::Record& a, const atom::Record& b) { return atom::keyOf(a.data) < atom::keyOf(b.data); });
            return;
        }
        d = s.data->lowerBound(prefix);
        x = s.deleted->lowerBound(prefix);
    }

protected:
    bool fetch(atom::Record& r) override {
        if (leafOnly) {
            if (at >= leaves.size()) return false;
            r = leaves[at++];
            return true;
        }
        Storage& data = *s.data;
        Storage& del = *s.deleted;
        bool useDel = x < del.size() && (d >= data.size() || del.at(x).first <= data.at(d).first);
        if (!useDel && d >= data.size()) return false;
        const KV& e = useDel ? del.at(x++) : data.at(d++);
        if (e.first.compare(0, prefix.size(), prefix) != 0) return false;
        r.data = atom::makeKV(e.first.data(), e.first.size(), e.second.data(), useDel ? 0 : e.second.size());
        r.deleted = useDel;
        return true;
    }

private:
    // The leaves that may hold keys of the prefix: key their first key, value LE from, to, offset, size and a deleted byte.
    void addLeaves(const Storage& st, bool deleted) {
        for (size_t i = 0; i < st.leaves.size(); i++) {
            const Storage::Leaf& l = st.leaves[i];
            if ((i + 1 < st.leaves.size() && st.leaves[i + 1].first <= prefix) || (l.first > prefix && l.first.compare(0, prefix.size(), prefix) != 0)) continue;
            char v[21];
            io2::encode(s.gens.from, 4, io2::LE, v);
            io2::encode(s.gens.to, 4, io2::LE, v + 4);
            io2::encode(l.offset, 8, io2::LE, v + 8);
            io2::encode(l.size, 4, io2::LE, v + 16);
            v[20] = deleted;
            leaves.push_back(atom::Record{atom::makeKV(l.first.data(), l.first.size(), v, sizeof v), false});
        }
    }

    Slot s;
    std::string prefix;
    bool leafOnly;
    std::vector<atom::Record> leaves;
    size_t d = 0, x = 0, at = 0;
};

}  // namespace

SlotsStream::SlotsStream(std::vector<Slot> slots, const EnumParams& p, const std::string& prefix)
    : slots(std::move(slots)), params(p) {
    reset(prefix);
}

void SlotsStream::reset(const std::string& p) {
    prefix = p;
    dropPending();
    merger.reset();
    in.clear();
    std::vector<atom::IStream*> raw;
    for (const Slot& s : slots) {
        in.emplace_back(new SlotStream(s, prefix, params));
        raw.push_back(in.back().get());
    }
    merger.reset(new atom::Merger(&cmp, raw, !params.leafOnly));
}

bool SlotsStream::fetch(atom::Record& r) {
    while (merger->next(r)) {
        if (params.leafOnly) return true;
        if (r.deleted && !params.withDeleted) continue;
        if (!r.deleted && !params.withData) r.data = atom::makeKV(atom::keyOf(r.data).data(), atom::keyOf(r.data).size(), nullptr, 0);
        return true;
    }
    return false;
}

SlotWriter::SlotWriter(Table* t, SlotId gens, const SlotParams& p)
    : fs(io2::currentEnv(), t->fs.ref), dir(t->slotPath(gens)), params(p) {}

void SlotWriter::write(const atom::Record& r) {
    size_t o, n;
    atom::splitKV(r.data, o, n);
    put(r.data.substr(o, n), r.data.substr(o + n), r.deleted);
}

void SlotWriter::put(const std::string& key, const std::string& value, bool deleted) {
    if (finished) throw Error("slot " + dir + " is already finished");
    if (deleted && params.dropDeleted) entries.erase(key);
    else entries[key] = {deleted, deleted ? std::string() : value};
}

void SlotWriter::finish() {
    if (finished) return;
    std::vector<std::pair<std::string, std::string>> data, del;
    for (auto& e : entries) (e.second.first ? del : data).emplace_back(e.first, e.second.second);
    Ini ini;
    ini["data"] = {{"type", params.data.type}, {"compression", params.data.compression}, {"count", std::to_string(data.size())}};
    ini["deleted"] = {{"type", params.deleted.type}, {"compression", params.deleted.compression}, {"count", std::to_string(del.size())}};
    std::vector<std::pair<std::string, std::string>> files = Storage::encode(dir + "/data", data, params.data);
    for (auto& f : Storage::encode(dir + "/deleted", del, params.deleted)) files.push_back(f);
    files.emplace_back(dir + "/structure", writeIni(ini));
    for (auto& f : files) {
        out.push_back(fs->create(f.first, io2::Write | io2::Create | io2::Reset, -1));
        out.back()->write(f.second.data(), f.second.size());
        out.back()->finish();
    }
    entries.clear();
    finished = true;
}

std::vector<wormfs::NewFile*> SlotWriter::files() {
    std::vector<wormfs::NewFile*> v;
    for (auto& f : out) v.push_back(f.get());
    return v;
}

}  // namespace gds
