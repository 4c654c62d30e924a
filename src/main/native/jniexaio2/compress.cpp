// Compression filters over byte streams: GZip and Deflate (zlib), BZip2 (libbz2), LZ4 (liblz4 frames),
// FastLZ (the stub codec of stubs/, in blocks) and LCS, the product's codec for long repeats.
#include "io2.h"
#include "../../../../stubs/fastlz.h"
#include "exa_io2_BZip2Reader.h"
#include "exa_io2_BZip2Writer.h"
#include "exa_io2_DeflateReader.h"
#include "exa_io2_DeflateWriter.h"
#include "exa_io2_FastLZDecompressor.h"
#include "exa_io2_FastLZReader.h"
#include "exa_io2_FastLZWriter.h"
#include "exa_io2_GZipReader.h"
#include "exa_io2_GZipWriter.h"
#include "exa_io2_LCSDecompressor.h"
#include "exa_io2_LCSReader.h"
#include "exa_io2_LCSWriter.h"
#include "exa_io2_LZ4Reader.h"
#include "exa_io2_LZ4Writer.h"

#include <algorithm>
#include <bzlib.h>
#include <functional>
#include <memory>
#include <lz4.h>
#include <lz4frame.h>
#include <lz4hc.h>
#include <zlib.h>

using namespace io2;

