// ostools.windows.SSPI: the security packages of the system.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_SSPI.h"

#define SECURITY_WIN32
#include <security.h>

using namespace wjni;

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_windows_SSPI_getPackages(JNIEnv* env, jclass) {
    ULONG count = 0;
    PSecPkgInfoW packages = nullptr;
    SECURITY_STATUS status = EnumerateSecurityPackagesW(&count, &packages);
    if (status != SEC_E_OK) {
        throwError(env, "java/lang/IllegalStateException", "EnumerateSecurityPackages", (DWORD)status);
        return nullptr;
    }
    jclass c = env->FindClass("com/dalvaza/ostools/windows/SSPIPackage");
    jmethodID init = env->GetMethodID(c, "<init>", "()V");
    jfieldID name = env->GetFieldID(c, "name", "Ljava/lang/String;");
    jfieldID comment = env->GetFieldID(c, "comment", "Ljava/lang/String;");
    jfieldID maxTokenSize = env->GetFieldID(c, "maxTokenSize", "I");
    jobjectArray result = env->NewObjectArray(count, c, nullptr);
    for (ULONG i = 0; result != nullptr && i < count; i++) {
        jobject p = env->NewObject(c, init);
        env->SetObjectField(p, name, toJava(env, packages[i].Name));
        env->SetObjectField(p, comment, toJava(env, packages[i].Comment));
        env->SetIntField(p, maxTokenSize, (jint)packages[i].cbMaxToken);
        env->SetObjectArrayElement(result, i, p);
        env->DeleteLocalRef(p);
    }
    FreeContextBuffer(packages);
    return result;
}
