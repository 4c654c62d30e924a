// What the natives of com.dalvaza.mimedetect share: the MIME database (the freedesktop.org shared
// MIME-info files of /usr/share/mime: aliases, subclasses, file name globs), content detection with
// libmagic, charset detection with uchardet, and the bytes of a byte[] or of an exa.io2.ByteBuffer.
#ifndef MIMEDETECT_MIMEDB_H
#define MIMEDETECT_MIMEDB_H

#include "gni.h"

#include <stdexcept>
#include <string>
#include <vector>

namespace mimedetect {

// A failure, thrown to Java as an exception of class javaClass.
struct Error : std::runtime_error {
    const char* javaClass;
    explicit Error(const std::string& message, const char* javaClass = "java/lang/IllegalArgumentException")
        : std::runtime_error(message), javaClass(javaClass) {}
};

// Runs f, turning an Error into a Java exception.
template <class F>
void guard(JNIEnv* env, F f) {
    try {
        f();
    } catch (const Error& e) {
        gni::throwJava(env, e.javaClass, e.what());
    } catch (const std::exception& e) {
        gni::throwJava(env, "java/lang/RuntimeException", e.what());
    }
}

// Bytes to examine: a copy of a byte[], or those of an exa.io2.ByteBuffer.
struct Bytes {
    const char* p = nullptr;
    size_t n = 0;
    std::vector<char> copy;
};
Bytes fromArray(JNIEnv* env, jbyteArray a);
Bytes fromByteBuffer(JNIEnv* env, jobject buffer);

// The MIME type of the content, by libmagic; its charset ("binary" for binary data) in *charset.
std::string magicMime(const char* p, size_t n, std::string* charset);
// The charset that uchardet finds ("" if none).
std::string detectCharset(const char* p, size_t n);

// The canonical name of a MIME type (aliases resolved, lower case).
std::string canonical(const std::string& mime);
// True if mime is parent or one of its subclasses.
bool isDerived(const std::string& mime, const std::string& parent);
// The MIME type of a file name by its globs, "" if none matches.
std::string filenameMime(const std::string& filename);
// The file type name of a MIME type or of its nearest ancestor ("HTML" for text/html), "" if none.
std::string fileType(const std::string& mime);

void setString(JNIEnv* env, jobject self, const char* field, const std::string& value);

}  // namespace mimedetect

#endif
