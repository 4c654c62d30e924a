// ostools.windows.Impersonate: LogonUser tokens, impersonation, their environment and profile,
// processes started as the user, privileges of the process token.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_Impersonate.h"

#include <userenv.h>

using namespace wjni;

namespace {

struct Logon {
    HANDLE token = nullptr;
    bool impersonated = false;
};

Logon* logged(JNIEnv* env, jobject self) {
    Logon* l = get<Logon>(env, self);
    if (l == nullptr || l->token == nullptr) {
        throwJava(env, "java/lang/IllegalArgumentException", "not logged on");
        return nullptr;
    }
    return l;
}

// LOGON32_LOGON_* of the Java constants 0..6.
const DWORD LOGON_TYPES[] = {LOGON32_LOGON_BATCH, LOGON32_LOGON_INTERACTIVE, LOGON32_LOGON_NETWORK,
                             LOGON32_LOGON_NETWORK_CLEARTEXT, LOGON32_LOGON_NEW_CREDENTIALS,
                             LOGON32_LOGON_SERVICE, LOGON32_LOGON_UNLOCK};

// "DOMAIN\user" split into its user and domain (null when absent).
void splitUser(const std::wstring& account, std::wstring& user, std::wstring& domain, bool& hasDomain) {
    size_t p = account.find(L'\\');
    hasDomain = p != std::wstring::npos;
    user = hasDomain ? account.substr(p + 1) : account;
    domain = hasDomain ? account.substr(0, p) : std::wstring();
}

jobject fileDescriptor(JNIEnv* env, HANDLE handle) {
    jclass c = env->FindClass("java/io/FileDescriptor");
    jobject fd = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    if (fd != nullptr) env->SetLongField(fd, env->GetFieldID(c, "handle", "J"), (jlong)(intptr_t)handle);
    return fd;
}

}  // namespace

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_windows_Impersonate_execWithLogon(
        JNIEnv* env, jclass, jstring username, jstring password, jobjectArray args, jobjectArray environment) {
    std::wstring user, domain;
    bool hasDomain;
    splitUser(wstr(env, username), user, domain, hasDomain);
    std::wstring pass = wstr(env, password);
    std::wstring line = commandLine(wstrings(env, args));
    std::vector<wchar_t> block = environmentBlock(env, environment);
    STARTUPINFOW si = {};
    si.cb = sizeof(si);
    PROCESS_INFORMATION pi;
    if (!CreateProcessWithLogonW(user.c_str(), hasDomain ? domain.c_str() : nullptr, pass.c_str(), LOGON_WITH_PROFILE,
                                 nullptr, &line[0], CREATE_UNICODE_ENVIRONMENT | CREATE_NO_WINDOW,
                                 block.empty() ? nullptr : block.data(), nullptr, &si, &pi)) {
        throwError(env, "java/io/IOException", "CreateProcessWithLogon");
        return -1;
    }
    CloseHandle(pi.hThread);
    WaitForSingleObject(pi.hProcess, INFINITE);
    DWORD code = 0;
    GetExitCodeProcess(pi.hProcess, &code);
    CloseHandle(pi.hProcess);
    return (jint)code;
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_Impersonate_initialize(JNIEnv* env, jobject self) {
    set(env, self, new Logon());
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_Impersonate_close(JNIEnv* env, jobject self) {
    Logon* l = get<Logon>(env, self);
    if (l != nullptr) {
        if (l->impersonated) RevertToSelf();
        if (l->token != nullptr) CloseHandle(l->token);
        delete l;
        set(env, self, nullptr);
    }
    jclass c = env->GetObjectClass(self);
    env->SetBooleanField(self, env->GetFieldID(c, "closed", "Z"), JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_Impersonate_logon(
        JNIEnv* env, jobject self, jstring username, jstring password, jstring domain, jint style) {
    Logon* l = get<Logon>(env, self);
    if (l == nullptr || style < 0 || style > 6) {
        throwJava(env, "java/lang/IllegalArgumentException", "invalid logon style " + std::to_string(style));
        return;
    }
    if (l->token != nullptr) {
        throwJava(env, "java/lang/IllegalArgumentException", "already logged on");
        return;
    }
    std::wstring user, d, pass = wstr(env, password);
    bool hasDomain;
    splitUser(wstr(env, username), user, d, hasDomain);
    if (domain != nullptr) d = wstr(env, domain);
    if (!LogonUserW(user.c_str(), (hasDomain || domain != nullptr) ? d.c_str() : L".", pass.c_str(), LOGON_TYPES[style],
                    LOGON32_PROVIDER_DEFAULT, &l->token)) {
        l->token = nullptr;
        throwError(env, "java/io/IOException", "LogonUser " + narrow(user));
    }
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_Impersonate_logoff(JNIEnv* env, jobject self) {
    Logon* l = logged(env, self);
    if (l == nullptr) return;
    if (l->impersonated) RevertToSelf();
    l->impersonated = false;
    CloseHandle(l->token);
    l->token = nullptr;
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_Impersonate_impersonate(JNIEnv* env, jobject self) {
    Logon* l = logged(env, self);
    if (l == nullptr) return;
    if (!ImpersonateLoggedOnUser(l->token)) {
        throwError(env, "java/lang/IllegalStateException", "ImpersonateLoggedOnUser");
        return;
    }
    l->impersonated = true;
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_Impersonate_revert(JNIEnv* env, jobject self) {
    Logon* l = get<Logon>(env, self);
    if (l != nullptr && l->impersonated) {
        RevertToSelf();
        l->impersonated = false;
    }
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_windows_Impersonate_isImpersonated(JNIEnv* env, jobject self) {
    Logon* l = get<Logon>(env, self);
    return l != nullptr && l->impersonated;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_windows_Impersonate_isLogged(JNIEnv* env, jobject self) {
    Logon* l = get<Logon>(env, self);
    return l != nullptr && l->token != nullptr;
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_windows_Impersonate_getEnvironment(
        JNIEnv* env, jobject self, jboolean inherit) {
    Logon* l = logged(env, self);
    if (l == nullptr) return nullptr;
    LPVOID block;
    if (!CreateEnvironmentBlock(&block, l->token, inherit)) {
        throwError(env, "java/io/IOException", "CreateEnvironmentBlock");
        return nullptr;
    }
    std::vector<std::wstring> vars;
    for (const wchar_t* p = (const wchar_t*)block; *p != 0; p += wcslen(p) + 1) vars.push_back(p);
    DestroyEnvironmentBlock(block);
    return toJava(env, vars);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_windows_Impersonate_getUserProfileDirectory(JNIEnv* env, jobject self) {
    Logon* l = logged(env, self);
    if (l == nullptr) return nullptr;
    DWORD size = 0;
    GetUserProfileDirectoryW(l->token, nullptr, &size);
    std::vector<wchar_t> dir(size + 1);
    if (!GetUserProfileDirectoryW(l->token, dir.data(), &size)) {
        throwError(env, "java/io/IOException", "GetUserProfileDirectory");
        return nullptr;
    }
    return toJava(env, dir.data());
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_windows_Impersonate_enable(JNIEnv* env, jclass, jstring name) {
    std::wstring privilege = wstr(env, name);
    TOKEN_PRIVILEGES tp = {};
    tp.PrivilegeCount = 1;
    tp.Privileges[0].Attributes = SE_PRIVILEGE_ENABLED;
    if (!LookupPrivilegeValueW(nullptr, privilege.c_str(), &tp.Privileges[0].Luid)) {
        throwJava(env, "java/util/NoSuchElementException", "unknown privilege " + narrow(privilege));
        return JNI_FALSE;
    }
    HANDLE token;
    if (!OpenProcessToken(GetCurrentProcess(), TOKEN_ADJUST_PRIVILEGES | TOKEN_QUERY, &token)) {
        throwError(env, "java/io/IOException", "OpenProcessToken");
        return JNI_FALSE;
    }
    BOOL done = AdjustTokenPrivileges(token, FALSE, &tp, sizeof(tp), nullptr, nullptr);
    DWORD error = GetLastError();
    CloseHandle(token);
    if (!done) {
        throwError(env, "java/io/IOException", "AdjustTokenPrivileges", error);
        return JNI_FALSE;
    }
    return error != ERROR_NOT_ALL_ASSIGNED;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_windows_Impersonate_isEnabled(JNIEnv* env, jclass, jstring name) {
    std::wstring privilege = wstr(env, name);
    LUID luid;
    if (!LookupPrivilegeValueW(nullptr, privilege.c_str(), &luid)) {
        throwJava(env, "java/util/NoSuchElementException", "unknown privilege " + narrow(privilege));
        return JNI_FALSE;
    }
    HANDLE token;
    if (!OpenProcessToken(GetCurrentProcess(), TOKEN_QUERY, &token)) return JNI_FALSE;
    std::vector<char> info = tokenInformation(token, TokenPrivileges);
    CloseHandle(token);
    if (info.empty()) return JNI_FALSE;
    TOKEN_PRIVILEGES* tp = reinterpret_cast<TOKEN_PRIVILEGES*>(info.data());
    for (DWORD i = 0; i < tp->PrivilegeCount; i++) {
        const LUID& l = tp->Privileges[i].Luid;
        if (l.LowPart == luid.LowPart && l.HighPart == luid.HighPart) {
            return (tp->Privileges[i].Attributes & SE_PRIVILEGE_ENABLED) != 0;
        }
    }
    return JNI_FALSE;
}

// The process runs as the logged-on user with pipes for stdin, stdout and stderr, returned as
// an ostools.Process whose fds are the parent's ends and whose __gni_user_data is the process handle.
JNIEXPORT jobject JNICALL Java_com_dalvaza_ostools_windows_Impersonate_exec(
        JNIEnv* env, jobject self, jobjectArray args, jobjectArray environment) {
    Logon* l = logged(env, self);
    if (l == nullptr) return nullptr;
    if (args == nullptr || env->GetArrayLength(args) == 0) {
        throwJava(env, "java/lang/IllegalArgumentException", "no command");
        return nullptr;
    }
    std::wstring line = commandLine(wstrings(env, args));
    std::vector<wchar_t> block = environmentBlock(env, environment);
    SECURITY_ATTRIBUTES sa = {sizeof(sa), nullptr, TRUE};
    HANDLE child[3] = {}, parent[3] = {};
    bool piped = true;
    for (int i = 0; i < 3 && piped; i++) {
        HANDLE r, w;
        piped = CreatePipe(&r, &w, &sa, 0);
        if (!piped) break;
        child[i] = i == 0 ? r : w;
        parent[i] = i == 0 ? w : r;
        SetHandleInformation(parent[i], HANDLE_FLAG_INHERIT, 0);
    }
    STARTUPINFOW si = {};
    si.cb = sizeof(si);
    si.dwFlags = STARTF_USESTDHANDLES;
    si.hStdInput = child[0];
    si.hStdOutput = child[1];
    si.hStdError = child[2];
    PROCESS_INFORMATION pi;
    bool started = piped && CreateProcessAsUserW(l->token, nullptr, &line[0], nullptr, nullptr, TRUE,
                                                 CREATE_UNICODE_ENVIRONMENT | CREATE_NO_WINDOW,
                                                 block.empty() ? nullptr : block.data(), nullptr, &si, &pi);
    DWORD error = GetLastError();
    for (int i = 0; i < 3; i++) {
        if (child[i] != nullptr) CloseHandle(child[i]);
        if (!started && parent[i] != nullptr) CloseHandle(parent[i]);
    }
    if (!started) {
        throwError(env, "java/io/IOException", "CreateProcessAsUser", error);
        return nullptr;
    }
    CloseHandle(pi.hThread);
    jclass c = env->FindClass("com/dalvaza/ostools/Process");
    jobject process = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    jclass fdClass = env->FindClass("java/io/FileDescriptor");
    jobjectArray fds = env->NewObjectArray(3, fdClass, nullptr);
    for (int i = 0; fds != nullptr && i < 3; i++) env->SetObjectArrayElement(fds, i, fileDescriptor(env, parent[i]));
    if (process == nullptr || fds == nullptr) return nullptr;
    env->SetObjectField(process, env->GetFieldID(c, "fds", "[Ljava/io/FileDescriptor;"), fds);
    set(env, process, pi.hProcess);
    return process;
}
