// Native of XMLNsDetector: reads the head of an XML document (UTF-8) past its declaration, processing
// instructions, comments and document type, to the start tag of the root element, and sets ns to the
// namespace that the tag binds to the root's prefix and node to its local name.
#include "mimedb.h"
#include "com_dalvaza_mimedetect_XMLNsDetector.h"

#include <cctype>
#include <cstring>
#include <map>

using namespace mimedetect;

namespace {

struct Scanner {
    const std::string& s;
    size_t i = 0;

    bool at(const char* t) const { return s.compare(i, strlen(t), t) == 0; }
    bool end() const { return i >= s.size(); }
    void skipSpace() { while (!end() && isspace(static_cast<unsigned char>(s[i]))) i++; }
    // Moves past the next t; an error if the head ends before.
    void skipPast(const char* t) {
        size_t at = s.find(t, i);
        if (at == std::string::npos) throw Error("truncated XML head, no root element");
        i = at + strlen(t);
    }
    // A document type declaration, with its internal subset and quoted strings.
    void skipDoctype() {
        int depth = 0;
        char quote = 0;
        for (; !end(); i++) {
            char c = s[i];
            if (quote) { if (c == quote) quote = 0; }
            else if (c == '"' || c == '\'') quote = c;
            else if (c == '[') depth++;
            else if (c == ']') depth--;
            else if (c == '>' && depth == 0) { i++; return; }
        }
        throw Error("truncated XML head, no root element");
    }
    std::string name() {
        size_t start = i;
        while (!end() && !isspace(static_cast<unsigned char>(s[i])) && !strchr("/>=", s[i])) i++;
        return s.substr(start, i - start);
    }
};

std::string unescape(const std::string& v) {
    static const std::map<std::string, char> entities = {{"amp", '&'}, {"lt", '<'}, {"gt", '>'}, {"quot", '"'}, {"apos", '\''}};
    std::string r;
    for (size_t i = 0; i < v.size(); i++) {
        size_t semi = v.find(';', i);
        auto it = v[i] == '&' && semi != std::string::npos ? entities.find(v.substr(i + 1, semi - i - 1)) : entities.end();
        if (it == entities.end()) { r += v[i]; continue; }
        r += it->second;
        i = semi;
    }
    return r;
}

void detect(const std::string& head, std::string* ns, std::string* node) {
    Scanner sc{head};
    if (sc.at("\xEF\xBB\xBF")) sc.i = 3;
    for (;;) {
        sc.skipSpace();
        if (sc.at("<?")) sc.skipPast("?>");
        else if (sc.at("<!--")) sc.skipPast("-->");
        else if (sc.at("<!DOCTYPE")) sc.skipDoctype();
        else if (sc.at("<") && sc.i + 1 < head.size() &&
                 (isalpha(static_cast<unsigned char>(head[sc.i + 1])) || strchr("_:", head[sc.i + 1]) || (head[sc.i + 1] & 0x80))) break;
        else throw Error("not XML: no root element");
    }
    sc.i++;
    std::string qname = sc.name();
    size_t colon = qname.find(':');
    std::string prefix = colon == std::string::npos ? "" : qname.substr(0, colon);
    *node = colon == std::string::npos ? qname : qname.substr(colon + 1);
    std::map<std::string, std::string> bindings;
    for (;;) {
        sc.skipSpace();
        if (sc.end() || sc.at(">") || sc.at("/>")) break;
        std::string attr = sc.name();
        sc.skipSpace();
        if (attr.empty() || !sc.at("=")) throw Error("malformed start tag of root element '" + qname + "'");
        sc.i++;
        sc.skipSpace();
        if (sc.end() || (head[sc.i] != '"' && head[sc.i] != '\'')) throw Error("malformed attribute " + attr + " of root element '" + qname + "'");
        size_t close = head.find(head[sc.i], sc.i + 1);
        if (close == std::string::npos) break;
        std::string value = unescape(head.substr(sc.i + 1, close - sc.i - 1));
        sc.i = close + 1;
        if (attr == "xmlns") bindings[""] = value;
        else if (attr.compare(0, 6, "xmlns:") == 0) bindings[attr.substr(6)] = value;
    }
    auto it = bindings.find(prefix);
    if (it == bindings.end() || it->second.empty()) throw Error("no namespace for root element '" + qname + "'");
    *ns = it->second;
}

}  // namespace

extern "C" JNIEXPORT void JNICALL Java_com_dalvaza_mimedetect_XMLNsDetector_init(JNIEnv* env, jobject self, jbyteArray head) {
    guard(env, [&] {
        Bytes b = fromArray(env, head);
        std::string ns, node;
        detect(std::string(b.p, b.n), &ns, &node);
        setString(env, self, "ns", ns);
        setString(env, self, "node", node);
    });
}
