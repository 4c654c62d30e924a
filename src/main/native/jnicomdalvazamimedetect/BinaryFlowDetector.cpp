// Native of BinaryFlowDetector: the class of a flow of bytes (the constants of the Java class) in the
// low byte of the result, 1 << 8 when the text is HTML. Text is told from binary data by its control
// bytes; among binary data, media by libmagic, random (compressed, encrypted) data by its entropy.
#include "mimedb.h"
#include "com_dalvaza_mimedetect_BinaryFlowDetector.h"

#include <cmath>
#include <cstring>
#include <strings.h>

using namespace mimedetect;

namespace {

enum { UNKNOWN = 0, RANDOM = 1, MEDIA = 2, BINARY = 3, ENCODED = 4, TEXTFAREAST = 8, TEXTUNICODE = 9, TEXT = 10, TEXTASCII = 11 };

bool isTextControl(unsigned char c) { return c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == 0x1B; }

// Bits per byte of the byte histogram.
double entropy(const unsigned char* p, size_t n) {
    size_t count[256] = {0};
    for (size_t i = 0; i < n; i++) count[p[i]]++;
    double h = 0;
    for (size_t c : count) {
        if (c == 0) continue;
        double f = double(c) / n;
        h -= f * std::log2(f);
    }
    return h;
}

// Base64 or hex lines: only their alphabet and line breaks, lines of 40 characters or more.
bool isEncoded(const unsigned char* p, size_t n) {
    size_t line = 0, longest = 0;
    for (size_t i = 0; i < n; i++) {
        unsigned char c = p[i];
        if (c == '\n' || c == '\r') { line = 0; continue; }
        if (!(isalnum(c) || c == '+' || c == '/' || c == '=')) return false;
        longest = std::max(longest, ++line);
    }
    return longest >= 40;
}

// The UTF-8 sequences: false at the first invalid one (a sequence cut by the end of a partial
// buffer is valid); *cjk counts those of the far-east blocks (U+2E80 to U+9FFF, U+AC00 to U+D7AF).
bool isUtf8(const unsigned char* p, size_t n, bool partial, size_t* multi, size_t* cjk) {
    for (size_t i = 0; i < n;) {
        unsigned char c = p[i];
        size_t len = c < 0x80 ? 1 : (c >> 5) == 6 ? 2 : (c >> 4) == 14 ? 3 : (c >> 3) == 30 ? 4 : 0;
        if (len == 0 || (c & 0xFE) == 0xC0) return false;
        if (i + len > n) return partial;
        for (size_t k = 1; k < len; k++)
            if ((p[i + k] & 0xC0) != 0x80) return false;
        if (len > 1) {
            (*multi)++;
            unsigned cp = len == 3 ? ((c & 0x0F) << 12) | ((p[i + 1] & 0x3F) << 6) : 0;
            if ((cp >= 0x2E80 && cp <= 0x9FFF) || (cp >= 0xAC00 && cp <= 0xD7AF)) (*cjk)++;
        }
        i += len;
    }
    return true;
}

bool isHtml(const unsigned char* p, size_t n) {
    std::string head(reinterpret_cast<const char*>(p), std::min<size_t>(n, 4096));
    for (char& c : head) c = std::tolower(static_cast<unsigned char>(c));
    for (const char* tag : {"<!doctype html", "<html", "<head", "<body"})
        if (head.find(tag) != std::string::npos) return true;
    return false;
}

int classify(const unsigned char* p, size_t n, long long filesize) {
    if (n == 0) return UNKNOWN;
    if (n >= 2 && ((p[0] == 0xFF && p[1] == 0xFE) || (p[0] == 0xFE && p[1] == 0xFF))) return TEXTUNICODE;
    size_t control = 0, high = 0, zeroEven = 0, zeroOdd = 0;
    for (size_t i = 0; i < n; i++) {
        if (p[i] == 0) (i % 2 ? zeroOdd : zeroEven)++;
        if ((p[i] < 0x20 && !isTextControl(p[i])) || p[i] == 0x7F) control++;
        else if (p[i] >= 0x80) high++;
    }
    // UTF-16 without a byte order mark: the zero byte of each Latin character, on one side only
    size_t half = n / 2;
    if (half >= 4 && (zeroEven + zeroOdd) * 10 < half * 12 &&
        ((zeroEven * 10 > half * 4 && zeroOdd * 20 < half) || (zeroOdd * 10 > half * 4 && zeroEven * 20 < half)))
        return TEXTUNICODE;
    if (control * 100 <= n) {
        int type;
        size_t multi = 0, cjk = 0;
        bool partial = filesize < 0 || (unsigned long long)filesize > n;
        if (high == 0 && control == 0)
            type = memchr(p, 0x1B, n) ? TEXTFAREAST : isEncoded(p, n) ? ENCODED : TEXTASCII;  // ISO-2022 escapes
        else if (isUtf8(p, n, partial, &multi, &cjk))
            type = cjk * 2 > multi ? TEXTFAREAST : TEXT;
        else {
            // the double-byte far-east charsets (Shift_JIS, EUC, GBK, Big5): high bytes in pairs
            size_t pairs = 0;
            for (size_t i = 0; i + 1 < n; i++)
                if (p[i] >= 0x81 && p[i] != 0xFF && (p[i + 1] >= 0x40 && p[i + 1] != 0x7F)) { pairs++; i++; }
            type = pairs * 2 * 10 >= high * 9 && high * 10 >= n * 3 ? TEXTFAREAST : TEXT;
        }
        if (type != ENCODED && isHtml(p, n)) type |= 1 << 8;
        return type;
    }
    std::string charset;
    std::string mime = magicMime(reinterpret_cast<const char*>(p), n, &charset);
    if (mime.compare(0, 6, "image/") == 0 || mime.compare(0, 6, "audio/") == 0 || mime.compare(0, 6, "video/") == 0)
        return MEDIA;
    return entropy(p, n) >= 7.5 ? RANDOM : BINARY;
}

}  // namespace

extern "C" JNIEXPORT jint JNICALL Java_com_dalvaza_mimedetect_BinaryFlowDetector_init(JNIEnv* env, jobject, jbyteArray buf, jlong filesize) {
    jint type = 0;
    guard(env, [&] {
        Bytes b = fromArray(env, buf);
        type = classify(reinterpret_cast<const unsigned char*>(b.p), b.n, filesize);
    });
    return type;
}
