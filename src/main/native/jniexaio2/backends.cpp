// The backends of ByteReader/ByteWriter (files, arrays, buffers, Java streams, chunks, null sink,
// existing C++ writers, NativeOutputStream) and the ByteBuffer family.
#include "io2.h"
#include "exa_io2_ByteBuffer.h"
#include "exa_io2_ByteBuffer_Reader.h"
#include "exa_io2_ChunkReader.h"
#include "exa_io2_DynamicBuffer.h"
#include "exa_io2_ExistingNativeByteWriter.h"
#include "exa_io2_ExternalBuffer.h"
#include "exa_io2_FileByteReader.h"
#include "exa_io2_FileByteWriter.h"
#include "exa_io2_FromArrayByteReader.h"
#include "exa_io2_HLBuffer.h"
#include "exa_io2_HighLevelByteReader.h"
#include "exa_io2_HighLevelByteWriter.h"
#include "exa_io2_MMapBuffer.h"
#include "exa_io2_NIODirectByteBuffer.h"
#include "exa_io2_NativeOutputStream.h"
#include "exa_io2_NullByteWriter.h"

#include <algorithm>
#include <cerrno>
#include <fcntl.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

namespace io2 {

FileWriter::FileWriter(const std::string& path, int flags, long bufferSize) : Writer(bufferSize) {
    int o = ((flags & Read) ? O_RDWR : O_WRONLY) | O_CLOEXEC;
    if (flags & Create) o |= O_CREAT;
    if (flags & Reset) o |= O_TRUNC;
    if (flags & New) o |= O_EXCL;
    if (flags & Append) o |= O_APPEND;
    fd = ::open(path.c_str(), o, 0666);
    if (fd < 0) throwErrno("cannot open " + path + " for writing");
    position = std::max<off_t>(0, lseek(fd, 0, (flags & Append) ? SEEK_END : SEEK_CUR));
}

FileWriter::~FileWriter() {
    try { flushBuffer(); } catch (...) {}
    if (fd >= 0) ::close(fd);
}

void FileWriter::backendWrite(const char* p, size_t n) {
    while (n > 0) {
        ssize_t k = ::write(fd, p, n);
        if (k < 0 && errno == EINTR) continue;
        if (k < 0) throwErrno("write failed");
        p += k, n -= k;
    }
}

void FileWriter::backendSync() {
    if (fsync(fd) != 0) throwErrno("fsync failed");
}

void FileWriter::backendSeekTo(int64_t offset) {
    if (lseek(fd, offset, SEEK_SET) < 0) throwErrno("seek failed");
}

void FileWriter::backendClose() {
    int f = fd;
    fd = -1;
    if (::close(f) != 0) throwErrno("close failed");
}

size_t BufferReader::backendRead(char* dst, size_t n) {
    size_t k = std::min(n, b->length() - std::min(off, b->length()));
    memcpy(dst, b->data() + off, k);
    off += k;
    return k;
}

void BufferReader::backendSeekTo(int64_t offset) {
    if (offset < 0 || size_t(offset) > b->length()) throw Error("seek outside the buffer");
    off = size_t(offset);
}

}  // namespace io2

using namespace io2;