namespace {

// Compression ordinals (exa.io2.Compression).
enum Method { None, GZip, Deflate, BZip2, FastLZ, LZ4 };

[[noreturn]] void corrupt(const std::string& what) { throw Error("corrupt " + what + " data"); }

// A writer that compresses into its parent; release() ends the compressed stream and lets go of the parent.
class FilterWriter : public Writer {
public:
    FilterWriter(Writer* parent, long bufferSize) : Writer(bufferSize), parent(parent) {}
    void release() {
        if (parent == nullptr) return;
        flushBuffer();
        finish();
        Writer* p = parent;
        parent = nullptr;
        p->flush(true);
    }

protected:
    Writer* out() {
        if (parent == nullptr) throw Error("compression stream is released");
        return parent;
    }
    virtual void finish() {}
    virtual void flushCodec() {}
    void backendFlush(bool doChannel) override {
        if (parent == nullptr) return;
        flushCodec();
        parent->flush(doChannel);
    }
    Writer* parent;
};

// A reader that decompresses its parent; release() lets go of the parent.
class FilterReader : public Reader {
public:
    explicit FilterReader(Reader* parent) : parent(parent) {}
    void release() { parent = nullptr; }

protected:
    Reader* in() {
        if (parent == nullptr) throw Error("compression stream is released");
        return parent;
    }
    Reader* parent;
};

class ZWriter : public FilterWriter {
public:
    // windowBits as deflateInit2: 31 gzip, 15 zlib, -15 raw deflate.
    ZWriter(Writer* parent, int level, int windowBits, bool headerCrc) : FilterWriter(parent, 65536) {
        if (deflateInit2(&z, std::clamp(level, 0, 9), Z_DEFLATED, windowBits, 8, Z_DEFAULT_STRATEGY) != Z_OK)
            throw Error("zlib: cannot start compression");
        header.hcrc = headerCrc;
        header.os = 3;
        if (windowBits > 15) deflateSetHeader(&z, &header);
    }
    ~ZWriter() { deflateEnd(&z); }

protected:
    void backendWrite(const char* p, size_t n) override { run(p, n, Z_NO_FLUSH); }
    void flushCodec() override { run(nullptr, 0, Z_SYNC_FLUSH); }
    void finish() override { run(nullptr, 0, Z_FINISH); }

private:
    void run(const char* p, size_t n, int mode) {
        Writer* w = out();
        z.next_in = reinterpret_cast<Bytef*>(const_cast<char*>(p));
        z.avail_in = uInt(n);
        int rc;
        do {
            char chunk[65536];
            z.next_out = reinterpret_cast<Bytef*>(chunk);
            z.avail_out = sizeof chunk;
            rc = deflate(&z, mode);
            if (rc == Z_STREAM_ERROR) throw Error("zlib: compression failed");
            w->write(chunk, sizeof chunk - z.avail_out);
        } while (z.avail_out == 0 || z.avail_in > 0 || (mode == Z_FINISH && rc != Z_STREAM_END));
    }
    z_stream z{};
    gz_header header{};
};

class ZReader : public FilterReader {
public:
    ZReader(Reader* parent, bool gzip) : FilterReader(parent), gzip(gzip) {}
    ~ZReader() { if (started) inflateEnd(&z); }

protected:
    size_t backendRead(char* dst, size_t n) override {
        if (done) return 0;
        if (!started) start();
        z.next_out = reinterpret_cast<Bytef*>(dst);
        z.avail_out = uInt(n);
        while (z.avail_out == n) {
            if (z.avail_in == 0 && !refill()) corrupt("compressed (truncated)");
            int rc = inflate(&z, Z_NO_FLUSH);
            if (rc == Z_STREAM_END) {
                if (!gzip || (z.avail_in == 0 && !refill())) {
                    done = true;
                    break;
                }
                inflateReset(&z);  // another gzip member follows
            } else if (rc != Z_OK && rc != Z_BUF_ERROR) {
                corrupt(gzip ? "gzip" : "deflate");
            }
        }
        return n - z.avail_out;
    }

private:
    bool refill() {
        size_t k = in()->readSome(input, sizeof input);
        z.next_in = reinterpret_cast<Bytef*>(input);
        z.avail_in = uInt(k);
        return k > 0;
    }
    void start() {
        size_t k = in()->read(input, 2);  // Deflate: a zlib header, or raw deflate
        z.next_in = reinterpret_cast<Bytef*>(input);
        z.avail_in = uInt(k);
        const uint8_t* b = reinterpret_cast<const uint8_t*>(input);
        bool zlib = k == 2 && (b[0] & 0x0f) == 8 && (b[0] << 8 | b[1]) % 31 == 0;
        if (inflateInit2(&z, gzip ? 15 + 32 : zlib ? 15 : -15) != Z_OK) throw Error("zlib: cannot start decompression");
        started = true;
    }
    z_stream z{};
    char input[65536];
    bool gzip, started = false, done = false;
};

class BZWriter : public FilterWriter {
public:
    BZWriter(Writer* parent, int level) : FilterWriter(parent, 65536) {
        if (BZ2_bzCompressInit(&s, std::clamp(level, 1, 9), 0, 0) != BZ_OK) throw Error("bzip2: cannot start compression");
    }
    ~BZWriter() { BZ2_bzCompressEnd(&s); }

protected:
    void backendWrite(const char* p, size_t n) override { run(p, n, BZ_RUN); }
    void flushCodec() override { run(nullptr, 0, BZ_FLUSH); }
    void finish() override { run(nullptr, 0, BZ_FINISH); }

private:
    void run(const char* p, size_t n, int mode) {
        Writer* w = out();
        s.next_in = const_cast<char*>(p);
        s.avail_in = unsigned(n);
        int rc;
        do {
            char chunk[65536];
            s.next_out = chunk;
            s.avail_out = sizeof chunk;
            rc = BZ2_bzCompress(&s, mode);
            if (rc < 0) throw Error("bzip2: compression failed");
            w->write(chunk, sizeof chunk - s.avail_out);
        } while (mode == BZ_RUN ? s.avail_in > 0 : mode == BZ_FLUSH ? rc != BZ_RUN_OK : rc != BZ_STREAM_END);
    }
    bz_stream s{};
};

class BZReader : public FilterReader {
public:
    explicit BZReader(Reader* parent) : FilterReader(parent) { init(); }
    ~BZReader() { BZ2_bzDecompressEnd(&s); }

protected:
    size_t backendRead(char* dst, size_t n) override {
        if (done) return 0;
        s.next_out = dst;
        s.avail_out = unsigned(n);
        while (s.avail_out == n) {
            if (s.avail_in == 0 && !refill()) corrupt("bzip2 (truncated)");
            int rc = BZ2_bzDecompress(&s);
            if (rc == BZ_STREAM_END) {
                if (s.avail_in == 0 && !refill()) {
                    done = true;
                    break;
                }
                bz_stream at = s;  // another stream follows
                BZ2_bzDecompressEnd(&s);
                init();
                s.next_in = at.next_in, s.avail_in = at.avail_in, s.next_out = at.next_out, s.avail_out = at.avail_out;
            } else if (rc != BZ_OK) {
                corrupt("bzip2");
            }
        }
        return n - s.avail_out;
    }

private:
    void init() {
        s = bz_stream{};
        if (BZ2_bzDecompressInit(&s, 0, 0) != BZ_OK) throw Error("bzip2: cannot start decompression");
    }
    bool refill() {
        size_t k = in()->readSome(input, sizeof input);
        s.next_in = input;
        s.avail_in = unsigned(k);
        return k > 0;
    }
    bz_stream s{};
    char input[65536];
    bool done = false;
};

class LZ4Writer : public FilterWriter {
public:
    LZ4Writer(Writer* parent, int level, bool checksum) : FilterWriter(parent, 65536) {
        if (LZ4F_isError(LZ4F_createCompressionContext(&ctx, LZ4F_VERSION))) throw Error("lz4: cannot start compression");
        prefs.compressionLevel = level;
        prefs.frameInfo.contentChecksumFlag = checksum ? LZ4F_contentChecksumEnabled : LZ4F_noContentChecksum;
        char header[LZ4F_HEADER_SIZE_MAX];
        emit(LZ4F_compressBegin(ctx, header, sizeof header, &prefs), header);
    }
    ~LZ4Writer() { LZ4F_freeCompressionContext(ctx); }

protected:
    void backendWrite(const char* p, size_t n) override {
        while (n > 0) {
            size_t k = std::min<size_t>(n, 65536);
            chunk.resize(LZ4F_compressBound(k, &prefs));
            emit(LZ4F_compressUpdate(ctx, chunk.data(), chunk.size(), p, k, nullptr), chunk.data());
            p += k, n -= k;
        }
    }
    void flushCodec() override {
        chunk.resize(LZ4F_compressBound(0, &prefs));
        emit(LZ4F_flush(ctx, chunk.data(), chunk.size(), nullptr), chunk.data());
    }
    void finish() override {
        chunk.resize(LZ4F_compressBound(0, &prefs));
        emit(LZ4F_compressEnd(ctx, chunk.data(), chunk.size(), nullptr), chunk.data());
    }

private:
    void emit(size_t rc, const char* p) {
        if (LZ4F_isError(rc)) throw Error(std::string("lz4: ") + LZ4F_getErrorName(rc));
        out()->write(p, rc);
    }
    LZ4F_cctx* ctx = nullptr;
    LZ4F_preferences_t prefs{};
    std::vector<char> chunk;
};

class LZ4Reader : public FilterReader {
public:
    explicit LZ4Reader(Reader* parent) : FilterReader(parent) {
        if (LZ4F_isError(LZ4F_createDecompressionContext(&ctx, LZ4F_VERSION))) throw Error("lz4: cannot start decompression");
    }
    ~LZ4Reader() { LZ4F_freeDecompressionContext(ctx); }

protected:
    size_t backendRead(char* dst, size_t n) override {
        size_t produced = 0;
        while (produced == 0) {
            if (inPos == inEnd) {
                inPos = 0;
                inEnd = in()->readSome(input, sizeof input);
                if (inEnd == 0) {
                    if (hint != 0) corrupt("lz4 (truncated)");
                    return 0;
                }
            }
            size_t outSize = n, inSize = inEnd - inPos;
            hint = LZ4F_decompress(ctx, dst, &outSize, input + inPos, &inSize, nullptr);
            if (LZ4F_isError(hint)) corrupt("lz4");
            inPos += inSize;
            produced = outSize;
        }
        return produced;
    }

private:
    LZ4F_dctx* ctx = nullptr;
    char input[65536];
    size_t inPos = 0, inEnd = 0, hint = 1;  // hint 0: at the end of a frame
};

// One block of a second-stage codec (LCS): compress / decompress whole buffers.
std::string pack(int method, int level, const char* p, size_t n) {
    std::string out;
    switch (method) {
    case None:
        return std::string(p, n);
    case GZip:
    case Deflate: {
        uLongf len = compressBound(n);
        out.resize(len);
        if (compress2(reinterpret_cast<Bytef*>(out.data()), &len, reinterpret_cast<const Bytef*>(p), n, std::clamp(level, 0, 9)) != Z_OK)
            throw Error("zlib: compression failed");
        out.resize(len);
        return out;
    }
    case BZip2: {
        unsigned len = unsigned(n + n / 100 + 600);
        out.resize(len);
        if (BZ2_bzBuffToBuffCompress(out.data(), &len, const_cast<char*>(p), unsigned(n), std::clamp(level, 1, 9), 0, 0) != BZ_OK)
            throw Error("bzip2: compression failed");
        out.resize(len);
        return out;
    }
    case FastLZ:
        out.resize(n + n / 32 + 66);
        out.resize(fastlz_compress(p, int(n), out.data()));
        return out;
    case LZ4:
        out.resize(LZ4_compressBound(int(n)));
        out.resize(level < 3 ? LZ4_compress_default(p, out.data(), int(n), int(out.size()))
                             : LZ4_compress_HC(p, out.data(), int(n), int(out.size()), level));
        return out;
    }
    throw Error("unknown compression method " + std::to_string(method), "java/lang/IllegalArgumentException");
}

void unpack(int method, const char* p, size_t n, char* out, size_t rawLen) {
    bool ok = false;
    switch (method) {
    case None:
        ok = n == rawLen;
        if (ok) memcpy(out, p, n);
        break;
    case GZip:
    case Deflate: {
        uLongf len = rawLen;
        ok = uncompress(reinterpret_cast<Bytef*>(out), &len, reinterpret_cast<const Bytef*>(p), n) == Z_OK && len == rawLen;
        break;
    }
    case BZip2: {
        unsigned len = unsigned(rawLen);
        ok = BZ2_bzBuffToBuffDecompress(out, &len, const_cast<char*>(p), unsigned(n), 0, 0) == BZ_OK && len == rawLen;
        break;
    }
    case FastLZ:
        ok = rawLen == 0 || size_t(fastlz_decompress(p, int(n), out, int(rawLen))) == rawLen;
        break;
    case LZ4:
        ok = LZ4_decompress_safe(p, out, int(n), int(rawLen)) == int(rawLen);
        break;
    }
    if (!ok) corrupt("compressed block");
}

// Block formats: a fixed header that gives the block's whole size, then the payload.
struct BlockFormat {
    size_t headerSize;
    size_t maxRaw;
    size_t (*size)(const char* header);                            // the whole block
    void (*decode)(const char* block, size_t n, std::string& out);  // appends the raw bytes
};

// FastLZ block: LE32 raw length (high bit: a CRC32 of the raw bytes follows the header), LE32 payload
// length, [LE32 CRC32], payload (stored as is when it would not shrink).
const size_t FASTLZ_BLOCK = 65536;
const BlockFormat fastlzFormat = {
    8, FASTLZ_BLOCK,
    [](const char* h) -> size_t { return 8 + (decode(h, 4, LE) >> 31) * 4 + decode(h + 4, 4, LE); },
    [](const char* b, size_t n, std::string& out) {
        uint32_t raw = uint32_t(decode(b, 4, LE)), len = uint32_t(decode(b + 4, 4, LE));
        bool crc = raw >> 31;
        raw &= 0x7fffffff;
        const char* payload = b + (crc ? 12 : 8);
        if (raw > FASTLZ_BLOCK || len > raw) corrupt("FastLZ");
        size_t at = out.size();
        out.resize(at + raw);
        unpack(len == raw ? None : FastLZ, payload, len, &out[at], raw);
        if (crc && crc32(0, reinterpret_cast<const Bytef*>(&out[at]), raw) != decode(b + 8, 4, LE)) corrupt("FastLZ (CRC)");
    }};

std::string fastlzBlock(const char* p, size_t n, bool crc) {
    std::string packed = pack(FastLZ, 0, p, n);
    if (packed.size() >= n) packed.assign(p, n);
    char h[12];
    encode(n | (crc ? 0x80000000u : 0), 4, LE, h);
    encode(packed.size(), 4, LE, h + 4);
    if (crc) encode(crc32(0, reinterpret_cast<const Bytef*>(p), n), 4, LE, h + 8);
    return std::string(h, crc ? 12 : 8) + packed;
}

// LCS block: byte 0xC5, byte second-stage method, LE32 raw length, LE32 token length, LE32 payload length,
// payload = the tokens through the second stage. Tokens: groups of Ref literal count, the literals,
// Ref match length and, when it is not 0, Ref distance back in the block.
const size_t LCS_BLOCK = 4 << 20;
const BlockFormat lcsFormat = {
    14, LCS_BLOCK,
    [](const char* h) -> size_t { return 14 + decode(h + 10, 4, LE); },
    [](const char* b, size_t n, std::string& out) {
        size_t raw = decode(b + 2, 4, LE), tokens = decode(b + 6, 4, LE);
        if (uint8_t(b[0]) != 0xC5 || raw > LCS_BLOCK || tokens > 2 * LCS_BLOCK + 64) corrupt("LCS");
        std::string t(tokens, 0);
        unpack(uint8_t(b[1]), b + 14, n - 14, t.data(), tokens);
        size_t i = 0, start = out.size();
        auto ref = [&]() {
            uint64_t v = 0;
            for (int shift = 0; i < t.size() && shift < 64; shift += 7) {
                uint8_t c = t[i++];
                v |= uint64_t(c >> 1) << shift;
                if (!(c & 1)) return v;
            }
            corrupt("LCS");
        };
        while (i < t.size()) {
            uint64_t lits = ref();
            if (lits > t.size() - i || out.size() - start + lits > raw) corrupt("LCS");
            out.append(t, i, lits);
            i += lits;
            uint64_t len = ref();
            if (len == 0) continue;
            uint64_t dist = ref();
            if (dist == 0 || dist > out.size() - start || out.size() - start + len > raw) corrupt("LCS");
            for (size_t from = out.size() - dist; len > 0; len--) out.push_back(out[from++]);
        }
        if (out.size() - start != raw) corrupt("LCS");
    }};

void putRef(std::string& t, uint64_t v) {
    do {
        uint8_t bits = v & 0x7f;
        v >>= 7;
        t.push_back(char(bits << 1 | (v ? 1 : 0)));
    } while (v);
}

// Finds repeats of at least fps bytes in the block through rolling fingerprints of every fps-aligned
// window, extends them both ways, and writes the tokens.
std::string lcsTokens(const char* p, size_t n, size_t fps) {
    std::string t;
    size_t lit = 0;
    auto emit = [&](size_t end, size_t len, size_t dist) {
        putRef(t, end - lit);
        t.append(p + lit, end - lit);
        putRef(t, len);
        if (len) putRef(t, dist);
    };
    if (n >= fps) {
        const uint64_t B = 0x100000001b3ULL;
        uint64_t top = 1;  // B^(fps-1)
        for (size_t k = 1; k < fps; k++) top *= B;
        auto hash = [&](size_t at) {
            uint64_t h = 0;
            for (size_t k = 0; k < fps; k++) h = h * B + uint8_t(p[at + k]);
            return h;
        };
        int bits = 10;
        while ((size_t(1) << bits) < 2 * (n / fps)) bits++;
        std::vector<uint32_t> table(size_t(1) << bits);  // position + 1 of an aligned window
        uint64_t h = hash(0);
        for (size_t i = 0; i + fps <= n;) {
            size_t slot = (h * 0x9E3779B97F4A7C15ULL) >> (64 - bits);
            size_t cand = table[slot];
            if (i % fps == 0) table[slot] = uint32_t(i + 1);
            if (cand-- > 0 && memcmp(p + cand, p + i, fps) == 0) {
                size_t s = i, c = cand, len = fps;
                while (s + len < n && p[c + len] == p[s + len]) len++;
                while (s > lit && c > 0 && p[c - 1] == p[s - 1]) s--, c--, len++;
                emit(s, len, s - c);
                i = lit = s + len;
                if (i + fps <= n) h = hash(i);
                continue;
            }
            if (i + fps < n) h = (h - uint8_t(p[i]) * top) * B + uint8_t(p[i + fps]);
            i++;
        }
    }
    emit(n, 0, 0);
    return t;
}

std::string lcsBlock(const char* p, size_t n, size_t fps, int method, int level) {
    std::string tokens = lcsTokens(p, n, fps);
    std::string payload = pack(method, level, tokens.data(), tokens.size());
    char h[14] = {char(0xC5), char(method)};
    encode(n, 4, LE, h + 2);
    encode(tokens.size(), 4, LE, h + 6);
    encode(payload.size(), 4, LE, h + 10);
    return std::string(h, 14) + payload;
}

// Writes blocks of at most its buffer size.
class BlockWriter : public FilterWriter {
public:
    BlockWriter(Writer* parent, size_t blockSize, std::function<std::string(const char*, size_t)> encodeBlock)
        : FilterWriter(parent, long(blockSize)), encodeBlock(std::move(encodeBlock)) {}

protected:
    void backendWrite(const char* p, size_t n) override {
        for (size_t k; n > 0; p += k, n -= k) {
            k = std::min(n, buf.size());
            std::string block = encodeBlock(p, k);
            out()->write(block.data(), block.size());
        }
    }

private:
    std::function<std::string(const char*, size_t)> encodeBlock;
};

class BlockReader : public FilterReader {
public:
    BlockReader(Reader* parent, const BlockFormat& format) : FilterReader(parent), format(format) {}

protected:
    size_t backendRead(char* dst, size_t n) override {
        while (rawPos == raw.size()) {
            std::string block(format.headerSize, 0);
            size_t k = in()->read(block.data(), block.size());
            if (k == 0) return 0;
            if (k < block.size()) corrupt("compressed (truncated)");
            size_t size = format.size(block.data());
            if (size > 2 * format.maxRaw + 1024) corrupt("compressed");
            block.resize(size);
            in()->readFully(&block[format.headerSize], size - format.headerSize);
            raw.clear();
            rawPos = 0;
            format.decode(block.data(), size, raw);
        }
        size_t k = std::min(n, raw.size() - rawPos);
        memcpy(dst, &raw[rawPos], k);
        rawPos += k;
        return k;
    }

private:
    const BlockFormat& format;
    std::string raw;
    size_t rawPos = 0;
};

// Hadoop-style direct decompression: whole blocks of compressedDirectBuf -> uncompressedDirectBuf.
jint decompressDirect(JNIEnv* env, jobject self, const BlockFormat& format) {
    jclass c = env->GetObjectClass(self);
    auto address = [&](const char* field) {
        return static_cast<char*>(env->GetDirectBufferAddress(env->GetObjectField(self, env->GetFieldID(c, field, "Ljava/nio/Buffer;"))));
    };
    char* in = address("compressedDirectBuf");
    char* out = address("uncompressedDirectBuf");
    jfieldID lenField = env->GetFieldID(c, "compressedDirectBufLen", "I");
    size_t len = size_t(env->GetIntField(self, lenField));
    size_t cap = size_t(env->GetIntField(self, env->GetFieldID(c, "directBufferSize", "I")));
    size_t off = 0, produced = 0;
    std::string raw;
    while (off + format.headerSize <= len && off + format.size(in + off) <= len) {
        raw.clear();
        format.decode(in + off, format.size(in + off), raw);
        if (produced + raw.size() > cap) {
            if (produced == 0) throw Error("block larger than the direct buffer");
            break;
        }
        memcpy(out + produced, raw.data(), raw.size());
        produced += raw.size();
        off += format.size(in + off);
    }
    if (produced == 0 && off < len) throw Error("incomplete compressed block");
    memmove(in, in + off, len - off);
    env->SetIntField(self, lenField, jint(len - off));
    return jint(produced);
}

// Corrupt input is an IllegalArgumentException there (decompressBytesDirect declares no exception).
jint direct(JNIEnv* env, jobject self, const BlockFormat& format) {
    return guard(env, [&] {
        try {
            return decompressDirect(env, self, format);
        } catch (const Error& e) {
            throw Error(e.what(), "java/lang/IllegalArgumentException");
        }
    });
}

// Attaches a filter to a Java object; a failure is an IllegalArgumentException (constructors declare none).
template <class F> void attach(JNIEnv* env, jobject self, F make) {
    guard(env, [&] {
        try {
            gni::setObject(env, self, make());
        } catch (const Error& e) {
            throw Error(e.what(), "java/lang/IllegalArgumentException");
        }
    });
}

void releaseWriter(JNIEnv* env, jobject self) {
    guard(env, [&] {
        if (auto* w = static_cast<FilterWriter*>(gni::get<Writer>(env, self))) w->release();
    });
}

void releaseReader(JNIEnv* env, jobject self) {
    if (auto* r = static_cast<FilterReader*>(gni::get<Reader>(env, self))) r->release();
}

class StringWriter : public Writer {
public:
    std::string s;

protected:
    void backendWrite(const char* p, size_t n) override { s.append(p, n); }
};

}  // namespace

