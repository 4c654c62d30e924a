// exa.io2.Comparator.IOComparator: the native comparators that the enum creates at class init.
#include "Comparator.h"
#include "exa_io2_Comparator_IOComparator.h"

#include <algorithm>

namespace io2 {

uint64_t decodeRef(const char* p, size_t n, size_t& used) {
    uint64_t v = 0;
    for (size_t i = 0; i < n && i < 10; i++) {
        v |= uint64_t(uint8_t(p[i]) >> 1) << (7 * i);
        if (!(p[i] & 1)) { used = i + 1; return v; }
    }
    used = 0;
    return 0;
}

namespace {

int raw(const char* a, size_t an, const char* b, size_t bn) {
    int c = memcmp(a, b, std::min(an, bn));
    return c ? c : an < bn ? -1 : an > bn ? 1 : 0;
}

// Unsigned numbers, the most significant byte first.
int number(const char* a, size_t an, const char* b, size_t bn) {
    while (an && !*a) a++, an--;
    while (bn && !*b) b++, bn--;
    return an != bn ? (an < bn ? -1 : 1) : raw(a, an, b, bn);
}

std::string reversed(const char* p, size_t n) { return std::string(std::reverse_iterator<const char*>(p + n), std::reverse_iterator<const char*>(p)); }

// The key and the value of a key/value atom (the whole atom as key if it is none).
void split(const char* p, size_t n, const char*& k, size_t& kn, const char*& v, size_t& vn) {
    size_t used;
    uint64_t len = decodeRef(p, n, used);
    if (used == 0 || len > n - used) { k = p, kn = n, v = p + n, vn = 0; return; }
    k = p + used, kn = size_t(len), v = k + kn, vn = n - used - kn;
}

uint64_t hash(const char* p, size_t n) {
    uint64_t h = 1469598103934665603ULL;
    for (size_t i = 0; i < n; i++) h = (h ^ uint8_t(p[i])) * 1099511628211ULL;
    return h;
}

}  // namespace

Comparator::Comparator(int t) : type(Type(t)) {
    if (t < Raw || t > Random) throw Error("unknown comparator " + std::to_string(t), "java/lang/IllegalArgumentException");
}

int Comparator::compare(const char* a, size_t an, const char* b, size_t bn) const {
    const char *ka, *va, *kb, *vb;
    size_t kan, van, kbn, vbn;
    switch (type) {
    case Raw: return raw(a, an, b, bn);
    case BigEndian: return number(a, an, b, bn);
    case LittleEndian: {
        std::string ra = reversed(a, an), rb = reversed(b, bn);
        return number(ra.data(), an, rb.data(), bn);
    }
    case Random: {
        uint64_t ha = hash(a, an), hb = hash(b, bn);
        return ha != hb ? (ha < hb ? -1 : 1) : raw(a, an, b, bn);
    }
    default: break;
    }
    split(a, an, ka, kan, va, van);
    split(b, bn, kb, kbn, vb, vbn);
    int c;
    switch (type) {
    case AtomKey: return raw(ka, kan, kb, kbn);
    case AtomKeyReverse: return -raw(ka, kan, kb, kbn);
    case AtomKeyValue: return (c = raw(ka, kan, kb, kbn)) ? c : raw(va, van, vb, vbn);
    case AtomKeyValueReverse: return (c = raw(ka, kan, kb, kbn)) ? -c : -raw(va, van, vb, vbn);
    default:  // AtomFixedKeyValue: fixed-size keys, so a shorter key sorts first, then the value
        return kan != kbn ? (kan < kbn ? -1 : 1) : (c = raw(ka, kan, kb, kbn)) ? c : raw(va, van, vb, vbn);
    }
}

}  // namespace io2

using namespace io2;

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_Comparator_00024IOComparator_init(JNIEnv* env, jobject self, jint type) {
    guard(env, [&] { gni::setObject(env, self, new Comparator(type)); });
}

JNIEXPORT jint JNICALL Java_exa_io2_Comparator_00024IOComparator_compare(JNIEnv* env, jobject self, jbyteArray a, jbyteArray b) {
    return guard(env, [&]() -> jint {
        Comparator* c = gni::get<Comparator>(env, self);
        if (c == nullptr || a == nullptr || b == nullptr) throw Error("null comparator or key", "java/lang/NullPointerException");
        std::vector<char> x = gni::toBytes(env, a), y = gni::toBytes(env, b);
        int r = c->compare(x.data(), x.size(), y.data(), y.size());
        return r < 0 ? -1 : r > 0 ? 1 : 0;
    });
}

}  // extern "C"
