// ostools.unix.ExtendedFileAttributes: the extended attributes of a file.
#include "gni.h"
#include "com_dalvaza_ostools_unix_ExtendedFileAttributes.h"

#include <cerrno>
#include <cstring>
#include <sys/xattr.h>

namespace {

// A Java string of the UTF-8 bytes (values may hold any byte).
jstring utf8(JNIEnv* env, const char* data, size_t size) {
    jclass c = env->FindClass("java/lang/String");
    jmethodID init = env->GetMethodID(c, "<init>", "([BLjava/lang/String;)V");
    return (jstring)env->NewObject(c, init, gni::toJava(env, data, size), gni::toJava(env, "UTF-8"));
}

}  // namespace

// [name, value, name, value, ...] of path's attributes; null where the file system has none.
JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_unix_ExtendedFileAttributes_list(JNIEnv* env, jclass,
                                                                                       jstring jpath) {
    std::string path = gni::toString(env, jpath);
    ssize_t size = listxattr(path.c_str(), nullptr, 0);
    std::vector<char> names(size > 0 ? size : 0);
    if (size > 0) size = listxattr(path.c_str(), names.data(), names.size());
    if (size < 0) {
        if (errno == ENOTSUP) return nullptr;
        gni::throwJava(env, "java/io/IOException", path + ": " + strerror(errno));
        return nullptr;
    }
    std::vector<std::string> pairs;
    for (const char* name = names.data(); name < names.data() + size; name += strlen(name) + 1) {
        ssize_t length = getxattr(path.c_str(), name, nullptr, 0);
        std::vector<char> value(length > 0 ? length : 0);
        if (length > 0) length = getxattr(path.c_str(), name, value.data(), value.size());
        if (length < 0) continue;  // removed meanwhile
        pairs.push_back(name);
        pairs.push_back(std::string(value.data(), length));
    }
    jobjectArray result = env->NewObjectArray(pairs.size(), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < pairs.size(); i++) {
        env->SetObjectArrayElement(result, i, i % 2 ? utf8(env, pairs[i].data(), pairs[i].size())
                                                     : gni::toJava(env, pairs[i]));
    }
    return result;
}
