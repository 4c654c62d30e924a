// ostools.Process: exec of a child with its stdin, stdout and stderr on pipes, its wait and end.
#include "gni.h"
#include "../jnicomdalvazaostoolsunix/pam.h"
#include "com_dalvaza_ostools_Process.h"

#include <cerrno>
#include <condition_variable>
#include <cstring>
#include <fcntl.h>
#include <grp.h>
#include <mutex>
#include <pwd.h>
#include <signal.h>
#include <sys/wait.h>
#include <unistd.h>

// A child started by exec: its pid and, once reaped, its wait status. waitFor may run in one
// thread while another asks isAlive or destroys: the first waitpid that returns the child
// records the status for all.
namespace {

class Child : public gni::Object {
public:
    explicit Child(pid_t pid) : pid(pid) {}
    pid_t pid;
    bool reaped = false;
    int status = 0;
    std::mutex mutex;
    std::condition_variable done;

    // Reaps the child (blocking or not); true once it has ended.
    bool reap(bool block) {
        {
            std::unique_lock<std::mutex> lock(mutex);
            if (reaped) return true;
        }
        int st;
        pid_t r;
        do {
            r = waitpid(pid, &st, block ? 0 : WNOHANG);
        } while (r < 0 && errno == EINTR);
        std::unique_lock<std::mutex> lock(mutex);
        if (r == pid) {
            reaped = true;
            status = st;
            done.notify_all();
        } else if (r < 0 && block) {
            done.wait(lock, [this] { return reaped; });  // another thread reaps it
        }
        return reaped;
    }
};

// Exit code of a wait status; a child killed by a signal gives 128 + the signal.
int exitCode(int status) {
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

std::vector<std::string> strings(JNIEnv* env, jobjectArray a) {
    std::vector<std::string> result;
    for (jsize i = 0, n = a == nullptr ? 0 : env->GetArrayLength(a); i < n; i++) {
        jstring s = (jstring)env->GetObjectArrayElement(a, i);
        result.push_back(gni::toString(env, s));
        env->DeleteLocalRef(s);
    }
    return result;
}

std::vector<char*> pointers(std::vector<std::string>& v) {
    std::vector<char*> result;
    for (auto& s : v) result.push_back(&s[0]);
    result.push_back(nullptr);
    return result;
}

jobject fileDescriptor(JNIEnv* env, int fd) {
    jclass c = env->FindClass("java/io/FileDescriptor");
    jobject result = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    env->SetIntField(result, env->GetFieldID(c, "fd", "I"), fd);
    return result;
}

void closePipes(int pipes[4][2]) {
    for (int i = 0; i < 4; i++)
        for (int j = 0; j < 2; j++)
            if (pipes[i][j] >= 0) close(pipes[i][j]);
}

// In the child: hands errno to the parent and ends.
void execFailed(int errorFd) {
    int error = errno;
    if (write(errorFd, &error, sizeof(error)) < 0) _exit(127);
    _exit(127);
}

// Starts cmd with env (or this process's environment) and its stdin, stdout and stderr on pipes,
// kept in self's fds. Unless inherit, the child gets no other descriptor of this process.
// With a user (pw not null), the child runs under its uid, gid and groups.
void start(JNIEnv* env, jobject self, jobjectArray cmdArray, jobjectArray envArray, bool inherit,
           const struct passwd* pw = nullptr) {
    std::vector<std::string> cmd = strings(env, cmdArray), vars = strings(env, envArray);
    if (cmd.empty() || cmd[0].empty()) {
        gni::throwJava(env, "java/lang/IllegalArgumentException", "empty command");
        return;
    }
    std::vector<char*> argv = pointers(cmd), envp = pointers(vars);
    int ngroups = 64;
    std::vector<gid_t> groups(ngroups);
    while (pw != nullptr && getgrouplist(pw->pw_name, pw->pw_gid, groups.data(), &ngroups) < 0) groups.resize(ngroups);
    // 0: stdin, 1: stdout, 2: stderr, 3: the exec error of the child.
    int pipes[4][2] = {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    for (int i = 0; i < 4; i++) {
        if (pipe2(pipes[i], O_CLOEXEC) != 0) {
            closePipes(pipes);
            gni::throwJava(env, "java/io/IOException", std::string("pipe: ") + strerror(errno));
            return;
        }
    }
    pid_t pid = fork();
    if (pid == 0) {
        dup2(pipes[0][0], 0);
        dup2(pipes[1][1], 1);
        dup2(pipes[2][1], 2);
        int errorFd = pipes[3][1];
        if (!inherit) {
            if (errorFd > 3) close_range(3, errorFd - 1, 0);
            close_range(errorFd + 1, ~0U, 0);
        }
        if (pw != nullptr && (setgroups(ngroups, groups.data()) != 0 || setgid(pw->pw_gid) != 0 ||
                              setuid(pw->pw_uid) != 0)) {
            execFailed(errorFd);
        }
        sigset_t all;
        sigemptyset(&all);
        sigprocmask(SIG_SETMASK, &all, nullptr);
        signal(SIGPIPE, SIG_DFL);
        if (envArray == nullptr) execvp(argv[0], argv.data());
        else execvpe(argv[0], argv.data(), envp.data());
        execFailed(errorFd);
    }
    int error = pid < 0 ? errno : 0;
    close(pipes[0][0]);
    close(pipes[1][1]);
    close(pipes[2][1]);
    close(pipes[3][1]);
    if (pid > 0) {
        ssize_t r;
        do {
            r = read(pipes[3][0], &error, sizeof(error));
        } while (r < 0 && errno == EINTR);
        if (r != sizeof(error)) error = 0;
        else waitpid(pid, nullptr, 0);
    }
    close(pipes[3][0]);
    if (error != 0) {
        close(pipes[0][1]);
        close(pipes[1][0]);
        close(pipes[2][0]);
        gni::throwJava(env, "java/io/IOException", cmd[0] + ": " + strerror(error));
        return;
    }
    delete gni::get<Child>(env, self);
    gni::setObject(env, self, new Child(pid));
    jobjectArray fds = env->NewObjectArray(3, env->FindClass("java/io/FileDescriptor"), nullptr);
    env->SetObjectArrayElement(fds, 0, fileDescriptor(env, pipes[0][1]));
    env->SetObjectArrayElement(fds, 1, fileDescriptor(env, pipes[1][0]));
    env->SetObjectArrayElement(fds, 2, fileDescriptor(env, pipes[2][0]));
    env->SetObjectField(self, env->GetFieldID(env->GetObjectClass(self), "fds", "[Ljava/io/FileDescriptor;"), fds);
}

Child* child(JNIEnv* env, jobject self) {
    Child* c = gni::get<Child>(env, self);
    if (c == nullptr) gni::throwJava(env, "java/lang/IllegalThreadStateException", "no process");
    return c;
}

}  // namespace

JNIEXPORT jobject JNICALL Java_com_dalvaza_ostools_Process_exec(JNIEnv* env, jclass c, jobjectArray cmd,
                                                               jobjectArray vars, jboolean inherit,
                                                               jstring username, jstring password) {
    jobject self = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    if (self == nullptr) return nullptr;
    struct passwd pw, *found = nullptr;
    char buffer[16384];
    if (username != nullptr) {
        std::string user = gni::toString(env, username);
        std::string error = ostoolsunix::authenticate(user, gni::toString(env, password), "");
        if (error.empty() && (getpwnam_r(user.c_str(), &pw, buffer, sizeof(buffer), &found) != 0 || !found)) {
            error = "no such user";
        }
        if (!error.empty()) {
            gni::throwJava(env, "java/io/IOException", user + ": " + error);
            return nullptr;
        }
    }
    start(env, self, cmd, vars, inherit, found);
    return env->ExceptionCheck() ? nullptr : self;
}

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_Process_execImp(JNIEnv* env, jobject self, jobjectArray cmd,
                                                               jobjectArray vars, jobject) {
    start(env, self, cmd, vars, false);
}

// Kills the child if it still runs. The object is released when a wait has already reaped the
// child (a waitFor of another thread may still be using it otherwise).
JNIEXPORT void JNICALL Java_com_dalvaza_ostools_Process_destroy(JNIEnv* env, jobject self) {
    Child* c = gni::get<Child>(env, self);
    if (c == nullptr) return;
    bool reaped;
    {
        std::unique_lock<std::mutex> lock(c->mutex);
        reaped = c->reaped;
    }
    if (!reaped) {
        if (!c->reap(false)) kill(c->pid, SIGTERM);
        return;
    }
    gni::setObject(env, self, nullptr);
    delete c;
}

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_Process_waitFor(JNIEnv* env, jobject self) {
    Child* c = child(env, self);
    if (c == nullptr) return -1;
    c->reap(true);
    return exitCode(c->status);
}

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_Process_exitValue(JNIEnv* env, jobject self) {
    Child* c = child(env, self);
    if (c == nullptr) return -1;
    if (!c->reap(false)) {
        gni::throwJava(env, "java/lang/IllegalThreadStateException", "process has not exited");
        return -1;
    }
    return exitCode(c->status);
}

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_Process_getPid(JNIEnv* env, jobject self) {
    Child* c = child(env, self);
    return c == nullptr ? -1 : c->pid;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ostools_Process_isAlive(JNIEnv* env, jobject self) {
    Child* c = child(env, self);
    return c != nullptr && !c->reap(false);
}

// For a pid that is not a child of this process, waits until it is gone and answers -1.
JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_Process_waitForPid(JNIEnv*, jclass, jint pid) {
    int status;
    pid_t r;
    do {
        r = waitpid(pid, &status, 0);
    } while (r < 0 && errno == EINTR);
    if (r == pid) return exitCode(status);
    while (kill(pid, 0) == 0 || errno == EPERM) usleep(100000);
    return -1;
}

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_Process_exitValuePid(JNIEnv* env, jclass, jint pid) {
    int status;
    pid_t r = waitpid(pid, &status, WNOHANG);
    if (r == pid) return exitCode(status);
    if (r == 0 || kill(pid, 0) == 0 || errno == EPERM) {
        gni::throwJava(env, "java/lang/IllegalThreadStateException", "process has not exited");
    }
    return -1;
}
