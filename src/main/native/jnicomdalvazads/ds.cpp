// Helpers of com.dalvaza.ds: Java strings and arrays, the compiled trie writer, approximate search.
#include "ds.h"

#include <algorithm>
#include <cstdio>

namespace ds {

std::string utf8(JNIEnv* env, jstring s) {
    if (s == nullptr) throw Error{"null key", "java/lang/NullPointerException"};
    std::string out;
    jsize n = env->GetStringLength(s);
    const jchar* c = env->GetStringChars(s, nullptr);
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (cp < 0x80) {
            out += char(cp);
        } else if (cp < 0x800) {
            out += char(0xC0 | cp >> 6);
            out += char(0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out += char(0xE0 | cp >> 12);
            out += char(0x80 | (cp >> 6 & 0x3F));
            out += char(0x80 | (cp & 0x3F));
        } else {
            out += char(0xF0 | cp >> 18);
            out += char(0x80 | (cp >> 12 & 0x3F));
            out += char(0x80 | (cp >> 6 & 0x3F));
            out += char(0x80 | (cp & 0x3F));
        }
    }
    env->ReleaseStringChars(s, c);
    return out;
}

std::string fpKey(jlong fp) {
    std::string key(8, 0);
    for (int i = 0; i < 8; i++) key[i] = char(uint64_t(fp) >> (56 - 8 * i));
    return key;
}

std::string bytes(JNIEnv* env, jbyteArray a) {
    if (a == nullptr) throw Error{"null array", "java/lang/NullPointerException"};
    std::vector<char> v = gni::toBytes(env, a);
    return std::string(v.begin(), v.end());
}

jbyteArray toJava(JNIEnv* env, const std::string& s) { return gni::toJava(env, s.data(), s.size()); }

// Invalid UTF-8 bytes become U+FFFD.
std::vector<uint32_t> codePoints(const std::string& s) {
    std::vector<uint32_t> out;
    for (size_t i = 0; i < s.size();) {
        uint8_t b = s[i];
        int n = b < 0x80 ? 0 : b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : -1;
        uint32_t cp = n == 0 ? b : n == 1 ? b & 0x1F : n == 2 ? b & 0x0F : b & 0x07;
        bool ok = n >= 0 && i + n < s.size();
        for (int k = 1; ok && k <= n; k++) {
            ok = (uint8_t(s[i + k]) & 0xC0) == 0x80;
            cp = cp << 6 | (s[i + k] & 0x3F);
        }
        out.push_back(ok ? cp : 0xFFFD);
        i += ok ? n + 1 : 1;
    }
    return out;
}

jstring toJavaString(JNIEnv* env, const std::string& s) {
    std::vector<jchar> u;
    for (uint32_t cp : codePoints(s)) {
        if (cp >= 0x10000) {
            u.push_back(jchar(0xD800 + ((cp - 0x10000) >> 10)));
            u.push_back(jchar(0xDC00 + ((cp - 0x10000) & 0x3FF)));
        } else {
            u.push_back(jchar(cp));
        }
    }
    return env->NewString(u.data(), jsize(u.size()));
}

void writeCompiled(const std::string& path, const std::map<std::string, std::string>& entries) {
    std::string index, data;
    size_t base = 12 + 16 * entries.size();
    auto le32 = [](std::string& s, uint64_t v) {
        if (v > 0xFFFFFFFFu) throw Error{"compiled trie larger than 4 GB", "java/lang/IllegalArgumentException"};
        for (int i = 0; i < 4; i++) s += char(v >> (8 * i));
    };
    for (const auto& e : entries) {
        le32(index, base + data.size());
        le32(index, e.first.size());
        data += e.first;
        le32(index, base + data.size());
        le32(index, e.second.size());
        data += e.second;
    }
    std::string header = "UBADTRIE";
    le32(header, entries.size());
    FILE* f = fopen(path.c_str(), "wb");
    if (f == nullptr) throw Error{"cannot write " + path, "java/lang/IllegalArgumentException"};
    bool ok = fwrite(header.data(), 1, header.size(), f) == header.size() && fwrite(index.data(), 1, index.size(), f) == index.size() &&
              fwrite(data.data(), 1, data.size(), f) == data.size();
    if (fclose(f) != 0 || !ok) throw Error{"cannot write " + path, "java/lang/IllegalArgumentException"};
}

namespace {
// Base letter of the accented letters of Latin-1, or 0.
uint32_t base(uint32_t c) {
    static const char* latin1 = "AAAAAA.CEEEEIIIIDNOOOOO.OUUUUY..aaaaaa.ceeeeiiiidnooooo.ouuuuy.y";
    return c >= 0xC0 && c <= 0xFF && latin1[c - 0xC0] != '.' ? uint32_t(latin1[c - 0xC0]) : 0;
}
}  // namespace

ApproxSearch::ApproxSearch(const std::string& query, float beta, float gamma, float delta, float epsilon)
    : q(codePoints(query)), beta(beta), gamma(gamma), delta(delta), epsilon(epsilon) {
    rows.emplace_back(q.size() + 1);
    for (size_t j = 0; j <= q.size(); j++) rows[0][j] = beta * j;
}

void ApproxSearch::add(const std::string& key, const std::string& value) {
    std::vector<uint32_t> k = codePoints(key);
    size_t l = 0;
    while (l < k.size() && l < prev.size() && k[l] == prev[l]) l++;
    rows.resize(k.size() + 1, std::vector<float>(q.size() + 1));
    for (size_t i = l + 1; i <= k.size(); i++) {
        std::vector<float>& r = rows[i];
        const std::vector<float>& up = rows[i - 1];
        r[0] = beta * i;
        for (size_t j = 1; j <= q.size(); j++) {
            uint32_t a = k[i - 1], b = q[j - 1];
            float cost = a == b ? 0 : (base(a) ? base(a) : a) == (base(b) ? base(b) : b) ? gamma : delta;
            float d = std::min({up[j] + beta, r[j - 1] + beta, up[j - 1] + cost});
            if (i > 1 && j > 1 && a == q[j - 2] && k[i - 2] == b && a != b) d = std::min(d, rows[i - 2][j - 2] + epsilon);
            r[j] = d;
        }
    }
    prev = std::move(k);
    matches.push_back({key, value, rows[prev.size()][q.size()]});
}

jobjectArray ApproxSearch::result(JNIEnv* env, int nbEntries, float alpha) {
    std::stable_sort(matches.begin(), matches.end(), [](const Match& a, const Match& b) { return a.distance < b.distance; });
    size_t n = 0;
    while (n < matches.size() && int(n) < nbEntries && matches[n].distance <= matches[0].distance * alpha) n++;
    jclass c = env->FindClass("com/dalvaza/ds/UBAMatch");
    jmethodID init = env->GetMethodID(c, "<init>", "()V");
    jfieldID key = env->GetFieldID(c, "key", "Ljava/lang/String;");
    jfieldID value = env->GetFieldID(c, "value", "[B");
    jfieldID distance = env->GetFieldID(c, "distance", "F");
    jobjectArray out = env->NewObjectArray(jsize(n), c, nullptr);
    for (size_t i = 0; i < n; i++) {
        jobject m = env->NewObject(c, init);
        jobject k = toJavaString(env, matches[i].key), v = toJava(env, matches[i].value);
        env->SetObjectField(m, key, k);
        env->SetObjectField(m, value, v);
        env->SetFloatField(m, distance, matches[i].distance);
        env->SetObjectArrayElement(out, jsize(i), m);
        for (jobject r : {m, k, v}) env->DeleteLocalRef(r);
    }
    return out;
}

}  // namespace ds
