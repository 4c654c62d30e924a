// Native of Message.sendMail: an SMTP client (RFC 5321) over a TCP socket to "host[:port]" (port 25 by
// default), each time-out in seconds. The envelope sender is Return-Path, else Sender, else From; the
// recipients are those of To, Cc and Bcc; the message goes without its Bcc header, with CRLF line
// ends and dot-stuffed.
#include "mime.h"
#include "com_dalvaza_util_mime_Message.h"

#include <cerrno>
#include <cstring>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

using namespace utilmime;

namespace {

class Smtp {
public:
    Smtp(const std::string& host, const std::string& port, int connectTimeout, int readTimeout, int writeTimeout)
        : readMs(readTimeout * 1000), writeMs(writeTimeout * 1000) {
        addrinfo hints{}, *res = nullptr;
        hints.ai_socktype = SOCK_STREAM;
        int rc = getaddrinfo(host.c_str(), port.c_str(), &hints, &res);
        if (rc != 0) throw Error("cannot resolve " + host + ": " + gai_strerror(rc), "java/net/UnknownHostException");
        std::string error = "no address";
        for (addrinfo* a = res; a && fd < 0; a = a->ai_next) {
            int s = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC, a->ai_protocol);
            if (s < 0) continue;
            fcntl(s, F_SETFL, fcntl(s, F_GETFL) | O_NONBLOCK);
            int err = ::connect(s, a->ai_addr, a->ai_addrlen) == 0 ? 0 : errno;
            if (err == EINPROGRESS) {
                pollfd p{s, POLLOUT, 0};
                socklen_t len = sizeof err;
                err = poll(&p, 1, connectTimeout * 1000) == 1 ? (getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &len), err) : ETIMEDOUT;
            }
            if (err == 0) fd = s;
            else { error = strerror(err); ::close(s); }
        }
        freeaddrinfo(res);
        if (fd < 0) throw Error("cannot connect to " + host + ":" + port + ": " + error, "java/net/ConnectException");
    }
    ~Smtp() { if (fd >= 0) ::close(fd); }

    // The reply's code; its text in *text.
    int reply(std::string* text) {
        text->clear();
        for (;;) {
            std::string line = readLine();
            *text += line;
            if (line.size() < 4 || line[3] != '-') return atoi(line.c_str());
        }
    }

    void write(const std::string& data) {
        for (size_t off = 0; off < data.size();) {
            pollfd p{fd, POLLOUT, 0};
            if (poll(&p, 1, writeMs) != 1) throw Error("SMTP write timed out", "java/net/SocketTimeoutException");
            ssize_t n = ::send(fd, data.data() + off, data.size() - off, MSG_NOSIGNAL);
            if (n < 0 && errno != EAGAIN && errno != EINTR) throw Error(std::string("SMTP write: ") + strerror(errno), "java/io/IOException");
            if (n > 0) off += n;
        }
    }

    // Sends a command and checks the class of its reply (2 for 2xx, 3 for 3xx).
    void command(const std::string& line, int expected) {
        write(line + "\r\n");
        std::string text;
        int code = reply(&text);
        if (code / 100 != expected) throw Error("SMTP " + line + ": " + text, "java/io/IOException");
    }

private:
    std::string readLine() {
        for (;;) {
            size_t eol = in.find('\n');
            if (eol != std::string::npos) {
                std::string line = in.substr(0, eol);
                in.erase(0, eol + 1);
                if (!line.empty() && line.back() == '\r') line.pop_back();
                return line;
            }
            pollfd p{fd, POLLIN, 0};
            if (poll(&p, 1, readMs) != 1) throw Error("SMTP read timed out", "java/net/SocketTimeoutException");
            char buf[4096];
            ssize_t n = ::recv(fd, buf, sizeof buf, 0);
            if (n == 0) throw Error("SMTP server closed the connection", "java/io/IOException");
            if (n < 0 && errno != EAGAIN && errno != EINTR) throw Error(std::string("SMTP read: ") + strerror(errno), "java/io/IOException");
            if (n > 0) in.append(buf, n);
        }
    }

    int fd = -1;
    int readMs, writeMs;
    std::string in;
};

