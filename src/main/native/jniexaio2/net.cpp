// Sockets of exa.io2: TCP connections with time-outs, rate limits and TLS (OpenSSL).
#include "net.h"

#include <arpa/inet.h>
#include <cerrno>
#include <chrono>
#include <cstdarg>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <openssl/err.h>
#include <poll.h>
#include <sys/socket.h>
#include <thread>
#include <unistd.h>

namespace io2 {

std::string Socket::defaultServerCert, Socket::defaultClientCert;

static long long nowMs() {
    return std::chrono::duration_cast<std::chrono::milliseconds>(
        std::chrono::steady_clock::now().time_since_epoch()).count();
}

static std::string sslError(const std::string& what) {
    unsigned long e = ERR_get_error();
    char b[256] = "unknown error";
    if (e != 0) ERR_error_string_n(e, b, sizeof b);
    ERR_clear_error();
    return what + ": " + b;
}

std::pair<std::string, int> splitAddress(const std::string& address, int defaultPort) {
    std::string host = address;
    int port = defaultPort;
    size_t colon = address.rfind(':');
    if (colon != std::string::npos && address.find(']', colon) == std::string::npos) {
        host = address.substr(0, colon);
        try {
            port = std::stoi(address.substr(colon + 1));
        } catch (const std::exception&) {
            throw Error("bad port in " + address, "java/lang/IllegalArgumentException");
        }
    }
    if (host.size() >= 2 && host.front() == '[' && host.back() == ']') host = host.substr(1, host.size() - 2);
    return {host, port};
}

void Socket::wait(short events, int timeout) {
    struct pollfd p = {fd, events, 0};
    long long deadline = timeout < 0 ? 0 : nowMs() + timeout;
    for (;;) {
        int left = timeout < 0 ? -1 : int(std::max(0LL, deadline - nowMs()));
        int r = poll(&p, 1, left);
        if (r > 0) return;
        if (r == 0) throw Error("timed out", "java/net/SocketTimeoutException");
        if (errno != EINTR) throwErrno("poll");
    }
}

void Socket::connect(const std::string& url) {
    close();
    std::string rest = url;
    bool tls = false;
    size_t scheme = rest.find("://");
    if (scheme != std::string::npos) {
        std::string s = lower(rest.substr(0, scheme));
        tls = s == "ssl" || s == "https";
        rest = rest.substr(scheme + 3);
    }
    rest = rest.substr(0, rest.find('/'));
    auto [h, port] = splitAddress(rest, tls ? 443 : 80);
    host = h;
    struct addrinfo hints = {}, *list = nullptr;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int e = getaddrinfo(host.c_str(), std::to_string(port).c_str(), &hints, &list);
    if (e != 0) throw Error("cannot resolve " + host + ": " + gai_strerror(e), "java/net/UnknownHostException");
    std::string failure;
    // Each address of the host in turn, until one answers.
    for (struct addrinfo* a = list; a != nullptr && fd < 0; a = a->ai_next) {
        int s = socket(a->ai_family, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
        if (s < 0) continue;
        fd = s;
        try {
            if (::connect(s, a->ai_addr, a->ai_addrlen) < 0) {
                if (errno != EINPROGRESS) throwErrno("connect");
                wait(POLLOUT, connectTimeout);
                int err = 0;
                socklen_t len = sizeof err;
                getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &len);
                if (err != 0) { errno = err; throwErrno("connect"); }
            }
        } catch (const Error& x) {
            failure = std::string(x.javaClass) == "java/net/SocketTimeoutException" ? "connect timed out" : x.what();
            ::close(s);
            fd = -1;
        }
    }
    freeaddrinfo(list);
    if (fd < 0) throw Error("cannot connect to " + url + ": " + failure, "java/net/ConnectException");
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    if (tls) startSSL(false);
}

void Socket::adopt(int s) {
    close();
    fd = s;
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
}

void Socket::close() {
    stopSSL();
    if (fd >= 0) ::close(fd);
    fd = -1;
}

void Socket::limitRate(size_t n) {
    if (rateLimit <= 0) return;
    if (rateStart == 0) rateStart = nowMs();
    rateBytes += n;
    long long due = rateStart + rateBytes * 1000 / rateLimit;
    if (due > nowMs()) std::this_thread::sleep_for(std::chrono::milliseconds(due - nowMs()));
}

size_t Socket::recv(char* p, size_t n) {
    if (fd < 0) throw Error("socket is not connected", "java/net/SocketException");
    for (;;) {
        if (ssl != nullptr) {
            int r = SSL_read(ssl, p, int(std::min<size_t>(n, 1 << 30)));
            if (r > 0) { limitRate(r); return size_t(r); }
            int e = SSL_get_error(ssl, r);
            if (e == SSL_ERROR_ZERO_RETURN) return 0;
            if (e == SSL_ERROR_WANT_READ) wait(POLLIN, readTimeout);
            else if (e == SSL_ERROR_WANT_WRITE) wait(POLLOUT, readTimeout);
            else if (e == SSL_ERROR_SYSCALL && ERR_peek_error() == 0) return 0;
            else throw Error(sslError("TLS read"));
            continue;
        }
        ssize_t r = ::recv(fd, p, n, 0);
        if (r >= 0) { limitRate(r); return size_t(r); }
        if (errno == EAGAIN || errno == EWOULDBLOCK) wait(POLLIN, readTimeout);
        else if (errno != EINTR) throwErrno("recv");
    }
}

void Socket::send(const char* p, size_t n) {
    if (fd < 0) throw Error("socket is not connected", "java/net/SocketException");
    while (n > 0) {
        if (ssl != nullptr) {
            int r = SSL_write(ssl, p, int(std::min<size_t>(n, 1 << 30)));
            if (r > 0) { limitRate(r); p += r, n -= r; continue; }
            int e = SSL_get_error(ssl, r);
            if (e == SSL_ERROR_WANT_READ) wait(POLLIN, writeTimeout);
            else if (e == SSL_ERROR_WANT_WRITE) wait(POLLOUT, writeTimeout);
            else throw Error(sslError("TLS write"));
            continue;
        }
        ssize_t r = ::send(fd, p, n, MSG_NOSIGNAL);
        if (r >= 0) { limitRate(r); p += r, n -= r; continue; }
        if (errno == EAGAIN || errno == EWOULDBLOCK) wait(POLLOUT, writeTimeout);
        else if (errno != EINTR) throwErrno("send");
    }
}

// Connected while the peer has not closed: pending bytes count as connected.
bool Socket::connected() {
    if (fd < 0) return false;
    struct pollfd p = {fd, POLLIN, 0};
    if (poll(&p, 1, 0) <= 0) return true;
    if (p.revents & (POLLERR | POLLHUP | POLLNVAL)) return false;
    char c;
    ssize_t r = ::recv(fd, &c, 1, MSG_PEEK);
    return r > 0 || (r < 0 && (errno == EAGAIN || errno == EINTR));
}

std::string Socket::address(bool local) {
    if (fd < 0) throw Error("socket is not connected", "java/net/SocketException");
    struct sockaddr_storage a;
    socklen_t len = sizeof a;
    if ((local ? getsockname(fd, (struct sockaddr*)&a, &len) : getpeername(fd, (struct sockaddr*)&a, &len)) < 0)
        throwErrno("address");
    char b[INET6_ADDRSTRLEN] = "";
    if (a.ss_family == AF_INET6) {
        auto* a6 = (struct sockaddr_in6*)&a;
        inet_ntop(AF_INET6, &a6->sin6_addr, b, sizeof b);
        return "[" + std::string(b) + "]:" + std::to_string(ntohs(a6->sin6_port));
    }
    auto* a4 = (struct sockaddr_in*)&a;
    inet_ntop(AF_INET, &a4->sin_addr, b, sizeof b);
    return std::string(b) + ":" + std::to_string(ntohs(a4->sin_port));
}

// A certificate file holds the certificate (chain) and its private key, in PEM.
void Socket::startSSL(bool server) {
    if (ssl != nullptr) return;
    if (fd < 0) throw Error("socket is not connected", "java/net/SocketException");
    ctx = SSL_CTX_new(server ? TLS_server_method() : TLS_client_method());
    if (ctx == nullptr) throw Error(sslError("TLS context"));
    std::string cert = server ? (serverCert.empty() ? defaultServerCert : serverCert)
                              : (clientCert.empty() ? defaultClientCert : clientCert);
    if (!cert.empty() && (SSL_CTX_use_certificate_chain_file(ctx, cert.c_str()) != 1 ||
                          SSL_CTX_use_PrivateKey_file(ctx, cert.c_str(), SSL_FILETYPE_PEM) != 1)) {
        stopSSL();
        throw Error(sslError("certificate " + cert));
    }
    if (requireCert) {
        SSL_CTX_set_verify(ctx, SSL_VERIFY_PEER | (server ? SSL_VERIFY_FAIL_IF_NO_PEER_CERT : 0), nullptr);
        int loaded = verifyPath.empty() ? SSL_CTX_set_default_verify_paths(ctx)
                                        : SSL_CTX_load_verify_locations(ctx, verifyPath.c_str(), nullptr) == 1 ||
                                              SSL_CTX_load_verify_locations(ctx, nullptr, verifyPath.c_str()) == 1;
        if (!loaded) { stopSSL(); throw Error(sslError("certificates " + verifyPath)); }
    }
    ssl = SSL_new(ctx);
    SSL_set_fd(ssl, fd);
    if (!server && !host.empty()) SSL_set_tlsext_host_name(ssl, host.c_str());
    for (;;) {
        int r = server ? SSL_accept(ssl) : SSL_connect(ssl);
        if (r == 1) return;
        int e = SSL_get_error(ssl, r);
        try {
            if (e == SSL_ERROR_WANT_READ) wait(POLLIN, readTimeout);
            else if (e == SSL_ERROR_WANT_WRITE) wait(POLLOUT, writeTimeout);
            else throw Error(sslError("TLS handshake"));
        } catch (...) {
            stopSSL();
            throw;
        }
    }
}

void Socket::stopSSL() {
    if (ssl != nullptr) {
        SSL_shutdown(ssl);
        SSL_free(ssl);
    }
    if (ctx != nullptr) SSL_CTX_free(ctx);
    ssl = nullptr;
    ctx = nullptr;
}

Socket* socketOf(JNIEnv* env, jobject self) {
    auto* h = dynamic_cast<SocketHolder*>(gni::getObject(env, self));
    if (h == nullptr) throw Error("connection is closed");
    return h->sock.get();
}

jobject newJava(JNIEnv* env, const char* cls, const char* sig, ...) {
    jclass c = env->FindClass(cls);
    checkJava(env);
    jmethodID ctor = env->GetMethodID(c, "<init>", sig);
    checkJava(env);
    va_list args;
    va_start(args, sig);
    jobject o = env->NewObjectV(c, ctor, args);
    va_end(args);
    env->DeleteLocalRef(c);
    checkJava(env);
    return o;
}

std::string lower(std::string s) {
    for (char& c : s) c = char(tolower(static_cast<unsigned char>(c)));
    return s;
}

}  // namespace io2

