// exa.io2.fs.WormFSAtomHelper: the WormFSWriters whose files an atom publishes, once finished.
#include "wormfs.h"
#include "exa_io2_fs_WormFSAtomHelper.h"

using namespace io2;

extern "C" {

JNIEXPORT jobjectArray JNICALL Java_exa_io2_fs_WormFSAtomHelper_prepareCommit(JNIEnv* env, jclass, jobject atom) {
    return guard(env, [&]() -> jobjectArray {
        jobjectArray one = env->NewObjectArray(1, env->FindClass("exa/io2/fs/WormFSAtom"), atom);
        checkJava(env);
        wormfs::Atom* a = wormfs::atoms(env, one)[0];
        a->finish();
        std::vector<wormfs::NewFile*> files = a->files();
        jobjectArray out = env->NewObjectArray(files.size(), env->FindClass("exa/io2/fs/WormFSWriter"), nullptr);
        checkJava(env);
        for (size_t i = 0; i < files.size(); i++) {
            jobject w = files[i]->proxy ? env->NewLocalRef(files[i]->proxy) : nullptr;
            if (w == nullptr) throw Error("the WormFSWriter of " + files[i]->path + " is gone");
            env->SetObjectArrayElement(out, i, w);
            env->DeleteLocalRef(w);
        }
        return out;
    });
}

}  // extern "C"
