// com.dalvaza.container.CollectionContainer over libarchive: every archive format and compression
// filter that libarchive reads. The source (a ContainerInput) is a file, read by name, or bytes held
// in memory (a byte[] copied, an exa.io2.ByteBuffer read in place, a ByteReader read to its end),
// so that the archive can be opened again for resetEnumeration, getElement and fetchElement.
#include "../jniexaio2/io2.h"
#include "com_dalvaza_container_CollectionContainer.h"

#include <archive.h>
#include <archive_entry.h>

#include <algorithm>
#include <cctype>
#include <memory>

using namespace io2;

namespace {

const char* ItemClass = "com/dalvaza/container/ContainerItem";
const int FlagItem = 1, FlagSubdir = 2, FlagEmpty = 128;

struct Archive {
    archive* a = nullptr;
    ~Archive() { if (a) archive_read_free(a); }
};

class Container : public gni::Object {
public:
    std::string path;            // the file read by name, or empty
    std::vector<char> owned;     // bytes copied from a byte[] or a ByteReader
    const char* bytes = nullptr; // the bytes read from memory
    size_t size = 0;

    Archive cur;                 // the enumeration
    archive_entry* entry = nullptr;
    bool peeked = false, more = false;
    std::string currentName;     // the item whose data can still be read from cur
    bool dataReadable = false;
    long index = 0;              // of the next item of the enumeration

    void open(Archive& ar) {
        if (ar.a) archive_read_free(ar.a);
        ar.a = archive_read_new();
        archive_read_support_filter_all(ar.a);
        archive_read_support_format_all(ar.a);
        int r = path.empty() ? archive_read_open_memory(ar.a, bytes, size)
                             : archive_read_open_filename(ar.a, path.c_str(), 65536);
        if (r != ARCHIVE_OK) throw Error(error(ar.a), "java/lang/IllegalArgumentException");
    }
    static std::string error(archive* a) {
        const char* e = archive_error_string(a);
        return e ? e : "not a readable archive";
    }
    // Reads the next header of ar (false at the end).
    static bool next(Archive& ar, archive_entry** e) {
        int r = archive_read_next_header(ar.a, e);
        if (r == ARCHIVE_EOF) return false;
        if (r < ARCHIVE_WARN) throw Error(error(ar.a), "java/lang/IllegalArgumentException");
        return true;
    }
    void reset() {
        open(cur);
        peeked = more = dataReadable = false;
        index = 0;
    }
    bool hasMore() {
        if (!peeked) {
            dataReadable = false;
            more = next(cur, &entry);
            peeked = true;
        }
        return more;
    }
    static std::vector<char> readData(archive* a) {
        std::vector<char> data;
        char block[65536];
        la_ssize_t n;
        while ((n = archive_read_data(a, block, sizeof block)) > 0) data.insert(data.end(), block, block + n);
        if (n < 0) throw Error(error(a), "java/util/NoSuchElementException");
        return data;
    }
};

std::string entryName(archive_entry* e) {
    const char* n = archive_entry_pathname_utf8(e);
    if (n == nullptr) n = archive_entry_pathname(e);
    return n ? n : "";
}

// A Java string from UTF-8 bytes (invalid bytes become U+FFFD).
jstring utf8(JNIEnv* env, const std::string& s) {
    std::u16string out;
    for (size_t i = 0; i < s.size();) {
        unsigned char c = s[i];
        int n = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : -1;
        uint32_t cp = n == 0 ? c : n == 1 ? c & 31 : n == 2 ? c & 15 : c & 7;
        bool ok = n >= 0;
        for (int k = 1; ok && k <= n; k++) {
            if (i + k >= s.size() || (uint8_t(s[i + k]) >> 6) != 2) ok = false;
            else cp = (cp << 6) | (s[i + k] & 63);
        }
        if (!ok) { out += u'\uFFFD'; i++; continue; }
        i += n + 1;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            out += char16_t(0xD800 + (cp >> 10));
            out += char16_t(0xDC00 + (cp & 0x3FF));
        } else {
            out += char16_t(cp);
        }
    }
    return env->NewString(reinterpret_cast<const jchar*>(out.data()), out.size());
}

jfieldID field(JNIEnv* env, jclass c, const char* name, const char* sig) {
    jfieldID f = env->GetFieldID(c, name, sig);
    checkJava(env);
    return f;
}

void setString(JNIEnv* env, jobject o, jclass c, const char* name, jstring v) {
    env->SetObjectField(o, field(env, c, name, "Ljava/lang/String;"), v);
    if (v) env->DeleteLocalRef(v);
}