std::string io2::compressBuffer(const std::string& codec, const char* p, size_t n) {
    StringWriter out;
    std::unique_ptr<FilterWriter> w;
    if (codec == "gzip") w.reset(new ZWriter(&out, 6, 31, true));
    else if (codec == "lz4") w.reset(new LZ4Writer(&out, 6, true));
    else if (codec == "fastlz") w.reset(new BlockWriter(&out, FASTLZ_BLOCK, [](const char* q, size_t k) { return fastlzBlock(q, k, true); }));
    else if (codec == "lcs") w.reset(new BlockWriter(&out, LCS_BLOCK, [](const char* q, size_t k) { return lcsBlock(q, k, 50, FastLZ, 6); }));
    else throw Error("unknown codec " + codec, "java/lang/IllegalArgumentException");
    w->write(p, n);
    w->release();
    return out.s;
}

std::string io2::decompressBuffer(const std::string& codec, const char* p, size_t n) {
    DynBuffer* b = new DynBuffer();
    b->v.assign(p, p + n);
    BufferReader in(b, true);
    std::unique_ptr<Reader> r;
    if (codec == "gzip") r.reset(new ZReader(&in, true));
    else if (codec == "lz4") r.reset(new LZ4Reader(&in));
    else if (codec == "fastlz") r.reset(new BlockReader(&in, fastlzFormat));
    else if (codec == "lcs") r.reset(new BlockReader(&in, lcsFormat));
    else throw Error("unknown codec " + codec, "java/lang/IllegalArgumentException");
    std::string out;
    char chunk[65536];
    for (size_t k; (k = r->read(chunk, sizeof chunk)) > 0;) out.append(chunk, k);
    return out;
}

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_GZipWriter_init(JNIEnv* env, jobject self, jobject bw, jint level, jboolean crc) {
    attach(env, self, [&] { return new ZWriter(writer(env, bw), level, 31, crc); });
}
JNIEXPORT void JNICALL Java_exa_io2_GZipWriter_release(JNIEnv* env, jobject self) { releaseWriter(env, self); }
JNIEXPORT void JNICALL Java_exa_io2_GZipReader_init(JNIEnv* env, jobject self, jobject br) {
    attach(env, self, [&] { return new ZReader(reader(env, br), true); });
}
JNIEXPORT void JNICALL Java_exa_io2_GZipReader_release(JNIEnv* env, jobject self) { releaseReader(env, self); }

