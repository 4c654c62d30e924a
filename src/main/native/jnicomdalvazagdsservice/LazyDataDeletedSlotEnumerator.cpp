// The natives of LazyDataDeletedSlotEnumerator: the records of one slot of a leaf session, read a
// leaf at a time. A leaf is the run Ref keyLen + key + Ref valueLen + value of consecutive keys of
// a strBTree storage, through the codec of its storage ("none" or null: raw). When its leaf is used
// up, fetch calls the Java newLeaf() (on the global reference of addGlobalRef), which hands the
// next one to setLeaf; an empty leaf ends the stream. A leaf of the deleted storage gives deleted keys.
#include "service.h"

#include "com_dalvaza_gds_service_LazyDataDeletedSlotEnumerator.h"

namespace {

class LeafStream : public atom::IStream {
public:
    LeafStream(const std::string& prefix, bool prefixOnly) : prefix(prefix), prefixOnly(prefixOnly) {}
    ~LeafStream() override {
        if (self) io2::currentEnv()->DeleteGlobalRef(self);
    }
    void setLeaf(const std::string& codec, const std::string& bytes, bool del) {
        ended = bytes.empty();
        entries = ended ? std::vector<gds::KV>() : gds::decodeRun(gds::unpack(codec, bytes), "leaf");
        at = 0;
        deleted = del;
    }
    void hold(JNIEnv* env, jobject o) {
        release(env);
        self = env->NewGlobalRef(o);
    }
    void release(JNIEnv* env) {
        if (self) env->DeleteGlobalRef(self);
        self = nullptr;
    }

protected:
    bool fetch(atom::Record& r) override {
        while (!ended) {
            if (at >= entries.size()) {
                newLeaf();
                continue;
            }
            const std::string& key = entries[at].first;
            const std::string& value = entries[at++].second;
            if (key.compare(0, prefix.size(), prefix) < 0) continue;
            if (prefixOnly && key.compare(0, prefix.size(), prefix) > 0) break;
            r.data = atom::makeKV(key.data(), key.size(), value.data(), deleted ? 0 : value.size());
            r.deleted = deleted;
            return true;
        }
        ended = true;
        return false;
    }

private:
    void newLeaf() {
        if (self == nullptr) throw io2::Error("the enumerator holds no global reference");
        JNIEnv* env = io2::currentEnv();
        jclass c = env->GetObjectClass(self);
        jmethodID m = env->GetMethodID(c, "newLeaf", "()V");
        env->DeleteLocalRef(c);
        io2::checkJava(env);
        env->CallVoidMethod(self, m);
        io2::checkJava(env);
    }

    std::string prefix;
    std::vector<gds::KV> entries;
    bool prefixOnly, deleted = false, ended = false;
    size_t at = 0;
    jobject self = nullptr;
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_LazyDataDeletedSlotEnumerator_init(JNIEnv* env, jobject self, jbyteArray prefix, jboolean prefixOnly) {
    atom::unchecked(env, [&] { gni::setObject(env, self, new LeafStream(gds::bytes(env, prefix), prefixOnly)); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_LazyDataDeletedSlotEnumerator_setLeaf(JNIEnv* env, jobject self, jstring codec, jbyteArray value,
                                                                                          jboolean deleted) {
    atom::unchecked(env, [&] { gds::need<LeafStream>(env, self, "enumerator")->setLeaf(gni::toString(env, codec), gds::bytes(env, value), deleted); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_LazyDataDeletedSlotEnumerator_addGlobalRef(JNIEnv* env, jobject self) {
    atom::unchecked(env, [&] { gds::need<LeafStream>(env, self, "enumerator")->hold(env, self); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_LazyDataDeletedSlotEnumerator_deleteGlobalRef(JNIEnv* env, jobject self) {
    atom::unchecked(env, [&] { gds::need<LeafStream>(env, self, "enumerator")->release(env); });
}

}
