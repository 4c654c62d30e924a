// exa.io2.atom.Merger: the k-way merge of atom.h over the C++ streams of Java FPIStreams.
#include "atom.h"
#include "exa_io2_atom_Merger.h"

using namespace io2;
using namespace atom;

namespace atom {

std::vector<IStream*> istreams(JNIEnv* env, jobjectArray a) {
    std::vector<IStream*> v;
    for (jsize i = 0, n = a ? env->GetArrayLength(a) : 0; i < n; i++) {
        jobject o = env->GetObjectArrayElement(a, i);
        v.push_back(istream(env, o));
        env->DeleteLocalRef(o);
    }
    return v;
}

}  // namespace atom

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_atom_Merger_init(JNIEnv* env, jobject self, jobject cmp, jobjectArray readers, jboolean uniq) {
    unchecked(env, [&] { gni::setObject(env, self, new Merger(comparator(env, cmp), istreams(env, readers), uniq)); });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_atom_Merger_merge(JNIEnv* env, jobject self, jobject writer) {
    return unchecked(env, [&]() -> jboolean {
        OStream* out = ostream(env, writer);
        pump(*istream(env, self), *out);
        out->flush();
        return true;
    });
}

}  // extern "C"
