// Seekable atom files: BlockOStream writes the atom stream (the data file, readable as any other)
// and its block index (<file>.idx): for each block of about blockSize bytes, Ref offset of its
// first record in the data file + Ref keyLen + key of that record. BlockIStream reads the index
// whole and seeks through it.
#include "atom.h"
#include "../jniexaio2fs/wormfs.h"
#include "exa_io2_atom_BlockIStream.h"
#include "exa_io2_atom_BlockOStream.h"

#include <algorithm>

using namespace io2;
using namespace atom;

namespace atom {
bool readRecord(Reader& r, Record& out);
void writeRecord(Writer& w, const Record& r);
}  // namespace atom

namespace {

wormfs::NewFile* newFile(JNIEnv* env, jobject w) {
    auto* f = w ? dynamic_cast<wormfs::NewFile*>(gni::getObject(env, w)) : nullptr;
    if (f == nullptr) throw Error("WormFSWriter is closed");
    return f;
}

class BlockOStream : public OStream, public wormfs::Atom {
public:
    BlockOStream(JNIEnv* env, jobject index, jobject data, int blockSize)
        : index(newFile(env, index)), data(newFile(env, data)), blockSize(blockSize > 0 ? blockSize : 65536) {}
    void write(const Record& r) override {
        int64_t at = data->tell();
        if (blockStart < 0 || at - blockStart >= blockSize) {
            std::string key = keyOf(r.data);
            index->putRef(uint64_t(at));
            index->putRef(key.size());
            index->write(key.data(), key.size());
            blockStart = at;
        }
        writeRecord(*data, r);
    }
    void flush() override { data->flush(true); }
    void finish() override {
        data->finish();
        index->finish();
    }
    std::vector<wormfs::NewFile*> files() override { return {data, index}; }

private:
    wormfs::NewFile *index, *data;  // of the WormFSWriters that the Java BlockOStream keeps
    int64_t blockSize, blockStart = -1;
};

class BlockIStream : public IStream {
public:
    BlockIStream(Reader* idx, Reader* data, const io2::Comparator* cmp) : data(data), cmp(cmp) {
        for (uint8_t b; idx->read(&b, 1);) {
            uint64_t at = b >> 1;
            if (b & 1) at |= idx->getRef() << 7;
            std::string key(size_t(idx->getRef()), '\0');
            idx->readFully(key.data(), key.size());
            blocks.push_back({int64_t(at), makeKV(key.data(), key.size(), nullptr, 0)});
        }
    }
    // Positions the stream on the first record not below key; true if that record has this key.
    bool seekTo(const std::string& key) {
        std::string k = makeKV(key.data(), key.size(), nullptr, 0);
        dropPending();
        // The last block whose first key is below k (records equal to k may end the block before).
        auto it = std::lower_bound(blocks.begin(), blocks.end(), k,
                                   [&](const Block& b, const std::string& x) { return cmp->compare(b.first, x) < 0; });
        data->seekTo(it == blocks.begin() ? 0 : (it - 1)->offset);
        Record r;
        while (readRecord(*data, r)) {
            int c = cmp->compare(r.data, k);
            if (c >= 0) {
                unread(std::move(r));
                return c == 0;
            }
        }
        return false;
    }
    void seekToPrefix(const std::string& prefix) override { seekTo(prefix); }

protected:
    bool fetch(Record& r) override { return readRecord(*data, r); }

private:
    struct Block {
        int64_t offset;
        std::string first;
    };
    Reader* data;
    const io2::Comparator* cmp;
    std::vector<Block> blocks;
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_atom_BlockOStream_initNative(JNIEnv* env, jobject self, jobject, jobject index, jobject data, jint blockSize) {
    unchecked(env, [&] { gni::setObject(env, self, static_cast<OStream*>(new BlockOStream(env, index, data, blockSize))); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_BlockIStream_initNative(JNIEnv* env, jobject self, jobject index, jobject data, jobject cmp) {
    unchecked(env, [&] {
        jclass c = env->GetObjectClass(cmp);
        jobject io = env->GetObjectField(cmp, env->GetFieldID(c, "comparator", "Lexa/io2/Comparator$IOComparator;"));
        env->DeleteLocalRef(c);
        checkJava(env);
        gni::setObject(env, self, new BlockIStream(reader(env, index), reader(env, data), comparator(env, io)));
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_atom_BlockIStream_seekTo(JNIEnv* env, jobject self, jbyteArray key) {
    return unchecked(env, [&]() -> jboolean {
        auto* s = dynamic_cast<BlockIStream*>(istream(env, self));
        std::vector<char> k = gni::toBytes(env, key);
        return s->seekTo(std::string(k.begin(), k.end()));
    });
}

}  // extern "C"
