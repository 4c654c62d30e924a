// Helpers of the Windows libraries: UTF-16 strings and string arrays between Java and Win32,
// the C++ object kept in __gni_user_data, Java exceptions carrying the Win32 error text.
#ifndef WJNI_H
#define WJNI_H

#include <windows.h>
#include <jni.h>
#include <sddl.h>
#include <string>
#include <vector>

namespace wjni {

inline std::wstring wstr(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::wstring();
    const jchar* chars = env->GetStringChars(s, nullptr);
    std::wstring result(reinterpret_cast<const wchar_t*>(chars), env->GetStringLength(s));
    env->ReleaseStringChars(s, chars);
    return result;
}

// nullptr for a null Java string, else its characters (valid while the holder lives).
inline const wchar_t* orNull(jstring s, const std::wstring& holder) {
    return s == nullptr ? nullptr : holder.c_str();
}

inline jstring toJava(JNIEnv* env, const wchar_t* s) {
    if (s == nullptr) return nullptr;
    return env->NewString(reinterpret_cast<const jchar*>(s), (jsize)wcslen(s));
}

inline std::vector<std::wstring> wstrings(JNIEnv* env, jobjectArray a) {
    std::vector<std::wstring> result;
    if (a == nullptr) return result;
    jsize n = env->GetArrayLength(a);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring)env->GetObjectArrayElement(a, i);
        result.push_back(wstr(env, s));
        env->DeleteLocalRef(s);
    }
    return result;
}

inline jobjectArray toJava(JNIEnv* env, const std::vector<std::wstring>& v) {
    jclass c = env->FindClass("java/lang/String");
    jobjectArray a = env->NewObjectArray((jsize)v.size(), c, nullptr);
    for (size_t i = 0; a != nullptr && i < v.size(); i++) {
        jstring s = toJava(env, v[i].c_str());
        env->SetObjectArrayElement(a, (jsize)i, s);
        env->DeleteLocalRef(s);
    }
    return a;
}

inline std::string errorText(DWORD code) {
    char* text = nullptr;
    FormatMessageA(FORMAT_MESSAGE_ALLOCATE_BUFFER | FORMAT_MESSAGE_FROM_SYSTEM | FORMAT_MESSAGE_IGNORE_INSERTS,
                   nullptr, code, 0, (LPSTR)&text, 0, nullptr);
    std::string result = text != nullptr ? text : "";
    if (text != nullptr) LocalFree(text);
    while (!result.empty() && (result.back() == '\n' || result.back() == '\r')) result.pop_back();
    return result + " (" + std::to_string(code) + ")";
}

inline void throwJava(JNIEnv* env, const char* className, const std::string& message) {
    jclass c = env->FindClass(className);
    if (c != nullptr) env->ThrowNew(c, message.c_str());
}

// Throws className with "what: <text of the Win32 error code>".
inline void throwError(JNIEnv* env, const char* className, const std::string& what, DWORD code = GetLastError()) {
    throwJava(env, className, what + ": " + errorText(code));
}

inline jfieldID userData(JNIEnv* env) {
    static jfieldID field = nullptr;
    if (field == nullptr) {
        jclass c = env->FindClass("com/dalvaza/gni/GNIObject");
        field = env->GetFieldID(c, "__gni_user_data", "J");
    }
    return field;
}

template <class T>
T* get(JNIEnv* env, jobject self) {
    return reinterpret_cast<T*>(env->GetLongField(self, userData(env)));
}

inline void set(JNIEnv* env, jobject self, void* object) {
    env->SetLongField(self, userData(env), reinterpret_cast<jlong>(object));
}

// Command line of args, each quoted as CommandLineToArgvW reads it back.
inline std::wstring commandLine(const std::vector<std::wstring>& args) {
    std::wstring line;
    for (const std::wstring& arg : args) {
        if (!line.empty()) line += L' ';
        if (!arg.empty() && arg.find_first_of(L" \t\"") == std::wstring::npos) {
            line += arg;
            continue;
        }
        line += L'"';
        size_t slashes = 0;
        for (wchar_t c : arg) {
            if (c == L'\\') {
                slashes++;
            } else {
                line.append(c == L'"' ? 2 * slashes + 1 : slashes, L'\\');
                slashes = 0;
            }
            if (c != L'\\') line += c;
        }
        line.append(2 * slashes, L'\\');
        line += L'"';
    }
    return line;
}

// Environment block ("K=V\0...\0\0") of a Java String[]; empty when env is null (inherit).
inline std::vector<wchar_t> environmentBlock(JNIEnv* env, jobjectArray a) {
    std::vector<wchar_t> block;
    if (a == nullptr) return block;
    for (const std::wstring& s : wstrings(env, a)) {
        block.insert(block.end(), s.begin(), s.end());
        block.push_back(0);
    }
    block.push_back(0);
    if (block.size() == 1) block.push_back(0);
    return block;
}

inline std::string narrow(const std::wstring& s) {
    int n = WideCharToMultiByte(CP_UTF8, 0, s.c_str(), (int)s.size(), nullptr, 0, nullptr, nullptr);
    std::string result(n, 0);
    WideCharToMultiByte(CP_UTF8, 0, s.c_str(), (int)s.size(), &result[0], n, nullptr, nullptr);
    return result;
}

inline std::wstring sidString(PSID sid) {
    LPWSTR s = nullptr;
    if (!ConvertSidToStringSidW(sid, &s)) return std::wstring();
    std::wstring result(s);
    LocalFree(s);
    return result;
}

// The token information of a class (TokenUser, TokenGroups, ...), empty on failure.
inline std::vector<char> tokenInformation(HANDLE token, TOKEN_INFORMATION_CLASS kind) {
    DWORD size = 0;
    GetTokenInformation(token, kind, nullptr, 0, &size);
    std::vector<char> buffer(size);
    if (size == 0 || !GetTokenInformation(token, kind, buffer.data(), size, &size)) buffer.clear();
    return buffer;
}

// The SID of the token's user, then those of its groups.
inline std::vector<std::wstring> tokenSids(HANDLE token) {
    std::vector<std::wstring> sids;
    std::vector<char> user = tokenInformation(token, TokenUser);
    if (!user.empty()) sids.push_back(sidString(reinterpret_cast<TOKEN_USER*>(user.data())->User.Sid));
    std::vector<char> groups = tokenInformation(token, TokenGroups);
    if (!groups.empty()) {
        TOKEN_GROUPS* g = reinterpret_cast<TOKEN_GROUPS*>(groups.data());
        for (DWORD i = 0; i < g->GroupCount; i++) sids.push_back(sidString(g->Groups[i].Sid));
    }
    return sids;
}

}  // namespace wjni

#endif
