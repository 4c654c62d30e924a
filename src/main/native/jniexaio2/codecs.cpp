// Codecs over byte streams: charsets (CharReader/CharWriter, through iconv), INI files and objects.
#include "io2.h"
#include "exa_io2_CharReader.h"
#include "exa_io2_CharWriter.h"
#include "exa_io2_CharsetCharReader.h"
#include "exa_io2_CharsetCharWriter.h"
#include "exa_io2_IniFileReader.h"
#include "exa_io2_IniFileWriter.h"
#include "exa_io2_ObjectReader.h"
#include "exa_io2_ObjectWriter.h"

#include <cerrno>
#include <cstdio>
#include <fstream>
#include <iconv.h>
#include <map>
#include <memory>
#include <sstream>

using namespace io2;

namespace {

// exa.io2.Encoding ids -> iconv names (ids without a converter here are refused).
const char* charsetName(int id) {
    static const std::map<int, const char*> names = {
        {163, "BIG5"}, {209, "EUC-TW"}, {210, "EUC-TW"}, {72, "IBM037"}, {151, "MACINTOSH"},
        {143, "MAC-CYRILLIC"}, {149, "MAC-CENTRALEUROPE"}, {147, "MAC-IS"}, {79, "IBM1026"},
        {81, "CP1250"}, {83, "CP1251"}, {85, "CP1252"}, {87, "CP1253"}, {89, "CP1254"}, {91, "CP1255"},
        {93, "CP1256"}, {95, "CP1257"}, {97, "CP1258"}, {159, "IBM424"}, {99, "CP437"}, {101, "IBM500"},
        {103, "CP737"}, {105, "CP775"}, {107, "CP850"}, {109, "CP852"}, {111, "CP855"}, {157, "CP856"},
        {113, "CP857"}, {115, "CP860"}, {117, "CP861"}, {119, "CP862"}, {121, "CP863"}, {123, "CP864"},
        {125, "CP865"}, {127, "CP866"}, {129, "CP869"}, {131, "CP874"}, {133, "IBM875"}, {135, "CP932"},
        {137, "CP936"}, {139, "CP949"}, {141, "CP950"}, {208, "GB18030"}, {167, "GB2312"},
        {211, "ISO-2022-CN"}, {194, "ISO-2022-JP"}, {192, "ISO-2022-KR"}, {1, "ISO-8859-1"},
        {59, "ISO-8859-10"}, {64, "ISO-8859-13"}, {65, "ISO-8859-14"}, {70, "ISO-8859-15"},
        {71, "ISO-8859-16"}, {18, "ISO-8859-2"}, {23, "ISO-8859-3"}, {28, "ISO-8859-4"}, {33, "ISO-8859-5"},
        {37, "ISO-8859-6"}, {43, "ISO-8859-7"}, {50, "ISO-8859-8"}, {54, "ISO-8859-9"}, {174, "JOHAB"},
        {161, "KOI8-R"}, {162, "KOI8-U"}, {175, "EUC-KR"}, {180, "MACINTOSH"}, {179, "SHIFT_JIS"},
        {200, "UTF-16"}, {198, "UTF-16BE"}, {196, "UTF-16LE"}, {206, "UTF-32"}, {204, "UTF-32BE"},
        {202, "UTF-32LE"}, {186, "UTF-8"}};
    auto i = names.find(id);
    if (i == names.end()) throw Error("encoding " + std::to_string(id) + " is not supported", "java/lang/IllegalArgumentException");
    return i->second;
}

iconv_t openIconv(const std::string& to, const std::string& from) {
    iconv_t cd = iconv_open(to.c_str(), from.c_str());
    if (cd == iconv_t(-1)) throw Error("no converter from " + from + " to " + to, "java/lang/IllegalArgumentException");
    return cd;
}

// Bytes of a charset -> UTF-16 code units; invalid bytes become U+FFFD.
class CharDecoder : public gni::Object {
public:
    CharDecoder(int charset, Reader* r) : r(r), cd(openIconv("UTF-16LE", charsetName(charset))) {}
    ~CharDecoder() { iconv_close(cd); }

