// HTTP/1.1 connections (HTTPConn) and the natives of exa.io2.HTTPConnection.
#include "Channel.h"
#include "exa_io2_HTTPConnection.h"

#include <algorithm>
#include <limits>

namespace io2 {

HTTPConn::~HTTPConn() {
    if (bodyReader != nullptr) bodyReader->conn = nullptr;
    if (bodyWriter != nullptr) bodyWriter->conn = nullptr;
    sock->close();
    if (channelObject != nullptr) {
        // The Java channel shares this lifetime (setNoDestroy): it is left without its object.
        try {
            JNIEnv* env = currentEnv();
            jobject c = env->NewLocalRef(channelRef);
            if (c != nullptr) gni::setObject(env, c, nullptr);
            env->DeleteWeakGlobalRef(channelRef);
        } catch (const Error&) {
        }
        delete channelObject;
    }
}

size_t HTTPConn::fill() {
    if (inPos == in.size()) in.clear(), inPos = 0;
    char b[16384];
    size_t n = sock->recv(b, sizeof b);
    in.append(b, n);
    return n;
}

std::string HTTPConn::line() {
    for (;;) {
        size_t eol = in.find('\n', inPos);
        if (eol != std::string::npos) {
            std::string l = in.substr(inPos, eol - inPos);
            inPos = eol + 1;
            if (!l.empty() && l.back() == '\r') l.pop_back();
            return l;
        }
        if (headerLimit > 0 && in.size() - inPos > size_t(headerLimit)) throw Error("HTTP header too long");
        if (fill() == 0) throw Error("connection closed by peer", "java/io/EOFException");
    }
}

bool HTTPConn::readHead(std::string& first, Headers& headers) {
    if (inPos == in.size() && fill() == 0) return false;
    do first = line(); while (first.empty());  // blank lines before a request are allowed
    size_t size = first.size();
    for (std::string l; !(l = line()).empty();) {
        size += l.size();
        if (headerLimit > 0 && size > size_t(headerLimit)) throw Error("HTTP headers too long");
        size_t colon = l.find(':');
        if (colon == std::string::npos) throw Error("bad HTTP header: " + l);
        size_t v = l.find_first_not_of(" \t", colon + 1);
        std::string value = v == std::string::npos ? "" : l.substr(v);
        while (!value.empty() && (value.back() == ' ' || value.back() == '\t')) value.pop_back();
        headers.emplace_back(l.substr(0, colon), value);
    }
    return true;
}

void HTTPConn::expectBody(const Headers& headers, bool none, bool untilClose) {
    body = untilClose ? UntilClose : None;
    chunkEnd = false;
    bodyRead = 0;
    for (auto& [name, value] : headers) {
        std::string n = lower(name), v = lower(value);
        if (n == "transfer-encoding" && v.find("chunked") != std::string::npos) body = Chunked, left = 0;
        else if (n == "content-length" && body != Chunked) body = Sized, left = std::stoll(value);
        else if (n == "connection" && v == "close") closeAfter = true;
    }
    if (none || (body == Sized && left == 0)) body = None;
    if (body == UntilClose) closeAfter = true;
}

size_t HTTPConn::readBody(char* dst, size_t n) {
    if (body == Chunked && left == 0 && !chunkEnd) {
        std::string size = line();
        if (size.empty()) size = line();  // the end of the previous chunk
        left = std::stoll(size, nullptr, 16);
        if (left == 0) {
            while (!line().empty()) {}  // trailers
            chunkEnd = true;
        }
    }
    if (body == None || (body == Chunked && chunkEnd) || (body != UntilClose && left == 0)) return 0;
    if (bodyLimit >= 0 && bodyRead >= bodyLimit) throw Error("HTTP body too long");
    if (body != UntilClose) n = size_t(std::min<long long>(n, left));
    if (inPos == in.size() && fill() == 0) {
        if (body == UntilClose) return 0;
        throw Error("connection closed in the middle of an HTTP body", "java/io/EOFException");
    }
    n = std::min(n, in.size() - inPos);
    memcpy(dst, &in[inPos], n);
    inPos += n;
    if (body != UntilClose) left -= n;
    bodyRead += n;
    return n;
}

void HTTPConn::start(const std::string& firstLine, const Headers& headers, long long length, bool bodyAllowed) {
    head = firstLine + "\r\n";
    for (auto& [name, value] : headers) head += name + ": " + value + "\r\n";
    declared = length;
    allowBody = bodyAllowed;
    writing = true;
    headSent = chunked = false;
    pending.clear();
}

void HTTPConn::sendHead(const std::string& lengthHeader) {
    std::string h = head + lengthHeader + "\r\n";
    h += pending;
    pending.clear();
    sock->send(h.data(), h.size());
    headSent = true;
}

// Small bodies are held until finishWrite, to be sent with their length; past maxBodyMemory bytes
// (64 KB by default) they go chunked.
void HTTPConn::writeBody(const char* p, size_t n) {
    if (!writing) throw Error("no HTTP message is being sent");
    if (n == 0 || (!allowBody && declared == 0)) return;  // the answer to HEAD, 204, 304
    if (!headSent) {
        if (declared >= 0) {
            sendHead("Content-Length: " + std::to_string(declared) + "\r\n");
        } else {
            pending.append(p, n);
            if (pending.size() <= size_t(maxBodyMemory < 0 ? 65536 : maxBodyMemory)) return;
            std::string data;
            data.swap(pending);
            sendHead("Transfer-Encoding: chunked\r\n");
            chunked = true;
            p = data.data(), n = data.size();
            char size[32];
            snprintf(size, sizeof size, "%zx\r\n", n);
            std::string chunk = size + std::string(p, n) + "\r\n";
            sock->send(chunk.data(), chunk.size());
            return;
        }
    }
    if (chunked) {
        char size[32];
        snprintf(size, sizeof size, "%zx\r\n", n);
        std::string chunk = size + std::string(p, n) + "\r\n";
        sock->send(chunk.data(), chunk.size());
    } else {
        sock->send(p, n);
    }
}

void HTTPConn::finishWrite() {
    if (!writing) return;
    if (bodyWriter != nullptr && !bodyWriter->closed) bodyWriter->flush(false);
    writing = false;
    if (!headSent) {
        long long n = declared >= 0 ? declared : (long long)pending.size();
        sendHead(allowBody || n > 0 ? "Content-Length: " + std::to_string(n) + "\r\n" : "");
    } else if (chunked) {
        sock->send("0\r\n\r\n", 5);
    }
    if (client) awaitingResponse = true;
}

// Ready for the next exchange: the rest of the body read is skipped; a connection that cannot
// go on (closed by the peer, or a response never read) is closed, and a client reconnects.
void HTTPConn::reset() {
    bool reusable = !closeAfter && !awaitingResponse && !writing && sock->fd >= 0;
    if (reusable && body != UntilClose) {
        char b[16384];
        try {
            while (readBody(b, sizeof b) > 0) {}
        } catch (const Error&) {
            reusable = false;
        }
    }
    body = None;
    left = 0;
    writing = closeAfter = awaitingResponse = false;
    pending.clear();
    if (reusable && sock->connected()) return;
    if (client) reconnect();
    else sock->close();
}

void HTTPConn::reconnect() {
    in.clear();
    inPos = 0;
    sock->close();
    sock->connect(address);
}

jobject HTTPConn::channel(JNIEnv* env) {
    setVM(env);  // for the destructor
    if (channelObject == nullptr) {
        jobject c = newJava(env, "exa/io2/ChannelByteReader", "(J)V", jlong(0));
        auto* r = dynamic_cast<ChannelReader*>(gni::getObject(env, c));
        r->sock = sock;
        channelObject = r;
        channelRef = env->NewWeakGlobalRef(c);
        return c;
    }
    jobject c = env->NewLocalRef(channelRef);
    if (c == nullptr) {
        // The Java object is gone (its C++ object stayed here): a new one takes it over.
        c = newJava(env, "exa/io2/ChannelByteReader", "(J)V", jlong(0));
        auto* r = dynamic_cast<ChannelReader*>(gni::getObject(env, c));
        r->sock = sock;
        delete channelObject;
        env->DeleteWeakGlobalRef(channelRef);
        channelObject = r;
        channelRef = env->NewWeakGlobalRef(c);
    }
    return c;
}

HTTPConn* httpConn(JNIEnv* env, jobject self) {
    auto* c = dynamic_cast<HTTPConn*>(gni::getObject(env, self));
    if (c == nullptr) throw Error("HTTP connection is closed");
    return c;
}

static jfieldID field(JNIEnv* env, jclass c, const char* name, const char* sig) {
    jfieldID f = env->GetFieldID(c, name, sig);
    checkJava(env);
    return f;
}

// The string fields of HTTPHeaders that stand for a header.
static const std::pair<const char*, const char*> headerFields[] = {
    {"contentType", "Content-Type"}, {"transferEncoding", "Transfer-Encoding"},
    {"contentEncoding", "Content-Encoding"}, {"host", "Host"}, {"userAgent", "User-Agent"}, {"accept", "Accept"}};

HTTPConn::Headers javaHeaders(JNIEnv* env, jobject hds, long long& length) {
    HTTPConn::Headers headers;
    length = -1;
    if (hds == nullptr) return headers;
    jclass c = env->GetObjectClass(hds);
    for (auto& [f, name] : headerFields) {
        jstring v = (jstring)env->GetObjectField(hds, field(env, c, f, "Ljava/lang/String;"));
        if (v != nullptr) headers.emplace_back(name, gni::toString(env, v));
    }
    bool typed = std::any_of(headers.begin(), headers.end(), [](auto& h) { return h.first == "Content-Type"; });
    jstring mime = (jstring)env->GetObjectField(hds, field(env, c, "mime", "Ljava/lang/String;"));
    if (mime != nullptr && !typed && gni::toString(env, mime).find('/') != std::string::npos)
        headers.emplace_back("Content-Type", gni::toString(env, mime));
    jlong len = env->GetLongField(hds, field(env, c, "contentLength", "J"));
    if (len != std::numeric_limits<jlong>::max() && len >= 0) length = len;
    jmethodID get = env->GetMethodID(c, "getHeaders", "()[Ljava/lang/String;");
    checkJava(env);
    auto list = (jobjectArray)env->CallObjectMethod(hds, get);
    checkJava(env);
    for (jsize i = 0; i + 1 < env->GetArrayLength(list); i += 2) {
        std::string n = gni::toString(env, (jstring)env->GetObjectArrayElement(list, i));
        std::string v = gni::toString(env, (jstring)env->GetObjectArrayElement(list, i + 1));
        std::string l = lower(n);
        if (l == "content-length") length = std::stoll(v);
        else if (l != "transfer-encoding") headers.emplace_back(n, v);
    }
    headers.erase(std::remove_if(headers.begin(), headers.end(),
                                 [](auto& h) { return lower(h.first) == "transfer-encoding"; }),
                  headers.end());
    env->DeleteLocalRef(c);
    return headers;
}

void fillJavaHeaders(JNIEnv* env, jobject hds, const HTTPConn::Headers& headers) {
    jclass c = env->GetObjectClass(hds);
    jmethodID append = env->GetMethodID(c, "append", "(Ljava/lang/String;Ljava/lang/String;)V");
    checkJava(env);
    for (auto& [name, value] : headers) {
        std::string n = lower(name);
        jstring v = gni::toJava(env, value);
        for (auto& [f, h] : headerFields)
            if (n == lower(h)) env->SetObjectField(hds, field(env, c, f, "Ljava/lang/String;"), v);
        if (n == "content-type")
            env->SetObjectField(hds, field(env, c, "mime", "Ljava/lang/String;"),
                                gni::toJava(env, value.substr(0, value.find(';'))));
        if (n == "content-length") env->SetLongField(hds, field(env, c, "contentLength", "J"), std::stoll(value));
        env->CallVoidMethod(hds, append, gni::toJava(env, name), v);
        checkJava(env);
    }
    env->DeleteLocalRef(c);
}

}  // namespace io2

