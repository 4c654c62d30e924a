// service.management.ServiceManager: installs, removes, starts, stops, describes and changes a
// Windows service through the Service Control Manager.
#include "com_dalvaza_service_management_ServiceManager.h"

#include <windows.h>
#include <string>
#include <vector>

namespace {

std::wstring wstr(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::wstring();
    const jchar* chars = env->GetStringChars(s, nullptr);
    std::wstring result(reinterpret_cast<const wchar_t*>(chars), env->GetStringLength(s));
    env->ReleaseStringChars(s, chars);
    return result;
}

// nullptr for a null or empty Java string (the SCM's "no account", "no change").
const wchar_t* orNull(jstring s, const std::wstring& holder) {
    return s == nullptr || holder.empty() ? nullptr : holder.c_str();
}

// The service opened with the given rights (nullptr on failure); manager is closed by the caller.
SC_HANDLE openService(SC_HANDLE& manager, JNIEnv* env, jstring name, DWORD access) {
    manager = OpenSCManagerW(nullptr, nullptr, SC_MANAGER_CONNECT);
    if (manager == nullptr) return nullptr;
    return OpenServiceW(manager, wstr(env, name).c_str(), access);
}

// Runs action on the opened service; false when it could not be opened or the action fails.
template <class Action>
jboolean withService(JNIEnv* env, jstring name, DWORD access, Action action) {
    SC_HANDLE manager;
    SC_HANDLE service = openService(manager, env, name, access);
    bool done = service != nullptr && action(service);
    if (service != nullptr) CloseServiceHandle(service);
    if (manager != nullptr) CloseServiceHandle(manager);
    return done;
}

}  // namespace

JNIEXPORT jboolean JNICALL Java_com_dalvaza_service_management_ServiceManager_serviceInstall(
        JNIEnv* env, jclass, jstring serviceName, jstring commandLine, jstring login, jstring password) {
    std::wstring name = wstr(env, serviceName), line = wstr(env, commandLine);
    std::wstring account = wstr(env, login), secret = wstr(env, password);
    SC_HANDLE manager = OpenSCManagerW(nullptr, nullptr, SC_MANAGER_CREATE_SERVICE);
    if (manager == nullptr) return JNI_FALSE;
    SC_HANDLE service = CreateServiceW(manager, name.c_str(), name.c_str(), SERVICE_ALL_ACCESS, SERVICE_WIN32_OWN_PROCESS,
                                       SERVICE_AUTO_START, SERVICE_ERROR_NORMAL, line.c_str(), nullptr, nullptr, nullptr,
                                       orNull(login, account), orNull(login, account) != nullptr ? secret.c_str() : nullptr);
    if (service != nullptr) CloseServiceHandle(service);
    CloseServiceHandle(manager);
    return service != nullptr;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_service_management_ServiceManager_serviceUninstall(
        JNIEnv* env, jclass, jstring serviceName) {
    return withService(env, serviceName, DELETE, [](SC_HANDLE s) { return DeleteService(s) != 0; });
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_service_management_ServiceManager_serviceStart(
        JNIEnv* env, jclass, jstring serviceName) {
    return withService(env, serviceName, SERVICE_START, [](SC_HANDLE s) { return StartServiceW(s, 0, nullptr) != 0; });
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_service_management_ServiceManager_serviceStop(
        JNIEnv* env, jclass, jstring serviceName) {
    return withService(env, serviceName, SERVICE_STOP, [](SC_HANDLE s) {
        SERVICE_STATUS status;
        return ControlService(s, SERVICE_CONTROL_STOP, &status) != 0;
    });
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_service_management_ServiceManager_serviceStatus(
        JNIEnv* env, jclass, jstring serviceName) {
    jclass c = env->FindClass("com/dalvaza/service/management/ServiceStatus");
    jobject result = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    if (result == nullptr) return nullptr;
    SERVICE_STATUS status;
    std::wstring user;
    bool exists = withService(env, serviceName, SERVICE_QUERY_STATUS | SERVICE_QUERY_CONFIG, [&](SC_HANDLE s) {
        if (!QueryServiceStatus(s, &status)) return false;
        DWORD size = 0;
        QueryServiceConfigW(s, nullptr, 0, &size);
        std::vector<char> buffer(size);
        QUERY_SERVICE_CONFIGW* config = reinterpret_cast<QUERY_SERVICE_CONFIGW*>(buffer.data());
        if (size > 0 && QueryServiceConfigW(s, config, size, &size) && config->lpServiceStartName != nullptr) {
            user = config->lpServiceStartName;
        }
        return true;
    });
    env->SetBooleanField(result, env->GetFieldID(c, "exists", "Z"), exists);
    env->SetBooleanField(result, env->GetFieldID(c, "isStarted", "Z"), exists && status.dwCurrentState == SERVICE_RUNNING);
    if (!user.empty()) {
        jstring u = env->NewString(reinterpret_cast<const jchar*>(user.c_str()), (jsize)user.size());
        env->SetObjectField(result, env->GetFieldID(c, "userName", "Ljava/lang/String;"), u);
    }
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_service_management_ServiceManager_serviceChange(
        JNIEnv* env, jclass, jstring serviceName, jstring login, jstring password) {
    std::wstring account = wstr(env, login), secret = wstr(env, password);
    return withService(env, serviceName, SERVICE_CHANGE_CONFIG, [&](SC_HANDLE s) {
        return ChangeServiceConfigW(s, SERVICE_NO_CHANGE, SERVICE_NO_CHANGE, SERVICE_NO_CHANGE, nullptr, nullptr, nullptr,
                                    nullptr, orNull(login, account), password != nullptr ? secret.c_str() : nullptr,
                                    nullptr) != 0;
    });
}
