// ostools.UserACL: the tokens of users and groups, and the local accounts.
#include "gni.h"
#include "tokens.h"
#include "com_dalvaza_ostools_UserACL.h"

#include <grp.h>
#include <mutex>
#include <pwd.h>
#include <unistd.h>

namespace {

std::mutex entriesMutex;  // getpwent and getgrent walk one shared position

jobjectArray toJava(JNIEnv* env, const std::vector<std::string>& strings) {
    jobjectArray result = env->NewObjectArray(strings.size(), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < strings.size(); i++) env->SetObjectArrayElement(result, i, gni::toJava(env, strings[i]));
    return result;
}

bool user(JNIEnv* env, jstring username, struct passwd& pw, std::vector<char>& buffer) {
    std::string name = gni::toString(env, username);
    struct passwd* found = nullptr;
    buffer.resize(16384);
    if (getpwnam_r(name.c_str(), &pw, buffer.data(), buffer.size(), &found) != 0 || found == nullptr) {
        gni::throwJava(env, "java/util/NoSuchElementException", "no user " + name);
        return false;
    }
    return true;
}

}  // namespace

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_UserACL_getUser(JNIEnv* env, jclass, jstring username) {
    struct passwd pw;
    std::vector<char> buffer;
    return user(env, username, pw, buffer) ? gni::toJava(env, ostools::userToken(pw.pw_uid)) : nullptr;
}

// The groups of the user, its primary group first.
JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_UserACL_getGroups(JNIEnv* env, jclass, jstring username) {
    struct passwd pw;
    std::vector<char> buffer;
    if (!user(env, username, pw, buffer)) return nullptr;
    int n = 64;
    std::vector<gid_t> groups(n);
    while (getgrouplist(pw.pw_name, pw.pw_gid, groups.data(), &n) < 0) groups.resize(n);
    std::vector<std::string> tokens;
    for (int i = 0; i < n; i++) tokens.push_back(ostools::groupToken(groups[i]));
    return toJava(env, tokens);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_UserACL_getGroupByName(JNIEnv* env, jclass, jstring jname) {
    std::string name = gni::toString(env, jname);
    struct group gr, *found = nullptr;
    std::vector<char> buffer(65536);
    if (getgrnam_r(name.c_str(), &gr, buffer.data(), buffer.size(), &found) != 0 || found == nullptr) {
        gni::throwJava(env, "java/util/NoSuchElementException", "no group " + name);
        return nullptr;
    }
    return gni::toJava(env, ostools::groupToken(gr.gr_gid));
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_UserACL_getCurrentUser(JNIEnv* env, jclass) {
    return gni::toJava(env, ostools::userToken(geteuid()));
}

// The effective group of this process, then its supplementary groups.
JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_UserACL_getCurrentGroups(JNIEnv* env, jclass) {
    std::vector<gid_t> groups(getgroups(0, nullptr) + 1);
    int n = getgroups(groups.size(), groups.data());
    if (n < 0) {
        gni::throwJava(env, "java/io/IOException", "getgroups failed");
        return nullptr;
    }
    std::vector<std::string> tokens(1, ostools::groupToken(getegid()));
    for (int i = 0; i < n; i++) {
        if (groups[i] != getegid()) tokens.push_back(ostools::groupToken(groups[i]));
    }
    return toJava(env, tokens);
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_UserACL_getLocalUserNames(JNIEnv* env, jclass) {
    std::vector<std::string> names;
    std::lock_guard<std::mutex> lock(entriesMutex);
    setpwent();
    while (struct passwd* pw = getpwent()) names.push_back(pw->pw_name);
    endpwent();
    return toJava(env, names);
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_UserACL_getLocalGroupNames(JNIEnv* env, jclass) {
    std::vector<std::string> names;
    std::lock_guard<std::mutex> lock(entriesMutex);
    setgrent();
    while (struct group* gr = getgrent()) names.push_back(gr->gr_name);
    endgrent();
    return toJava(env, names);
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_UserACL_isCurrentUserAdmin(JNIEnv*, jclass) {
    return geteuid() == 0;
}