using namespace io2;

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_HTTPConnection_setLimits(JNIEnv* env, jobject self, jint headerLimit, jint bodyLimit) {
    guard(env, [&] {
        HTTPConn* c = httpConn(env, self);
        c->headerLimit = headerLimit;
        c->bodyLimit = bodyLimit;
    });
}

JNIEXPORT void JNICALL Java_exa_io2_HTTPConnection_setKANative(JNIEnv* env, jobject self, jint timeout) {
    guard(env, [&] { httpConn(env, self)->keepAlive = timeout; });
}

JNIEXPORT void JNICALL Java_exa_io2_HTTPConnection_finalizeWrite(JNIEnv* env, jobject self) {
    guard(env, [&] { httpConn(env, self)->finishWrite(); });
}

JNIEXPORT void JNICALL Java_exa_io2_HTTPConnection__1reset(JNIEnv* env, jobject self) {
    guard(env, [&] { httpConn(env, self)->reset(); });
}

JNIEXPORT jobject JNICALL Java_exa_io2_HTTPConnection_nativeChannel(JNIEnv* env, jobject self) {
    return guard(env, [&] {
        HTTPConn* c = dynamic_cast<HTTPConn*>(gni::getObject(env, self));
        if (c == nullptr) throw Error("HTTP connection is closed", "java/lang/IllegalStateException");
        return c->channel(env);
    });
}

// The side of the TLS handshake is that of the connection; reqCert: the peer must show a certificate.
JNIEXPORT void JNICALL Java_exa_io2_HTTPConnection_enableSSL(JNIEnv* env, jobject self, jboolean reqCert) {
    guard(env, [&] {
        HTTPConn* c = httpConn(env, self);
        c->sock->requireCert = reqCert;
        c->sock->startSSL(!c->client);
    });
}

SSL_NATIVES(HTTPConnection)

}
