// ostools.windows.SSPIAuthentication: both ends of an SSPI handshake in one object, the client
// (InitializeSecurityContext, with given or current credentials) and the server
// (AcceptSecurityContext), then the user and the groups of the server's context.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_SSPIAuthentication.h"

#define SECURITY_WIN32
#include <security.h>

using namespace wjni;

namespace {

// SSPIAuthentication.OK, ERROR, DENIED, CONTINUE.
const jint OK = 0, ERROR_ = 1, DENIED = 2, CONTINUE = 3;

struct Authentication {
    std::wstring package;
    ULONG maxToken = 0;
    CredHandle serverCredentials, clientCredentials;
    CtxtHandle serverContext, clientContext;
    bool hasServerCredentials = false, hasClientCredentials = false;
    bool hasServerContext = false, hasClientContext = false;
};

jint statusOf(SECURITY_STATUS s) {
    if (s == SEC_E_OK) return OK;
    if (s == SEC_I_CONTINUE_NEEDED) return CONTINUE;
    if (s == SEC_E_LOGON_DENIED || s == SEC_E_NO_CREDENTIALS) return DENIED;
    return ERROR_;
}

jobject response(JNIEnv* env, jint status, SecBuffer& out) {
    jclass c = env->FindClass("com/dalvaza/ostools/windows/SSPIResponse");
    jobject r = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    if (r == nullptr) return nullptr;
    env->SetIntField(r, env->GetFieldID(c, "status", "I"), status);
    if (out.cbBuffer > 0) {
        jbyteArray tokens = env->NewByteArray(out.cbBuffer);
        env->SetByteArrayRegion(tokens, 0, out.cbBuffer, reinterpret_cast<const jbyte*>(out.pvBuffer));
        env->SetObjectField(r, env->GetFieldID(c, "tokens", "[B"), tokens);
    }
    return r;
}

// One step of either end: the token received in, the token to send back out.
jobject step(JNIEnv* env, jobject self, jbyteArray token, bool server) {
    Authentication* a = get<Authentication>(env, self);
    std::vector<char> in;
    if (token != nullptr) {
        in.resize(env->GetArrayLength(token));
        env->GetByteArrayRegion(token, 0, (jsize)in.size(), reinterpret_cast<jbyte*>(in.data()));
    }
    std::vector<char> outData(a != nullptr ? a->maxToken : 0);
    SecBuffer inBuffer = {(ULONG)in.size(), SECBUFFER_TOKEN, in.data()};
    SecBuffer outBuffer = {(ULONG)outData.size(), SECBUFFER_TOKEN, outData.data()};
    SecBufferDesc inDesc = {SECBUFFER_VERSION, 1, &inBuffer};
    SecBufferDesc outDesc = {SECBUFFER_VERSION, 1, &outBuffer};
    if (a == nullptr || !(server ? a->hasServerCredentials : a->hasClientCredentials)) {
        outBuffer.cbBuffer = 0;
        return response(env, ERROR_, outBuffer);
    }
    ULONG attributes;
    TimeStamp expiry;
    SECURITY_STATUS s;
    if (server) {
        s = AcceptSecurityContext(&a->serverCredentials, a->hasServerContext ? &a->serverContext : nullptr,
                                  token != nullptr ? &inDesc : nullptr, 0, SECURITY_NATIVE_DREP, &a->serverContext,
                                  &outDesc, &attributes, &expiry);
    } else {
        s = InitializeSecurityContextW(&a->clientCredentials, a->hasClientContext ? &a->clientContext : nullptr, nullptr,
                                       0, 0, SECURITY_NATIVE_DREP, token != nullptr ? &inDesc : nullptr, 0,
                                       &a->clientContext, &outDesc, &attributes, &expiry);
    }
    if (s == SEC_I_COMPLETE_NEEDED || s == SEC_I_COMPLETE_AND_CONTINUE) {
        CompleteAuthToken(server ? &a->serverContext : &a->clientContext, &outDesc);
        s = s == SEC_I_COMPLETE_NEEDED ? SEC_E_OK : SEC_I_CONTINUE_NEEDED;
    }
    if (s == SEC_E_OK || s == SEC_I_CONTINUE_NEEDED) {
        (server ? a->hasServerContext : a->hasClientContext) = true;
    } else {
        outBuffer.cbBuffer = 0;
    }
    return response(env, statusOf(s), outBuffer);
}

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_SSPIAuthentication_initialize(
        JNIEnv* env, jobject self, jstring securityPackageName) {
    Authentication* a = new Authentication();
    a->package = wstr(env, securityPackageName);
    PSecPkgInfoW info;
    SECURITY_STATUS s = QuerySecurityPackageInfoW(&a->package[0], &info);
    if (s != SEC_E_OK) {
        delete a;
        throwError(env, "java/lang/IllegalArgumentException", "security package " + narrow(wstr(env, securityPackageName)), (DWORD)s);
        return;
    }
    a->maxToken = info->cbMaxToken;
    FreeContextBuffer(info);
    TimeStamp expiry;
    a->hasServerCredentials = AcquireCredentialsHandleW(nullptr, &a->package[0], SECPKG_CRED_INBOUND, nullptr, nullptr,
                                                        nullptr, nullptr, &a->serverCredentials, &expiry) == SEC_E_OK;
    set(env, self, a);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_SSPIAuthentication_initClient_1(
        JNIEnv* env, jobject self, jstring domain, jstring user, jstring password) {
    Authentication* a = get<Authentication>(env, self);
    if (a == nullptr) return;
    if (a->hasClientCredentials) FreeCredentialsHandle(&a->clientCredentials);
    std::wstring d = wstr(env, domain), u = wstr(env, user), p = wstr(env, password);
    SEC_WINNT_AUTH_IDENTITY_W identity = {};
    identity.User = (unsigned short*)&u[0];
    identity.UserLength = (ULONG)u.size();
    identity.Domain = (unsigned short*)&d[0];
    identity.DomainLength = (ULONG)d.size();
    identity.Password = (unsigned short*)&p[0];
    identity.PasswordLength = (ULONG)p.size();
    identity.Flags = SEC_WINNT_AUTH_IDENTITY_UNICODE;
    TimeStamp expiry;
    // No user: the credentials of the current one.
    a->hasClientCredentials = AcquireCredentialsHandleW(nullptr, &a->package[0], SECPKG_CRED_OUTBOUND, nullptr,
                                                        user != nullptr ? &identity : nullptr, nullptr, nullptr,
                                                        &a->clientCredentials, &expiry) == SEC_E_OK;
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_ostools_windows_SSPIAuthentication_updateServer(
        JNIEnv* env, jobject self, jbyteArray token) {
    return step(env, self, token, true);
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_ostools_windows_SSPIAuthentication_updateClient(
        JNIEnv* env, jobject self, jbyteArray token) {
    return step(env, self, token, false);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_windows_SSPIAuthentication_getUser(JNIEnv* env, jobject self) {
    Authentication* a = get<Authentication>(env, self);
    if (a == nullptr || !a->hasServerContext) return nullptr;
    SecPkgContext_NamesW names;
    if (QueryContextAttributesW(&a->serverContext, SECPKG_ATTR_NAMES, &names) != SEC_E_OK) return nullptr;
    jstring result = toJava(env, names.sUserName);
    FreeContextBuffer(names.sUserName);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_windows_SSPIAuthentication_getGroups(JNIEnv* env, jobject self) {
    Authentication* a = get<Authentication>(env, self);
    HANDLE token;
    if (a == nullptr || !a->hasServerContext || QuerySecurityContextToken(&a->serverContext, &token) != SEC_E_OK) {
        return nullptr;
    }
    std::vector<std::wstring> sids = tokenSids(token);
    CloseHandle(token);
    if (!sids.empty()) sids.erase(sids.begin());  // the user's own SID
    return toJava(env, sids);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_SSPIAuthentication_close(JNIEnv* env, jobject self) {
    Authentication* a = get<Authentication>(env, self);
    if (a == nullptr) return;
    if (a->hasServerContext) DeleteSecurityContext(&a->serverContext);
    if (a->hasClientContext) DeleteSecurityContext(&a->clientContext);
    if (a->hasServerCredentials) FreeCredentialsHandle(&a->serverCredentials);
    if (a->hasClientCredentials) FreeCredentialsHandle(&a->clientCredentials);
    delete a;
    set(env, self, nullptr);
}