// Fills item (or a new ContainerItem when null) from the header e.
jobject toItem(JNIEnv* env, jobject item, archive_entry* e, long index) {
    jclass c = env->FindClass(ItemClass);
    checkJava(env);
    if (item == nullptr) {
        item = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
        checkJava(env);
    }
    std::string name = entryName(e);
    mode_t type = archive_entry_filetype(e);
    int64_t size = archive_entry_size_is_set(e) ? archive_entry_size(e) : 0;
    int flags = type == AE_IFREG ? FlagItem | (size == 0 ? FlagEmpty : 0) : type == AE_IFDIR ? FlagSubdir : 0;
    setString(env, item, c, "filename", utf8(env, name));
    env->SetCharField(item, field(env, c, "separator", "C"), '/');
    setString(env, item, c, "token", nullptr);
    setString(env, item, c, "identifier", utf8(env, name + "#" + std::to_string(index)));
    env->SetIntField(item, field(env, c, "flags", "I"), flags);
    setString(env, item, c, "mime", env->NewStringUTF(""));
    setString(env, item, c, "charset", nullptr);
    env->SetLongField(item, field(env, c, "size", "J"), size);
    jlong ms = archive_entry_mtime_is_set(e) ? jlong(archive_entry_mtime(e)) * 1000 + archive_entry_mtime_nsec(e) / 1000000 : 0;
    env->SetLongField(item, field(env, c, "timestamp", "J"), ms);
    env->SetObjectField(item, field(env, c, "data", "[B"), nullptr);
    env->SetObjectField(item, field(env, c, "props", "[Ljava/lang/String;"), nullptr);
    env->DeleteLocalRef(c);
    return item;
}

void setData(JNIEnv* env, jobject item, const std::vector<char>& data) {
    jclass c = env->GetObjectClass(item);
    jbyteArray a = gni::toJava(env, data.data(), data.size());
    checkJava(env);
    env->SetObjectField(item, field(env, c, "data", "[B"), a);
    env->DeleteLocalRef(a);
    env->DeleteLocalRef(c);
}

Container* self(JNIEnv* env, jobject o) {
    Container* c = gni::get<Container>(env, o);
    if (c == nullptr) throw Error("the container is closed", "java/lang/IllegalStateException");
    return c;
}

// Opens a second reading of the archive and stops on the header named name (or throws).
archive_entry* find(Container* c, Archive& ar, const std::string& name, long* index) {
    c->open(ar);
    archive_entry* e;
    for (*index = 0; Container::next(ar, &e); ++*index)
        if (entryName(e) == name) return e;
    throw Error("no item named " + name, "java/util/NoSuchElementException");
}

