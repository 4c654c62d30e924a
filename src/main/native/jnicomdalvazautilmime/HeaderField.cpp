// Native of HeaderField: "Key: value" into its key, its original value (line), and its decoded value:
// RFC 2047 encoded words, and with the attributes, the value before the first ';' and the parameters
// after it (RFC 2231 continuations and charsets decoded).
#include "mime.h"
#include "com_dalvaza_util_mime_HeaderField.h"

using namespace utilmime;

namespace {

std::string trim(const std::string& s) {
    size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
    return b == std::string::npos ? "" : s.substr(b, e - b + 1);
}

// The offset of the first ';' outside quotes and comments, or npos.
size_t firstSemicolon(const std::string& s) {
    bool quoted = false;
    int comment = 0;
    for (size_t i = 0; i < s.size(); i++) {
        char c = s[i];
        if (c == '\\') i++;
        else if (quoted) quoted = c != '"';
        else if (c == '"') quoted = true;
        else if (c == '(') comment++;
        else if (c == ')' && comment > 0) comment--;
        else if (c == ';' && comment == 0) return i;
    }
    return std::string::npos;
}

}  // namespace

extern "C" JNIEXPORT jobject JNICALL Java_com_dalvaza_util_mime_HeaderField_parse(JNIEnv* env, jclass, jstring s, jboolean parseAttributes, jstring encoding) {
    jobject r = nullptr;
    guard(env, [&] {
        Options options(utf8(env, encoding));
        std::string text = utf8(env, s);
        size_t colon = text.find(':');
        std::string key = colon == std::string::npos ? "" : trim(text.substr(0, colon));
        std::string line = trim(colon == std::string::npos ? text : text.substr(colon + 1));
        std::string value = line, params;
        size_t semi = parseAttributes ? firstSemicolon(line) : std::string::npos;
        if (semi != std::string::npos) {
            value = trim(line.substr(0, semi));
            params = line.substr(semi + 1);
        }
        char* unfolded = g_mime_utils_header_unfold(value.c_str());
        value = take(g_mime_utils_header_decode_text(options.get(), unfolded));
        g_free(unfolded);
        std::vector<std::pair<std::string, std::string>> attributes;
        if (!params.empty()) {
            GMimeParamList* list = g_mime_param_list_parse(options.get(), params.c_str());
            for (int i = 0; list && i < g_mime_param_list_length(list); i++) {
                GMimeParam* p = g_mime_param_list_get_parameter_at(list, i);
                attributes.emplace_back(g_mime_param_get_name(p), g_mime_param_get_value(p));
            }
            if (list) g_object_unref(list);
        }
        r = newObject(env, "com/dalvaza/util/mime/HeaderField");
        setString(env, r, "key", key);
        setString(env, r, "value", value);
        setString(env, r, "line", line);
        jclass c = env->FindClass("com/dalvaza/util/mime/HeaderFieldElement");
        jmethodID init = env->GetMethodID(c, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
        jobjectArray a = env->NewObjectArray(attributes.size(), c, nullptr);
        for (size_t i = 0; i < attributes.size(); i++) {
            jstring k = toJava(env, attributes[i].first), v = toJava(env, attributes[i].second);
            jobject e = env->NewObject(c, init, k, v);
            env->SetObjectArrayElement(a, i, e);
            env->DeleteLocalRef(e);
            env->DeleteLocalRef(k);
            env->DeleteLocalRef(v);
        }
        env->SetObjectField(r, env->GetFieldID(env->GetObjectClass(r), "attributes", "[Lcom/dalvaza/util/mime/HeaderFieldElement;"), a);
    });
    return r;
}
