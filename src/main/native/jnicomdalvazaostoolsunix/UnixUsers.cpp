// ostools.unix.Unix: users, groups and the login check through PAM (Debian libpam0g-dev).
#include "gni.h"
#include "pam.h"
#include "com_dalvaza_ostools_unix_Unix.h"

#include <cstdlib>
#include <cstring>
#include <grp.h>
#include <pwd.h>
#include <security/pam_appl.h>
#include <unistd.h>

namespace ostoolsunix {

const char* const defaultService = "login";

namespace {

// Answers PAM's prompts: the password where the echo is off, the user name where it is on.
int converse(int n, const struct pam_message** messages, struct pam_response** responses, void* data) {
    const std::string* answers = static_cast<const std::string*>(data);
    struct pam_response* r = static_cast<struct pam_response*>(calloc(n, sizeof(struct pam_response)));
    if (r == nullptr) return PAM_BUF_ERR;
    for (int i = 0; i < n; i++) {
        int style = messages[i]->msg_style;
        if (style == PAM_PROMPT_ECHO_OFF) r[i].resp = strdup(answers[1].c_str());
        else if (style == PAM_PROMPT_ECHO_ON) r[i].resp = strdup(answers[0].c_str());
    }
    *responses = r;
    return PAM_SUCCESS;
}

}  // namespace

std::string authenticate(const std::string& user, const std::string& password, const std::string& service) {
    std::string answers[2] = {user, password};
    struct pam_conv conversation = {converse, answers};
    pam_handle_t* handle = nullptr;
    int status = pam_start(service.empty() ? defaultService : service.c_str(), user.c_str(), &conversation, &handle);
    if (status == PAM_SUCCESS) status = pam_authenticate(handle, PAM_SILENT);
    if (status == PAM_SUCCESS) status = pam_acct_mgmt(handle, PAM_SILENT);
    std::string error = status == PAM_SUCCESS ? "" : pam_strerror(handle, status);
    if (handle != nullptr) pam_end(handle, status);
    return error;
}

}  // namespace ostoolsunix

namespace {

void noSuchElement(JNIEnv* env, const std::string& what) {
    gni::throwJava(env, "java/util/NoSuchElementException", what);
}

}  // namespace

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_unix_Unix_getUserId(JNIEnv* env, jclass, jstring login) {
    std::string name = gni::toString(env, login);
    struct passwd pw, *found = nullptr;
    char buffer[16384];
    int error = getpwnam_r(name.c_str(), &pw, buffer, sizeof(buffer), &found);
    if (error != 0) gni::throwJava(env, "java/io/IOException", name + ": " + strerror(error));
    else if (found == nullptr) noSuchElement(env, "no user " + name);
    return found != nullptr ? (jint)pw.pw_uid : -1;
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_unix_Unix_getUserName(JNIEnv* env, jclass, jint uid) {
    struct passwd pw, *found = nullptr;
    char buffer[16384];
    if (getpwuid_r(uid, &pw, buffer, sizeof(buffer), &found) != 0 || found == nullptr) {
        noSuchElement(env, "no user " + std::to_string(uid));
        return nullptr;
    }
    return gni::toJava(env, pw.pw_name);
}

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_unix_Unix_getGroupId(JNIEnv* env, jclass, jstring groupname) {
    std::string name = gni::toString(env, groupname);
    struct group gr, *found = nullptr;
    char buffer[65536];
    if (getgrnam_r(name.c_str(), &gr, buffer, sizeof(buffer), &found) != 0 || found == nullptr) {
        noSuchElement(env, "no group " + name);
        return -1;
    }
    return gr.gr_gid;
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_unix_Unix_getGroupName(JNIEnv* env, jclass, jint gid) {
    struct group gr, *found = nullptr;
    char buffer[65536];
    if (getgrgid_r(gid, &gr, buffer, sizeof(buffer), &found) != 0 || found == nullptr) {
        noSuchElement(env, "no group " + std::to_string(gid));
        return nullptr;
    }
    return gni::toJava(env, gr.gr_name);
}

// Checks the password of login through PAM (service "login" when none is given; the domain has
// no meaning here) and returns the tokens of the user: "user:<uid>", then "group:<gid>" for each
// of its groups, the primary one first.
JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_unix_Unix_checkLogin(JNIEnv* env, jclass, jstring login,
                                                                           jstring password, jstring,
                                                                           jstring service) {
    std::string user = gni::toString(env, login);
    std::string error = ostoolsunix::authenticate(user, gni::toString(env, password), gni::toString(env, service));
    if (!error.empty()) {
        gni::throwJava(env, "java/io/IOException", "login refused for " + user + ": " + error);
        return nullptr;
    }
    struct passwd pw, *found = nullptr;
    char buffer[16384];
    if (getpwnam_r(user.c_str(), &pw, buffer, sizeof(buffer), &found) != 0 || found == nullptr) {
        gni::throwJava(env, "java/io/IOException", "no user " + user);
        return nullptr;
    }
    int n = 64;
    std::vector<gid_t> groups(n);
    while (getgrouplist(user.c_str(), pw.pw_gid, groups.data(), &n) < 0) groups.resize(n);
    groups.resize(n);
    jobjectArray tokens = env->NewObjectArray(n + 1, env->FindClass("java/lang/String"), nullptr);
    env->SetObjectArrayElement(tokens, 0, gni::toJava(env, "user:" + std::to_string(pw.pw_uid)));
    for (int i = 0; i < n; i++) {
        env->SetObjectArrayElement(tokens, i + 1, gni::toJava(env, "group:" + std::to_string(groups[i])));
    }
    return tokens;
}
