// The natives of RegionStore: the split of a flushed stream into the slots of the buckets, and
// the fingerprint-keyed put.
#include "service.h"

#include "com_dalvaza_gds_service_RegionStore.h"

extern "C" {

// Appends each record of input (a value or a deleted key) to builders[dispatch(key) % n].
JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_RegionStore_flushNative(JNIEnv* env, jclass, jobjectArray builders, jobject input,
                                                                            jobject dispatcher) {
    atom::unchecked(env, [&] {
        service::Dispatcher* d = gds::need<service::Dispatcher>(env, dispatcher, "dispatcher");
        std::vector<atom::OStream*> out;
        jsize n = env->GetArrayLength(builders);
        for (jsize i = 0; i < n; i++) {
            jobject b = env->GetObjectArrayElement(builders, i);
            out.push_back(atom::ostream(env, b));
            env->DeleteLocalRef(b);
        }
        if (out.empty()) throw io2::Error("no slot builder", "java/lang/IllegalArgumentException");
        atom::IStream* in = atom::istream(env, input);
        atom::Record r;
        while (in->next(r)) out[size_t(d->dispatch(atom::keyOf(r.data)) % (long long)out.size())]->write(r);
    });
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_gds_service_RegionStore_putFPNative(JNIEnv* env, jclass, jobject writer, jlong keyFP, jbyteArray value) {
    return atom::unchecked(env, [&]() -> jboolean {
        std::string k = service::fpKey(keyFP), v = gds::bytes(env, value);
        atom::ostream(env, writer)->write(atom::Record{atom::makeKV(k.data(), k.size(), v.data(), v.size()), false});
        return true;
    });
}

}
