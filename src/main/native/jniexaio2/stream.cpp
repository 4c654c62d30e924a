// Reader and Writer, and the natives of exa.io2.ByteReader and exa.io2.ByteWriter.
#include "io2.h"
#include "exa_io2_ByteReader.h"
#include "exa_io2_ByteWriter.h"

#include <algorithm>
#include <cerrno>
#include <fcntl.h>
#include <unistd.h>

namespace io2 {

static JavaVM* javaVM = nullptr;

void setVM(JNIEnv* env) {
    if (javaVM == nullptr) env->GetJavaVM(&javaVM);
}

JNIEnv* currentEnv() {
    JNIEnv* env = nullptr;
    if (javaVM == nullptr || javaVM->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_8) != JNI_OK)
        throw Error("exa.io2: no Java environment on this thread");
    return env;
}

void checkJava(JNIEnv* env) {
    if (env->ExceptionCheck()) throw JavaPending();
}

void throwErrno(const std::string& message) {
    int e = errno;
    throw Error(message + ": " + strerror(e), e == ENOENT ? "java/io/FileNotFoundException" : "java/io/IOException");
}

size_t Reader::readSome(void* dst, size_t n) {
    if (closed) throw Error("stream is closed");
    if (pos == end && n > 0) {
        if (n >= buf.size()) {
            size_t k = backendRead(static_cast<char*>(dst), n);
            position += k;
            return k;
        }
        pos = 0;
        end = backendRead(buf.data(), buf.size());
        position += end;
    }
    size_t k = std::min(n, end - pos);
    memcpy(dst, &buf[pos], k);
    pos += k;
    return k;
}

size_t Reader::read(void* dst, size_t n) {
    size_t done = 0;
    while (done < n) {
        size_t k = readSome(static_cast<char*>(dst) + done, n - done);
        if (k == 0) break;
        done += k;
    }
    return done;
}

void Reader::readFully(void* dst, size_t n) {
    if (read(dst, n) != n) throw Error("end of stream", "java/io/EOFException");
}

void Reader::seekTo(int64_t offset) {
    if (closed) throw Error("stream is closed");
    if (offset >= position - int64_t(end) && offset <= position) {
        pos = size_t(offset - (position - int64_t(end)));
        return;
    }
    backendSeekTo(offset);
    position = offset;
    discard();
}

void Reader::close() {
    if (closed) return;
    closed = true;
    discard();
    backendClose();
}

uint64_t Reader::getPadded(int size, Endian e) {
    if (size < 0) throw Error("negative size");
    std::vector<char> b(size);
    readFully(b.data(), size);
    return decode(b.data(), size, e);
}

uint64_t Reader::getRef() {
    uint64_t v = 0;
    for (int shift = 0; shift < 70; shift += 7) {
        uint8_t b;
        readFully(&b, 1);
        v |= uint64_t(b >> 1) << shift;
        if (!(b & 1)) return v;
    }
    throw Error("invalid Ref value (too long)");
}

void Writer::write(const void* data, size_t n) {
    if (closed) throw Error("stream is closed");
    const char* p = static_cast<const char*>(data);
    while (n > 0) {
        if (used == 0 && n >= buf.size()) {
            backendWrite(p, n);
            position += n;
            return;
        }
        size_t k = std::min(n, buf.size() - used);
        memcpy(&buf[used], p, k);
        used += k, p += k, n -= k;
        if (used == buf.size()) flushBuffer();
    }
}

void Writer::flushBuffer() {
    if (used == 0) return;
    size_t n = used;
    used = 0;
    backendWrite(buf.data(), n);
    position += n;
}

void Writer::flush(bool doChannel) {
    if (closed) throw Error("stream is closed");
    flushBuffer();
    backendFlush(doChannel);
}

void Writer::sync() {
    flush(true);
    backendSync();
}

