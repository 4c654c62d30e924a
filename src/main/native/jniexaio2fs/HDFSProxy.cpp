// exa.io2.fs.HDFSProxy: starts the child JVM "<java> <options> -cp <class path>
// exa.io2.fs.HDFSProxyServer <infd> <outfd>" that reaches HDFS through the Hadoop client, joined to
// this process by two pipes. Its class path is this JVM's, followed by $HADOOP_CLASSPATH (where
// the Hadoop client jars are when they are kept off the program's own class path).
#include "hdfsproxy.h"
#include "exa_io2_fs_HDFSProxy.h"

#include <fcntl.h>

using namespace io2;

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_fs_HDFSProxy_initNative(JNIEnv* env, jobject self, jstring javaPath, jobjectArray options) {
    guard(env, [&] {
        setVM(env);
        std::vector<std::string> args = wormfs::strings(env, options);
        if (args.empty()) args.push_back(gni::toString(env, javaPath));
        jclass sys = env->FindClass("java/lang/System");
        jmethodID get = env->GetStaticMethodID(sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
        jstring cp = (jstring) env->CallStaticObjectMethod(sys, get, gni::toJava(env, "java.class.path"));
        std::string classPath = cp ? gni::toString(env, cp) : "";
        if (const char* h = getenv("HADOOP_CLASSPATH")) classPath += std::string(":") + h;
        int toChild[2], fromChild[2];
        if (::pipe(toChild) != 0 || ::pipe(fromChild) != 0) throwErrno("cannot create the HDFS proxy pipes");
        fcntl(toChild[1], F_SETFD, FD_CLOEXEC);
        fcntl(fromChild[0], F_SETFD, FD_CLOEXEC);
        args.insert(args.end(), {"-cp", classPath, "exa.io2.fs.HDFSProxyServer", std::to_string(toChild[0]), std::to_string(fromChild[1])});
        std::vector<char*> argv;
        for (auto& a : args) argv.push_back(&a[0]);
        argv.push_back(nullptr);
        std::unique_ptr<hdfs::Proxy> p(new hdfs::Proxy());
        p->pid = fork();
        if (p->pid == 0) {
            execv(argv[0], argv.data());
            _exit(127);
        }
        ::close(toChild[0]);
        ::close(fromChild[1]);
        p->pipe.out = toChild[1];
        p->pipe.in = fromChild[0];
        if (p->pid < 0) throwErrno("cannot start the HDFS proxy");
        gni::setObject(env, self, p.release());
    });
}

}  // extern "C"
