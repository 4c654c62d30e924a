// The project's allocator: every gni::Object comes from here. In debugging mode (NG=debugmalloc
// or DEBUG_MALLOC=1) each block carries a header and a trailing guard word, and a registry keeps
// the size and the allocation stack of the live blocks, for the util.system.Memory dumps.
#include "gni.h"

#include <algorithm>
#include <cstdint>
#include <cstdlib>
#include <cstring>
#include <cxxabi.h>
#include <execinfo.h>
#include <mutex>
#include <new>
#include <sstream>
#include <typeinfo>
#include <unordered_map>
#include <vector>

namespace gni {
namespace memory {

namespace {

const uint64_t HEAD_MAGIC = 0x6d616c6c6f634844ULL;
const uint64_t TAIL_MAGIC = 0x6d616c6c6f635454ULL;
const int DEPTH = 12;

struct Header {
    uint64_t magic;
    size_t size;
};

struct Info {
    size_t size;
    int depth;
    void* stack[DEPTH];
};

struct Registry {
    std::mutex mutex;
    std::unordered_map<void*, Info> blocks;
};

Registry& registry() {
    static Registry* r = new Registry();  // never destroyed: blocks may be freed at exit
    return *r;
}

bool computeDebugging() {
    const char* ng = getenv("NG");
    const char* dm = getenv("DEBUG_MALLOC");
    return (ng != nullptr && strstr(ng, "debugmalloc") != nullptr) || (dm != nullptr && strcmp(dm, "1") == 0);
}

std::string symbol(void* address) {
    char** names = backtrace_symbols(&address, 1);
    std::string s = names != nullptr ? names[0] : "?";
    free(names);
    return s;
}

// The site of a block: the frame that called operator new, or its whole stack.
std::string site(const Info& info, bool stacks) {
    int first = std::min(2, info.depth - 1);
    if (!stacks) return first >= 0 ? symbol(info.stack[first]) : "?";
    std::string s;
    for (int i = first; i < info.depth; i++) s += (i > first ? "\n    " : "") + symbol(info.stack[i]);
    return s;
}

}  // namespace

bool debugging() {
    static bool enabled = computeDebugging();
    return enabled;
}

void* allocate(size_t size) {
    if (!debugging()) {
        void* p = malloc(size);
        if (p == nullptr) throw std::bad_alloc();
        return p;
    }
    char* raw = static_cast<char*>(malloc(sizeof(Header) + size + sizeof(uint64_t)));
    if (raw == nullptr) throw std::bad_alloc();
    Header* h = reinterpret_cast<Header*>(raw);
    h->magic = HEAD_MAGIC;
    h->size = size;
    memcpy(raw + sizeof(Header) + size, &TAIL_MAGIC, sizeof(uint64_t));
    void* p = raw + sizeof(Header);
    Info info;
    info.size = size;
    info.depth = backtrace(info.stack, DEPTH);
    std::lock_guard<std::mutex> lock(registry().mutex);
    registry().blocks[p] = info;
    return p;
}

void release(void* p) {
    if (p == nullptr) return;
    if (!debugging()) {
        free(p);
        return;
    }
    {
        std::lock_guard<std::mutex> lock(registry().mutex);
        registry().blocks.erase(p);
    }
    free(static_cast<char*>(p) - sizeof(Header));
}

bool check() {
    std::lock_guard<std::mutex> lock(registry().mutex);
    for (auto& b : registry().blocks) {
        const Header* h = reinterpret_cast<const Header*>(static_cast<char*>(b.first) - sizeof(Header));
        uint64_t tail;
        memcpy(&tail, static_cast<char*>(b.first) + b.second.size, sizeof(uint64_t));
        if (h->magic != HEAD_MAGIC || h->size != b.second.size || tail != TAIL_MAGIC) return false;
    }
    return true;
}

std::string dump(bool stacks) {
    std::ostringstream out;
    std::lock_guard<std::mutex> lock(registry().mutex);
    for (auto& b : registry().blocks) {
        out << b.first << " " << b.second.size << " bytes at " << site(b.second, stacks) << "\n";
    }
    return out.str();
}

void usageBySite(std::map<std::string, Usage>& sites, bool stacks) {
    std::lock_guard<std::mutex> lock(registry().mutex);
    for (auto& b : registry().blocks) {
        Usage& u = sites[site(b.second, stacks)];
        u.bytes += b.second.size;
        u.blocks++;
    }
}

std::string dumpSorted(long long minBytes, int minBlocks, bool stacks) {
    std::map<std::string, Usage> sites;
    usageBySite(sites, stacks);
    std::vector<std::pair<std::string, Usage>> sorted(sites.begin(), sites.end());
    std::sort(sorted.begin(), sorted.end(),
              [](const std::pair<std::string, Usage>& a, const std::pair<std::string, Usage>& b) {
                  return a.second.bytes > b.second.bytes;
              });
    std::ostringstream out;
    long long bytes = 0, blocks = 0;
    for (auto& s : sorted) {
        bytes += s.second.bytes;
        blocks += s.second.blocks;
        if (s.second.bytes < minBytes || s.second.blocks < minBlocks) continue;
        out << s.second.bytes << " bytes in " << s.second.blocks << " blocks at " << s.first << "\n";
    }
    out << "Total: " << bytes << " bytes in " << blocks << " blocks\n";
    return out.str();
}

std::string objectsRegistry() {
    std::map<std::string, long long> types;
    {
        std::lock_guard<std::mutex> lock(registry().mutex);
        for (auto& b : registry().blocks) {
            int status = 0;
            const char* mangled = typeid(*static_cast<Object*>(b.first)).name();
            char* name = abi::__cxa_demangle(mangled, nullptr, nullptr, &status);
            types[status == 0 ? name : mangled]++;
            free(name);
        }
    }
    std::ostringstream out;
    for (auto& t : types) out << t.second << " " << t.first << "\n";
    return out.str();
}

}  // namespace memory

void* Object::operator new(size_t size) {
    return memory::allocate(size);
}

void Object::operator delete(void* p) {
    memory::release(p);
}

}  // namespace gni
