// The block B-tree over sorted byte keys: UBABTreeBuilder writes the leaves into the data file, a tree
// of index blocks into the index file and, optionally, a bloom filter of the keys; UBABTreeData opens
// them, UBABTree looks keys up (bloom filter first), the iterators walk the leaves in key order.
//
// Data file: leaves of LE32 count, LE32 payload length, then count x (LE32 key length, key, LE32 value
// length, value). Index file: "UBABTIDX", LE32 block size, LE32 levels, LE64 root offset, LE64 count,
// then blocks of at most the block size: LE16 count, count x (LE16 key length, first key, LE64 child),
// the children of the lowest level being leaf offsets. Bloom file: "UBABLOOM", LE64 bits, LE32 hashes,
// the bit array.
#include "ds.h"
#include "com_dalvaza_ds_UBABTree.h"
#include "com_dalvaza_ds_UBABTreeBuilder.h"
#include "com_dalvaza_ds_UBABTreeData.h"
#include "com_dalvaza_ds_UBABTreeIterator.h"
#include "com_dalvaza_ds_UBABTreePrefixIterator.h"

#include <algorithm>
#include <cstdio>
#include <fcntl.h>
#include <fstream>
#include <iterator>
#include <sys/stat.h>
#include <unistd.h>

using namespace ds;

namespace {

void put(std::string& s, uint64_t v, int n) {
    for (int i = 0; i < n; i++) s += char(v >> (8 * i));
}
uint64_t get(const std::string& s, size_t at, int n) {
    if (at + n > s.size()) throw Error{"corrupt B-tree file", "java/lang/IllegalArgumentException"};
    uint64_t v = 0;
    for (int i = 0; i < n; i++) v |= uint64_t(uint8_t(s[at + i])) << (8 * i);
    return v;
}
[[noreturn]] void fail(const std::string& what) { throw Error{what, "java/lang/IllegalArgumentException"}; }

void writeFile(const std::string& path, const std::string& bytes) {
    std::ofstream out(path, std::ios::binary | std::ios::trunc);
    if (!out.write(bytes.data(), bytes.size()) || !out.flush()) throw Error{"cannot write " + path, "java/lang/IllegalStateException"};
}

// Bloom filter positions: double hashing of a 64-bit FNV-1a hash.
const int BLOOM_HASHES = 7;
uint64_t keyHash(const std::string& k) {
    uint64_t h = 0xcbf29ce484222325ULL;
    for (char c : k) h = (h ^ uint8_t(c)) * 0x100000001b3ULL;
    return h;
}
template <class F> void bloomBits(uint64_t h, uint64_t bits, F f) {
    uint64_t h2 = (h ^ (h >> 31)) * 0xbf58476d1ce4e5b9ULL | 1;
    for (int i = 0; i < BLOOM_HASHES; i++) f((h + i * h2) % bits);
}

class Builder : public gni::Object {
public:
    Builder(const std::string& dataPath, std::string indexPath, int blockSize, std::string bloomPath, int nbElts)
        : indexPath(std::move(indexPath)), bloomPath(std::move(bloomPath)), blockSize(blockSize), nbElts(nbElts) {
        if (blockSize < 16) fail("index block size too small: " + std::to_string(blockSize));
        data = fopen(dataPath.c_str(), "wb");
        if (data == nullptr) fail("cannot write " + dataPath);
    }
    ~Builder() {
        if (data) fclose(data);
    }
    void add(const std::string& key, const std::string& value) {
        if (data == nullptr) throw Error{"B-tree already flushed", "java/lang/IllegalStateException"};
        if (count > 0 && key <= lastKey) fail("B-tree keys must be added in increasing order");
        if (inLeaf == 0) firstKeys.emplace_back(key, dataOffset);
        put(leaf, key.size(), 4);
        leaf += key;
        put(leaf, value.size(), 4);
        leaf += value;
        lastKey = key;
        count++;
        if (!bloomPath.empty()) hashes.push_back(keyHash(key));
        if (++inLeaf >= leafSize) writeLeaf();
    }
    void flush(bool serializeTST) {
        if (data == nullptr) throw Error{"B-tree already flushed", "java/lang/IllegalStateException"};
        writeLeaf();
        bool ok = fclose(data) == 0;
        data = nullptr;
        if (!ok) throw Error{"cannot write the B-tree data", "java/lang/IllegalStateException"};
        writeIndex();
        if (serializeTST) {
            std::map<std::string, std::string> tst;
            for (const auto& e : firstKeys) tst[e.first] = fpKey(jlong(e.second));
            writeCompiled(indexPath + ".tst", tst);
        }
        if (!bloomPath.empty()) {
            uint64_t bits = std::max<uint64_t>(64, 10 * std::max<uint64_t>(count, uint64_t(std::max(nbElts, 0))));
            std::string b = "UBABLOOM";
            put(b, bits, 8);
            put(b, BLOOM_HASHES, 4);
            size_t at = b.size();
            b.resize(at + (bits + 7) / 8);
            for (uint64_t h : hashes) bloomBits(h, bits, [&](uint64_t i) { b[at + i / 8] |= char(1 << (i % 8)); });
            writeFile(bloomPath, b);
        }
    }
    int leafSize = 64;

private:
    void writeLeaf() {
        if (inLeaf == 0) return;
        std::string h;
        put(h, inLeaf, 4);
        put(h, leaf.size(), 4);
        if (fwrite(h.data(), 1, 8, data) != 8 || fwrite(leaf.data(), 1, leaf.size(), data) != leaf.size())
            throw Error{"cannot write the B-tree data", "java/lang/IllegalStateException"};
        dataOffset += 8 + leaf.size();
        leaf.clear();
        inLeaf = 0;
    }
    // Packs each level into blocks, whose first keys make the level above, up to a single root block.
    void writeIndex() {
        const size_t header = 32;
        std::string body;
        std::vector<std::pair<std::string, uint64_t>> level = firstKeys;
        uint32_t levels = 0;
        uint64_t root = 0;
        while (!level.empty()) {
            std::vector<std::pair<std::string, uint64_t>> up;
            std::string block, first;
            uint32_t n = 0;
            auto close = [&] {
                up.emplace_back(first, header + body.size());
                put(body, n, 2);
                body += block;
                block.clear();
                n = 0;
            };
            for (const auto& e : level) {
                if (e.first.size() > 0xFFFF) fail("B-tree key longer than 65535 bytes");
                if (n > 0 && 2 + block.size() + 2 + e.first.size() + 8 > size_t(blockSize)) close();
                if (n == 0) first = e.first;
                put(block, e.first.size(), 2);
                block += e.first;
                put(block, e.second, 8);
                n++;
            }
            close();
            levels++;
            if (up.size() == 1) {
                root = up[0].second;
                break;
            }
            level = std::move(up);
        }
        std::string h = "UBABTIDX";
        put(h, blockSize, 4);
        put(h, levels, 4);
        put(h, root, 8);
        put(h, count, 8);
        writeFile(indexPath, h + body);
    }