void Writer::seekTo(int64_t offset) {
    if (closed) throw Error("stream is closed");
    flushBuffer();
    backendSeekTo(offset);
    position = offset;
}

void Writer::close() {
    if (closed) return;
    struct Mark { bool& b; ~Mark() { b = true; } } mark{closed};
    flushBuffer();
    backendFlush(true);
    backendClose();
}

void Writer::putPadded(uint64_t v, int size, Endian e) {
    if (size < 0) throw Error("negative size");
    std::vector<char> b(size);
    encode(v, size, e, b.data());
    write(b.data(), size);
}

int Writer::putRef(uint64_t v) {
    char b[10];
    int n = 0;
    do {
        uint8_t bits = v & 0x7f;
        v >>= 7;
        b[n++] = char((bits << 1) | (v ? 1 : 0));
    } while (v);
    write(b, n);
    return n;
}

Reader* reader(JNIEnv* env, jobject o) {
    if (o == nullptr) throw Error("null reader", "java/lang/NullPointerException");
    Reader* r = gni::get<Reader>(env, o);
    if (r == nullptr || r->closed) throw Error("ByteReader is closed");
    return r;
}

Writer* writer(JNIEnv* env, jobject o) {
    if (o == nullptr) throw Error("null writer", "java/lang/NullPointerException");
    Writer* w = gni::get<Writer>(env, o);
    if (w == nullptr || w->closed) throw Error("ByteWriter is closed");
    return w;
}

}  // namespace io2

using namespace io2;

static void checkRange(JNIEnv* env, jbyteArray b, jint off, jint len) {
    if (b == nullptr) throw Error("null array", "java/lang/NullPointerException");
    if (off < 0 || len < 0 || off > env->GetArrayLength(b) - len)
        throw Error("array range", "java/lang/ArrayIndexOutOfBoundsException");
}

// Byte arrays go through a bounded copy: a stream may call back into Java, so no critical section.
static const jint CHUNK = 1 << 20;

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_writeBytes(JNIEnv* env, jobject self, jbyteArray b, jint off, jint len) {
    guard(env, [&] {
        Writer* w = writer(env, self);
        checkRange(env, b, off, len);
        std::vector<char> tmp(std::min(len, CHUNK));
        while (len > 0) {
            jint k = std::min(len, CHUNK);
            env->GetByteArrayRegion(b, off, k, reinterpret_cast<jbyte*>(tmp.data()));
            w->write(tmp.data(), k);
            off += k, len -= k;
        }
    });
}

JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_writeBuffer(JNIEnv* env, jobject self, jobject bb) {
    guard(env, [&] {
        Writer* w = writer(env, self);
        Buffer* b = bb ? gni::get<Buffer>(env, bb) : nullptr;
        if (b == nullptr) throw Error("null or destroyed buffer", "java/lang/NullPointerException");
        w->write(b->data(), b->length());
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_ByteWriter_writeFile(JNIEnv* env, jobject self, jstring path, jlong offset, jlong len) {
    return guard(env, [&]() -> jlong {
        Writer* w = writer(env, self);
        std::string p = gni::toString(env, path);
        int fd = ::open(p.c_str(), O_RDONLY | O_CLOEXEC);
        if (fd < 0) throwErrno("cannot open " + p);
        std::vector<char> tmp(65536);
        jlong done = 0;
        try {
            while (done < len) {
                ssize_t k = pread(fd, tmp.data(), std::min<jlong>(tmp.size(), len - done), offset + done);
                if (k < 0 && errno == EINTR) continue;
                if (k < 0) throwErrno("cannot read " + p);
                if (k == 0) break;
                w->write(tmp.data(), k);
                done += k;
            }
        } catch (...) {
            ::close(fd);
            throw;
        }
        ::close(fd);
        return done;
    });
}

JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_flush(JNIEnv* env, jobject self, jboolean doChannel) {
    guard(env, [&] { writer(env, self)->flush(doChannel); });
}

JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_sync(JNIEnv* env, jobject self) {
    guard(env, [&] { writer(env, self)->sync(); });
}

JNIEXPORT jlong JNICALL Java_exa_io2_ByteWriter_tell(JNIEnv* env, jobject self) {
    Writer* w = gni::get<Writer>(env, self);
    return w ? w->tell() : -1;
}

JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_close(JNIEnv* env, jobject self) {
    guard(env, [&] {
        if (Writer* w = gni::get<Writer>(env, self)) w->close();
    });
}

JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_seek(JNIEnv* env, jobject self, jlong offset) {
    guard(env, [&] { Writer* w = writer(env, self); w->seekTo(w->tell() + offset); });
}

JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_seekTo(JNIEnv* env, jobject self, jlong position) {
    guard(env, [&] { writer(env, self)->seekTo(position); });
}

JNIEXPORT jint JNICALL Java_exa_io2_ByteReader_readBytes(JNIEnv* env, jobject self, jbyteArray b, jint off, jint len) {
    return guard(env, [&]() -> jint {
        Reader* r = reader(env, self);
        checkRange(env, b, off, len);
        std::vector<char> tmp(std::min(len, CHUNK));
        jint done = 0;
        while (done < len) {
            jint want = std::min(len - done, CHUNK);
            jint k = jint(r->read(tmp.data(), want));
            env->SetByteArrayRegion(b, off + done, k, reinterpret_cast<jbyte*>(tmp.data()));
            done += k;
            if (k < want) break;
        }
        return done;
    });
}

JNIEXPORT jint JNICALL Java_exa_io2_ByteReader_readBuffer(JNIEnv* env, jobject self, jobject bb, jint len) {
    return guard(env, [&]() -> jint {
        Reader* r = reader(env, self);
        Buffer* b = bb ? gni::get<Buffer>(env, bb) : nullptr;
        if (b == nullptr) throw Error("null or destroyed buffer", "java/lang/NullPointerException");
        std::vector<char> tmp(std::max(len, 0));
        size_t k = r->read(tmp.data(), tmp.size());
        b->append(tmp.data(), k);
        return jint(k);
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_ByteReader_pipeBytes(JNIEnv* env, jobject self, jobject bw, jlong max) {
    return guard(env, [&]() -> jlong {
        Reader* r = reader(env, self);
        Writer* w = writer(env, bw);
        std::vector<char> tmp(65536);
        jlong done = 0;
        while (done < max) {
            size_t k = r->readSome(tmp.data(), std::min<jlong>(tmp.size(), max - done));
            if (k == 0) break;
            w->write(tmp.data(), k);
            done += k;
        }
        return done;
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_ByteReader_tell(JNIEnv* env, jobject self) {
    Reader* r = gni::get<Reader>(env, self);
    return r ? r->tell() : -1;
}

JNIEXPORT void JNICALL Java_exa_io2_ByteReader_close(JNIEnv* env, jobject self) {
    guard(env, [&] {
        if (Reader* r = gni::get<Reader>(env, self)) r->close();
    });
}

JNIEXPORT void JNICALL Java_exa_io2_ByteReader_seek(JNIEnv* env, jobject self, jlong offset) {
    guard(env, [&] { Reader* r = reader(env, self); r->seekTo(r->tell() + offset); });
}

JNIEXPORT void JNICALL Java_exa_io2_ByteReader_seekTo(JNIEnv* env, jobject self, jlong position) {
    guard(env, [&] { reader(env, self)->seekTo(position); });
}

// Varints: Ref (unsigned) and SignedRef (zigzag).
#define REF(N, JT, UT)                                                                                     \
    JNIEXPORT jint JNICALL Java_exa_io2_ByteWriter_writeRef##N(JNIEnv* env, jobject self, JT v) {          \
        return guard(env, [&] { return jint(writer(env, self)->putRef(UT(v))); });                       \
    }                                                                                                      \
    JNIEXPORT jint JNICALL Java_exa_io2_ByteWriter_writeSignedRef##N(JNIEnv* env, jobject self, JT v) {    \
        return guard(env, [&] { return jint(writer(env, self)->putRef(zigzag(v))); });                   \
    }                                                                                                      \
    JNIEXPORT JT JNICALL Java_exa_io2_ByteReader_readRef##N(JNIEnv* env, jobject self) {                   \
        return guard(env, [&] { return JT(reader(env, self)->getRef()); });                              \
    }                                                                                                      \
    JNIEXPORT JT JNICALL Java_exa_io2_ByteReader_readSignedRef##N(JNIEnv* env, jobject self) {             \
        return guard(env, [&] { return JT(unzigzag(reader(env, self)->getRef())); });                    \
    }
REF(Short, jshort, uint16_t)
REF(Int, jint, uint32_t)
REF(Long, jlong, uint64_t)

// Typed values, padded values and arrays, for each byte order E (LE, BE, CE = this machine's).
#define VALUE(E, N, JT, T)                                                                                 \
    JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_write##E##N(JNIEnv* env, jobject self, JT v) {          \
        guard(env, [&] { writer(env, self)->put<T>(v, E##_); });                                         \
    }                                                                                                      \
    JNIEXPORT JT JNICALL Java_exa_io2_ByteReader_read##E##N(JNIEnv* env, jobject self) {                   \
        return guard(env, [&] { return JT(reader(env, self)->get<T>(E##_)); });                          \
    }                                                                                                      \
    JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_write##E##Array##N(JNIEnv* env, jobject self, JT##Array tab) { \
        guard(env, [&] {                                                                                   \
            Writer* w = writer(env, self);                                                                 \
            std::vector<JT> v(env->GetArrayLength(tab));                                                   \
            env->Get##N##ArrayRegion(tab, 0, v.size(), v.data());                                          \
            w->putArray<T>(reinterpret_cast<const T*>(v.data()), v.size(), E##_);                          \
        });                                                                                                \
    }                                                                                                      \
    JNIEXPORT void JNICALL Java_exa_io2_ByteReader_read##E##Array##N(JNIEnv* env, jobject self, JT##Array tab) { \
        guard(env, [&] {                                                                                   \
            Reader* r = reader(env, self);                                                                 \
            std::vector<JT> v(env->GetArrayLength(tab));                                                   \
            r->getArray<T>(reinterpret_cast<T*>(v.data()), v.size(), E##_);                                \
            env->Set##N##ArrayRegion(tab, 0, v.size(), v.data());                                          \
        });                                                                                                \
    }
#define PADDED(E, N, JT)                                                                                   \
    JNIEXPORT void JNICALL Java_exa_io2_ByteWriter_writePadded##E##N(JNIEnv* env, jobject self, JT v, jint size) { \
        guard(env, [&] { writer(env, self)->putPadded(uint64_t(int64_t(v)), size, E##_); });             \
    }                                                                                                      \
    JNIEXPORT JT JNICALL Java_exa_io2_ByteReader_readPadded##E##N(JNIEnv* env, jobject self, jint size) {  \
        return guard(env, [&] { return JT(reader(env, self)->getPadded(size, E##_)); });                 \
    }
#define ENDIAN(E)                                                                                          \
    VALUE(E, Byte, jbyte, int8_t) VALUE(E, Short, jshort, int16_t) VALUE(E, Int, jint, int32_t)            \
    VALUE(E, Float, jfloat, float) VALUE(E, Long, jlong, int64_t) VALUE(E, Double, jdouble, double)        \
    PADDED(E, Byte, jbyte) PADDED(E, Short, jshort) PADDED(E, Int, jint) PADDED(E, Long, jlong)

static const Endian LE_ = LE, BE_ = BE, CE_ = CE;
ENDIAN(LE)
ENDIAN(BE)
ENDIAN(CE)

}  // extern "C"
