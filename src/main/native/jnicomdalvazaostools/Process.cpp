// ostools.Process and FileAttributes natives.
#include "gni.h"
#include "com_dalvaza_ostools_Process.h"
#include "com_dalvaza_ostools_FileAttributes.h"

#include <cerrno>
#include <cstring>
#include <signal.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_Process_isAlivePid(JNIEnv*, jclass, jint pid) {
    return kill(pid, 0) == 0 || errno == EPERM;
}

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_Process_getCurrentPid(JNIEnv*, jclass) {
    return getpid();
}

JNIEXPORT jlongArray JNICALL Java_com_dalvaza_ostools_FileAttributes_getFileDeviceAndInode(JNIEnv* env, jclass,
                                                                                         jstring filename) {
    std::string path = gni::toString(env, filename);
    struct stat st;
    if (stat(path.c_str(), &st) != 0) {
        gni::throwJava(env, "java/io/IOException", path + ": " + strerror(errno));
        return nullptr;
    }
    jlong ids[3] = {(jlong)major(st.st_dev), (jlong)minor(st.st_dev), (jlong)st.st_ino};
    jlongArray result = env->NewLongArray(3);
    if (result != nullptr) env->SetLongArrayRegion(result, 0, 3, ids);
    return result;
}
