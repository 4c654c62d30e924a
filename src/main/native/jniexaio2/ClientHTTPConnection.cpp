// Natives of exa.io2.ClientHTTPConnection: HTTP requests to one server, kept alive.
#include "net.h"
#include "exa_io2_ClientHTTPConnection.h"

using namespace io2;

extern "C" {

// url: "[ssl://]host[:port][/...]"; timeout (the callers' "retries"): milliseconds for connecting,
// reading and writing, -1 to block, -2 for the default (block); maxBodyMemory: bytes of a body
// held to be sent with its length (-1: 64 KB), larger ones go chunked.
JNIEXPORT void JNICALL Java_exa_io2_ClientHTTPConnection_init(JNIEnv* env, jobject self, jstring url, jstring host,
                                                              jint timeout, jlong maxBodyMemory) {
    guard(env, [&] {
        auto c = std::make_unique<HTTPConn>(true);
        c->address = gni::toString(env, url);
        c->host = gni::toString(env, host);
        c->maxBodyMemory = maxBodyMemory;
        if (timeout >= -1) c->sock->connectTimeout = c->sock->readTimeout = c->sock->writeTimeout = timeout;
        c->sock->connect(c->address);
        gni::setObject(env, self, c.release());
    });
}

JNIEXPORT void JNICALL Java_exa_io2_ClientHTTPConnection_send(JNIEnv* env, jobject self, jstring method, jstring path, jobject hds) {
    guard(env, [&] {
        HTTPConn* c = httpConn(env, self);
        c->method = gni::toString(env, method);
        long long length;
        HTTPConn::Headers headers = javaHeaders(env, hds, length);
        bool hasHost = false;
        for (auto& h : headers) hasHost |= lower(h.first) == "host";
        if (!hasHost) {
            std::string rest = c->address.substr(c->address.find("://") == std::string::npos ? 0 : c->address.find("://") + 3);
            rest = rest.substr(0, rest.find('/'));
            size_t colon = rest.rfind(':');
            std::string port = colon == std::string::npos || rest.find(']', colon) != std::string::npos ? "" : rest.substr(colon);
            headers.insert(headers.begin(), {"Host", (c->host.empty() ? splitAddress(rest, 80).first : c->host) +
                                                         (port == ":80" || port == ":443" ? "" : port)});
        }
        // An idle connection that the server closed is opened again.
        if (!c->sock->connected()) c->reconnect();
        bool body = c->method != "GET" && c->method != "HEAD" && c->method != "OPTIONS" && c->method != "DELETE";
        std::string p = gni::toString(env, path);
        c->start(c->method + " " + (p.empty() ? "/" : p) + " HTTP/1.1", headers, length, body);
    });
}

// The status of the response, whose headers fill hds; its body is then read through getReader().
JNIEXPORT jint JNICALL Java_exa_io2_ClientHTTPConnection_fetch(JNIEnv* env, jobject self, jobject hds) {
    return guard(env, [&]() -> jint {
        HTTPConn* c = httpConn(env, self);
        c->finishWrite();
        std::string first;
        HTTPConn::Headers headers;
        int code = 0;
        do {
            headers.clear();
            if (!c->readHead(first, headers)) throw Error("connection closed by peer", "java/io/EOFException");
            size_t sp = first.find(' ');
            if (first.compare(0, 5, "HTTP/") != 0 || sp == std::string::npos) throw Error("bad HTTP status line: " + first);
            code = atoi(first.c_str() + sp + 1);
        } while (code >= 100 && code < 200);
        c->awaitingResponse = false;
        bool none = c->method == "HEAD" || code == 204 || code == 304;
        c->expectBody(headers, none, true);
        if (first.compare(0, 8, "HTTP/1.0") == 0) {
            bool keep = false;
            for (auto& h : headers) keep |= lower(h.first) == "connection" && lower(h.second) == "keep-alive";
            if (!keep) c->closeAfter = true;
        }
        if (hds != nullptr) {
            size_t sp = first.find(' ', first.find(' ') + 1);
            jclass cls = env->GetObjectClass(hds);
            env->SetObjectField(hds, env->GetFieldID(cls, "responseMessage", "Ljava/lang/String;"),
                                gni::toJava(env, sp == std::string::npos ? "" : first.substr(sp + 1)));
            env->DeleteLocalRef(cls);
            fillJavaHeaders(env, hds, headers);
        }
        return code;
    });
}

}
