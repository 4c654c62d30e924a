// ostools.FileAttributes: the attributes of a path (statx, without following a last link).
#include "gni.h"
#include "com_dalvaza_ostools_FileAttributes.h"

#include <fcntl.h>
#include <sys/stat.h>
#include <unistd.h>

namespace {

enum {
    STAT_FILE = 0x01, STAT_DIRECTORY = 0x02, STAT_READONLY = 0x04, STAT_DEVICE = 0x08, STAT_LINK = 0x10,
    STAT_FIFO = 0x20, STAT_SOCKET = 0x40, STAT_HIDDEN = 0x80, STAT_ERROR = 0x100
};

jlong millis(const struct statx_timestamp& t) {
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

std::string filename(JNIEnv* env, jobject self) {
    jfieldID field = env->GetFieldID(env->GetObjectClass(self), "filename", "Ljava/lang/String;");
    return gni::toString(env, (jstring)env->GetObjectField(self, field));
}

void setLong(JNIEnv* env, jobject self, const char* name, jlong value) {
    env->SetLongField(self, env->GetFieldID(env->GetObjectClass(self), name, "J"), value);
}

}  // namespace

// flags (STAT_*), size and the times in ms (btime 0 where the file system keeps none). A path
// that cannot be read gets STAT_ERROR and a size of -1. Read-only: no write bit in the mode;
// hidden: a name that starts with a dot.
JNIEXPORT void JNICALL Java_com_dalvaza_ostools_FileAttributes_init(JNIEnv* env, jobject self, jstring jpath) {
    std::string path = gni::toString(env, jpath);
    struct statx st;
    jint flags = 0;
    if (statx(AT_FDCWD, path.c_str(), AT_SYMLINK_NOFOLLOW, STATX_BASIC_STATS | STATX_BTIME, &st) != 0) {
        env->SetIntField(self, env->GetFieldID(env->GetObjectClass(self), "flags", "I"), STAT_ERROR);
        setLong(env, self, "size", -1);
        return;
    }
    mode_t mode = st.stx_mode;
    if (S_ISREG(mode)) flags |= STAT_FILE;
    if (S_ISDIR(mode)) flags |= STAT_DIRECTORY;
    if (S_ISLNK(mode)) flags |= STAT_LINK;
    if (S_ISCHR(mode) || S_ISBLK(mode)) flags |= STAT_DEVICE;
    if (S_ISFIFO(mode)) flags |= STAT_FIFO;
    if (S_ISSOCK(mode)) flags |= STAT_SOCKET;
    if ((mode & 0222) == 0) flags |= STAT_READONLY;
    std::string::size_type slash = path.find_last_not_of('/');
    std::string name = path.substr(0, slash + 1);
    name = name.substr(name.rfind('/') + 1);
    if (name.size() > 1 && name[0] == '.' && name != "..") flags |= STAT_HIDDEN;
    env->SetIntField(self, env->GetFieldID(env->GetObjectClass(self), "flags", "I"), flags);
    setLong(env, self, "size", st.stx_size);
    setLong(env, self, "mtime", millis(st.stx_mtime));
    setLong(env, self, "ctime", millis(st.stx_ctime));
    setLong(env, self, "atime", millis(st.stx_atime));
    setLong(env, self, "btime", (st.stx_mask & STATX_BTIME) ? millis(st.stx_btime) : 0);
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_FileAttributes_isAbsolute(JNIEnv* env, jobject self) {
    std::string path = filename(env, self);
    return !path.empty() && path[0] == '/';
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_FileAttributes_canRead(JNIEnv* env, jobject self) {
    return access(filename(env, self).c_str(), R_OK) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_FileAttributes_canWrite(JNIEnv* env, jobject self) {
    return access(filename(env, self).c_str(), W_OK) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_FileAttributes_canExecute(JNIEnv* env, jobject self) {
    return access(filename(env, self).c_str(), X_OK) == 0;
}
