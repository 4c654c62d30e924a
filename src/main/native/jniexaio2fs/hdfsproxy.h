// The pipe protocol between an HDFSWormFS (through its HDFSProxy) and the child JVM that runs
// exa.io2.fs.HDFSProxyServer with the Hadoop client. A request is an op byte and its fields; a
// reply is a status (OK, or NOTFOUND/FAILED followed by a message) and its fields. Strings and
// byte blocks are a 32-bit length and the bytes, numbers are 64-bit, all in the machine's order.
#ifndef EXA_IO2_FS_HDFSPROXY_H
#define EXA_IO2_FS_HDFSPROXY_H

#include "wormfs.h"

#include <cerrno>
#include <mutex>
#include <sys/wait.h>
#include <unistd.h>

namespace hdfs {

enum Op : uint8_t { INIT = 1, CREATE, WRITE, SYNC, CLOSE, OPEN, PREAD, STAT, LIST, DELETE, RENAME, MKDIRS };
enum Status : int64_t { OK = 0, NOTFOUND = 1, FAILED = 2 };

struct Pipe {
    int in = -1, out = -1;

    void readFully(void* p, size_t n) {
        char* c = static_cast<char*>(p);
        while (n > 0) {
            ssize_t k = ::read(in, c, n);
            if (k < 0 && errno == EINTR) continue;
            if (k <= 0) throw io2::Error("HDFS proxy: the other side is gone");
            c += k, n -= size_t(k);
        }
    }
    void writeFully(const void* p, size_t n) {
        const char* c = static_cast<const char*>(p);
        while (n > 0) {
            ssize_t k = ::write(out, c, n);
            if (k < 0 && errno == EINTR) continue;
            if (k <= 0) throw io2::Error("HDFS proxy: the other side is gone");
            c += k, n -= size_t(k);
        }
    }
    int64_t num() { int64_t v; readFully(&v, 8); return v; }
    std::string str() {
        uint32_t n;
        readFully(&n, 4);
        std::string s(n, '\0');
        readFully(&s[0], n);
        return s;
    }
    Pipe& put(int64_t v) { writeFully(&v, 8); return *this; }
    Pipe& put(const char* p, size_t n) {
        uint32_t k = uint32_t(n);
        writeFully(&k, 4);
        writeFully(p, n);
        return *this;
    }
    Pipe& put(const std::string& s) { return put(s.data(), s.size()); }
    Pipe& op(Op o) { writeFully(&o, 1); return *this; }
};

// The C++ object of an HDFSProxy: the pipes to the child, used by one request at a time.
class Proxy : public gni::Object {
public:
    ~Proxy() {
        if (pipe.out >= 0) ::close(pipe.out);  // the child ends at EOF
        if (pipe.in >= 0) ::close(pipe.in);
        if (pid > 0) waitpid(pid, nullptr, 0);
    }
    Pipe pipe;
    std::mutex lock;
    pid_t pid = -1;
};

}  // namespace hdfs

#endif