    // The next unit, or -1 at the end.
    int next() {
        if (outPos == out.size() && !fill()) return -1;
        return out[outPos++];
    }

private:
    bool fill() {
        out.clear();
        outPos = 0;
        while (out.empty()) {
            char chunk[4096];
            size_t k = r->readSome(chunk, sizeof chunk);
            if (k == 0 && in.empty()) return false;
            in.insert(in.end(), chunk, chunk + k);
            char units[8192];
            char* ip = in.data();
            size_t il = in.size();
            while (il > 0) {
                char* op = units;
                size_t ol = sizeof units;
                size_t rc = iconv(cd, &ip, &il, &op, &ol);
                int err = errno;
                for (char* q = units; q < op; q += 2) out.push_back(char16_t(uint8_t(q[0]) | uint8_t(q[1]) << 8));
                if (rc != size_t(-1) || err == E2BIG) continue;
                if (err == EINVAL && k > 0) break;  // incomplete sequence: wait for more bytes
                out.push_back(0xFFFD);              // invalid (or truncated at the end)
                ip++, il--;
            }
            in.erase(in.begin(), in.begin() + (ip - in.data()));
        }
        return true;
    }

    Reader* r;
    iconv_t cd;
    std::vector<char> in;
    std::u16string out;
    size_t outPos = 0;
};

// UTF-16 code units (or UTF-8 bytes) -> bytes of a charset.
class CharEncoder : public gni::Object {
public:
    CharEncoder(int charset, Writer* w) : w(w), name(charsetName(charset)), cd(openIconv(name + "//TRANSLIT", "UTF-16LE")) {}
    ~CharEncoder() {
        iconv_close(cd);
        if (cd8 != iconv_t(-1)) iconv_close(cd8);
    }
    void units(const char16_t* p, size_t n) {
        for (size_t i = 0; i < n; i++) pending.push_back(char(p[i])), pending.push_back(char(p[i] >> 8));
        convert(cd, pending);
    }
    void utf8(const char* p, size_t n) {
        if (cd8 == iconv_t(-1)) cd8 = openIconv(name + "//TRANSLIT", "UTF-8");
        pending8.insert(pending8.end(), p, p + n);
        convert(cd8, pending8);
    }

private:
    void convert(iconv_t c, std::string& in) {
        char* ip = in.data();
        size_t il = in.size();
        while (il > 0) {
            char bytes[8192];
            char* op = bytes;
            size_t ol = sizeof bytes;
            size_t rc = iconv(c, &ip, &il, &op, &ol);
            int err = errno;
            w->write(bytes, op - bytes);
            if (rc != size_t(-1) || err == E2BIG) continue;
            if (err == EINVAL) break;  // half a surrogate pair or UTF-8 sequence: keep it for the next call
            w->write("?", 1);
            ip++, il--;
        }
        in.erase(0, ip - in.data());
    }