// Deflate with a CRC is the zlib format (Adler-32 check), without it raw deflate.
JNIEXPORT void JNICALL Java_exa_io2_DeflateWriter_init(JNIEnv* env, jobject self, jobject bw, jint level, jboolean crc) {
    attach(env, self, [&] { return new ZWriter(writer(env, bw), level, crc ? 15 : -15, false); });
}
JNIEXPORT void JNICALL Java_exa_io2_DeflateWriter_release(JNIEnv* env, jobject self) { releaseWriter(env, self); }
JNIEXPORT void JNICALL Java_exa_io2_DeflateReader_init(JNIEnv* env, jobject self, jobject br) {
    attach(env, self, [&] { return new ZReader(reader(env, br), false); });
}
JNIEXPORT void JNICALL Java_exa_io2_DeflateReader_release(JNIEnv* env, jobject self) { releaseReader(env, self); }

// bzip2 streams always carry CRCs; the level is the block size in 100k.
JNIEXPORT void JNICALL Java_exa_io2_BZip2Writer_init(JNIEnv* env, jobject self, jobject bw, jint level, jboolean) {
    attach(env, self, [&] { return new BZWriter(writer(env, bw), level); });
}
JNIEXPORT void JNICALL Java_exa_io2_BZip2Writer_release(JNIEnv* env, jobject self) { releaseWriter(env, self); }
JNIEXPORT void JNICALL Java_exa_io2_BZip2Reader_init(JNIEnv* env, jobject self, jobject br) {
    attach(env, self, [&] { return new BZReader(reader(env, br)); });
}
JNIEXPORT void JNICALL Java_exa_io2_BZip2Reader_release(JNIEnv* env, jobject self) { releaseReader(env, self); }

