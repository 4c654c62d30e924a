// ostools.windows.DLLRegister: loads a COM server DLL and calls its DllRegisterServer.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_DLLRegister.h"

#include <objbase.h>

using namespace wjni;

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_DLLRegister_loadDllInternal(JNIEnv* env, jobject self, jstring filename) {
    if (get<void>(env, self) != nullptr) return;
    std::wstring file = wstr(env, filename);
    HMODULE module = LoadLibraryW(file.c_str());
    if (module == nullptr) {
        throwError(env, "java/io/IOException", "LoadLibrary " + narrow(file));
        return;
    }
    set(env, self, module);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_DLLRegister_registerDll(JNIEnv* env, jobject self) {
    HMODULE module = get<HINSTANCE__>(env, self);
    if (module == nullptr) {
        throwJava(env, "java/io/IOException", "the DLL is not loaded");
        return;
    }
    typedef HRESULT(STDAPICALLTYPE * Register)();
    Register registerServer = reinterpret_cast<Register>(reinterpret_cast<void*>(GetProcAddress(module, "DllRegisterServer")));
    if (registerServer == nullptr) {
        throwError(env, "java/io/IOException", "DllRegisterServer");
        return;
    }
    HRESULT joined = CoInitializeEx(nullptr, COINIT_APARTMENTTHREADED);
    HRESULT hr = registerServer();
    if (SUCCEEDED(joined)) CoUninitialize();
    if (FAILED(hr)) throwError(env, "java/io/IOException", "DllRegisterServer", (DWORD)hr);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_DLLRegister_unload(JNIEnv* env, jobject self) {
    HMODULE module = get<HINSTANCE__>(env, self);
    if (module == nullptr) return;
    FreeLibrary(module);
    set(env, self, nullptr);
}
