// External sort: the SorterMergerProcessor is an atom writer that gathers records in RAM up to
// bufferSize bytes and hands each full buffer to the fetcher thread, whose fetch sorts it and writes
// it as one run (sort/run.N); merge then merges the runs. RAMSorter sorts a whole stream in RAM.
// With uniq, of records that compare equal only the last one written is kept.
#include "atom.h"
#include "exa_io2_atom_RAMSorter.h"
#include "exa_io2_atom_SorterMerger.h"
#include "exa_io2_atom_SorterMerger_SorterMergerProcessor.h"

#include <algorithm>
#include <condition_variable>
#include <mutex>

using namespace io2;
using namespace atom;

namespace atom {
std::vector<IStream*> istreams(JNIEnv* env, jobjectArray a);
}

namespace {

void sortRun(const io2::Comparator* cmp, std::vector<Record>& run, bool uniq) {
    std::stable_sort(run.begin(), run.end(),
                     [&](const Record& a, const Record& b) { return cmp->compare(a.data, b.data) < 0; });
    if (!uniq) return;
    size_t out = 0;
    for (size_t i = 0; i < run.size(); i++) {
        if (out > 0 && cmp->compare(run[out - 1].data, run[i].data) == 0) run[out - 1] = std::move(run[i]);
        else if (out++ != i) run[out - 1] = std::move(run[i]);
    }
    run.resize(out);
}

class Processor : public OStream {
public:
    Processor(const io2::Comparator* cmp, int bufferSize, bool uniq)
        : cmp(cmp), bufferSize(bufferSize > 0 ? size_t(bufferSize) : size_t(64) << 20), uniq(uniq) {}

    void write(const Record& r) override {
        std::unique_lock<std::mutex> l(m);
        if (stopped) throw Error("the sorter is stopped");
        if (finished) throw Error("the sorter is finished");
        bytes += r.data.size() + 16;
        current.push_back(r);
        if (bytes >= bufferSize) handOver(l);
    }
    // Hands the last records over and ends the runs.
    void finish() {
        std::unique_lock<std::mutex> l(m);
        if (!current.empty() && !stopped) handOver(l);
        finished = true;
        cv.notify_all();
    }
    void stop() {
        std::lock_guard<std::mutex> l(m);
        stopped = true;
        cv.notify_all();
    }
    // Waits for a full buffer and writes it sorted to out; false once finished (or stopped).
    bool fetch(OStream& out) {
        std::vector<Record> run;
        {
            std::unique_lock<std::mutex> l(m);
            cv.wait(l, [&] { return hasReady || finished || stopped; });
            if (!hasReady || stopped) return false;
            run.swap(ready);
            hasReady = false;
            cv.notify_all();
        }
        sortRun(cmp, run, uniq);
        for (auto& r : run) out.write(r);
        out.flush();
        return true;
    }
    void merge(std::vector<IStream*> runs, OStream& out) {
        Merger merger(cmp, std::move(runs), uniq);
        pump(merger, out);
        out.flush();
    }

private:
    void handOver(std::unique_lock<std::mutex>& l) {
        cv.wait(l, [&] { return !hasReady || stopped; });
        if (stopped) throw Error("the sorter is stopped");
        ready.swap(current);
        current.clear();
        hasReady = true;
        bytes = 0;
        cv.notify_all();
    }

    const io2::Comparator* cmp;
    size_t bufferSize, bytes = 0;
    bool uniq, hasReady = false, finished = false, stopped = false;
    std::vector<Record> current, ready;
    std::mutex m;
    std::condition_variable cv;
};

Processor* processor(JNIEnv* env, jobject o) {
    auto* p = o ? dynamic_cast<Processor*>(gni::getObject(env, o)) : nullptr;
    if (p == nullptr) throw Error("the sorter is destroyed");
    return p;
}

class RAMSorter : public gni::Object {
public:
    explicit RAMSorter(const io2::Comparator* cmp) : cmp(cmp) {}
    void sort(IStream& in, OStream& out) {
        std::vector<Record> all;
        for (Record r; in.next(r);) all.push_back(std::move(r));
        sortRun(cmp, all, false);
        for (auto& r : all) out.write(r);
        out.flush();
    }
    const io2::Comparator* cmp;
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_atom_SorterMerger_sort(JNIEnv* env, jobject, jobject input, jobject proc) {
    unchecked(env, [&] { pump(*istream(env, input), *processor(env, proc)); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_SorterMerger_00024SorterMergerProcessor_init(JNIEnv* env, jobject self, jobject cmp, jint bufferSize, jboolean uniq) {
    unchecked(env, [&] { gni::setObject(env, self, new Processor(comparator(env, cmp), bufferSize, uniq)); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_SorterMerger_00024SorterMergerProcessor_finish(JNIEnv* env, jobject self) {
    unchecked(env, [&] { processor(env, self)->finish(); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_SorterMerger_00024SorterMergerProcessor_stop(JNIEnv* env, jobject self) {
    unchecked(env, [&] { processor(env, self)->stop(); });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_atom_SorterMerger_00024SorterMergerProcessor_fetch(JNIEnv* env, jobject self, jobject out) {
    return unchecked(env, [&]() -> jboolean { return processor(env, self)->fetch(*ostream(env, out)); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_SorterMerger_00024SorterMergerProcessor_merge(JNIEnv* env, jobject self, jobjectArray readers, jobject out) {
    unchecked(env, [&] { processor(env, self)->merge(istreams(env, readers), *ostream(env, out)); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_RAMSorter_init(JNIEnv* env, jobject self, jobject cmp) {
    unchecked(env, [&] { gni::setObject(env, self, new RAMSorter(comparator(env, cmp))); });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_RAMSorter_sort(JNIEnv* env, jobject self, jobject in, jobject out) {
    unchecked(env, [&] {
        auto* s = dynamic_cast<RAMSorter*>(gni::getObject(env, self));
        if (s == nullptr) throw Error("RAMSorter is destroyed");
        s->sort(*istream(env, in), *ostream(env, out));
    });
}

}  // extern "C"
