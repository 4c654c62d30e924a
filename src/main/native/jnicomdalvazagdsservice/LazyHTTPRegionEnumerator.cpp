// The native of LazyHTTPRegionEnumerator: the records of the slot streams of a leaf session
// (LazyDataDeletedSlotEnumerator, oldest slot first) merged by key, the last stream winning on
// equal keys, its deleted keys left out. The streams stay owned by their Java objects.
#include "service.h"

#include "com_dalvaza_gds_service_LazyHTTPRegionEnumerator.h"

namespace {

class RegionStream : public atom::IStream {
public:
    explicit RegionStream(std::vector<atom::IStream*> in) : merger(&cmp, std::move(in), true) {}

protected:
    bool fetch(atom::Record& r) override {
        while (merger.next(r))
            if (!r.deleted) return true;
        return false;
    }

private:
    io2::Comparator cmp{io2::Comparator::AtomKey};
    atom::Merger merger;
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_LazyHTTPRegionEnumerator_init(JNIEnv* env, jobject self, jobjectArray streams) {
    atom::unchecked(env, [&] {
        std::vector<atom::IStream*> in;
        for (jsize i = 0, n = env->GetArrayLength(streams); i < n; i++) {
            jobject s = env->GetObjectArrayElement(streams, i);
            in.push_back(atom::istream(env, s));
            env->DeleteLocalRef(s);
        }
        gni::setObject(env, self, new RegionStream(in));
    });
}

}