JNIEXPORT void JNICALL Java_exa_io2_LZ4Writer_init(JNIEnv* env, jobject self, jobject bw, jint level, jboolean checksum) {
    attach(env, self, [&] { return new LZ4Writer(writer(env, bw), level, checksum); });
}
JNIEXPORT void JNICALL Java_exa_io2_LZ4Writer_release(JNIEnv* env, jobject self) { releaseWriter(env, self); }
JNIEXPORT void JNICALL Java_exa_io2_LZ4Reader_init(JNIEnv* env, jobject self, jobject br) {
    attach(env, self, [&] { return new LZ4Reader(reader(env, br)); });
}
JNIEXPORT void JNICALL Java_exa_io2_LZ4Reader_release(JNIEnv* env, jobject self) { releaseReader(env, self); }

JNIEXPORT void JNICALL Java_exa_io2_FastLZWriter_init(JNIEnv* env, jobject self, jobject bw, jint, jboolean crc) {
    attach(env, self, [&] {
        return new BlockWriter(writer(env, bw), FASTLZ_BLOCK, [crc](const char* p, size_t n) { return fastlzBlock(p, n, crc); });
    });
}
JNIEXPORT void JNICALL Java_exa_io2_FastLZWriter_release(JNIEnv* env, jobject self) { releaseWriter(env, self); }
JNIEXPORT void JNICALL Java_exa_io2_FastLZReader_init(JNIEnv* env, jobject self, jobject br) {
    attach(env, self, [&] { return new BlockReader(reader(env, br), fastlzFormat); });
}
JNIEXPORT void JNICALL Java_exa_io2_FastLZReader_release(JNIEnv* env, jobject self) { releaseReader(env, self); }

