// Natives of exa.io2.ServerHTTPConnection: requests read and answered on an accepted connection.
#include "net.h"
#include "exa_io2_ServerHTTPConnection.h"

#include <algorithm>

using namespace io2;

namespace {

const char* reason(int status) {
    switch (status) {
    case 200: return "OK";
    case 201: return "Created";
    case 202: return "Accepted";
    case 204: return "No Content";
    case 301: return "Moved Permanently";
    case 302: return "Found";
    case 304: return "Not Modified";
    case 400: return "Bad Request";
    case 401: return "Unauthorized";
    case 403: return "Forbidden";
    case 404: return "Not Found";
    case 500: return "Internal Server Error";
    case 503: return "Service Unavailable";
    default: return status < 400 ? "OK" : "Error";
    }
}

std::string decode(const std::string& s) {
    std::string out;
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] == '+') out += ' ';
        else if (s[i] == '%' && i + 2 < s.size() && isxdigit(s[i + 1]) && isxdigit(s[i + 2]))
            out += char(std::stoi(s.substr(i + 1, 2), nullptr, 16)), i += 2;
        else out += s[i];
    }
    return out;
}

// Origins of exa.io2.HTTPVariable.Origin.
enum { Get = 3, Post = 6 };
struct Variable {
    std::string key, value, mime;
    int origin;
};

void parseForm(const std::string& s, int origin, std::vector<Variable>& out) {
    for (size_t start = 0; start < s.size();) {
        size_t end = s.find('&', start);
        if (end == std::string::npos) end = s.size();
        std::string pair = s.substr(start, end - start);
        size_t eq = pair.find('=');
        if (!pair.empty())
            out.push_back({decode(pair.substr(0, eq)), eq == std::string::npos ? "" : decode(pair.substr(eq + 1)), "", origin});
        start = end + 1;
    }
}

// The query variables, then those of a form body (read on the first call).
std::vector<Variable> variables(HTTPConn* c, bool withBody) {
    std::vector<Variable> v;
    parseForm(c->query, Get, v);
    if (withBody && lower(c->contentType).find("application/x-www-form-urlencoded") != std::string::npos) {
        char b[16384];
        for (size_t k; (k = c->readBody(b, sizeof b)) > 0;) c->form.append(b, k);
    }
    parseForm(c->form, Post, v);
    return v;
}

jobject newVariable(JNIEnv* env, const Variable& v) {
    jobject o = newJava(env, "exa/io2/HTTPVariable", "()V");
    jclass c = env->GetObjectClass(o);
    env->SetObjectField(o, env->GetFieldID(c, "key", "Ljava/lang/String;"), gni::toJava(env, v.key));
    env->SetObjectField(o, env->GetFieldID(c, "strVal", "Ljava/lang/String;"), gni::toJava(env, v.value));
    env->SetObjectField(o, env->GetFieldID(c, "bufVal", "[B"), gni::toJava(env, v.value.data(), v.value.size()));
    if (!v.mime.empty()) env->SetObjectField(o, env->GetFieldID(c, "mime", "Ljava/lang/String;"), gni::toJava(env, v.mime));
    env->SetIntField(o, env->GetFieldID(c, "origin", "I"), v.origin);
    env->DeleteLocalRef(c);
    return o;
}

jintArray ints(JNIEnv* env, const std::vector<jint>& v) {
    jintArray a = env->NewIntArray(v.size());
    env->SetIntArrayRegion(a, 0, v.size(), v.data());
    return a;
}

}  // namespace

