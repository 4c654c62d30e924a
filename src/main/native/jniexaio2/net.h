// exa.io2 networking on the C++ side: TCP sockets (TLS through OpenSSL), the objects that
// Selector.select waits on, channel streams and HTTP connections. Time-outs are in milliseconds
// (-1: block), as the Java callers pass them.
#ifndef EXA_IO2_NET_H
#define EXA_IO2_NET_H

#include "io2.h"

#include <memory>
#include <openssl/ssl.h>
#include <string>
#include <utility>
#include <vector>

namespace io2 {

// A socket: TCP, with TLS once startSSL has run. Failures throw Error (IOException, or
// ConnectException, SocketTimeoutException).
class Socket {
public:
    ~Socket() { close(); }
    // "[ssl://|https://|http://]host[:port][/...]"; the port defaults to 80 (443 for TLS).
    void connect(const std::string& url);
    void adopt(int fd);
    void close();
    // At least one byte, or 0 at the end of the stream.
    size_t recv(char* p, size_t n);
    void send(const char* p, size_t n);
    bool connected();
    // Bytes already received and decrypted, that poll() does not see.
    bool pending() const { return ssl != nullptr && SSL_pending(ssl) > 0; }
    std::string address(bool local);
    void startSSL(bool server);
    void stopSSL();

    int fd = -1;
    int connectTimeout = -1, readTimeout = -1, writeTimeout = -1;
    long long rateLimit = 0;  // bytes per second, 0: none
    SSL* ssl = nullptr;
    bool requireCert = false;
    std::string host, serverCert, clientCert, verifyPath;
    static std::string defaultServerCert, defaultClientCert;

private:
    // Waits for POLLIN or POLLOUT; SocketTimeoutException after timeout ms.
    void wait(short events, int timeout);
    void limitRate(size_t n);
    SSL_CTX* ctx = nullptr;
    long long rateStart = 0, rateBytes = 0;
};

// "host:port" (host may be "[v6]" or empty) -> host, port.
std::pair<std::string, int> splitAddress(const std::string& address, int defaultPort);

// What Selector.select waits on: readable when pollFd is, or at once when readyNow.
struct Selectable {
    virtual ~Selectable() {}
    virtual int pollFd() = 0;
    virtual bool readyNow() { return false; }
};

// An object of a Connection (a channel stream or an HTTP connection) over a socket.
struct SocketHolder : Selectable {
    std::shared_ptr<Socket> sock = std::make_shared<Socket>();
    int pollFd() override { return sock->fd; }
};

// The socket of a Java Channel or HTTPConnection (IOException when it has none).
Socket* socketOf(JNIEnv* env, jobject self);

class ChannelReader : public Reader, public SocketHolder {
public:
    explicit ChannelReader(long bufferSize) : Reader(bufferSize) {}
    bool readyNow() override { return pos < end || sock->pending(); }

protected:
    size_t backendRead(char* dst, size_t n) override { return sock->recv(dst, n); }
    void backendClose() override { sock->close(); }
};

class ChannelWriter : public Writer, public SocketHolder {
public:
    explicit ChannelWriter(long bufferSize) : Writer(bufferSize) {}

protected:
    void backendWrite(const char* p, size_t n) override { sock->send(p, n); }
    void backendClose() override { sock->close(); }
};

// A listening socket (HTTPServer, TCPServer) on "host:port" ("[v6]:port"; port 0: any free one).
class Listener : public gni::Object, public Selectable {
public:
    Listener(const std::string& address, int backlog, bool ssl);
    ~Listener();
    int pollFd() override { return fd; }
    // The Listener of a Java server object (HTTPServer, TCPServer).
    static Listener* of(JNIEnv* env, jobject server);
    // A connected socket, its TLS handshake done when ssl. timeout (ms): how long to wait for a
    // client, and the time-outs of its socket; -1 blocks; -2 waits one second (so that a serving
    // loop checks for its end) and leaves the socket's. A failed TLS handshake is a time-out too
    // (SocketTimeoutException): the loop goes on with the next client.
    std::shared_ptr<Socket> accept(int timeout);
    int port();
    std::string address();
    // address() without its port, an IPv6 address without its brackets.
    std::string host();
    bool ssl;

private:
    int fd = -1;
};

// A Java object of class cls built through its constructor of signature sig.
jobject newJava(JNIEnv* env, const char* cls, const char* sig, ...);

// An HTTP connection, client or server side: one exchange at a time (headers, then a body sized,
// chunked or up to the end of the stream), kept alive across reset().
class HTTPConn : public gni::Object, public SocketHolder {
public:
    using Headers = std::vector<std::pair<std::string, std::string>>;
    explicit HTTPConn(bool client) : client(client) {}
    ~HTTPConn();
    bool readyNow() override { return inPos < in.size() || sock->pending(); }