bool endsWith(const std::string& s, const char* suffix) {
    size_t n = strlen(suffix);
    return s.size() >= n && s.compare(s.size() - n, n, suffix) == 0;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_container_CollectionContainer_init(JNIEnv* env, jobject o, jobject input, jstring, jstring) {
    guard(env, [&]() -> int {
        if (input == nullptr) throw Error("no input", "java/lang/IllegalArgumentException");
        auto c = std::make_unique<Container>();
        jclass ic = env->GetObjectClass(input);
        jbyteArray bytes = jbyteArray(env->GetObjectField(input, field(env, ic, "bytes", "[B")));
        jobject buffer = env->GetObjectField(input, field(env, ic, "byteBuffer", "Lexa/io2/ByteBuffer;"));
        jobject reader = env->GetObjectField(input, field(env, ic, "reader", "Lexa/io2/ByteReader;"));
        jstring file = jstring(env->GetObjectField(input, field(env, ic, "file", "Ljava/lang/String;")));
        if (bytes != nullptr) {
            c->owned = gni::toBytes(env, bytes);
        } else if (buffer != nullptr) {
            Buffer* b = gni::get<Buffer>(env, buffer);
            if (b == nullptr) throw Error("the buffer is destroyed", "java/lang/IllegalArgumentException");
            c->bytes = b->data();
            c->size = b->length();
        } else if (file != nullptr) {
            c->path = gni::toString(env, file);
        } else if (reader != nullptr) {
            Reader* r = io2::reader(env, reader);
            char block[65536];
            size_t n;
            while ((n = r->readSome(block, sizeof block)) > 0) c->owned.insert(c->owned.end(), block, block + n);
        } else {
            throw Error("empty container input", "java/lang/IllegalArgumentException");
        }
        if (c->bytes == nullptr && c->path.empty()) {
            c->bytes = c->owned.data();
            c->size = c->owned.size();
        }
        c->reset();
        c->hasMore();  // reads the first header: the format is known, a stream that is no archive is refused
        gni::setObject(env, o, c.release());
        return 0;
    });
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_container_CollectionContainer_isMimeSupported(JNIEnv* env, jclass, jstring jmime, jstring jname) {
    static const char* mimes[] = {"application/zip", "application/x-zip-compressed", "application/java-archive",
        "application/x-tar", "application/x-gtar", "application/x-ustar", "application/gzip", "application/x-gzip",
        "application/x-compressed-tar", "application/x-bzip2", "application/x-bzip-compressed-tar", "application/x-xz",
        "application/x-xz-compressed-tar", "application/zstd", "application/x-lz4", "application/x-compress",
        "application/x-7z-compressed", "application/vnd.rar", "application/x-rar", "application/x-rar-compressed",
        "application/x-cpio", "application/x-archive", "application/x-iso9660-image", "application/vnd.ms-cab-compressed",
        "application/x-lha", "application/x-lzh-compressed", "application/x-xar", "application/x-rpm",
        "application/vnd.debian.binary-package", "application/x-debian-package"};
    static const char* suffixes[] = {".zip", ".jar", ".war", ".ear", ".tar", ".tgz", ".tar.gz", ".tbz", ".tbz2",
        ".tar.bz2", ".txz", ".tar.xz", ".tar.zst", ".tar.lz4", ".tar.z", ".taz", ".7z", ".rar", ".cpio", ".ar", ".iso",
        ".cab", ".lha", ".lzh", ".xar", ".rpm", ".deb"};
    return guard(env, [&]() -> jboolean {
        std::string mime = gni::toString(env, jmime), name = gni::toString(env, jname);
        mime = mime.substr(0, mime.find(';'));
        mime.erase(std::remove_if(mime.begin(), mime.end(), ::isspace), mime.end());
        std::transform(mime.begin(), mime.end(), mime.begin(), ::tolower);
        std::transform(name.begin(), name.end(), name.begin(), ::tolower);
        for (const char* m : mimes)
            if (mime == m) return true;
        for (const char* s : suffixes)
            if (endsWith(name, s)) return true;
        return false;
    });
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_container_CollectionContainer_getProps(JNIEnv* env, jobject o) {
    return guard(env, [&]() -> jobjectArray {
        Container* c = self(env, o);
        std::vector<std::string> props;
        if (const char* f = archive_format_name(c->cur.a)) props.insert(props.end(), {"format", f});
        int filters = archive_filter_count(c->cur.a);
        for (int i = 0; i < filters; i++) {
            const char* f = archive_filter_name(c->cur.a, i);
            if (f && strcmp(f, "none") != 0) props.insert(props.end(), {"compression", f});
        }
        if (props.empty()) return nullptr;
        jclass sc = env->FindClass("java/lang/String");
        jobjectArray a = env->NewObjectArray(props.size(), sc, nullptr);
        checkJava(env);
        for (size_t i = 0; i < props.size(); i++) {
            jstring s = utf8(env, props[i]);
            env->SetObjectArrayElement(a, i, s);
            env->DeleteLocalRef(s);
        }
        return a;
    });
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_container_CollectionContainer_hasMoreElements(JNIEnv* env, jobject o) {
    return guard(env, [&]() -> jboolean { return self(env, o)->hasMore(); });
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_container_CollectionContainer_nextElement(JNIEnv* env, jobject o, jobject old) {
    return guard(env, [&]() -> jobject {
        Container* c = self(env, o);
        if (!c->hasMore()) throw Error("no more items", "java/util/NoSuchElementException");
        jobject item = toItem(env, old, c->entry, c->index);
        c->currentName = entryName(c->entry);
        c->index++;
        c->peeked = false;
        c->dataReadable = true;
        return item;
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_container_CollectionContainer_fetchElement(JNIEnv* env, jobject o, jobject item) {
    guard(env, [&]() -> int {
        Container* c = self(env, o);
        if (item == nullptr) throw Error("no item", "java/util/NoSuchElementException");
        jclass ic = env->GetObjectClass(item);
        std::string name = gni::toString(env, jstring(env->GetObjectField(item, field(env, ic, "filename", "Ljava/lang/String;"))));
        env->DeleteLocalRef(ic);
        if (c->dataReadable && name == c->currentName) {
            c->dataReadable = false;
            setData(env, item, Container::readData(c->cur.a));
        } else {
            Archive other;
            long index;
            find(c, other, name, &index);
            setData(env, item, Container::readData(other.a));
        }
        return 0;
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_container_CollectionContainer_resetEnumeration(JNIEnv* env, jobject o) {
    guard(env, [&]() -> int {
        Container* c = self(env, o);
        c->reset();
        return 0;
    });
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_container_CollectionContainer_getElement(JNIEnv* env, jobject o, jstring name) {
    return guard(env, [&]() -> jobject {
        Container* c = self(env, o);
        Archive other;
        long index;
        archive_entry* e = find(c, other, gni::toString(env, name), &index);
        jobject item = toItem(env, nullptr, e, index);
        setData(env, item, Container::readData(other.a));
        return item;
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_container_CollectionContainer_close(JNIEnv* env, jobject o) {
    delete gni::get<Container>(env, o);
    gni::setObject(env, o, nullptr);
}

}  // extern "C"
