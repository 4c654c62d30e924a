// service.implementation.RunService: runs the process as the Windows service of the given name.
// The SCM's dispatcher calls ServiceMain on its own thread: it calls impl.onStart(), reports the
// service running, waits for SCM's stop (or shutdown), calls impl.onStop() and reports it stopped.
#include "com_dalvaza_service_implementation_RunService.h"

#include <windows.h>
#include <string>

namespace {

JavaVM* vm = nullptr;
jobject implementation = nullptr;
std::wstring serviceName;
SERVICE_STATUS_HANDLE statusHandle = nullptr;
HANDLE stopEvent = nullptr;

void report(DWORD state, DWORD exitCode = NO_ERROR) {
    SERVICE_STATUS status = {};
    status.dwServiceType = SERVICE_WIN32_OWN_PROCESS;
    status.dwCurrentState = state;
    status.dwControlsAccepted = state == SERVICE_RUNNING ? SERVICE_ACCEPT_STOP | SERVICE_ACCEPT_SHUTDOWN : 0;
    status.dwWin32ExitCode = exitCode;
    status.dwWaitHint = state == SERVICE_RUNNING || state == SERVICE_STOPPED ? 0 : 30000;
    SetServiceStatus(statusHandle, &status);
}

DWORD WINAPI control(DWORD code, DWORD, LPVOID, LPVOID) {
    if (code == SERVICE_CONTROL_STOP || code == SERVICE_CONTROL_SHUTDOWN) {
        report(SERVICE_STOP_PENDING);
        SetEvent(stopEvent);
        return NO_ERROR;
    }
    return code == SERVICE_CONTROL_INTERROGATE ? NO_ERROR : ERROR_CALL_NOT_IMPLEMENTED;
}

// Calls impl.<method>(); false when it threw (the exception is printed).
bool call(JNIEnv* env, const char* method) {
    jclass c = env->GetObjectClass(implementation);
    env->CallVoidMethod(implementation, env->GetMethodID(c, method, "()V"));
    env->DeleteLocalRef(c);
    if (!env->ExceptionCheck()) return true;
    env->ExceptionDescribe();
    env->ExceptionClear();
    return false;
}

void WINAPI serviceMain(DWORD, LPWSTR*) {
    statusHandle = RegisterServiceCtrlHandlerExW(serviceName.c_str(), control, nullptr);
    if (statusHandle == nullptr) return;
    report(SERVICE_START_PENDING);
    JNIEnv* env;
    if (vm->AttachCurrentThread(reinterpret_cast<void**>(&env), nullptr) != JNI_OK) {
        report(SERVICE_STOPPED, ERROR_SERVICE_SPECIFIC_ERROR);
        return;
    }
    if (call(env, "onStart")) {
        report(SERVICE_RUNNING);
        WaitForSingleObject(stopEvent, INFINITE);
        call(env, "onStop");
        report(SERVICE_STOPPED);
    } else {
        report(SERVICE_STOPPED, ERROR_SERVICE_SPECIFIC_ERROR);
    }
    vm->DetachCurrentThread();
}

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_service_implementation_RunService_startServiceCtrlDispatcher(
        JNIEnv* env, jclass, jstring name, jobject impl) {
    if (name == nullptr || impl == nullptr) {
        jclass c = env->FindClass("java/lang/IllegalArgumentException");
        env->ThrowNew(c, "service name and implementation are required");
        return;
    }
    env->GetJavaVM(&vm);
    implementation = env->NewGlobalRef(impl);
    const jchar* chars = env->GetStringChars(name, nullptr);
    serviceName.assign(reinterpret_cast<const wchar_t*>(chars), env->GetStringLength(name));
    env->ReleaseStringChars(name, chars);
    stopEvent = CreateEventW(nullptr, TRUE, FALSE, nullptr);
    SERVICE_TABLE_ENTRYW table[] = {{&serviceName[0], serviceMain}, {nullptr, nullptr}};
    // Returns once the service has stopped.
    BOOL dispatched = StartServiceCtrlDispatcherW(table);
    DWORD error = GetLastError();
    CloseHandle(stopEvent);
    env->DeleteGlobalRef(implementation);
    implementation = nullptr;
    if (!dispatched) {
        std::string message = "StartServiceCtrlDispatcher " + std::to_string(error) +
                              (error == ERROR_FAILED_SERVICE_CONTROLLER_CONNECT ? ": not started by the Service Control Manager" : "");
        jclass c = env->FindClass("java/lang/IllegalStateException");
        env->ThrowNew(c, message.c_str());
    }
}