    // Outgoing message: its first line and headers; the body follows through writeBody.
    void start(const std::string& firstLine, const Headers& headers, long long length, bool bodyAllowed);
    void writeBody(const char* p, size_t n);
    void finishWrite();
    // Incoming message: first line and headers (false at a clean end of stream before any byte).
    bool readHead(std::string& firstLine, Headers& headers);
    // Sets the body framing from the headers of a message just read (none: it has no body;
    // untilClose: without a length, the body runs to the end of the stream).
    void expectBody(const Headers& headers, bool none, bool untilClose);
    size_t readBody(char* dst, size_t n);
    void reset();
    void reconnect();
    jobject channel(JNIEnv* env);

    bool client;
    std::string address, host, method;  // client: where to (re)connect, the Host header, the last method
    int headerLimit = 1 << 16;
    long long bodyLimit = -1, maxBodyMemory = -1;
    int keepAlive = -1;
    bool closeAfter = false, awaitingResponse = false;
    std::string query, contentType, form;  // server: of the last request (form: its form body)
    class HTTPBodyReader* bodyReader = nullptr;
    class HTTPBodyWriter* bodyWriter = nullptr;

private:
    size_t fill();
    std::string line();
    void sendHead(const std::string& lengthHeader);
    std::string in;
    size_t inPos = 0;
    enum Body { None, Sized, Chunked, UntilClose } body = None;
    long long left = 0, bodyRead = 0;
    bool chunkEnd = false;
    std::string head, pending;
    bool writing = false, headSent = false, chunked = false, allowBody = true;
    long long declared = -1;
    gni::Object* channelObject = nullptr;
    jweak channelRef = nullptr;
};

// The body of the message of an HTTPConn (HTTPByteReader, HTTPByteWriter); conn is null once
// the connection is gone.
class HTTPBodyReader : public Reader {
public:
    HTTPBodyReader(HTTPConn* conn, long bufferSize) : Reader(bufferSize), conn(conn) { conn->bodyReader = this; }
    ~HTTPBodyReader() { if (conn != nullptr) conn->bodyReader = nullptr; }
    HTTPConn* conn;

protected:
    size_t backendRead(char* dst, size_t n) override {
        if (conn == nullptr) throw Error("HTTP connection is closed");
        return conn->readBody(dst, n);
    }
};

class HTTPBodyWriter : public Writer {
public:
    HTTPBodyWriter(HTTPConn* conn, long bufferSize) : Writer(bufferSize), conn(conn) { conn->bodyWriter = this; }
    ~HTTPBodyWriter() { if (conn != nullptr) conn->bodyWriter = nullptr; }
    HTTPConn* conn;

protected:
    void backendWrite(const char* p, size_t n) override {
        if (conn == nullptr) throw Error("HTTP connection is closed");
        conn->writeBody(p, n);
    }
};

HTTPConn* httpConn(JNIEnv* env, jobject self);
// Headers of a Java HTTPHeaders (its fields and its list) and back.
HTTPConn::Headers javaHeaders(JNIEnv* env, jobject hds, long long& length);
void fillJavaHeaders(JNIEnv* env, jobject hds, const HTTPConn::Headers& headers);
std::string lower(std::string s);

}  // namespace io2

#endif
