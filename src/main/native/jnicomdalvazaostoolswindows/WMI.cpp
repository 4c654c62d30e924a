// ostools.windows.WMI: WQL queries on the root\cimv2 namespace through COM. initProcess sets the
// process's COM security; each WMI object joins COM on its thread and keeps its IWbemServices.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_WMI.h"

#include <objbase.h>
#include <wbemidl.h>

using namespace wjni;

namespace {

struct Connection {
    IWbemServices* services = nullptr;
    bool joined = false;
};

// The value as text: null for VT_NULL/VT_EMPTY or a value with no text form (arrays).
jstring text(JNIEnv* env, VARIANT& value) {
    if (value.vt == VT_NULL || value.vt == VT_EMPTY) return nullptr;
    VARIANT s;
    VariantInit(&s);
    if (FAILED(VariantChangeType(&s, &value, VARIANT_ALPHABOOL, VT_BSTR))) return nullptr;
    jstring result = env->NewString(reinterpret_cast<const jchar*>(s.bstrVal), SysStringLen(s.bstrVal));
    VariantClear(&s);
    return result;
}

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_WMI_initProcess(JNIEnv* env, jclass) {
    HRESULT hr = CoInitializeEx(nullptr, COINIT_MULTITHREADED);
    if (FAILED(hr)) {
        throwError(env, "java/lang/IllegalStateException", "CoInitializeEx", (DWORD)hr);
        return;
    }
    hr = CoInitializeSecurity(nullptr, -1, nullptr, nullptr, RPC_C_AUTHN_LEVEL_DEFAULT, RPC_C_IMP_LEVEL_IMPERSONATE,
                              nullptr, EOAC_NONE, nullptr);
    // RPC_E_TOO_LATE: the process's security was set before (by the JVM or another library).
    if (FAILED(hr) && hr != RPC_E_TOO_LATE) {
        throwError(env, "java/lang/IllegalStateException", "CoInitializeSecurity", (DWORD)hr);
    }
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_WMI_uninitProcess(JNIEnv*, jclass) {
    CoUninitialize();
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_WMI_init(JNIEnv* env, jobject self) {
    Connection* c = new Connection();
    set(env, self, c);
    HRESULT hr = CoInitializeEx(nullptr, COINIT_MULTITHREADED);
    c->joined = SUCCEEDED(hr);
    IWbemLocator* locator = nullptr;
    hr = CoCreateInstance(CLSID_WbemLocator, nullptr, CLSCTX_INPROC_SERVER, IID_IWbemLocator, (LPVOID*)&locator);
    if (FAILED(hr)) {
        throwError(env, "java/lang/IllegalStateException", "WbemLocator", (DWORD)hr);
        return;
    }
    BSTR space = SysAllocString(L"ROOT\\CIMV2");
    hr = locator->ConnectServer(space, nullptr, nullptr, nullptr, 0, nullptr, nullptr, &c->services);
    SysFreeString(space);
    locator->Release();
    if (FAILED(hr)) {
        c->services = nullptr;
        throwError(env, "java/lang/IllegalStateException", "WMI ConnectServer", (DWORD)hr);
        return;
    }
    CoSetProxyBlanket(c->services, RPC_C_AUTHN_WINNT, RPC_C_AUTHZ_NONE, nullptr, RPC_C_AUTHN_LEVEL_CALL,
                      RPC_C_IMP_LEVEL_IMPERSONATE, nullptr, EOAC_NONE);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_windows_WMI_uninit(JNIEnv* env, jobject self) {
    Connection* c = get<Connection>(env, self);
    if (c == nullptr) return;
    if (c->services != nullptr) c->services->Release();
    if (c->joined) CoUninitialize();
    delete c;
    set(env, self, nullptr);
}

// String[attribute][row]: the value of each attribute in each object that the query returns.
JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_windows_WMI_query(
        JNIEnv* env, jobject self, jstring q, jobjectArray attributes, jboolean allowmissing) {
    Connection* c = get<Connection>(env, self);
    if (c == nullptr || c->services == nullptr) {
        throwJava(env, "java/io/IOException", "WMI is not connected");
        return nullptr;
    }
    std::vector<std::wstring> names = wstrings(env, attributes);
    std::wstring query = wstr(env, q);
    BSTR language = SysAllocString(L"WQL"), wql = SysAllocString(query.c_str());
    IEnumWbemClassObject* rows = nullptr;
    HRESULT hr = c->services->ExecQuery(language, wql, WBEM_FLAG_FORWARD_ONLY | WBEM_FLAG_RETURN_IMMEDIATELY, nullptr, &rows);
    SysFreeString(language);
    SysFreeString(wql);
    if (FAILED(hr)) {
        throwError(env, "java/io/IOException", "WMI query " + narrow(query), (DWORD)hr);
        return nullptr;
    }
    jclass stringClass = env->FindClass("java/lang/String");
    std::vector<std::vector<jobject>> values(names.size());
    std::string failure;
    IWbemClassObject* row = nullptr;
    ULONG returned = 0;
    while (failure.empty() && SUCCEEDED(hr = rows->Next(WBEM_INFINITE, 1, &row, &returned)) && returned == 1) {
        for (size_t i = 0; i < names.size(); i++) {
            VARIANT value;
            VariantInit(&value);
            if (FAILED(row->Get(names[i].c_str(), 0, &value, nullptr, nullptr))) {
                if (!allowmissing) failure = "no attribute " + narrow(names[i]);
                values[i].push_back(nullptr);
                continue;
            }
            jstring s = text(env, value);
            values[i].push_back(s != nullptr ? env->NewGlobalRef(s) : nullptr);
            if (s != nullptr) env->DeleteLocalRef(s);
            VariantClear(&value);
        }
        row->Release();
    }
    rows->Release();
    jclass arrayClass = env->FindClass("[Ljava/lang/String;");
    jobjectArray result = failure.empty() && SUCCEEDED(hr) ? env->NewObjectArray((jsize)names.size(), arrayClass, nullptr) : nullptr;
    for (size_t i = 0; i < names.size(); i++) {
        jobjectArray column = result != nullptr ? env->NewObjectArray((jsize)values[i].size(), stringClass, nullptr) : nullptr;
        for (size_t j = 0; j < values[i].size(); j++) {
            if (values[i][j] == nullptr) continue;
            if (column != nullptr) env->SetObjectArrayElement(column, (jsize)j, values[i][j]);
            env->DeleteGlobalRef(values[i][j]);
        }
        if (column != nullptr) env->SetObjectArrayElement(result, (jsize)i, column);
    }
    if (!failure.empty()) {
        throwJava(env, "java/io/IOException", "WMI query " + narrow(query) + ": " + failure);
    } else if (FAILED(hr)) {
        throwError(env, "java/io/IOException", "WMI query " + narrow(query), (DWORD)hr);
    }
    return result;
}