namespace {

class FileReader : public Reader {
public:
    FileReader(const std::string& path, int flags, long bufferSize) : Reader(bufferSize) {
        fd = ::open(path.c_str(), O_RDONLY | O_CLOEXEC);
        if (fd < 0) throwErrno("cannot open " + path);
        if (flags & Sequential) posix_fadvise(fd, 0, 0, POSIX_FADV_SEQUENTIAL);
    }
    ~FileReader() { if (fd >= 0) ::close(fd); }

protected:
    size_t backendRead(char* dst, size_t n) override {
        for (;;) {
            ssize_t k = ::read(fd, dst, n);
            if (k >= 0) return size_t(k);
            if (errno != EINTR) throwErrno("read failed");
        }
    }
    void backendSeekTo(int64_t offset) override {
        if (lseek(fd, offset, SEEK_SET) < 0) throwErrno("seek failed");
    }
    void backendClose() override {
        ::close(fd);
        fd = -1;
    }

private:
    int fd;
};

// Calls back the Java backend* methods of a HighLevelByteWriter.
class JavaWriter : public Writer {
public:
    JavaWriter(JNIEnv* env, jobject self, jbyteArray array) : Writer(env->GetArrayLength(array)) {
        setVM(env);
        this->self = env->NewWeakGlobalRef(self);
        this->array = static_cast<jbyteArray>(env->NewGlobalRef(array));
        jclass c = env->GetObjectClass(self);
        mWrite = env->GetMethodID(c, "backendWrite", "([BI)J");
        mFlush = env->GetMethodID(c, "backendFlush", "()Z");
        mSync = env->GetMethodID(c, "backendSync", "()Z");
        mSeekTo = env->GetMethodID(c, "backendSeekTo", "(J)Z");
    }
    ~JavaWriter() {
        if (JNIEnv* env = envOrNull()) {
            env->DeleteWeakGlobalRef(self);
            env->DeleteGlobalRef(array);
        }
    }

protected:
    void backendWrite(const char* p, size_t n) override {
        JNIEnv* env = currentEnv();
        size_t cap = buf.size();
        while (n > 0) {
            size_t k = std::min(n, cap);
            env->SetByteArrayRegion(array, 0, k, reinterpret_cast<const jbyte*>(p));
            env->CallLongMethod(self, mWrite, array, jint(k));
            checkJava(env);
            p += k, n -= k;
        }
    }
    void backendFlush(bool) override { call(mFlush, "flush"); }
    void backendSync() override { call(mSync, "sync"); }
    void backendSeekTo(int64_t offset) override {
        JNIEnv* env = currentEnv();
        jboolean ok = env->CallBooleanMethod(self, mSeekTo, jlong(offset));
        checkJava(env);
        if (!ok) throw Error("stream is not seekable");
    }

private:
    static JNIEnv* envOrNull() {
        try { return currentEnv(); } catch (...) { return nullptr; }
    }
    void call(jmethodID m, const char* what) {
        JNIEnv* env = currentEnv();
        jboolean ok = env->CallBooleanMethod(self, m);
        checkJava(env);
        if (!ok) throw Error(std::string(what) + " failed");
    }
    jweak self;
    jbyteArray array;
    jmethodID mWrite, mFlush, mSync, mSeekTo;
};

// Calls back the Java backend* methods of a HighLevelByteReader, which hands bytes in with fillBuffer.
class JavaReader : public Reader {
public:
    JavaReader(JNIEnv* env, jobject self) {
        setVM(env);
        this->self = env->NewWeakGlobalRef(self);
        jclass c = env->GetObjectClass(self);
        mRead = env->GetMethodID(c, "backendRead", "(J)J");
        mSeekTo = env->GetMethodID(c, "backendSeekTo", "(J)Z");
    }
    ~JavaReader() {
        try { currentEnv()->DeleteWeakGlobalRef(self); } catch (...) {}
    }
    void fill(const char* p, size_t n) { pending.insert(pending.end(), p, p + n); }

protected:
    size_t backendRead(char* dst, size_t n) override {
        if (pending.empty()) {
            JNIEnv* env = currentEnv();
            env->CallLongMethod(self, mRead, jlong(n));
            checkJava(env);
        }
        size_t k = std::min(n, pending.size());
        memcpy(dst, pending.data(), k);
        pending.erase(pending.begin(), pending.begin() + k);
        return k;
    }
    void backendSeekTo(int64_t offset) override {
        JNIEnv* env = currentEnv();
        jboolean ok = env->CallBooleanMethod(self, mSeekTo, jlong(offset));
        checkJava(env);
        if (!ok) throw Error("stream is not seekable");
        pending.clear();
    }

private:
    jweak self;
    jmethodID mRead, mSeekTo;
    std::vector<char> pending;
};

// At most `remaining` bytes of the parent (set by setChunk).
class ChunkReader : public Reader {
public:
    explicit ChunkReader(Reader* parent) : Reader(0), parent(parent) {}
    void setChunk(int64_t size) {
        remaining = std::max<int64_t>(size, 0);
        position = 0;
    }

protected:
    size_t backendRead(char* dst, size_t n) override {
        size_t k = remaining > 0 ? parent->readSome(dst, std::min<int64_t>(n, remaining)) : 0;
        remaining -= k;
        return k;
    }

private:
    Reader* parent;
    int64_t remaining = 0;
};

class NullWriter : public Writer {
public:
    using Writer::Writer;

protected:
    void backendWrite(const char*, size_t) override {}
};

// Writes into the direct NIO buffer of a NativeOutputStream and calls its flush(int) when it is full.
class NIOWriter : public Writer {
public:
    NIOWriter(JNIEnv* env, jobject self, jobject nio) : Writer(0) {
        setVM(env);
        this->self = env->NewWeakGlobalRef(self);
        base = static_cast<char*>(env->GetDirectBufferAddress(nio));
        cap = size_t(env->GetDirectBufferCapacity(nio));
        if (base == nullptr || cap == 0) throw Error("not a direct buffer", "java/lang/IllegalArgumentException");
        mFlush = env->GetMethodID(env->GetObjectClass(self), "flush", "(I)V");
    }
    ~NIOWriter() {
        try { currentEnv()->DeleteWeakGlobalRef(self); } catch (...) {}
    }
    void push() {
        if (filled == 0) return;
        JNIEnv* env = currentEnv();
        env->CallVoidMethod(self, mFlush, jint(filled));
        filled = 0;
        checkJava(env);
    }

protected:
    void backendWrite(const char* p, size_t n) override {
        while (n > 0) {
            size_t k = std::min(n, cap - filled);
            memcpy(base + filled, p, k);
            filled += k, p += k, n -= k;
            if (filled == cap) push();
        }
    }
    void backendFlush(bool) override { push(); }

private:
    jweak self;
    char* base;
    size_t cap, filled = 0;
    jmethodID mFlush;
};

class MapBuffer : public Buffer {
public:
    explicit MapBuffer(const std::string& path) {
        int fd = ::open(path.c_str(), O_RDONLY | O_CLOEXEC);
        if (fd < 0) throwErrno("cannot open " + path);
        struct stat st;
        if (fstat(fd, &st) != 0) { ::close(fd); throwErrno("cannot stat " + path); }
        n = size_t(st.st_size);
        if (n > 0) p = mmap(nullptr, n, PROT_READ, MAP_PRIVATE, fd, 0);
        ::close(fd);
        if (p == MAP_FAILED) throwErrno("cannot map " + path);
    }
    ~MapBuffer() { if (n > 0) munmap(p, n); }
    const char* data() const override { return static_cast<const char*>(p); }
    size_t length() const override { return n; }

private:
    void* p = nullptr;
    size_t n = 0;
};

// Bytes owned by someone else (a direct NIO buffer, an external buffer).
class RefBuffer : public Buffer {
public:
    RefBuffer(const char* p, size_t n) : p(p), n(n) {}
    const char* data() const override { return p; }
    size_t length() const override { return n; }

private:
    const char* p;
    size_t n;
};

template <class T> T* own(JNIEnv* env, jobject self) {
    T* o = gni::get<T>(env, self);
    if (o == nullptr) throw Error("destroyed", "java/lang/IllegalStateException");
    return o;
}

DynBuffer* dyn(JNIEnv* env, jobject self) { return own<DynBuffer>(env, self); }

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_FileByteWriter_open(JNIEnv* env, jobject self, jstring path, jint flags, jlong bufferSize) {
    guard(env, [&] { gni::setObject(env, self, new FileWriter(gni::toString(env, path), flags, bufferSize)); });
}

JNIEXPORT void JNICALL Java_exa_io2_FileByteReader_open(JNIEnv* env, jobject self, jstring path, jint flags, jlong bufferSize) {
    guard(env, [&] { gni::setObject(env, self, new FileReader(gni::toString(env, path), flags, bufferSize)); });
}

JNIEXPORT void JNICALL Java_exa_io2_FromArrayByteReader_init(JNIEnv* env, jobject self, jbyteArray array, jint off) {
    guard(env, [&] {
        DynBuffer* b = new DynBuffer();
        b->v.resize(std::max(0, env->GetArrayLength(array) - off));
        env->GetByteArrayRegion(array, off, b->v.size(), reinterpret_cast<jbyte*>(b->v.data()));
        gni::setObject(env, self, new BufferReader(b, true));
    });
}

JNIEXPORT void JNICALL Java_exa_io2_HighLevelByteWriter_init(JNIEnv* env, jobject self, jbyteArray buffer) {
    guard(env, [&] { gni::setObject(env, self, new JavaWriter(env, self, buffer)); });
}

JNIEXPORT void JNICALL Java_exa_io2_HighLevelByteReader_init(JNIEnv* env, jobject self) {
    guard(env, [&] { gni::setObject(env, self, new JavaReader(env, self)); });
}

JNIEXPORT void JNICALL Java_exa_io2_HighLevelByteReader_fillBuffer(JNIEnv* env, jobject self, jbyteArray data, jint off, jint len) {
    guard(env, [&] {
        std::vector<char> tmp(std::max(len, 0));
        env->GetByteArrayRegion(data, off, len, reinterpret_cast<jbyte*>(tmp.data()));
        checkJava(env);
        own<JavaReader>(env, self)->fill(tmp.data(), tmp.size());
    });
}

JNIEXPORT void JNICALL Java_exa_io2_ChunkReader_init(JNIEnv* env, jobject self, jobject parent) {
    guard(env, [&] { gni::setObject(env, self, new ChunkReader(reader(env, parent))); });
}

JNIEXPORT void JNICALL Java_exa_io2_ChunkReader_setChunk(JNIEnv* env, jobject self, jlong size) {
    guard(env, [&] { own<ChunkReader>(env, self)->setChunk(size); });
}

JNIEXPORT void JNICALL Java_exa_io2_NullByteWriter_init(JNIEnv* env, jobject self, jlong bufferSize) {
    guard(env, [&] { gni::setObject(env, self, new NullWriter(bufferSize)); });
}

JNIEXPORT void JNICALL Java_exa_io2_ExistingNativeByteWriter_initNative(JNIEnv* env, jobject self, jlong address) {
    gni::setObject(env, self, reinterpret_cast<gni::Object*>(address));
}

JNIEXPORT void JNICALL Java_exa_io2_NativeOutputStream_init(JNIEnv* env, jobject self, jobject nio) {
    guard(env, [&] { gni::setObject(env, self, new NIOWriter(env, self, nio)); });
}

JNIEXPORT void JNICALL Java_exa_io2_NativeOutputStream__1flush(JNIEnv* env, jobject self) {
    guard(env, [&] { own<NIOWriter>(env, self)->flush(true); });
}

JNIEXPORT jlong JNICALL Java_exa_io2_ByteBuffer_length(JNIEnv* env, jobject self) {
    Buffer* b = gni::get<Buffer>(env, self);
    return b ? jlong(b->length()) : 0;
}

JNIEXPORT void JNICALL Java_exa_io2_ByteBuffer_00024Reader_init(JNIEnv* env, jobject self, jobject buffer) {
    guard(env, [&] { gni::setObject(env, self, new BufferReader(own<Buffer>(env, buffer), false)); });
}

JNIEXPORT jobject JNICALL Java_exa_io2_DynamicBuffer_init(JNIEnv* env, jobject self) {
    gni::setObject(env, self, new DynBuffer());
    return self;
}

JNIEXPORT void JNICALL Java_exa_io2_DynamicBuffer_setName(JNIEnv* env, jobject self, jstring name) {
    guard(env, [&] { dyn(env, self)->name = gni::toString(env, name); });
}

JNIEXPORT jlong JNICALL Java_exa_io2_DynamicBuffer_capacity(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jlong(dyn(env, self)->v.capacity()); });
}

