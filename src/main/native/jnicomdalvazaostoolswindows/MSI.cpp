// ostools.windows.MSI: the state and the properties of a Windows Installer product.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_MSI.h"

#include <msi.h>

using namespace wjni;

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_windows_MSI_queryProductState(JNIEnv* env, jclass, jstring msiGUID) {
    return (jint)MsiQueryProductStateW(wstr(env, msiGUID).c_str());
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_windows_MSI_getProductInfo(
        JNIEnv* env, jclass, jstring msiGUID, jstring attribute) {
    std::wstring product = wstr(env, msiGUID), property = wstr(env, attribute);
    DWORD size = 0;
    UINT rc = MsiGetProductInfoW(product.c_str(), property.c_str(), nullptr, &size);
    std::vector<wchar_t> value(size + 1);
    size = (DWORD)value.size();
    if (rc == ERROR_SUCCESS || rc == ERROR_MORE_DATA) {
        rc = MsiGetProductInfoW(product.c_str(), property.c_str(), value.data(), &size);
    }
    if (rc != ERROR_SUCCESS) {
        throwError(env, "java/io/IOException", "MsiGetProductInfo " + narrow(product) + " " + narrow(property), rc);
        return nullptr;
    }
    return toJava(env, value.data());
}
