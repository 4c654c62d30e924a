// ostools.windows.ShellExecute: ShellExecuteEx of a program ("runas" when elevated), waiting for it.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_ShellExecute.h"

#include <shellapi.h>

using namespace wjni;

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_windows_ShellExecute_exec(
        JNIEnv* env, jclass, jstring file, jstring args, jint show, jboolean elevated) {
    std::wstring program = wstr(env, file), parameters = wstr(env, args);
    SHELLEXECUTEINFOW info = {};
    info.cbSize = sizeof(info);
    info.fMask = SEE_MASK_NOCLOSEPROCESS | SEE_MASK_FLAG_NO_UI;
    info.lpVerb = elevated ? L"runas" : L"open";
    info.lpFile = program.c_str();
    info.lpParameters = orNull(args, parameters);
    info.nShow = show;
    if (!ShellExecuteExW(&info)) return (jint)GetLastError();
    if (info.hProcess == nullptr) return 0;
    WaitForSingleObject(info.hProcess, INFINITE);
    DWORD code = 0;
    GetExitCodeProcess(info.hProcess, &code);
    CloseHandle(info.hProcess);
    return (jint)code;
}
