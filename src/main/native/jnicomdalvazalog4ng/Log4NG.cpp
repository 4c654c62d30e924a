// Log4NG, the native logger behind the log4j root appender. Each event is written with its
// time, level, thread, logger and context (Log4NGContext) when its level passes the level
// set for its logger (or the nearest parent, or the root). Events go to standard error; after
// logToRundir(dir), standard output and error are the file dir/log, which rotateLogsInternal
// renames to log.<yyyy-MM-dd-HH-mm-ss> and purgeLogs deletes after the retention days.
#include "gni.h"
#include "com_dalvaza_log4ng_InternalAppender.h"
#include "com_dalvaza_log4ng_Log4NG.h"
#include "com_dalvaza_log4ng_Log4NGContext.h"
#include "com_dalvaza_log4ng_Logger.h"
#include "com_dalvaza_log4ng_StdioSetter.h"

#include <algorithm>
#include <cctype>
#include <cstring>
#include <ctime>
#include <dirent.h>
#include <fcntl.h>
#include <map>
#include <mutex>
#include <regex>
#include <sys/stat.h>
#include <unistd.h>
#include <vector>

namespace {

const int ALL = 9;

struct Core {
    std::mutex mutex;
    int rootLevel = ALL;
    std::map<std::string, int> levels;
    std::string dir;
    bool output = true;
};

Core& core() {
    static Core c;
    return c;
}

thread_local std::vector<std::string> context;

// Levels as Log4NGAppender numbers them: the lower, the more severe.
int parseLevel(std::string s) {
    std::transform(s.begin(), s.end(), s.begin(), ::tolower);
    static const std::map<std::string, int> names = {{"all", 9},  {"trace", 8}, {"debug", 7}, {"notice", 6},
                                                     {"info", 5}, {"warn", 4},  {"warning", 4}, {"error", 3},
                                                     {"fatal", 2}, {"off", 1}};
    auto it = names.find(s);
    return it == names.end() ? -1 : it->second;
}

const char* levelName(int level) {
    static const char* names[] = {"", "off", "fatal", "error", "warn", "info", "notice", "debug", "trace", "all"};
    return level >= 0 && level <= 9 ? names[level] : "";
}

int threshold(Core& c, std::string logger) {
    while (true) {
        auto it = c.levels.find(logger);
        if (it != c.levels.end()) return it->second;
        size_t dot = logger.rfind('.');
        if (dot == std::string::npos) return c.rootLevel;
        logger.resize(dot);
    }
}

void writeAll(int fd, const std::string& s) {
    size_t done = 0;
    while (done < s.size()) {
        ssize_t n = write(fd, s.data() + done, s.size() - done);
        if (n <= 0) return;
        done += n;
    }
}

// Points standard output and error at dir/log.
void openLog(Core& c) {
    std::string path = c.dir + "/log";
    int fd = open(path.c_str(), O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (fd < 0) return;
    dup2(fd, 1);
    dup2(fd, 2);
    close(fd);
}

std::string dateSuffix(time_t t) {
    struct tm tm;
    localtime_r(&t, &tm);
    char buf[32];
    strftime(buf, sizeof(buf), "%Y-%m-%d-%H-%M-%S", &tm);
    return buf;
}

struct Appender : gni::Object {};

struct RootLogger : gni::Object {};

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_InternalAppender_init(JNIEnv* env, jobject self) {
    gni::setObject(env, self, new Appender());
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_InternalAppender_append(JNIEnv* env, jobject, jlong timestamp,
                                                                      jint level, jstring logger, jstring thread,
                                                                      jstring message) {
    Core& c = core();
    std::string name = gni::toString(env, logger);
    {
        std::lock_guard<std::mutex> lock(c.mutex);
        if (!c.output || (level > 0 && level > threshold(c, name))) return;
    }
    time_t seconds = timestamp / 1000;
    struct tm tm;
    localtime_r(&seconds, &tm);
    char date[64];
    strftime(date, sizeof(date), "%Y/%m/%d-%H:%M:%S", &tm);
    char millis[8];
    snprintf(millis, sizeof(millis), ".%03d", (int)(timestamp % 1000));
    std::string line = std::string("[") + date + millis + "] [" + levelName(level) + "] [" +
                       gni::toString(env, thread) + "] [" + name + "] ";
    if (!context.empty()) {
        line += "[";
        for (size_t i = 0; i < context.size(); i++) line += (i ? "/" : "") + context[i];
        line += "] ";
    }
    line += gni::toString(env, message);
    line += "\n";
    std::lock_guard<std::mutex> lock(c.mutex);
    writeAll(2, line);
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Log4NG_setRootLevel(JNIEnv* env, jclass, jstring level) {
    int l = parseLevel(gni::toString(env, level));
    if (l < 0) return;
    std::lock_guard<std::mutex> lock(core().mutex);
    core().rootLevel = l;
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Log4NG_setLevel(JNIEnv* env, jclass, jstring logger, jstring level) {
    int l = parseLevel(gni::toString(env, level));
    std::lock_guard<std::mutex> lock(core().mutex);
    if (l < 0) {
        core().levels.erase(gni::toString(env, logger));
    } else {
        core().levels[gni::toString(env, logger)] = l;
    }
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Log4NG_logToRundir(JNIEnv* env, jclass, jstring prefix) {
    Core& c = core();
    std::lock_guard<std::mutex> lock(c.mutex);
    c.dir = gni::toString(env, prefix);
    std::string path;
    for (size_t i = 0; i <= c.dir.size(); i++) {
        if (i == c.dir.size() || c.dir[i] == '/') {
            if (!path.empty()) mkdir(path.c_str(), 0755);
        }
        if (i < c.dir.size()) path += c.dir[i];
    }
    openLog(c);
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Log4NG_rotateLogsInternal(JNIEnv*, jclass) {
    Core& c = core();
    std::lock_guard<std::mutex> lock(c.mutex);
    if (c.dir.empty()) return;
    std::string target = c.dir + "/log." + dateSuffix(time(nullptr));
    std::string candidate = target;
    struct stat st;
    for (int i = 1; stat(candidate.c_str(), &st) == 0; i++) candidate = target + "." + std::to_string(i);
    rename((c.dir + "/log").c_str(), candidate.c_str());
    openLog(c);
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Log4NG_purgeLogs(JNIEnv*, jclass, jint retentionDays) {
    Core& c = core();
    std::lock_guard<std::mutex> lock(c.mutex);
    if (c.dir.empty()) return;
    static const std::regex rotated("^log\\.([0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2})(\\.log)?$");
    time_t limit = time(nullptr) - (time_t)retentionDays * 86400;
    DIR* d = opendir(c.dir.c_str());
    if (d == nullptr) return;
    while (struct dirent* e = readdir(d)) {
        std::cmatch m;
        if (!std::regex_match(e->d_name, m, rotated)) continue;
        struct tm tm;
        memset(&tm, 0, sizeof(tm));
        if (strptime(m[1].str().c_str(), "%Y-%m-%d-%H-%M-%S", &tm) == nullptr) continue;
        tm.tm_isdst = -1;
        if (mktime(&tm) < limit) unlink((c.dir + "/" + e->d_name).c_str());
    }
    closedir(d);
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Log4NGContext_push_1(JNIEnv* env, jclass, jstring fragment) {
    context.push_back(gni::toString(env, fragment));
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Log4NGContext_pop_1(JNIEnv*, jclass) {
    if (!context.empty()) context.pop_back();
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Log4NGContext_clear_1(JNIEnv*, jclass) {
    context.clear();
}

// The root logger: without appenders it writes nothing.
JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Logger_initRoot(JNIEnv* env, jobject self) {
    static RootLogger root;
    gni::setObject(env, self, &root);
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Logger_addAppender(JNIEnv*, jobject, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    core().output = true;
}

JNIEXPORT void JNICALL Java_com_dalvaza_log4ng_Logger_removeAllAppenders(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    core().output = false;
}

// Windows C runtime handles; there are none elsewhere.
JNIEXPORT jlong JNICALL Java_com_dalvaza_log4ng_StdioSetter_getWindowsLibcHandle(JNIEnv*, jclass, jint) {
    return -1;
}
