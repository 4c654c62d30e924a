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

const std::pair<std::string, std::string>* Storage::find(const std::string& key) const {
    auto it = std::lower_bound(kvs.begin(), kvs.end(), key, [](const auto& e, const std::string& k) { return e.first < k; });
    return it != kvs.end() && it->first == key ? &*it : nullptr;
}

static bool isCompact(const std::string& type) { return type.rfind("compact", 0) == 0; }
static const uint64_t absent = 0x7fffffffffffffffULL;

std::string Storage::encode(const std::vector<std::pair<std::string, std::string>>& kvs, const std::string& codec, const std::string& type) {
    std::string s;
    if (isCompact(type)) {
        if (kvs.empty()) return s;
        for (const auto& e : kvs)
            if (e.first.size() != 4 || e.second.size() > 8) throw Error("a compact storage holds 4-byte keys and 8-byte values", "java/lang/IllegalArgumentException");
        uint64_t first = io2::decode(kvs.front().first.data(), 4, io2::BE), last = io2::decode(kvs.back().first.data(), 4, io2::BE);
        s.assign(8 + 8 * (last - first + 1), '\0');
        io2::encode(first, 8, io2::BE, &s[0]);
        for (uint64_t i = 0; i <= last - first; i++) io2::encode(absent, 8, io2::LE, &s[8 + 8 * i]);
        for (const auto& e : kvs)
            io2::encode(io2::decode(e.second.data(), e.second.size(), io2::BE), 8, io2::LE, &s[8 + 8 * (io2::decode(e.first.data(), 4, io2::BE) - first)]);
        return s;
    }
    for (const auto& e : kvs) s += atom::encodeRef(e.first.size()) + e.first + atom::encodeRef(e.second.size()) + e.second;
    return codec.empty() || codec == "none" ? s : io2::compressBuffer(codec, s.data(), s.size());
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
    if (!codec.empty() && codec != "none") raw = io2::decompressBuffer(codec, raw.data(), raw.size());
    for (size_t at = 0; at < raw.size();) {
        std::string part[2];
        for (std::string& p : part) {
            size_t used;
            uint64_t n = io2::decodeRef(raw.data() + at, raw.size() - at, used);
            if (used == 0 || at + used + n > raw.size()) throw Error("corrupted storage " + path);
            p.assign(raw, at + used, n);
            at += used + n;
        }
        st->kvs.emplace_back(std::move(part[0]), std::move(part[1]));
    }
    return st;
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

const std::pair<std::string, std::string>* Lookup::find(const std::string& key, bool& deleted) {
    gets.resize(slots.size());
    getsWithValue.resize(slots.size());
    for (size_t i = slots.size(); i-- > 0;) {
        gets[i]++;
        if (auto* e = slots[i].deleted->find(key)) {
            deleted = true;
            return e;
        }
        if (auto* e = slots[i].data->find(key)) {
            getsWithValue[i]++;
            deleted = false;
            return e;
        }
    }
    return nullptr;
}

namespace {

// The records of one slot: its data and deleted storages merged by key, from prefix on.
class SlotStream : public atom::IStream {
public:
    SlotStream(const Slot& s, const std::string& prefix) : s(s), prefix(prefix) {
        auto from = [&](const Storage& st) {
            return size_t(std::lower_bound(st.kvs.begin(), st.kvs.end(), prefix,
                                           [](const auto& e, const std::string& k) { return e.first < k; }) - st.kvs.begin());
        };
        d = from(*s.data);
        x = from(*s.deleted);
    }

protected:
    bool fetch(atom::Record& r) override {
        const auto& dk = s.data->kvs;
        const auto& xk = s.deleted->kvs;
        bool useDel = x < xk.size() && (d >= dk.size() || xk[x].first <= dk[d].first);
        if (!useDel && d >= dk.size()) return false;
        const auto& e = useDel ? xk[x++] : dk[d++];
        if (e.first.compare(0, prefix.size(), prefix) != 0) return false;
        r.data = atom::makeKV(e.first.data(), e.first.size(), e.second.data(), useDel ? 0 : e.second.size());
        r.deleted = useDel;
        return true;
    }

private:
    Slot s;
    std::string prefix;
    size_t d = 0, x = 0;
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
        in.emplace_back(new SlotStream(s, prefix));
        raw.push_back(in.back().get());
    }
    merger.reset(new atom::Merger(&cmp, raw, true));
}

bool SlotsStream::fetch(atom::Record& r) {
    while (merger->next(r)) {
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
    std::pair<std::string, std::string> files[] = {{"data", Storage::encode(data, params.data.compression, params.data.type)},
                                                   {"deleted", Storage::encode(del, params.deleted.compression, params.deleted.type)},
                                                   {"structure", writeIni(ini)}};
    for (auto& f : files) {
        out.push_back(fs->create(dir + "/" + f.first, io2::Write | io2::Create | io2::Reset, -1));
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