namespace io2 {

Listener::Listener(const std::string& address, int backlog, bool ssl) : ssl(ssl) {
    auto [host, port] = splitAddress(address, 0);
    struct addrinfo hints = {}, *list = nullptr;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_PASSIVE;
    int e = getaddrinfo(host.empty() ? nullptr : host.c_str(), std::to_string(port).c_str(), &hints, &list);
    if (e != 0) throw Error("cannot resolve " + host + ": " + gai_strerror(e), "java/net/UnknownHostException");
    std::string failure = "no address";
    for (struct addrinfo* a = list; a != nullptr && fd < 0; a = a->ai_next) {
        int s = socket(a->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
        int one = 1;
        setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (s >= 0 && bind(s, a->ai_addr, a->ai_addrlen) == 0 && listen(s, backlog) == 0) fd = s;
        else failure = strerror(errno), ::close(s);
    }
    freeaddrinfo(list);
    if (fd < 0) throw Error("cannot listen on " + address + ": " + failure, "java/net/BindException");
}

Listener::~Listener() {
    if (fd >= 0) ::close(fd);
}

Listener* Listener::of(JNIEnv* env, jobject server) {
    auto* l = dynamic_cast<Listener*>(gni::getObject(env, server));
    if (l == nullptr) throw Error("server is closed");
    return l;
}

std::shared_ptr<Socket> Listener::accept(int timeout) {
    struct pollfd p = {fd, POLLIN, 0};
    int r = poll(&p, 1, timeout == -2 ? 1000 : timeout < 0 ? -1 : timeout);
    if (r < 0 && errno != EINTR) throwErrno("poll");
    int s = r > 0 ? accept4(fd, nullptr, nullptr, SOCK_CLOEXEC) : -1;
    if (s < 0) throw Error("accept timed out", "java/net/SocketTimeoutException");
    auto sock = std::make_shared<Socket>();
    sock->adopt(s);
    if (timeout >= -1) sock->readTimeout = sock->writeTimeout = timeout;
    if (ssl) {
        try {
            sock->startSSL(true);
        } catch (const Error& e) {
            throw Error(std::string("TLS handshake failed: ") + e.what(), "java/net/SocketTimeoutException");
        }
    }
    return sock;
}

int Listener::port() {
    return std::stoi(address().substr(address().rfind(':') + 1));
}

std::string Listener::address() {
    Socket s;
    s.fd = fd;
    std::string a = s.address(true);
    s.fd = -1;
    return a;
}

std::string Listener::host() {
    std::string a = address();
    a = a.substr(0, a.rfind(':'));
    if (a.size() > 2 && a.front() == '[') a = a.substr(1, a.size() - 2);
    return a;
}

}  // namespace io2