JNIEXPORT void JNICALL Java_exa_io2_LCSWriter_init(JNIEnv* env, jobject self, jobject bw, jint fps, jint method, jint level) {
    attach(env, self, [&] {
        if (fps < 4 || method < None || method > LZ4) throw Error("LCS: bad fingerprint size or method");
        return new BlockWriter(writer(env, bw), LCS_BLOCK, [=](const char* p, size_t n) { return lcsBlock(p, n, fps, method, level); });
    });
}
JNIEXPORT void JNICALL Java_exa_io2_LCSWriter_release(JNIEnv* env, jobject self) { releaseWriter(env, self); }
JNIEXPORT void JNICALL Java_exa_io2_LCSReader_init(JNIEnv* env, jobject self, jobject br) {
    attach(env, self, [&] { return new BlockReader(reader(env, br), lcsFormat); });
}
JNIEXPORT void JNICALL Java_exa_io2_LCSReader_release(JNIEnv* env, jobject self) { releaseReader(env, self); }

JNIEXPORT jint JNICALL Java_exa_io2_FastLZDecompressor_decompressBytesDirect(JNIEnv* env, jobject self) {
    return direct(env, self, fastlzFormat);
}
JNIEXPORT jint JNICALL Java_exa_io2_LCSDecompressor_decompressBytesDirect(JNIEnv* env, jobject self) {
    return direct(env, self, lcsFormat);
}

}  // extern "C"
