// The MIME database of com.dalvaza.mimedetect and the natives of MIMETools. The hierarchy, the
// aliases and the file name globs come from the shared MIME-info database (Debian shared-mime-info,
// /usr/share/mime); content detection from libmagic, charsets from uchardet.
#include "mimedb.h"
#include "../jniexaio2/io2.h"
#include "com_dalvaza_mimedetect_MIMETools.h"

#include <algorithm>
#include <fnmatch.h>
#include <fstream>
#include <magic.h>
#include <map>
#include <mutex>
#include <set>
#include <sstream>
#include <uchardet/uchardet.h>

namespace mimedetect {

namespace {

const char* const MIME_DIR = "/usr/share/mime";

struct Glob {
    int weight;
    std::string mime;
    std::string pattern;
    bool caseSensitive;
};

struct Database {
    std::map<std::string, std::string> aliases;
    std::multimap<std::string, std::string> parents;
    std::vector<Glob> globs;

    Database() {
        std::string a, b;
        std::ifstream aliasFile(std::string(MIME_DIR) + "/aliases");
        while (aliasFile >> a >> b) aliases[a] = b;
        std::ifstream subFile(std::string(MIME_DIR) + "/subclasses");
        while (subFile >> a >> b) parents.emplace(a, b);
        std::ifstream globFile(std::string(MIME_DIR) + "/globs2");
        std::string line;
        while (std::getline(globFile, line)) {
            if (line.empty() || line[0] == '#') continue;
            std::vector<std::string> f;
            std::stringstream ss(line);
            for (std::string s; std::getline(ss, s, ':');) f.push_back(s);
            if (f.size() < 3) continue;
            bool cs = f.size() > 3 && f[3].find("cs") != std::string::npos;
            globs.push_back({atoi(f[0].c_str()), f[1], f[2], cs});
        }
    }
};

const Database& db() {
    static Database d;
    return d;
}

std::string lower(std::string s) {
    std::transform(s.begin(), s.end(), s.begin(), [](unsigned char c) { return std::tolower(c); });
    return s;
}

// The direct parents of a MIME type, the implicit ones of the shared MIME-info rules included.
std::vector<std::string> parentsOf(const std::string& mime) {
    std::vector<std::string> r;
    auto range = db().parents.equal_range(mime);
    for (auto it = range.first; it != range.second; ++it) r.push_back(it->second);
    if (mime.compare(0, 5, "text/") == 0 && mime != "text/plain") r.push_back("text/plain");
    if (mime.compare(0, 6, "inode/") != 0 && mime != "application/octet-stream") r.push_back("application/octet-stream");
    return r;
}

// File type names of the MIME types; a type not listed takes that of its nearest ancestor.
const std::map<std::string, std::string> FILE_TYPES = {
    {"text/html", "HTML"}, {"application/xhtml+xml", "HTML"}, {"text/plain", "TEXT"},
    {"application/xml", "XML"}, {"text/xml", "XML"}, {"application/pdf", "PDF"},
    {"application/rtf", "RTF"}, {"text/rtf", "RTF"}, {"application/postscript", "POSTSCRIPT"},
    {"application/msword", "WORD"}, {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "WORD"},
    {"application/vnd.ms-excel", "EXCEL"}, {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "EXCEL"},
    {"application/vnd.ms-powerpoint", "POWERPOINT"},
    {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "POWERPOINT"},
    {"application/vnd.oasis.opendocument.text", "OPENDOCUMENT"},
    {"application/vnd.oasis.opendocument.spreadsheet", "OPENDOCUMENT"},
    {"application/vnd.oasis.opendocument.presentation", "OPENDOCUMENT"},
    {"message/rfc822", "EMAIL"}, {"application/zip", "ZIP"}, {"image", "IMAGE"}, {"audio", "AUDIO"},
    {"video", "VIDEO"},
};

std::mutex magicLock;

}  // namespace

Bytes fromArray(JNIEnv* env, jbyteArray a) {
    if (a == nullptr) throw Error("null buffer");
    Bytes b;
    b.copy = gni::toBytes(env, a);
    b.p = b.copy.data();
    b.n = b.copy.size();
    return b;
}

Bytes fromByteBuffer(JNIEnv* env, jobject buffer) {
    io2::Buffer* buf = buffer ? gni::get<io2::Buffer>(env, buffer) : nullptr;
    if (buf == nullptr) throw Error("null or destroyed buffer");
    Bytes b;
    b.p = buf->data();
    b.n = buf->length();
    return b;
}

std::string magicMime(const char* p, size_t n, std::string* charset) {
    static magic_t cookie = nullptr;
    std::lock_guard<std::mutex> lock(magicLock);
    if (cookie == nullptr) {
        magic_t c = magic_open(MAGIC_MIME);
        if (c == nullptr || magic_load(c, nullptr) != 0) {
            std::string message = c ? magic_error(c) : "magic_open failed";
            if (c) magic_close(c);
            throw Error("cannot load the magic database: " + message, "java/lang/IllegalStateException");
        }
        cookie = c;
    }
    const char* r = magic_buffer(cookie, p, n);
    std::string s = r ? r : "application/octet-stream";
    size_t semi = s.find(';');
    if (charset) {
        size_t eq = s.find("charset=");
        *charset = eq == std::string::npos ? "" : s.substr(eq + 8);
    }
    return semi == std::string::npos ? s : s.substr(0, semi);
}

std::string detectCharset(const char* p, size_t n) {
    uchardet_t u = uchardet_new();
    uchardet_handle_data(u, p, n);
    uchardet_data_end(u);
    std::string r = uchardet_get_charset(u);
    uchardet_delete(u);
    return r;
}

std::string canonical(const std::string& mime) {
    std::string m = lower(mime);
    auto it = db().aliases.find(m);
    return it == db().aliases.end() ? m : it->second;
}

bool isDerived(const std::string& mime, const std::string& parent) {
    std::string target = canonical(parent);
    std::vector<std::string> todo{canonical(mime)};
    std::set<std::string> seen;
    while (!todo.empty()) {
        std::string m = todo.back();
        todo.pop_back();
        if (m == target) return true;
        if (!seen.insert(m).second) continue;
        for (const std::string& p : parentsOf(m)) todo.push_back(canonical(p));
    }
    return false;
}

std::string filenameMime(const std::string& filename) {
    std::string name = filename.substr(filename.find_last_of('/') + 1);
    const Glob* best = nullptr;
    for (const Glob& g : db().globs) {
        if (fnmatch(g.pattern.c_str(), name.c_str(), g.caseSensitive ? 0 : FNM_CASEFOLD) != 0) continue;
        if (!best || g.weight > best->weight || (g.weight == best->weight && g.pattern.size() > best->pattern.size()))
            best = &g;
    }
    return best ? best->mime : "";
}

std::string fileType(const std::string& mime) {
    // breadth first, so that the nearest ancestor wins
    std::vector<std::string> level{canonical(mime)};
    std::set<std::string> seen;
    while (!level.empty()) {
        std::vector<std::string> next;
        for (const std::string& m : level) {
            auto it = FILE_TYPES.find(m);
            if (it == FILE_TYPES.end()) it = FILE_TYPES.find(m.substr(0, m.find('/')));
            if (it != FILE_TYPES.end()) return it->second;
            if (!seen.insert(m).second) continue;
            for (const std::string& p : parentsOf(m))
                if (p != "application/octet-stream") next.push_back(canonical(p));
        }
        level.swap(next);
    }
    return "";
}

void setString(JNIEnv* env, jobject self, const char* field, const std::string& value) {
    jclass c = env->GetObjectClass(self);
    jfieldID f = env->GetFieldID(c, field, "Ljava/lang/String;");
    env->DeleteLocalRef(c);
    if (f == nullptr) return;
    jstring s = value.empty() ? nullptr : gni::toJava(env, value);
    env->SetObjectField(self, f, s);
    if (s) env->DeleteLocalRef(s);
}

}  // namespace mimedetect

using namespace mimedetect;

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_dalvaza_mimedetect_MIMETools_mimeIsDerived(JNIEnv* env, jclass, jstring mime, jstring parent) {
    if (mime == nullptr || parent == nullptr) return false;
    return isDerived(gni::toString(env, mime), gni::toString(env, parent));
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_mimedetect_MIMETools_getFilenameMime(JNIEnv* env, jclass, jstring filename) {
    if (filename == nullptr) return nullptr;
    std::string m = filenameMime(gni::toString(env, filename));
    return m.empty() ? nullptr : gni::toJava(env, m);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_mimedetect_MIMETools_getFileTypeOfMime(JNIEnv* env, jclass, jstring mime) {
    return gni::toJava(env, mime == nullptr ? "" : fileType(gni::toString(env, mime)));
}

}
