// exa.io2 on the C++ side: buffered byte readers and writers over a backend, and native byte buffers.
// The Java objects (ByteReader, ByteWriter, ByteBuffer and their subclasses) keep one of these in
// __gni_user_data. Other libraries link libjniexaio2 and derive their own streams from Reader/Writer.
#ifndef EXA_IO2_IO2_H
#define EXA_IO2_IO2_H

#include "gni.h"

#include <cstdint>
#include <cstring>
#include <new>
#include <stdexcept>
#include <string>
#include <type_traits>
#include <vector>

namespace io2 {

// Bits of exa.io2.Access.toInt: 1 << ordinal.
enum Access { Read = 1, Write = 2, Create = 4, Append = 8, Reset = 16, New = 32, Sequential = 64,
              Moveable = 128, StrictStream = 256 };

enum Endian { LE, BE };
constexpr Endian CE = __BYTE_ORDER__ == __ORDER_LITTLE_ENDIAN__ ? LE : BE;

// A failure, thrown to Java as an exception of class javaClass.
struct Error : std::runtime_error {
    const char* javaClass;
    explicit Error(const std::string& message, const char* javaClass = "java/io/IOException")
        : std::runtime_error(message), javaClass(javaClass) {}
};
// A Java exception is already pending (raised by a call back into Java).
struct JavaPending {};
// Throws Error(message: strerror(errno)), FileNotFoundException for ENOENT.
[[noreturn]] void throwErrno(const std::string& message);

// The JNIEnv of the current thread (for calls back into Java from deep inside a stream).
JNIEnv* currentEnv();
void setVM(JNIEnv* env);
// Throws JavaPending if a Java exception is pending.
void checkJava(JNIEnv* env);

// Runs f, turning a C++ failure into a pending Java exception (and then returns a zero value).
template <class F>
auto guard(JNIEnv* env, F f) -> decltype(f()) {
    try {
        return f();
    } catch (const Error& e) {
        gni::throwJava(env, e.javaClass, e.what());
    } catch (const JavaPending&) {
    } catch (const std::bad_alloc&) {
        gni::throwJava(env, "java/lang/OutOfMemoryError", "exa.io2: out of memory");
    } catch (const std::exception& e) {
        gni::throwJava(env, "java/io/IOException", e.what());
    }
    return decltype(f())();
}

// Fixed-size integers in either byte order; size may exceed 8 (zero padding) or be less (truncation).
inline void encode(uint64_t v, int size, Endian e, char* out) {
    for (int i = 0; i < size; i++) out[e == LE ? i : size - 1 - i] = i < 8 ? char(v >> (8 * i)) : 0;
}
inline uint64_t decode(const char* in, int size, Endian e) {
    uint64_t v = 0;
    for (int i = 0; i < size && i < 8; i++) v |= uint64_t(uint8_t(in[e == LE ? i : size - 1 - i])) << (8 * i);
    return v;
}
template <class T> uint64_t toBits(T v) {
    if constexpr (std::is_same_v<T, float>) { uint32_t b; memcpy(&b, &v, 4); return b; }
    else if constexpr (std::is_same_v<T, double>) { uint64_t b; memcpy(&b, &v, 8); return b; }
    else return uint64_t(int64_t(v));
}
template <class T> T fromBits(uint64_t b) {
    if constexpr (std::is_same_v<T, float>) { uint32_t u = uint32_t(b); float v; memcpy(&v, &u, 4); return v; }
    else if constexpr (std::is_same_v<T, double>) { double v; memcpy(&v, &b, 8); return v; }
    else return T(b);
}
inline uint64_t zigzag(int64_t v) { return (uint64_t(v) << 1) ^ uint64_t(v >> 63); }
inline int64_t unzigzag(uint64_t v) { return int64_t(v >> 1) ^ -int64_t(v & 1); }

// A buffered reader; a subclass supplies backendRead (and seeking, closing).
class Reader : public gni::Object {
public:
    explicit Reader(long bufferSize = -1) : buf(bufferSize < 0 ? 65536 : size_t(bufferSize)) {}
    // At least one byte, or 0 at the end.
    size_t readSome(void* dst, size_t n);
    // n bytes, fewer only at the end.
    size_t read(void* dst, size_t n);
    // n bytes, or EOFException.
    void readFully(void* dst, size_t n);
    int64_t tell() const { return position - int64_t(end - pos); }
    void seekTo(int64_t offset);
    void close();
    bool closed = false;

