// exa.io2.fs.HDFSProxyServer (the child JVM of an HDFSProxy): serves the requests of hdfsproxy.h
// read from infd, replying on outfd, through the Hadoop client (org.apache.hadoop.fs.FileSystem)
// until the parent closes its end.
#include "hdfsproxy.h"
#include "exa_io2_fs_HDFSProxyServer.h"

#include <map>

using namespace io2;
using namespace hdfs;

namespace {

struct Server {
    JNIEnv* env;
    Pipe pipe;
    jobject fs = nullptr;  // the FileSystem (global)
    std::map<int64_t, jobject> streams;  // FSDataOutputStream or FSDataInputStream (global)
    int64_t next = 1;

    jclass cls(const char* name) {
        jclass c = env->FindClass(name);
        checkJava(env);
        return c;
    }
    jmethodID method(const char* c, const char* name, const char* sig) {
        jmethodID m = env->GetMethodID(cls(c), name, sig);
        checkJava(env);
        return m;
    }
    jobject path(const std::string& p) {
        jobject o = env->NewObject(cls("org/apache/hadoop/fs/Path"), method("org/apache/hadoop/fs/Path", "<init>", "(Ljava/lang/String;)V"),
                                   gni::toJava(env, p.empty() ? "/" : p));
        checkJava(env);
        return o;
    }
    jobject stream(int64_t h) {
        auto i = streams.find(h);
        if (i == streams.end()) throw Error("HDFS proxy: no stream " + std::to_string(h));
        return i->second;
    }
    jobject keep(jobject o) {
        streams[next] = env->NewGlobalRef(o);
        env->DeleteLocalRef(o);
        return nullptr;
    }
    bool boolCall(jobject o, const char* c, const char* name, const char* sig, jobject a, jobject b = nullptr) {
        jboolean r = b ? env->CallBooleanMethod(o, method(c, name, sig), a, b) : env->CallBooleanMethod(o, method(c, name, sig), a);
        checkJava(env);
        return r;
    }
    int64_t longCall(jobject o, const char* name) {
        jlong r = env->CallLongMethod(o, method("org/apache/hadoop/fs/FileStatus", name, "()J"));
        checkJava(env);
        return r;
    }
    // The status of a FileStatus: dir, modified, accessed, size.
    void putStatus(jobject st) {
        jboolean dir = env->CallBooleanMethod(st, method("org/apache/hadoop/fs/FileStatus", "isDirectory", "()Z"));
        pipe.put(int64_t(dir)).put(longCall(st, "getModificationTime")).put(longCall(st, "getAccessTime")).put(longCall(st, "getLen"));
    }

    void init(const std::string& uri, const std::string& user, int64_t n, std::vector<std::string> opts) {
        jobject conf = env->NewObject(cls("org/apache/hadoop/conf/Configuration"), method("org/apache/hadoop/conf/Configuration", "<init>", "()V"));
        checkJava(env);
        for (size_t i = 0; i + 1 < size_t(n); i += 2) {
            env->CallVoidMethod(conf, method("org/apache/hadoop/conf/Configuration", "set", "(Ljava/lang/String;Ljava/lang/String;)V"),
                                gni::toJava(env, opts[i]), gni::toJava(env, opts[i + 1]));
            checkJava(env);
        }
        jclass uc = cls("java/net/URI");
        jobject u = env->CallStaticObjectMethod(uc, env->GetStaticMethodID(uc, "create", "(Ljava/lang/String;)Ljava/net/URI;"), gni::toJava(env, uri));
        checkJava(env);
        jclass fc = cls("org/apache/hadoop/fs/FileSystem");
        jobject f = user.empty()
            ? env->CallStaticObjectMethod(fc, env->GetStaticMethodID(fc, "get", "(Ljava/net/URI;Lorg/apache/hadoop/conf/Configuration;)Lorg/apache/hadoop/fs/FileSystem;"), u, conf)
            : env->CallStaticObjectMethod(fc, env->GetStaticMethodID(fc, "get", "(Ljava/net/URI;Lorg/apache/hadoop/conf/Configuration;Ljava/lang/String;)Lorg/apache/hadoop/fs/FileSystem;"), u, conf, gni::toJava(env, user));
        checkJava(env);
        fs = env->NewGlobalRef(f);
    }