void mailboxes(InternetAddressList* list, std::vector<std::string>* out) {
    for (int i = 0; list && i < internet_address_list_length(list); i++) {
        InternetAddress* a = internet_address_list_get_address(list, i);
        if (INTERNET_ADDRESS_IS_GROUP(a)) mailboxes(internet_address_group_get_members(INTERNET_ADDRESS_GROUP(a)), out);
        else out->push_back(internet_address_mailbox_get_addr(INTERNET_ADDRESS_MAILBOX(a)));
    }
}

// Lines that start with a dot get one more (RFC 5321 4.5.2); the data ends with CRLF.
std::string dotStuffed(const std::string& data) {
    std::string r;
    bool lineStart = true;
    for (char c : data) {
        if (lineStart && c == '.') r += '.';
        r += c;
        lineStart = c == '\n';
    }
    if (!lineStart) r += "\r\n";
    return r;
}

void send(JNIEnv* env, jobject self, const std::string& server, int connectTimeout, int readTimeout, int writeTimeout) {
    size_t colon = server.rfind(':');
    bool hasPort = colon != std::string::npos && server.find(']', colon) == std::string::npos;
    std::string host = hasPort ? server.substr(0, colon) : server, port = hasPort ? server.substr(colon + 1) : "25";
    if (host.size() > 1 && host.front() == '[' && host.back() == ']') host = host.substr(1, host.size() - 2);
    if (host.empty() || port.empty() || port.find_first_not_of("0123456789") != std::string::npos)
        throw Error("bad SMTP server " + server);
    GMimeMessage* m = toGMime(env, self);
    std::vector<std::string> senders, recipients;
    std::string returnPath = getString(env, self, "returnPath");
    size_t lt = returnPath.find('<'), gt = returnPath.find('>');
    if (!returnPath.empty()) senders.push_back(lt != std::string::npos && gt > lt ? returnPath.substr(lt + 1, gt - lt - 1) : returnPath);
    mailboxes(g_mime_message_get_addresses(m, GMIME_ADDRESS_TYPE_SENDER), &senders);
    mailboxes(g_mime_message_get_addresses(m, GMIME_ADDRESS_TYPE_FROM), &senders);
    for (GMimeAddressType t : {GMIME_ADDRESS_TYPE_TO, GMIME_ADDRESS_TYPE_CC, GMIME_ADDRESS_TYPE_BCC})
        mailboxes(g_mime_message_get_addresses(m, t), &recipients);
    g_mime_object_remove_header(GMIME_OBJECT(m), "Bcc");
    GMimeFormatOptions* format = g_mime_format_options_new();
    g_mime_format_options_set_newline_format(format, GMIME_NEWLINE_FORMAT_DOS);
    std::string data = serialize(m, format);
    g_mime_format_options_free(format);
    g_object_unref(m);
    if (recipients.empty()) throw Error("no recipient");

    Smtp smtp(host, port, connectTimeout, readTimeout, writeTimeout);
    std::string text;
    if (smtp.reply(&text) / 100 != 2) throw Error("SMTP server refused the connection: " + text, "java/io/IOException");
    char name[256] = "localhost";
    gethostname(name, sizeof name - 1);
    try {
        smtp.command(std::string("EHLO ") + name, 2);
    } catch (const Error&) {
        smtp.command(std::string("HELO ") + name, 2);
    }
    smtp.command("MAIL FROM:<" + (senders.empty() ? "" : senders[0]) + ">", 2);
    for (const std::string& r : recipients) smtp.command("RCPT TO:<" + r + ">", 2);
    smtp.command("DATA", 3);
    smtp.write(dotStuffed(data));
    smtp.command(".", 2);
    try {
        smtp.command("QUIT", 2);
    } catch (const Error&) {
    }
}

}  // namespace

extern "C" JNIEXPORT void JNICALL Java_com_dalvaza_util_mime_Message_sendMail(JNIEnv* env, jobject self, jstring smtpserver, jint connectTimeout, jint readTimeout, jint writeTimeout) {
    guard(env, [&] {
        if (smtpserver == nullptr) throw Error("no SMTP server");
        send(env, self, utf8(env, smtpserver), connectTimeout, readTimeout, writeTimeout);
    });
}