    template <class T> T get(Endian e) { char b[sizeof(T)]; readFully(b, sizeof(T)); return fromBits<T>(decode(b, sizeof(T), e)); }
    uint64_t getPadded(int size, Endian e);
    template <class T> void getArray(T* out, size_t n, Endian e) {
        std::vector<char> b(n * sizeof(T));
        readFully(b.data(), b.size());
        for (size_t i = 0; i < n; i++) out[i] = fromBits<T>(decode(&b[i * sizeof(T)], sizeof(T), e));
    }
    // A "Ref" varint: little-endian groups of 7 bits, each byte (bits << 1) | more.
    uint64_t getRef();

protected:
    // Reads at most n bytes (at least one, 0 at the end).
    virtual size_t backendRead(char* dst, size_t n) = 0;
    virtual void backendSeekTo(int64_t) { throw Error("stream is not seekable"); }
    virtual void backendClose() {}
    void discard() { pos = end = 0; }

    std::vector<char> buf;
    size_t pos = 0, end = 0;
    int64_t position = 0;  // stream offset of the backend, just after buf[end - 1]
};

// A buffered writer; a subclass supplies backendWrite (and flushing, seeking, closing).
class Writer : public gni::Object {
public:
    explicit Writer(long bufferSize = -1) : buf(bufferSize < 0 ? 65536 : size_t(bufferSize)) {}
    void write(const void* p, size_t n);
    void flush(bool doChannel = true);
    void sync();
    int64_t tell() const { return position + int64_t(used); }
    void seekTo(int64_t offset);
    void close();
    bool closed = false;

    template <class T> void put(T v, Endian e) { char b[sizeof(T)]; encode(toBits(v), sizeof(T), e, b); write(b, sizeof(T)); }
    void putPadded(uint64_t v, int size, Endian e);
    template <class T> void putArray(const T* in, size_t n, Endian e) {
        std::vector<char> b(n * sizeof(T));
        for (size_t i = 0; i < n; i++) encode(toBits(in[i]), sizeof(T), e, &b[i * sizeof(T)]);
        write(b.data(), b.size());
    }
    int putRef(uint64_t v);

protected:
    void flushBuffer();
    virtual void backendWrite(const char* p, size_t n) = 0;
    virtual void backendFlush(bool /*doChannel*/) {}
    virtual void backendSync() {}
    virtual void backendSeekTo(int64_t) { throw Error("stream is not seekable"); }
    virtual void backendClose() {}

    std::vector<char> buf;
    size_t used = 0;
    int64_t position = 0;  // stream offset of buf[0]
};

// A buffer of bytes (exa.io2.ByteBuffer).
class Buffer : public gni::Object {
public:
    virtual const char* data() const = 0;
    virtual size_t length() const = 0;
    virtual void append(const char*, size_t) { throw Error("this buffer cannot grow"); }
};

class DynBuffer : public Buffer {
public:
    const char* data() const override { return v.data(); }
    size_t length() const override { return v.size(); }
    void append(const char* p, size_t n) override { v.insert(v.end(), p, p + n); }
    std::vector<char> v;
    std::string name;
};

// A reader over a buffer, which it owns or not.
class BufferReader : public Reader {
public:
    BufferReader(Buffer* b, bool owns) : Reader(0), b(b), owns(owns) {}
    ~BufferReader() { if (owns) delete b; }

protected:
    size_t backendRead(char* dst, size_t n) override;
    void backendSeekTo(int64_t offset) override;

private:
    Buffer* b;
    bool owns;
    size_t off = 0;
};

// Opens files (throws as throwErrno).
class FileWriter : public Writer {
public:
    FileWriter(const std::string& path, int flags, long bufferSize);
    ~FileWriter();

protected:
    void backendWrite(const char* p, size_t n) override;
    void backendSync() override;
    void backendSeekTo(int64_t offset) override;
    void backendClose() override;

private:
    int fd;
};

// The C++ stream of a Java ByteReader/ByteWriter (IOException when closed or missing).
Reader* reader(JNIEnv* env, jobject byteReader);
Writer* writer(JNIEnv* env, jobject byteWriter);

// Whole buffers through the stream formats of the GZip, LZ4, FastLZ and LCS writers (codec "gzip", "lz4",
// "fastlz", "lcs", at their default settings) and back, for the other libraries.
std::string compressBuffer(const std::string& codec, const char* p, size_t n);
std::string decompressBuffer(const std::string& codec, const char* p, size_t n);

}  // namespace io2

#endif
