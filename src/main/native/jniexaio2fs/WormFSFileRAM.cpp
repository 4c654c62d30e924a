// exa.io2.fs.WormFS.openFileRAM: a committed WormFS file as an exa.io2.FileRAM (jniexaio2's
// FileRAM.h). A file of a local WormFS (through any SubWormFS) is opened at its real path in the
// type asked for; the file of any other WormFS is read through openFile into memory (type Wrapper).
#include "../jniexaio2/FileRAM.h"
#include "../jniexaio2/PageCache.h"
#include "exa_io2_fs_WormFS.h"

#include <memory>

using namespace io2;

namespace {

bool isA(JNIEnv* env, jobject o, const char* className) {
    jclass c = env->FindClass(className);
    bool is = env->IsInstanceOf(o, c);
    env->DeleteLocalRef(c);
    return is;
}

jobject call(JNIEnv* env, jobject o, const char* method, const char* signature, jstring arg = nullptr) {
    jclass c = env->GetObjectClass(o);
    jobject r = arg ? env->CallObjectMethod(o, env->GetMethodID(c, method, signature), arg)
                    : env->CallObjectMethod(o, env->GetMethodID(c, method, signature));
    env->DeleteLocalRef(c);
    checkJava(env);
    return r;
}

// The path of the file under the root of a local WormFS, as LocalWormFS resolves it.
std::string localPath(const std::string& root, const std::string& name) {
    std::string path = root;
    while (path.size() > 1 && path.back() == '/') path.pop_back();
    for (size_t i = 0, j; i < name.size(); i = j + 1) {
        j = std::min(name.find_first_of("/\\", i), name.size());
        std::string part = name.substr(i, j - i);
        if (part == "..") throw Error("invalid WormFS path: " + name, "java/lang/IllegalArgumentException");
        if (!part.empty() && part != ".") path += "/" + part;
    }
    return path;
}

std::shared_ptr<FileData> readAll(JNIEnv* env, jobject fs, jstring name) {
    jobject r = call(env, fs, "openFile", "(Ljava/lang/String;)Lexa/io2/fs/WormFSReader;", name);
    auto close = [&] {
        jclass c = env->GetObjectClass(r);
        env->CallVoidMethod(r, env->GetMethodID(c, "close", "()V"));
        env->DeleteLocalRef(c);
    };
    std::vector<char> bytes;
    try {
        Reader* reader = io2::reader(env, r);
        char b[65536];
        while (size_t k = reader->read(b, sizeof b)) bytes.insert(bytes.end(), b, b + k);
    } catch (const Error&) {
        close();
        env->ExceptionClear();
        throw;
    }
    close();
    checkJava(env);
    return FileData::wrap(std::move(bytes));
}

}  // namespace

extern "C" JNIEXPORT jobject JNICALL Java_exa_io2_fs_WormFS_openFileRAM(JNIEnv* env, jobject self, jstring filename, jint type,
                                                                        jboolean lock, jboolean forRead, jobject cache,
                                                                        jint advise) {
    return guard(env, [&]() -> jobject {
        if (type < FileData::None || type > FileData::Empty) throw Error("bad FileRAM type", "java/lang/IllegalArgumentException");
        std::string name = gni::toString(env, filename);
        jobject fs = env->NewLocalRef(self);
        while (isA(env, fs, "exa/io2/fs/SubWormFS")) {
            jstring sub = static_cast<jstring>(call(env, fs, "getSubPath", "()Ljava/lang/String;"));
            name = gni::toString(env, sub) + "/" + name;
            jobject parent = call(env, fs, "getParent", "()Lexa/io2/fs/WormFS;");
            env->DeleteLocalRef(fs);
            fs = parent;
        }
        if (fs == nullptr || gni::getObject(env, fs) == nullptr) throw Error("WormFS is closed", "java/lang/IllegalStateException");
        std::shared_ptr<FileData> data;
        if (isA(env, fs, "exa/io2/fs/LocalWormFS")) {
            jclass c = env->FindClass("exa/io2/fs/BaseWormFS");
            jobject uri = env->GetObjectField(fs, env->GetFieldID(c, "uri", "Ljava/net/URI;"));
            std::string root = gni::toString(env, static_cast<jstring>(call(env, uri, "getPath", "()Ljava/lang/String;")));
            std::shared_ptr<PageCache> pc;
            if (cache) {
                PageCacheRef* ref = gni::get<PageCacheRef>(env, cache);
                if (ref == nullptr) throw Error("PageCache is released", "java/lang/IllegalStateException");
                pc = ref->cache;
            }
            data = FileData::open(localPath(root, name), FileData::Type(type), lock, forRead, advise, pc);
        } else {
            jstring path = gni::toJava(env, name);
            data = readAll(env, fs, path);
        }
        jclass c = env->FindClass("exa/io2/FileRAM");
        jobject ram = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
        checkJava(env);
        gni::setObject(env, ram, new FileRAM(data));
        env->SetObjectField(ram, env->GetFieldID(c, "cache", "Lexa/io2/PageCache;"), cache);
        return ram;
    });
}
