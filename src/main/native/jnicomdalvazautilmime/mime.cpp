// Helpers of the util.mime natives (see mime.h); GMime is set up when the library loads.
#include "mime.h"

namespace utilmime {

Options::Options(const std::string& charset) : options(g_mime_parser_options_new()) {
    fallback[0] = "UTF-8";
    fallback[1] = charset.empty() ? "ISO-8859-1" : charset;
    iconv_t cd = g_mime_iconv_open("UTF-8", fallback[1].c_str());
    if (cd == (iconv_t)-1) {
        g_mime_parser_options_free(options);
        throw Error("unknown charset " + fallback[1], "java/io/CharConversionException");
    }
    g_mime_iconv_close(cd);
    const char* charsets[] = {fallback[0].c_str(), fallback[1].c_str(), nullptr};
    g_mime_parser_options_set_fallback_charsets(options, charsets);
}

bool toUtf8(const std::string& charset, const char* p, size_t n, std::string* out) {
    gsize written = 0;
    char* r = g_convert(p, n, "UTF-8", g_mime_charset_iconv_name(charset.c_str()), nullptr, &written, nullptr);
    if (r == nullptr) return false;
    out->assign(r, written);
    g_free(r);
    return true;
}

std::string utf8(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::string();
    const jchar* chars = env->GetStringChars(s, nullptr);
    char* r = g_utf16_to_utf8(reinterpret_cast<const gunichar2*>(chars), env->GetStringLength(s), nullptr, nullptr, nullptr);
    env->ReleaseStringChars(s, chars);
    return take(r);
}

jstring toJava(JNIEnv* env, const std::string& s) {
    glong n = 0;
    gunichar2* u = g_utf8_to_utf16(s.data(), s.size(), nullptr, &n, nullptr);
    if (u == nullptr) {  // not UTF-8: its bytes as Latin-1
        std::vector<jchar> latin(s.begin(), s.end());
        for (size_t i = 0; i < s.size(); i++) latin[i] = static_cast<unsigned char>(s[i]);
        return env->NewString(latin.data(), latin.size());
    }
    jstring r = env->NewString(reinterpret_cast<const jchar*>(u), n);
    g_free(u);
    return r;
}

jstring toJava(JNIEnv* env, const char* s) { return s ? toJava(env, std::string(s)) : nullptr; }

std::string take(char* s) {
    std::string r = s ? s : "";
    g_free(s);
    return r;
}

void check(JNIEnv* env) {
    if (env->ExceptionCheck()) throw JavaPending();
}

jobject newObject(JNIEnv* env, const char* className) {
    jclass c = env->FindClass(className);
    check(env);
    jobject o = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    env->DeleteLocalRef(c);
    check(env);
    return o;
}

static jfieldID field(JNIEnv* env, jobject o, const char* name, const char* signature) {
    jclass c = env->GetObjectClass(o);
    jfieldID f = env->GetFieldID(c, name, signature);
    env->DeleteLocalRef(c);
    check(env);
    return f;
}

void setString(JNIEnv* env, jobject o, const char* name, const char* s) {
    jstring v = toJava(env, s);
    env->SetObjectField(o, field(env, o, name, "Ljava/lang/String;"), v);
    if (v) env->DeleteLocalRef(v);
}

void setString(JNIEnv* env, jobject o, const char* name, const std::string& s) { setString(env, o, name, s.c_str()); }

void setLong(JNIEnv* env, jobject o, const char* name, jlong v) { env->SetLongField(o, field(env, o, name, "J"), v); }

jobject getObject(JNIEnv* env, jobject o, const char* name, const char* signature) {
    return env->GetObjectField(o, field(env, o, name, signature));
}

std::string getString(JNIEnv* env, jobject o, const char* name) {
    jstring s = static_cast<jstring>(getObject(env, o, name, "Ljava/lang/String;"));
    std::string r = utf8(env, s);
    if (s) env->DeleteLocalRef(s);
    return r;
}

}  // namespace utilmime

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM*, void*) {
    g_mime_init();
    return JNI_VERSION_1_6;
}
