// profiling.ProfilingCollection, ProfilingDomain, ProfilingTask: named tasks of named domains,
// timed as NGProfiler timers "<domain>/<task>" of the calling thread (so they appear in its
// stack and call tree while NGProfiler is enabled). A disabled domain, or a stopped collection,
// times nothing.
#include "gni.h"
#include "com_dalvaza_profiling_ProfilingCollection.h"
#include "com_dalvaza_profiling_ProfilingDomain.h"
#include "com_dalvaza_profiling_ProfilingTask.h"
#include "com_dalvaza_util_NGProfiler.h"

#include <atomic>

namespace {

std::atomic<bool> collecting(true);

class Domain : public gni::Object {
public:
    explicit Domain(const std::string& name) : name(name) {}
    std::string name;
    std::atomic<bool> enabled{true};
};

class Task : public gni::Object {
public:
    Task(Domain* domain, const std::string& name) : domain(domain), name(domain->name + "/" + name) {}
    Domain* domain;
    std::string name;
};

void begin(JNIEnv* env, Domain* domain, const std::string& name) {
    if (domain == nullptr || !domain->enabled || !collecting) return;
    jstring s = gni::toJava(env, name);
    Java_com_dalvaza_util_NGProfiler_startTimer_1(env, nullptr, s, true, true, 1);
    env->DeleteLocalRef(s);
}

void end(JNIEnv* env, Domain* domain) {
    if (domain == nullptr || !domain->enabled || !collecting) return;
    Java_com_dalvaza_util_NGProfiler_stopTimer_1(env, nullptr);
}

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingCollection__1start(JNIEnv*, jclass) {
    collecting = true;
}

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingCollection__1stop(JNIEnv*, jclass) {
    collecting = false;
}

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingDomain_init(JNIEnv* env, jobject self, jstring name) {
    gni::setObject(env, self, new Domain(gni::toString(env, name)));
}

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingDomain__1enable(JNIEnv* env, jobject self) {
    gni::get<Domain>(env, self)->enabled = true;
}

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingDomain__1disable(JNIEnv* env, jobject self) {
    gni::get<Domain>(env, self)->enabled = false;
}

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingDomain__1taskBegin(JNIEnv* env, jobject self, jstring task) {
    Domain* domain = gni::get<Domain>(env, self);
    begin(env, domain, domain->name + "/" + gni::toString(env, task));
}

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingDomain__1taskEnd(JNIEnv* env, jobject self) {
    end(env, gni::get<Domain>(env, self));
}

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingTask_init(JNIEnv* env, jobject self, jobject domain,
                                                                    jstring name) {
    gni::setObject(env, self, new Task(gni::get<Domain>(env, domain), gni::toString(env, name)));
}

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingTask__1begin(JNIEnv* env, jobject self) {
    Task* task = gni::get<Task>(env, self);
    begin(env, task->domain, task->name);
}

JNIEXPORT void JNICALL Java_com_dalvaza_profiling_ProfilingTask__1end(JNIEnv* env, jobject self) {
    end(env, gni::get<Task>(env, self)->domain);
}