    Writer* w;
    std::string name;
    iconv_t cd, cd8 = iconv_t(-1);
    std::string pending, pending8;
};

CharDecoder* decoder(JNIEnv* env, jobject self) {
    CharDecoder* d = gni::get<CharDecoder>(env, self);
    if (d == nullptr) throw Error("CharReader is closed");
    return d;
}

CharEncoder* encoder(JNIEnv* env, jobject self) {
    CharEncoder* e = gni::get<CharEncoder>(env, self);
    if (e == nullptr) throw Error("CharWriter is closed");
    return e;
}

void writeJavaString(JNIEnv* env, jobject self, jstring s, bool line) {
    if (s == nullptr) throw Error("null string", "java/lang/NullPointerException");
    std::u16string u(env->GetStringLength(s), 0);
    env->GetStringRegion(s, 0, u.size(), reinterpret_cast<jchar*>(u.data()));
    if (line) u += u'\n';
    encoder(env, self)->units(u.data(), u.size());
}

std::string trim(const std::string& s) {
    size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
    return b == std::string::npos ? std::string() : s.substr(b, e - b + 1);
}

// [section] lines, key = value lines, ; or # comments. Keys before any section are in section "".
class IniFile : public gni::Object {
public:
    explicit IniFile(const std::string& text) {
        std::istringstream in(text);
        std::string line, section;
        while (std::getline(in, line)) {
            line = trim(line);
            if (line.empty() || line[0] == ';' || line[0] == '#') continue;
            if (line[0] == '[' && line.back() == ']') {
                section = trim(line.substr(1, line.size() - 2));
                continue;
            }
            size_t eq = line.find('=');
            if (eq == std::string::npos) continue;
            std::string value = trim(line.substr(eq + 1));
            if (value.size() >= 2 && value[0] == '"' && value.back() == '"') value = value.substr(1, value.size() - 2);
            values[section][trim(line.substr(0, eq))] = value;
        }
    }
    const std::string* find(JNIEnv* env, jstring key, jstring section) const {
        auto s = values.find(gni::toString(env, section));
        if (s == values.end()) return nullptr;
        auto v = s->second.find(gni::toString(env, key));
        return v == s->second.end() ? nullptr : &v->second;
    }

private:
    std::map<std::string, std::map<std::string, std::string>> values;
};

const IniFile* ini(JNIEnv* env, jobject self) {
    const IniFile* f = gni::get<IniFile>(env, self);
    if (f == nullptr) throw Error("IniFileReader is closed", "java/lang/IllegalStateException");
    return f;
}

class IniWriter : public gni::Object {
public:
    IniWriter(Writer* w, bool owns) : w(w), owns(owns) {}
    ~IniWriter() { if (owns) delete w; }
    bool add(const std::string& key, const std::string& value) {
        try {
            std::string text;
            if (!section.empty()) text = "[" + section + "]\n", section.clear();
            text += key + "=" + value + "\n";
            w->write(text.data(), text.size());
            return true;
        } catch (const Error&) {
            return false;
        }
    }
    Writer* w;
    bool owns;
    std::string section;  // written before the next value
};

IniWriter* iniWriter(JNIEnv* env, jobject self) {
    IniWriter* w = gni::get<IniWriter>(env, self);
    if (w == nullptr) throw Error("IniFileWriter is closed", "java/lang/IllegalStateException");
    return w;
}

// The byte stream under a FromByteReader/ToByteWriter (its field br or bw).
jobject streamField(JNIEnv* env, jobject self, const char* cls, const char* field, const char* sig) {
    jclass c = env->FindClass(cls);
    return env->GetObjectField(self, env->GetFieldID(c, field, sig));
}

// Objects in natural form: a tag byte, then the value.
enum Tag { Null, Boolean, Integer, Long, Double, String, Bytes };

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_CharsetCharReader_init(JNIEnv* env, jobject self, jint charset, jobject br) {
    guard(env, [&] { gni::setObject(env, self, new CharDecoder(charset, reader(env, br))); });
}

JNIEXPORT void JNICALL Java_exa_io2_CharsetCharWriter_init(JNIEnv* env, jobject self, jint charset, jobject bw) {
    guard(env, [&] { gni::setObject(env, self, new CharEncoder(charset, writer(env, bw))); });
}

JNIEXPORT jint JNICALL Java_exa_io2_CharReader_readChar(JNIEnv* env, jobject self) {
    return guard(env, [&] { return jint(decoder(env, self)->next()); });
}

JNIEXPORT jint JNICALL Java_exa_io2_CharReader_readChars(JNIEnv* env, jobject self, jcharArray tab, jint off, jint len) {
    return guard(env, [&]() -> jint {
        CharDecoder* d = decoder(env, self);
        std::u16string s;
        for (int c; jint(s.size()) < len && (c = d->next()) >= 0;) s += char16_t(c);
        env->SetCharArrayRegion(tab, off, s.size(), reinterpret_cast<const jchar*>(s.data()));
        return s.empty() && len > 0 ? -1 : jint(s.size());
    });
}

JNIEXPORT jstring JNICALL Java_exa_io2_CharReader_readString(JNIEnv* env, jobject self, jint maxChars) {
    return guard(env, [&]() -> jstring {
        CharDecoder* d = decoder(env, self);
        std::u16string s;
        for (int c; (maxChars < 0 || jint(s.size()) < maxChars) && (c = d->next()) >= 0;) s += char16_t(c);
        return env->NewString(reinterpret_cast<const jchar*>(s.data()), s.size());
    });
}

// A line without its end (\n or \r\n); null at the end of the stream.
JNIEXPORT jstring JNICALL Java_exa_io2_CharReader_readLine(JNIEnv* env, jobject self, jint maxChars) {
    return guard(env, [&]() -> jstring {
        CharDecoder* d = decoder(env, self);
        std::u16string s;
        int c = 0;
        while ((maxChars < 0 || jint(s.size()) < maxChars) && (c = d->next()) >= 0 && c != '\n') s += char16_t(c);
        if (c < 0 && s.empty()) return nullptr;
        if (!s.empty() && s.back() == u'\r') s.pop_back();
        return env->NewString(reinterpret_cast<const jchar*>(s.data()), s.size());
    });
}

JNIEXPORT void JNICALL Java_exa_io2_CharWriter_writeChar(JNIEnv* env, jobject self, jchar c) {
    guard(env, [&] { char16_t u = c; encoder(env, self)->units(&u, 1); });
}

JNIEXPORT void JNICALL Java_exa_io2_CharWriter_writeChars(JNIEnv* env, jobject self, jcharArray tab, jint off, jint len) {
    guard(env, [&] {
        std::u16string u(std::max(len, 0), 0);
        env->GetCharArrayRegion(tab, off, len, reinterpret_cast<jchar*>(u.data()));
        checkJava(env);
        encoder(env, self)->units(u.data(), u.size());
    });
}

JNIEXPORT void JNICALL Java_exa_io2_CharWriter_writeString(JNIEnv* env, jobject self, jstring s) {
    guard(env, [&] { writeJavaString(env, self, s, false); });
}

JNIEXPORT void JNICALL Java_exa_io2_CharWriter_writeLine(JNIEnv* env, jobject self, jstring s) {
    guard(env, [&] { writeJavaString(env, self, s, true); });
}

JNIEXPORT void JNICALL Java_exa_io2_CharWriter_writeUTF8(JNIEnv* env, jobject self, jbyteArray utf8) {
    guard(env, [&] {
        std::vector<char> b = gni::toBytes(env, utf8);
        encoder(env, self)->utf8(b.data(), b.size());
    });
}

// UTF-16 code units, little-endian.
JNIEXPORT void JNICALL Java_exa_io2_CharWriter_writeUCS2(JNIEnv* env, jobject self, jbyteArray ucs2) {
    guard(env, [&] {
        std::vector<char> b = gni::toBytes(env, ucs2);
        std::u16string u(b.size() / 2, 0);
        for (size_t i = 0; i < u.size(); i++) u[i] = char16_t(uint8_t(b[2 * i]) | uint8_t(b[2 * i + 1]) << 8);
        encoder(env, self)->units(u.data(), u.size());
    });
}

JNIEXPORT void JNICALL Java_exa_io2_IniFileReader_init(JNIEnv* env, jobject self, jstring file) {
    guard(env, [&] {
        std::string path = gni::toString(env, file);
        std::ifstream in(path, std::ios::binary);
        if (!in) throw Error("cannot read INI file " + path + ": " + strerror(errno), "java/lang/IllegalArgumentException");
        std::ostringstream text;
        text << in.rdbuf();
        gni::setObject(env, self, new IniFile(text.str()));
    });
}

JNIEXPORT void JNICALL Java_exa_io2_IniFileReader_initFromReader(JNIEnv* env, jobject self, jobject br) {
    guard(env, [&] {
        Reader* r = reader(env, br);
        std::string text;
        char chunk[65536];
        for (size_t k; (k = r->readSome(chunk, sizeof chunk)) > 0;) text.append(chunk, k);
        gni::setObject(env, self, new IniFile(text));
    });
}

JNIEXPORT jstring JNICALL Java_exa_io2_IniFileReader_getStringValue(JNIEnv* env, jobject self, jstring key, jstring section) {
    return guard(env, [&]() -> jstring {
        const std::string* v = ini(env, self)->find(env, key, section);
        return v ? gni::toJava(env, *v) : nullptr;
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_IniFileReader_getIntegerValue(JNIEnv* env, jobject self, jstring key, jstring section) {
    return guard(env, [&]() -> jlong {
        const std::string* v = ini(env, self)->find(env, key, section);
        return v ? strtoll(v->c_str(), nullptr, 0) : 0;
    });
}

JNIEXPORT jfloat JNICALL Java_exa_io2_IniFileReader_getFloatValue(JNIEnv* env, jobject self, jstring key, jstring section) {
    return guard(env, [&]() -> jfloat {
        const std::string* v = ini(env, self)->find(env, key, section);
        return v ? strtof(v->c_str(), nullptr) : 0;
    });
}

JNIEXPORT void JNICALL Java_exa_io2_IniFileWriter_init(JNIEnv* env, jobject self, jstring file) {
    guard(env, [&] {
        try {
            gni::setObject(env, self, new IniWriter(new FileWriter(gni::toString(env, file), Write | Create | Reset, -1), true));
        } catch (const Error& e) {
            throw Error(e.what(), "java/lang/IllegalArgumentException");
        }
    });
}

JNIEXPORT void JNICALL Java_exa_io2_IniFileWriter_initFromWriter(JNIEnv* env, jobject self, jobject bw) {
    guard(env, [&] { gni::setObject(env, self, new IniWriter(writer(env, bw), false)); });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_IniFileWriter_startSection(JNIEnv* env, jobject self, jstring name) {
    return guard(env, [&] { iniWriter(env, self)->section = gni::toString(env, name); return jboolean(true); });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_IniFileWriter_addStringValue(JNIEnv* env, jobject self, jstring key, jstring value) {
    return guard(env, [&] { return jboolean(iniWriter(env, self)->add(gni::toString(env, key), gni::toString(env, value))); });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_IniFileWriter_addIntegerValue(JNIEnv* env, jobject self, jstring key, jlong value) {
    return guard(env, [&] { return jboolean(iniWriter(env, self)->add(gni::toString(env, key), std::to_string(value))); });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_IniFileWriter_addFloatValue(JNIEnv* env, jobject self, jstring key, jfloat value) {
    return guard(env, [&] {
        char text[32];
        snprintf(text, sizeof text, "%.9g", double(value));
        return jboolean(iniWriter(env, self)->add(gni::toString(env, key), text));
    });
}

JNIEXPORT void JNICALL Java_exa_io2_IniFileWriter_flush(JNIEnv* env, jobject self) {
    guard(env, [&] { iniWriter(env, self)->w->flush(true); });
}

JNIEXPORT void JNICALL Java_exa_io2_ObjectWriter_writeObject(JNIEnv* env, jobject self, jobject o) {
    guard(env, [&] {
        Writer* w = writer(env, streamField(env, self, "exa/io2/ToByteWriter", "bw", "Lexa/io2/ByteWriter;"));
        auto is = [&](const char* c) { return env->IsInstanceOf(o, env->FindClass(c)); };
        auto get = [&](const char* c, const char* m, const char* sig) { return env->GetMethodID(env->FindClass(c), m, sig); };
        if (o == nullptr) {
            w->put<int8_t>(Null, LE);
        } else if (is("java/lang/Boolean")) {
            w->put<int8_t>(Boolean, LE);
            w->put<int8_t>(env->CallBooleanMethod(o, get("java/lang/Boolean", "booleanValue", "()Z")), LE);
        } else if (is("java/lang/Integer")) {
            w->put<int8_t>(Integer, LE);
            w->putRef(zigzag(env->CallIntMethod(o, get("java/lang/Integer", "intValue", "()I"))));
        } else if (is("java/lang/Long")) {
            w->put<int8_t>(Long, LE);
            w->putRef(zigzag(env->CallLongMethod(o, get("java/lang/Long", "longValue", "()J"))));
        } else if (is("java/lang/Double")) {
            w->put<int8_t>(Double, LE);
            w->put<double>(env->CallDoubleMethod(o, get("java/lang/Double", "doubleValue", "()D")), LE);
        } else if (is("java/lang/String")) {
            std::string s = gni::toString(env, static_cast<jstring>(o));
            w->put<int8_t>(String, LE);
            w->putRef(s.size());
            w->write(s.data(), s.size());
        } else if (is("[B")) {
            std::vector<char> b = gni::toBytes(env, static_cast<jbyteArray>(o));
            w->put<int8_t>(Bytes, LE);
            w->putRef(b.size());
            w->write(b.data(), b.size());
        } else {
            throw Error("cannot write objects of this class in natural form");
        }
    });
}

JNIEXPORT jobject JNICALL Java_exa_io2_ObjectReader_readObject(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jobject {
        Reader* r = reader(env, streamField(env, self, "exa/io2/FromByteReader", "br", "Lexa/io2/ByteReader;"));
        auto box = [&](const char* c, const char* sig, auto v) {
            jclass k = env->FindClass(c);
            return env->CallStaticObjectMethod(k, env->GetStaticMethodID(k, "valueOf", sig), v);
        };
        int8_t tag = r->get<int8_t>(LE);
        switch (tag) {
        case Null: return nullptr;
        case Boolean: return box("java/lang/Boolean", "(Z)Ljava/lang/Boolean;", jboolean(r->get<int8_t>(LE) != 0));
        case Integer: return box("java/lang/Integer", "(I)Ljava/lang/Integer;", jint(unzigzag(r->getRef())));
        case Long: return box("java/lang/Long", "(J)Ljava/lang/Long;", jlong(unzigzag(r->getRef())));
        case Double: return box("java/lang/Double", "(D)Ljava/lang/Double;", r->get<double>(LE));
        case String:
        case Bytes: {
            uint64_t n = r->getRef();
            if (n > 0x7fffffff) break;
            std::string b(n, 0);
            r->readFully(b.data(), n);
            return tag == String ? static_cast<jobject>(gni::toJava(env, b)) : gni::toJava(env, b.data(), n);
        }
        }
        throw Error("invalid object tag");
    });
}

}  // extern "C"
