// ostools.ACInfo: names and descriptions of the user and group tokens (passwd and group files).
#include "gni.h"
#include "tokens.h"
#include "com_dalvaza_ostools_ACInfo.h"

#include <cstdlib>
#include <grp.h>
#include <pwd.h>

namespace {

// Name (or, with description, the first field of the gecos) of a token; false if unknown.
bool lookup(const std::string& token, bool description, std::string& result) {
    if (token == "other") {
        result = description ? "Others" : "other";
        return true;
    }
    std::string::size_type colon = token.find(':');
    if (colon == std::string::npos || colon + 1 == token.size()) return false;
    std::string kind = token.substr(0, colon);
    char* end;
    unsigned long id = strtoul(token.c_str() + colon + 1, &end, 10);
    if (*end != 0) return false;
    std::vector<char> buffer(65536);
    if (kind == "user") {
        struct passwd pw, *found = nullptr;
        if (getpwuid_r(id, &pw, buffer.data(), buffer.size(), &found) != 0 || found == nullptr) return false;
        result = description ? std::string(pw.pw_gecos).substr(0, std::string(pw.pw_gecos).find(',')) : pw.pw_name;
        return true;
    }
    if (kind == "group") {
        struct group gr, *found = nullptr;
        if (getgrgid_r(id, &gr, buffer.data(), buffer.size(), &found) != 0 || found == nullptr) return false;
        result = gr.gr_name;
        return true;
    }
    return false;
}

jstring answer(JNIEnv* env, jstring identifier, bool description) {
    std::string token = gni::toString(env, identifier), result;
    if (!lookup(token, description, result)) {
        gni::throwJava(env, "java/util/NoSuchElementException", "unknown identifier " + token);
        return nullptr;
    }
    return gni::toJava(env, result);
}

}  // namespace

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_ACInfo_getName(JNIEnv* env, jclass, jstring identifier) {
    return answer(env, identifier, false);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_ACInfo_getDescription(JNIEnv* env, jclass, jstring identifier) {
    return answer(env, identifier, true);
}