    FILE* data;
    std::string indexPath, bloomPath, leaf, lastKey;
    int blockSize, nbElts;
    int inLeaf = 0;
    uint64_t count = 0, dataOffset = 0;
    std::vector<std::pair<std::string, uint64_t>> firstKeys;  // of each leaf
    std::vector<uint64_t> hashes;
};

std::string readFile(const std::string& path) {
    std::ifstream in(path, std::ios::binary);
    if (!in) fail("cannot read " + path);
    return std::string(std::istreambuf_iterator<char>(in), {});
}

using Entries = std::vector<std::pair<std::string, std::string>>;

class Data : public gni::Object {
public:
    Data(const std::string& dataPath, const std::string& indexPath, const std::string& bloomPath) : index(readFile(indexPath)) {
        if (index.compare(0, 8, "UBABTIDX") != 0) fail("not a B-tree index: " + indexPath);
        levels = uint32_t(get(index, 12, 4));
        root = get(index, 16, 8);
        if (!bloomPath.empty()) {
            bloom = readFile(bloomPath);
            if (bloom.compare(0, 8, "UBABLOOM") != 0) fail("not a bloom filter: " + bloomPath);
            bits = get(bloom, 8, 8);
            if (bloom.size() < 20 + (bits + 7) / 8) fail("corrupt bloom filter: " + bloomPath);
        }
        fd = open(dataPath.c_str(), O_RDONLY);
        struct stat st;
        if (fd < 0 || fstat(fd, &st) != 0) fail("cannot read " + dataPath);
        size = uint64_t(st.st_size);
    }
    ~Data() {
        if (fd >= 0) close(fd);
    }
    bool mayContain(const std::string& key) const {
        bool in = true;
        if (bits) bloomBits(keyHash(key), bits, [&](uint64_t i) { in = in && (bloom[20 + i / 8] >> (i % 8) & 1); });
        return in;
    }
    // The leaf that would hold the key, or -1 when the key is before the first one.
    int64_t findLeaf(const std::string& key) const {
        uint64_t at = root;
        for (uint32_t l = 0; l < levels; l++) {
            size_t n = get(index, at, 2), p = at + 2;
            int64_t child = -1;
            for (size_t i = 0; i < n; i++) {
                size_t k = get(index, p, 2);
                if (index.compare(p + 2, k, key) > 0) break;
                child = int64_t(get(index, p + 2 + k, 8));
                p += 2 + k + 8;
            }
            if (child < 0) return -1;
            at = uint64_t(child);
        }
        return levels ? int64_t(at) : -1;
    }
    // The entries of the leaf at offset; returns the offset of the next leaf.
    uint64_t readLeaf(uint64_t offset, Entries& out) const {
        std::string h(8, 0);
        read(offset, h);
        std::string b(get(h, 4, 4), 0);
        read(offset + 8, b);
        out.clear();
        for (size_t p = 0, i = 0, n = get(h, 0, 4); i < n; i++) {
            size_t k = get(b, p, 4);
            std::string key = b.substr(p + 4, k);
            size_t v = get(b, p + 4 + k, 4);
            out.emplace_back(std::move(key), b.substr(p + 8 + k, v));
            p += 8 + k + v;
        }
        return offset + 8 + b.size();
    }
    uint64_t size;

private:
    void read(uint64_t offset, std::string& out) const {
        if (pread(fd, out.data(), out.size(), off_t(offset)) != ssize_t(out.size())) fail("corrupt B-tree data");
    }
    std::string index, bloom;
    uint32_t levels;
    uint64_t root, bits = 0;
    int fd = -1;
};

class Tree : public gni::Object {
public:
    explicit Tree(const Data* d) : d(d) {}
    jbyteArray get(JNIEnv* env, const std::string& key) const {
        if (!d->mayContain(key)) return nullptr;
        int64_t leaf = d->findLeaf(key);
        if (leaf < 0) return nullptr;
        Entries e;
        d->readLeaf(uint64_t(leaf), e);
        auto it = std::lower_bound(e.begin(), e.end(), key, [](const auto& a, const std::string& k) { return a.first < k; });
        return it != e.end() && it->first == key ? toJava(env, it->second) : nullptr;
    }
    const Data* d;
};

// Positioned on an entry from the start; end() once past the last one (or the last with the prefix).
class Iterator : public gni::Object {
public:
    Iterator(const Data* d, const std::string& prefix) : d(d), prefix(prefix) {
        int64_t leaf = prefix.empty() ? 0 : d->findLeaf(prefix);
        load(leaf < 0 ? 0 : uint64_t(leaf));
        while (!atEnd() && entries[i].first < prefix) next();
    }
    void next() {
        if (++i >= entries.size()) load(nextLeaf);
    }
    bool end() const { return atEnd() || entries[i].first.compare(0, prefix.size(), prefix) != 0; }
    const std::pair<std::string, std::string>& current() const {
        if (end()) throw Error{"iterator at its end", "java/util/NoSuchElementException"};
        return entries[i];
    }

private:
    bool atEnd() const { return i >= entries.size(); }
    void load(uint64_t offset) {
        entries.clear();
        i = 0;
        if (offset < d->size) nextLeaf = d->readLeaf(offset, entries);
    }
    const Data* d;
    std::string prefix;
    Entries entries;
    size_t i = 0;
    uint64_t nextLeaf = 0;
};

Iterator* iter(JNIEnv* env, jobject self) { return object<Iterator>(env, self); }
std::string optional(JNIEnv* env, jstring s) { return s == nullptr ? std::string() : utf8(env, s); }

void initIterator(JNIEnv* env, jobject self, jobject data, const std::string& prefix) {
    gni::setObject(env, self, new Iterator(object<Data>(env, data), prefix));
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeBuilder_init(JNIEnv* env, jobject self, jstring dataPath, jstring indexPath,
                                                                jint blockSize, jstring bloomPath, jint nbElts) {
    guard(env, [&] {
        gni::setObject(env, self, new Builder(utf8(env, dataPath), utf8(env, indexPath), blockSize, optional(env, bloomPath), nbElts));
    });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeBuilder_setNbElementsInLeaves(JNIEnv* env, jobject self, jint n) {
    guard(env, [&] {
        if (n < 1) fail("a leaf holds at least one element");
        object<Builder>(env, self)->leafSize = n;
    });
}
JNIEXPORT jint JNICALL Java_com_dalvaza_ds_UBABTreeBuilder_getNbElementsInLeaves(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jint(object<Builder>(env, self)->leafSize); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeBuilder_addEntry(JNIEnv* env, jobject self, jstring key, jbyteArray value) {
    guard(env, [&] { object<Builder>(env, self)->add(utf8(env, key), bytes(env, value)); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeBuilder_addEntryFP(JNIEnv* env, jobject self, jlong fp, jbyteArray value) {
    guard(env, [&] { object<Builder>(env, self)->add(fpKey(fp), bytes(env, value)); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeBuilder_addEntryUBA(JNIEnv* env, jobject self, jbyteArray key, jbyteArray value) {
    guard(env, [&] { object<Builder>(env, self)->add(bytes(env, key), bytes(env, value)); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeBuilder_flush(JNIEnv* env, jobject self, jboolean serializeTST) {
    guard(env, [&] { object<Builder>(env, self)->flush(serializeTST); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeData_init(JNIEnv* env, jobject self, jstring dataPath, jstring indexPath,
                                                             jstring bloomPath) {
    guard(env, [&] { gni::setObject(env, self, new Data(utf8(env, dataPath), utf8(env, indexPath), optional(env, bloomPath))); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTree_init(JNIEnv* env, jobject self, jobject data) {
    guard(env, [&] { gni::setObject(env, self, new Tree(object<Data>(env, data))); });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBABTree_getEntry(JNIEnv* env, jobject self, jbyteArray key) {
    return guard(env, [&] { return object<Tree>(env, self)->get(env, bytes(env, key)); });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBABTree_getEntryFP(JNIEnv* env, jobject self, jlong fp) {
    return guard(env, [&] { return object<Tree>(env, self)->get(env, fpKey(fp)); });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBABTree_getEntryString(JNIEnv* env, jobject self, jstring key) {
    return guard(env, [&] { return object<Tree>(env, self)->get(env, utf8(env, key)); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeIterator_init(JNIEnv* env, jobject self, jobject data) {
    guard(env, [&] { initIterator(env, self, data, std::string()); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeIterator_initPrefix(JNIEnv* env, jobject self, jobject data, jbyteArray prefix) {
    guard(env, [&] { initIterator(env, self, data, bytes(env, prefix)); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreeIterator_next(JNIEnv* env, jobject self) {
    guard(env, [&] { iter(env, self)->next(); });
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_ds_UBABTreeIterator_end(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jboolean(iter(env, self)->end()); });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBABTreeIterator_getKey(JNIEnv* env, jobject self) {
    return guard(env, [&] { return toJava(env, iter(env, self)->current().first); });
}
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBABTreeIterator_getKeyString(JNIEnv* env, jobject self) {
    return guard(env, [&] { return toJavaString(env, iter(env, self)->current().first); });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBABTreeIterator_getValue(JNIEnv* env, jobject self) {
    return guard(env, [&] { return toJava(env, iter(env, self)->current().second); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreePrefixIterator_initPrefix(JNIEnv* env, jobject self, jobject data, jbyteArray prefix) {
    guard(env, [&] { initIterator(env, self, data, bytes(env, prefix)); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_ds_UBABTreePrefixIterator_next(JNIEnv* env, jobject self) {
    guard(env, [&] { iter(env, self)->next(); });
}
JNIEXPORT jboolean JNICALL Java_com_dalvaza_ds_UBABTreePrefixIterator_end(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jboolean(iter(env, self)->end()); });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBABTreePrefixIterator_getKey(JNIEnv* env, jobject self) {
    return guard(env, [&] { return toJava(env, iter(env, self)->current().first); });
}
JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_UBABTreePrefixIterator_getKeyString(JNIEnv* env, jobject self) {
    return guard(env, [&] { return toJavaString(env, iter(env, self)->current().first); });
}
JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_ds_UBABTreePrefixIterator_getValue(JNIEnv* env, jobject self) {
    return guard(env, [&] { return toJava(env, iter(env, self)->current().second); });
}

}  // extern "C"
