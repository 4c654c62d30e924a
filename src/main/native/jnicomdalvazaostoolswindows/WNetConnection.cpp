// ostools.windows.WNetConnection: connects to a network share with credentials, and cancels it.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_WNetConnection.h"

#include <winnetwk.h>

using namespace wjni;

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_WNetConnection_connectToShare(
        JNIEnv* env, jobject, jstring remotePath, jstring username, jstring password) {
    std::wstring remote = wstr(env, remotePath), user = wstr(env, username), pass = wstr(env, password);
    NETRESOURCEW resource = {};
    resource.dwType = RESOURCETYPE_DISK;
    resource.lpRemoteName = &remote[0];
    DWORD rc = WNetAddConnection2W(&resource, orNull(password, pass), orNull(username, user), 0);
    if (rc != NO_ERROR) throwError(env, "java/lang/IllegalStateException", "WNetAddConnection2 " + narrow(remote), rc);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_WNetConnection_cancelConnectToShare(
        JNIEnv* env, jobject, jstring remotePath) {
    std::wstring remote = wstr(env, remotePath);
    DWORD rc = WNetCancelConnection2W(remote.c_str(), 0, TRUE);
    if (rc != NO_ERROR) throwError(env, "java/lang/IllegalStateException", "WNetCancelConnection2 " + narrow(remote), rc);
}