extern "C" {

// Reads the next request into headers (method, url without its query, query, ...); null when the
// client closed the connection.
JNIEXPORT jobject JNICALL Java_exa_io2_ServerHTTPConnection_fetch(JNIEnv* env, jobject self, jobject hds) {
    return guard(env, [&]() -> jobject {
        HTTPConn* c = httpConn(env, self);
        std::string first;
        HTTPConn::Headers headers;
        if (!c->readHead(first, headers)) return nullptr;
        size_t a = first.find(' '), b = first.rfind(' ');
        if (a == std::string::npos || b == a) throw Error("bad HTTP request line: " + first);
        c->method = first.substr(0, a);
        std::string uri = first.substr(a + 1, b - a - 1), version = first.substr(b + 1);
        size_t q = uri.find('?');
        c->query = q == std::string::npos ? "" : uri.substr(q + 1);
        c->form.clear();
        c->contentType.clear();
        for (auto& h : headers) {
            if (lower(h.first) == "content-type") c->contentType = h.second;
            if (lower(h.first) == "expect" && lower(h.second) == "100-continue") c->sock->send("HTTP/1.1 100 Continue\r\n\r\n", 25);
        }
        c->expectBody(headers, false, false);
        if (version == "HTTP/1.0") {
            bool keep = false;
            for (auto& h : headers) keep |= lower(h.first) == "connection" && lower(h.second) == "keep-alive";
            if (!keep) c->closeAfter = true;
        }
        jclass cls = env->GetObjectClass(hds);
        env->SetObjectField(hds, env->GetFieldID(cls, "method", "Ljava/lang/String;"), gni::toJava(env, c->method));
        env->SetObjectField(hds, env->GetFieldID(cls, "url", "Ljava/lang/String;"), gni::toJava(env, uri.substr(0, q)));
        if (q != std::string::npos)
            env->SetObjectField(hds, env->GetFieldID(cls, "query", "Ljava/lang/String;"), gni::toJava(env, c->query));
        env->DeleteLocalRef(cls);
        fillJavaHeaders(env, hds, headers);
        return hds;
    });
}

JNIEXPORT void JNICALL Java_exa_io2_ServerHTTPConnection_send(JNIEnv* env, jobject self, jint status, jobject hds) {
    guard(env, [&] {
        HTTPConn* c = httpConn(env, self);
        long long length;
        HTTPConn::Headers headers = javaHeaders(env, hds, length);
        std::string message = reason(status);
        if (hds != nullptr) {
            jclass cls = env->GetObjectClass(hds);
            jstring m = (jstring)env->GetObjectField(hds, env->GetFieldID(cls, "responseMessage", "Ljava/lang/String;"));
            if (m != nullptr) message = gni::toString(env, m);
            env->DeleteLocalRef(cls);
        }
        if (c->closeAfter) headers.emplace_back("Connection", "close");
        bool body = c->method != "HEAD" && status != 204 && status != 304 && status >= 200;
        c->start("HTTP/1.1 " + std::to_string(status) + " " + message, headers, body ? length : 0, body);
    });
}

JNIEXPORT jobjectArray JNICALL Java_exa_io2_ServerHTTPConnection_getQueryVariables(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jobjectArray {
        std::vector<Variable> v = variables(httpConn(env, self), false);
        jclass s = env->FindClass("java/lang/String");
        std::vector<std::string> names;
        for (auto& x : v)
            if (x.origin == Get && std::find(names.begin(), names.end(), x.key) == names.end()) names.push_back(x.key);
        jobjectArray a = env->NewObjectArray(names.size(), s, nullptr);
        for (size_t i = 0; i < names.size(); i++) env->SetObjectArrayElement(a, i, gni::toJava(env, names[i]));
        return a;
    });
}

// Query and form variables; sorted by key unless keepKeyOrder.
JNIEXPORT jobjectArray JNICALL Java_exa_io2_ServerHTTPConnection_getAllVariablesEx(JNIEnv* env, jobject self, jboolean keepKeyOrder) {
    return guard(env, [&]() -> jobjectArray {
        std::vector<Variable> v = variables(httpConn(env, self), true);
        if (!keepKeyOrder) std::stable_sort(v.begin(), v.end(), [](auto& a, auto& b) { return a.key < b.key; });
        jclass cls = env->FindClass("exa/io2/HTTPVariable");
        jobjectArray a = env->NewObjectArray(v.size(), cls, nullptr);
        for (size_t i = 0; i < v.size(); i++) {
            jobject o = newVariable(env, v[i]);
            env->SetObjectArrayElement(a, i, o);
            env->DeleteLocalRef(o);
        }
        return a;
    });
}

// The variables as one byte array: per variable its key, value and mime, one after the other.
JNIEXPORT jobject JNICALL Java_exa_io2_ServerHTTPConnection_getVariableSet(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jobject {
        std::vector<Variable> v = variables(httpConn(env, self), true);
        std::string bytes;
        std::vector<jint> keys, values, mimes, origins;
        for (auto& x : v) {
            keys.push_back(bytes.size()), bytes += x.key;
            values.push_back(bytes.size()), bytes += x.value;
            mimes.push_back(bytes.size()), bytes += x.mime;
            origins.push_back(x.origin);
        }
        keys.push_back(bytes.size());
        jobject set = newJava(env, "exa/io2/HTTPVariableSet", "()V");
        jclass cls = env->GetObjectClass(set);
        env->SetObjectField(set, env->GetFieldID(cls, "keyOffsets", "[I"), ints(env, keys));
        env->SetObjectField(set, env->GetFieldID(cls, "valueOffsets", "[I"), ints(env, values));
        env->SetObjectField(set, env->GetFieldID(cls, "mimeOffsets", "[I"), ints(env, mimes));
        env->SetObjectField(set, env->GetFieldID(cls, "origins", "[I"), ints(env, origins));
        env->SetObjectField(set, env->GetFieldID(cls, "bytes", "[B"), gni::toJava(env, bytes.data(), bytes.size()));
        env->DeleteLocalRef(cls);
        return set;
    });
}

}
