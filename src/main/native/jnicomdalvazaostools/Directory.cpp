// ostools.Directory: the names in a directory (readdir), without "." and "..".
#include "gni.h"
#include "com_dalvaza_ostools_Directory.h"

#include <cerrno>
#include <cstring>
#include <dirent.h>

namespace {

class Listing : public gni::Object {
public:
    explicit Listing(DIR* dir) : dir(dir) {}
    ~Listing() { closedir(dir); }

    // Reads ahead the next name; false at the end.
    bool fetch() {
        if (fetched) return more;
        fetched = true;
        while (struct dirent* e = readdir(dir)) {
            if (strcmp(e->d_name, ".") != 0 && strcmp(e->d_name, "..") != 0) {
                next = e->d_name;
                return more = true;
            }
        }
        return more = false;
    }

    DIR* dir;
    bool fetched = false;
    bool more = false;
    std::string next;
};

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_Directory_init(JNIEnv* env, jobject self, jstring jpath) {
    std::string path = gni::toString(env, jpath);
    DIR* dir = opendir(path.c_str());
    if (dir == nullptr) {
        gni::throwJava(env, "java/io/IOException", path + ": " + strerror(errno));
        return;
    }
    gni::setObject(env, self, new Listing(dir));
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_Directory_hasMoreElements(JNIEnv* env, jobject self) {
    Listing* listing = gni::get<Listing>(env, self);
    return listing != nullptr && listing->fetch();
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_Directory_nextElement(JNIEnv* env, jobject self) {
    Listing* listing = gni::get<Listing>(env, self);
    if (listing == nullptr || !listing->fetch()) {
        gni::throwJava(env, "java/util/NoSuchElementException", "no more entries");
        return nullptr;
    }
    listing->fetched = false;
    return gni::toJava(env, listing->next);
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_Directory_close(JNIEnv* env, jobject self) {
    Listing* listing = gni::get<Listing>(env, self);
    gni::setObject(env, self, nullptr);
    delete listing;
}
