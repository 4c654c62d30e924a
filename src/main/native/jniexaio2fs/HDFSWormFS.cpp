// exa.io2.fs.HDFSWormFS: the HDFS backend runs through the Hadoop client, so it is supported
// only where the Hadoop classes are on the class path.
#include "gni.h"
#include "exa_io2_fs_HDFSWormFS.h"

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_HDFSWormFS_isSupported(JNIEnv* env, jclass) {
    jclass fs = env->FindClass("org/apache/hadoop/fs/FileSystem");
    if (fs == nullptr) {
        env->ExceptionClear();
        return false;
    }
    env->DeleteLocalRef(fs);
    return true;
}
