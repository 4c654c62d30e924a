// ostools.windows.Windows: SIDs and accounts, logins, Active Directory searches over LDAP.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_Windows.h"

#include <winldap.h>

using namespace wjni;

namespace {

jobject newAccount(JNIEnv* env, const char* className, const char* field, const std::wstring& value, int kind) {
    jclass c = env->FindClass(className);
    jobject o = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    if (o == nullptr) return nullptr;
    jstring s = toJava(env, value.c_str());
    env->SetObjectField(o, env->GetFieldID(c, field, "Ljava/lang/String;"), s);
    env->SetIntField(o, env->GetFieldID(c, "kind", "I"), kind);
    return o;
}

}  // namespace

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_windows_Windows_getCurrentProcessSid(JNIEnv* env, jclass) {
    HANDLE token;
    if (!OpenProcessToken(GetCurrentProcess(), TOKEN_QUERY, &token)) {
        throwError(env, "java/io/IOException", "OpenProcessToken");
        return nullptr;
    }
    std::vector<char> user = tokenInformation(token, TokenUser);
    DWORD error = GetLastError();
    CloseHandle(token);
    if (user.empty()) {
        throwError(env, "java/io/IOException", "GetTokenInformation", error);
        return nullptr;
    }
    return toJava(env, sidString(reinterpret_cast<TOKEN_USER*>(user.data())->User.Sid).c_str());
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_windows_Windows_searchActiveDirectory_1(
        JNIEnv* env, jclass, jstring domainController, jstring filter, jobjectArray attributes) {
    std::wstring host = wstr(env, domainController), search = wstr(env, filter);
    std::vector<std::wstring> names = wstrings(env, attributes);
    std::vector<std::wstring> values(names.size());
    LDAP* ld = ldap_initW(const_cast<PWSTR>(host.c_str()), LDAP_PORT);
    if (ld == nullptr) {
        throwError(env, "java/io/IOException", "ldap_init " + narrow(host));
        return nullptr;
    }
    ULONG rc = ldap_bind_sW(ld, nullptr, nullptr, LDAP_AUTH_NEGOTIATE);
    // The base of the search: the default naming context of the server's root DSE.
    std::wstring base;
    LDAPMessage* result = nullptr;
    PWSTR contextAttrs[] = {const_cast<PWSTR>(L"defaultNamingContext"), nullptr};
    if (rc == LDAP_SUCCESS) {
        rc = ldap_search_sW(ld, nullptr, LDAP_SCOPE_BASE, const_cast<PWSTR>(L"(objectClass=*)"), contextAttrs, 0, &result);
    }
    if (rc == LDAP_SUCCESS) {
        PWSTR* v = ldap_get_valuesW(ld, ldap_first_entry(ld, result), contextAttrs[0]);
        if (v != nullptr && v[0] != nullptr) base = v[0];
        if (v != nullptr) ldap_value_freeW(v);
    }
    if (result != nullptr) ldap_msgfree(result);
    result = nullptr;
    std::vector<PWSTR> attrs;
    for (std::wstring& n : names) attrs.push_back(const_cast<PWSTR>(n.c_str()));
    attrs.push_back(nullptr);
    if (rc == LDAP_SUCCESS) {
        rc = ldap_search_sW(ld, const_cast<PWSTR>(base.c_str()), LDAP_SCOPE_SUBTREE, const_cast<PWSTR>(search.c_str()),
                            attrs.data(), 0, &result);
    }
    // The values of the first entry found, one per attribute ("" when it has none).
    LDAPMessage* entry = rc == LDAP_SUCCESS ? ldap_first_entry(ld, result) : nullptr;
    for (size_t i = 0; entry != nullptr && i < names.size(); i++) {
        PWSTR* v = ldap_get_valuesW(ld, entry, attrs[i]);
        if (v != nullptr && v[0] != nullptr) values[i] = v[0];
        if (v != nullptr) ldap_value_freeW(v);
    }
    if (result != nullptr) ldap_msgfree(result);
    ldap_unbind(ld);
    if (rc != LDAP_SUCCESS) {
        throwError(env, "java/io/IOException", "LDAP search", LdapMapErrorToWin32(rc));
        return nullptr;
    }
    if (entry == nullptr) return nullptr;
    return toJava(env, values);
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_ostools_windows_Windows_getAccountName_1(
        JNIEnv* env, jclass, jintArray sid, jstring systemName) {
    jsize n = env->GetArrayLength(sid);
    if (n < 1 || n > 1 + SID_MAX_SUB_AUTHORITIES) {
        throwJava(env, "java/lang/IllegalArgumentException", "invalid sid");
        return nullptr;
    }
    std::vector<jint> parts(n);
    env->GetIntArrayRegion(sid, 0, n, parts.data());
    // parts[0]: the identifier authority, then the sub-authorities.
    SID_IDENTIFIER_AUTHORITY authority = {{0, 0, 0, 0, 0, 0}};
    for (int i = 0; i < 4; i++) authority.Value[5 - i] = (BYTE)((DWORD)parts[0] >> (8 * i));
    std::vector<char> buffer(GetSidLengthRequired((UCHAR)(n - 1)));
    PSID p = buffer.data();
    InitializeSid(p, &authority, (BYTE)(n - 1));
    for (jsize i = 1; i < n; i++) *GetSidSubAuthority(p, i - 1) = (DWORD)parts[i];
    std::wstring system = wstr(env, systemName);
    wchar_t name[256], domain[256];
    DWORD nameSize = 256, domainSize = 256;
    SID_NAME_USE use;
    if (!LookupAccountSidW(orNull(systemName, system), p, name, &nameSize, domain, &domainSize, &use)) {
        throwError(env, "java/io/IOException", "LookupAccountSid");
        return nullptr;
    }
    std::wstring account = domainSize > 0 ? std::wstring(domain) + L"\\" + name : std::wstring(name);
    return newAccount(env, "com/dalvaza/ostools/windows/AccountName", "name", account, use);
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_ostools_windows_Windows_getAccountSid_1(
        JNIEnv* env, jclass, jstring account, jstring systemName) {
    std::wstring name = wstr(env, account), system = wstr(env, systemName);
    DWORD sidSize = 0, domainSize = 0;
    SID_NAME_USE use;
    LookupAccountNameW(orNull(systemName, system), name.c_str(), nullptr, &sidSize, nullptr, &domainSize, &use);
    if (sidSize == 0) return nullptr;
    std::vector<char> sid(sidSize);
    std::vector<wchar_t> domain(domainSize + 1);
    if (!LookupAccountNameW(orNull(systemName, system), name.c_str(), sid.data(), &sidSize, domain.data(), &domainSize, &use)) {
        return nullptr;
    }
    return newAccount(env, "com/dalvaza/ostools/windows/AccountSid", "sid", sidString(sid.data()), use);
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_windows_Windows_checkLogin(
        JNIEnv* env, jclass, jstring user, jstring password, jstring domain) {
    std::wstring u = wstr(env, user), p = wstr(env, password), d = wstr(env, domain);
    HANDLE token;
    if (!LogonUserW(u.c_str(), domain != nullptr ? d.c_str() : L".", p.c_str(), LOGON32_LOGON_NETWORK,
                    LOGON32_PROVIDER_DEFAULT, &token)) {
        throwError(env, "java/io/IOException", "login refused");
        return nullptr;
    }
    std::vector<std::wstring> sids = tokenSids(token);
    CloseHandle(token);
    return toJava(env, sids);
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_windows_Windows_hasInputDesktop(JNIEnv*, jclass) {
    HDESK desk = OpenInputDesktop(0, FALSE, DESKTOP_READOBJECTS);
    if (desk == nullptr) return JNI_FALSE;
    CloseDesktop(desk);
    return JNI_TRUE;
}
