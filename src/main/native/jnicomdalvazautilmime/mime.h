// What the natives of com.dalvaza.util.mime share: GMime (Debian libgmime-3.0-dev), parser options
// with a default charset, UTF-8 <-> Java string conversions that keep characters outside the BMP,
// and setters of the public fields of the Java objects.
#ifndef UTILMIME_MIME_H
#define UTILMIME_MIME_H

#include "gni.h"

#include <gmime/gmime.h>
#include <stdexcept>
#include <string>
#include <vector>

namespace utilmime {

// A failure, thrown to Java as an exception of class javaClass.
struct Error : std::runtime_error {
    const char* javaClass;
    explicit Error(const std::string& message, const char* javaClass = "java/lang/IllegalArgumentException")
        : std::runtime_error(message), javaClass(javaClass) {}
};

// A Java exception is already pending.
struct JavaPending {};

template <class F>
void guard(JNIEnv* env, F f) {
    try {
        f();
    } catch (const Error& e) {
        gni::throwJava(env, e.javaClass, e.what());
    } catch (const JavaPending&) {
    } catch (const std::exception& e) {
        gni::throwJava(env, "java/lang/RuntimeException", e.what());
    }
}

// Parser options whose 8-bit text that is not UTF-8 is read in charset (CharConversionException if
// iconv does not know it).
class Options {
public:
    explicit Options(const std::string& charset);
    ~Options() { g_mime_parser_options_free(options); }
    GMimeParserOptions* get() const { return options; }
    const std::string& charset() const { return fallback[1]; }

private:
    GMimeParserOptions* options;
    std::string fallback[2];
};

// Converts bytes in charset to UTF-8 (false if the charset is unknown or the bytes invalid).
bool toUtf8(const std::string& charset, const char* p, size_t n, std::string* out);

std::string utf8(JNIEnv* env, jstring s);
jstring toJava(JNIEnv* env, const std::string& utf8);
jstring toJava(JNIEnv* env, const char* utf8);  // null for nullptr
// Takes a g_malloc'ed string (nullptr gives "").
std::string take(char* s);

jobject newObject(JNIEnv* env, const char* className);
void setString(JNIEnv* env, jobject o, const char* field, const char* utf8);
void setString(JNIEnv* env, jobject o, const char* field, const std::string& utf8);
void setLong(JNIEnv* env, jobject o, const char* field, jlong v);
jobject getObject(JNIEnv* env, jobject o, const char* field, const char* signature);
std::string getString(JNIEnv* env, jobject o, const char* field);
// Throws JavaPending if a Java exception is pending.
void check(JNIEnv* env);

// A Java Message as a GMime message (its parts by their part numbers), and back.
GMimeMessage* toGMime(JNIEnv* env, jobject message);
jobject toJavaMessage(JNIEnv* env, GMimeMessage* m, const Options& options);
std::string serialize(GMimeMessage* m, GMimeFormatOptions* format);

}  // namespace utilmime

#endif
