// ostools.DirectoryListener: watches a directory (and, if recursive, its sub-directories) with
// inotify. A rename inside the watched tree is one FILE_RENAMED event; a move out of it is a
// removal, a move into it an addition (with the additions of what a new directory holds).
#include "gni.h"
#include "com_dalvaza_ostools_DirectoryListener.h"

#include <cerrno>
#include <cstring>
#include <dirent.h>
#include <map>
#include <poll.h>
#include <sys/inotify.h>
#include <unistd.h>

namespace {

enum { FILE_ADDED = 0, FILE_REMOVED = 1, FILE_MODIFIED = 2, FILE_RENAMED = 3 };

const uint32_t MASK = IN_CREATE | IN_DELETE | IN_MODIFY | IN_ATTRIB | IN_MOVED_FROM | IN_MOVED_TO | IN_ONLYDIR;

struct Event {
    int kind;
    std::string path;
    std::string previousPath;
};

class Watch : public gni::Object {
public:
    Watch(int fd, bool recursive) : fd(fd), recursive(recursive) {}
    ~Watch() { close(fd); }

    // Watches dir (and its sub-directories); with report, what they hold is reported as added.
    void add(const std::string& dir, bool report) {
        int wd = inotify_add_watch(fd, dir.c_str(), MASK);
        if (wd < 0) return;
        paths[wd] = dir;
        if (!recursive && !report) return;
        DIR* d = opendir(dir.c_str());
        if (d == nullptr) return;
        while (struct dirent* e = readdir(d)) {
            if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
            std::string path = dir + "/" + e->d_name;
            if (report) events.push_back(Event{FILE_ADDED, path, ""});
            if (recursive && e->d_type == DT_DIR) add(path, report);
        }
        closedir(d);
    }

    // Stops watching the directories at or under path.
    void remove(const std::string& path) {
        for (auto it = paths.begin(); it != paths.end();) {
            if (it->second == path || it->second.compare(0, path.size() + 1, path + "/") == 0) {
                inotify_rm_watch(fd, it->first);
                it = paths.erase(it);
            } else {
                ++it;
            }
        }
    }

    // The watched directories at or under from are now under to; false if from was not watched.
    bool move(const std::string& from, const std::string& to) {
        bool found = false;
        for (auto& p : paths) {
            if (p.second == from || p.second.compare(0, from.size() + 1, from + "/") == 0) {
                p.second = to + p.second.substr(from.size());
                found = true;
            }
        }
        return found;
    }

    void push(int kind, const std::string& path, const std::string& previous = "") {
        if (kind == FILE_MODIFIED && !events.empty() && events.back().kind == kind && events.back().path == path) {
            return;
        }
        events.push_back(Event{kind, path, previous});
    }

    // Reads what inotify has; false on an error.
    bool read() {
        char buffer[65536] __attribute__((aligned(__alignof__(struct inotify_event))));
        ssize_t n = ::read(fd, buffer, sizeof(buffer));
        if (n < 0) return errno == EAGAIN || errno == EINTR;
        for (char* p = buffer; p < buffer + n;) {
            struct inotify_event* e = reinterpret_cast<struct inotify_event*>(p);
            p += sizeof(struct inotify_event) + e->len;
            auto dir = paths.find(e->wd);
            if (e->mask & IN_IGNORED) paths.erase(e->wd);
            if (dir == paths.end() || e->len == 0) continue;
            std::string path = dir->second + "/" + e->name;
            bool isDir = e->mask & IN_ISDIR;
            if (!(e->mask & IN_MOVED_TO) || e->cookie != cookie) settle();
            if (e->mask & IN_CREATE) {
                push(FILE_ADDED, path);
                if (isDir && recursive) add(path, true);
            } else if (e->mask & IN_DELETE) {
                push(FILE_REMOVED, path);
            } else if (e->mask & (IN_MODIFY | IN_ATTRIB)) {
                push(FILE_MODIFIED, path);
            } else if (e->mask & IN_MOVED_FROM) {
                moved = Event{isDir ? 1 : 0, path, ""};
                cookie = e->cookie;
            } else if (e->mask & IN_MOVED_TO) {
                if (cookie != 0) {
                    push(FILE_RENAMED, path, moved.path);
                    // A directory renamed before its watch was set is watched at its new path.
                    if (isDir && !move(moved.path, path) && recursive) add(path, true);
                    cookie = 0;
                } else {
                    push(FILE_ADDED, path);
                    if (isDir && recursive) add(path, true);
                }
            }
        }
        return true;
    }