    // Serves one request (the reply's OK status is written first, then its fields).
    void serve(Op op) {
        const char* FS = "org/apache/hadoop/fs/FileSystem";
        switch (op) {
        case INIT: {
            std::string uri = pipe.str(), user = pipe.str();
            int64_t n = pipe.num();
            std::vector<std::string> o;
            for (int64_t i = 0; i < n; i++) o.push_back(pipe.str());
            init(uri, user, n, o);
            pipe.put(OK);
            break;
        }
        case CREATE: {
            jobject p = path(pipe.str());
            jobject o = env->CallObjectMethod(fs, method(FS, "create", "(Lorg/apache/hadoop/fs/Path;Z)Lorg/apache/hadoop/fs/FSDataOutputStream;"), p, JNI_TRUE);
            checkJava(env);
            keep(o);
            pipe.put(OK).put(next++);
            break;
        }
        case WRITE: {
            int64_t h = pipe.num();
            std::string b = pipe.str();
            jobject s = stream(h);
            jbyteArray a = gni::toJava(env, b.data(), b.size());
            env->CallVoidMethod(s, method("java/io/OutputStream", "write", "([BII)V"), a, 0, jint(b.size()));
            checkJava(env);
            env->DeleteLocalRef(a);
            pipe.put(OK);
            break;
        }
        case SYNC:
            env->CallVoidMethod(stream(pipe.num()), method("org/apache/hadoop/fs/FSDataOutputStream", "hsync", "()V"));
            checkJava(env);
            pipe.put(OK);
            break;
        case CLOSE: {
            int64_t h = pipe.num();
            jobject s = stream(h);
            streams.erase(h);
            env->CallVoidMethod(s, method("java/io/Closeable", "close", "()V"));
            env->DeleteGlobalRef(s);
            checkJava(env);
            pipe.put(OK);
            break;
        }
        case OPEN: {
            jobject p = path(pipe.str());
            jobject o = env->CallObjectMethod(fs, method(FS, "open", "(Lorg/apache/hadoop/fs/Path;)Lorg/apache/hadoop/fs/FSDataInputStream;"), p);
            checkJava(env);
            keep(o);
            pipe.put(OK).put(next++);
            break;
        }
        case PREAD: {
            int64_t h = pipe.num(), at = pipe.num(), n = pipe.num();
            jobject s = stream(h);
            jbyteArray a = env->NewByteArray(jint(n));
            jint k = env->CallIntMethod(s, method("org/apache/hadoop/fs/FSDataInputStream", "read", "(J[BII)I"), jlong(at), a, 0, jint(n));
            checkJava(env);
            std::vector<char> b(k > 0 ? k : 0);
            if (k > 0) env->GetByteArrayRegion(a, 0, k, reinterpret_cast<jbyte*>(b.data()));
            env->DeleteLocalRef(a);
            pipe.put(OK).put(b.data(), b.size());
            break;
        }
        case STAT: {
            jobject st = env->CallObjectMethod(fs, method(FS, "getFileStatus", "(Lorg/apache/hadoop/fs/Path;)Lorg/apache/hadoop/fs/FileStatus;"), path(pipe.str()));
            checkJava(env);
            pipe.put(OK);
            putStatus(st);
            break;
        }
        case LIST: {
            jobjectArray l = (jobjectArray) env->CallObjectMethod(fs, method(FS, "listStatus", "(Lorg/apache/hadoop/fs/Path;)[Lorg/apache/hadoop/fs/FileStatus;"), path(pipe.str()));
            checkJava(env);
            jsize n = env->GetArrayLength(l);
            pipe.put(OK).put(int64_t(n));
            for (jsize i = 0; i < n; i++) {
                jobject st = env->GetObjectArrayElement(l, i);
                jobject p = env->CallObjectMethod(st, method("org/apache/hadoop/fs/FileStatus", "getPath", "()Lorg/apache/hadoop/fs/Path;"));
                jstring name = (jstring) env->CallObjectMethod(p, method("org/apache/hadoop/fs/Path", "getName", "()Ljava/lang/String;"));
                checkJava(env);
                pipe.put(gni::toString(env, name));
                putStatus(st);
                env->DeleteLocalRef(st), env->DeleteLocalRef(p), env->DeleteLocalRef(name);
            }
            break;
        }
        case DELETE: {
            jobject p = path(pipe.str());
            bool r = env->CallBooleanMethod(fs, method(FS, "delete", "(Lorg/apache/hadoop/fs/Path;Z)Z"), p, JNI_TRUE);
            checkJava(env);
            pipe.put(OK).put(int64_t(r));
            break;
        }
        case RENAME: {
            jobject a = path(pipe.str()), b = path(pipe.str());
            bool r = boolCall(fs, FS, "rename", "(Lorg/apache/hadoop/fs/Path;Lorg/apache/hadoop/fs/Path;)Z", a, b);
            pipe.put(OK).put(int64_t(r));
            break;
        }
        case MKDIRS: {
            bool r = boolCall(fs, FS, "mkdirs", "(Lorg/apache/hadoop/fs/Path;)Z", path(pipe.str()));
            pipe.put(OK).put(int64_t(r));
            break;
        }
        default:
            throw Error("HDFS proxy: unknown request " + std::to_string(int(op)));
        }
    }
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_fs_HDFSProxyServer_initNative(JNIEnv* env, jobject, jint infd, jint outfd) {
    guard(env, [&] {
        setVM(env);
        Server s;
        s.env = env;
        s.pipe.in = infd, s.pipe.out = outfd;
        for (;;) {
            Op op;
            if (::read(infd, &op, 1) != 1) break;  // the parent closed its end
            env->PushLocalFrame(64);
            try {
                s.serve(op);
            } catch (const JavaPending&) {
                jthrowable t = env->ExceptionOccurred();
                env->ExceptionClear();
                bool missing = env->IsInstanceOf(t, env->FindClass("java/io/FileNotFoundException"));
                jstring m = (jstring) env->CallObjectMethod(t, env->GetMethodID(env->FindClass("java/lang/Throwable"), "toString", "()Ljava/lang/String;"));
                s.pipe.put(missing ? NOTFOUND : FAILED).put(m ? gni::toString(env, m) : "HDFS failure");
            } catch (const Error& e) {
                s.pipe.put(FAILED).put(std::string(e.what()));
            }
            env->PopLocalFrame(nullptr);
        }
    });
}

}  // extern "C"