// The vector grows and is given back by free(); nothing to compact.
JNIEXPORT void JNICALL Java_exa_io2_DynamicBuffer_autoCompact(JNIEnv*, jobject, jint, jint) {}

JNIEXPORT void JNICALL Java_exa_io2_DynamicBuffer_clear(JNIEnv* env, jobject self) {
    guard(env, [&] { dyn(env, self)->v.clear(); });
}

JNIEXPORT void JNICALL Java_exa_io2_DynamicBuffer_free(JNIEnv* env, jobject self) {
    guard(env, [&] { std::vector<char>().swap(dyn(env, self)->v); });
}

JNIEXPORT void JNICALL Java_exa_io2_DynamicBuffer_setLength(JNIEnv* env, jobject self, jint len) {
    guard(env, [&] { dyn(env, self)->v.resize(std::max(len, 0)); });
}

JNIEXPORT void JNICALL Java_exa_io2_HLBuffer_init(JNIEnv* env, jobject self, jbyteArray array, jint off, jint len) {
    guard(env, [&] {
        DynBuffer* b = new DynBuffer();
        gni::setObject(env, self, b);
        b->v.resize(std::max(len, 0));
        env->GetByteArrayRegion(array, off, len, reinterpret_cast<jbyte*>(b->v.data()));
    });
}

JNIEXPORT void JNICALL Java_exa_io2_HLBuffer_destroy(JNIEnv* env, jobject self) {
    gni::Object* o = gni::getObject(env, self);
    gni::setObject(env, self, nullptr);
    delete o;
}

JNIEXPORT void JNICALL Java_exa_io2_MMapBuffer_init(JNIEnv* env, jobject self, jstring path) {
    guard(env, [&] { gni::setObject(env, self, new MapBuffer(gni::toString(env, path))); });
}

JNIEXPORT void JNICALL Java_exa_io2_NIODirectByteBuffer_init(JNIEnv* env, jobject self, jobject nio, jint off, jint len) {
    guard(env, [&] {
        const char* p = static_cast<const char*>(env->GetDirectBufferAddress(nio));
        if (p == nullptr || off < 0 || len < 0 || off + len > env->GetDirectBufferCapacity(nio))
            throw Error("not a direct buffer or range outside it", "java/lang/IllegalArgumentException");
        gni::setObject(env, self, new RefBuffer(p + off, len));
    });
}

JNIEXPORT void JNICALL Java_exa_io2_ExternalBuffer_init(JNIEnv* env, jobject self) {
    gni::setObject(env, self, new RefBuffer(nullptr, 0));
}

}  // extern "C"