    // A move whose other half has not come is a removal.
    void settle() {
        if (cookie == 0) return;
        push(FILE_REMOVED, moved.path);
        if (moved.kind) remove(moved.path);
        cookie = 0;
    }

    int fd;
    bool recursive;
    std::map<int, std::string> paths;
    std::vector<Event> events;
    Event moved;  // kind: 1 for a directory
    uint32_t cookie = 0;
};

bool wait(int fd, int timeout) {
    struct pollfd p = {fd, POLLIN, 0};
    int r;
    do {
        r = poll(&p, 1, timeout);
    } while (r < 0 && errno == EINTR);
    return r > 0;
}

void setString(JNIEnv* env, jobject o, jclass c, const char* name, const std::string& value) {
    env->SetObjectField(o, env->GetFieldID(c, name, "Ljava/lang/String;"), gni::toJava(env, value));
}

}  // namespace

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_DirectoryListener_isAvailable(JNIEnv*, jclass) {
    int fd = inotify_init1(IN_CLOEXEC);
    if (fd < 0) return false;
    close(fd);
    return true;
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_DirectoryListener_init(JNIEnv* env, jobject self, jstring jpath,
                                                                     jboolean recursive) {
    std::string path = gni::toString(env, jpath);
    while (path.size() > 1 && path.back() == '/') path.pop_back();
    int fd = inotify_init1(IN_CLOEXEC | IN_NONBLOCK);
    if (fd < 0) {
        gni::throwJava(env, "java/io/IOException", std::string("inotify: ") + strerror(errno));
        return;
    }
    if (inotify_add_watch(fd, path.c_str(), MASK) < 0) {
        gni::throwJava(env, "java/io/IOException", path + ": " + strerror(errno));
        close(fd);
        return;
    }
    Watch* watch = new Watch(fd, recursive);
    watch->add(path, false);
    gni::setObject(env, self, watch);
}

// The events since the last call, waiting up to timeout ms (-1: until there is one); null if
// none came.
JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_ostools_DirectoryListener_readEvents(JNIEnv* env, jobject self,
                                                                                   jlong timeout) {
    Watch* watch = gni::get<Watch>(env, self);
    if (watch == nullptr) {
        gni::throwJava(env, "java/io/IOException", "directory listener closed");
        return nullptr;
    }
    while (watch->events.empty()) {
        if (!wait(watch->fd, timeout < 0 ? -1 : (int)timeout)) break;
        if (!watch->read()) {
            gni::throwJava(env, "java/io/IOException", std::string("inotify: ") + strerror(errno));
            return nullptr;
        }
        // The second half of a move comes right after the first.
        while (watch->cookie != 0 && wait(watch->fd, 10) && watch->read()) {}
        watch->settle();
    }
    if (watch->events.empty()) return nullptr;
    jclass c = env->FindClass("com/dalvaza/ostools/FileEvent");
    jmethodID init = env->GetMethodID(c, "<init>", "()V");
    jobjectArray result = env->NewObjectArray(watch->events.size(), c, nullptr);
    for (size_t i = 0; i < watch->events.size(); i++) {
        const Event& e = watch->events[i];
        jobject o = env->NewObject(c, init);
        setString(env, o, c, "path", e.path);
        env->SetIntField(o, env->GetFieldID(c, "kind", "I"), e.kind);
        if (e.kind == FILE_RENAMED) setString(env, o, c, "previousPath", e.previousPath);
        env->SetObjectArrayElement(result, i, o);
        env->DeleteLocalRef(o);
    }
    watch->events.clear();
    return result;
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_DirectoryListener_close(JNIEnv* env, jobject self) {
    Watch* watch = gni::get<Watch>(env, self);
    gni::setObject(env, self, nullptr);
    delete watch;
}
