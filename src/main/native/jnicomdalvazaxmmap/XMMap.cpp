// com.dalvaza.xmmap.XMMap: the statistics of the memory mappings that this process holds through
// exa.io2.FileRAM (libjniexaio2's registry, FileRAM.h), as XMMapStats and XMMapMappingStats.
#include "../jniexaio2/FileRAM.h"
#include "com_dalvaza_xmmap_XMMap.h"

#include <utility>

using namespace io2;

namespace {

jobject newMessage(JNIEnv* env, const char* className, std::initializer_list<std::pair<const char*, uint64_t>> fields) {
    jclass c = env->FindClass(className);
    jobject o = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    checkJava(env);
    for (auto& f : fields) env->SetLongField(o, env->GetFieldID(c, f.first, "J"), jlong(f.second));
    env->DeleteLocalRef(c);
    return o;
}

}  // namespace

extern "C" JNIEXPORT jobject JNICALL Java_com_dalvaza_xmmap_XMMap_getStats(JNIEnv* env, jclass, jboolean detailed) {
    return guard(env, [&]() -> jobject {
        xmmap::Stats s = xmmap::stats(detailed);
        jobject stats = newMessage(env, "com/dalvaza/xmmap/messages/XMMapStats",
            {{"mappingCount", s.mappingCount}, {"mappedMemory", s.mappedMemory}, {"populatedMemory", s.populatedMemory},
             {"totalCreatedMappingCount", s.totalCreatedMappingCount}, {"totalReleasedMappingCount", s.totalReleasedMappingCount},
             {"totalMappedMemory", s.totalMappedMemory}, {"totalUnmappedMemory", s.totalUnmappedMemory},
             {"totalPopulatedMemory", s.totalPopulatedMemory}, {"totalReclaimedMemory", s.totalReclaimedMemory},
             {"totalPagePrefetchCount", s.totalPagePrefetchCount}, {"totalPageFaultCount", s.totalPageFaultCount},
             {"totalPageReclamationCount", s.totalPageReclamationCount}});
        jclass c = env->GetObjectClass(stats);
        jobject list = env->GetObjectField(stats, env->GetFieldID(c, "mappings", "Ljava/util/List;"));
        jclass lc = env->FindClass("java/util/List");
        jmethodID add = env->GetMethodID(lc, "add", "(Ljava/lang/Object;)Z");
        for (auto& m : s.mappings) {
            jobject o = newMessage(env, "com/dalvaza/xmmap/messages/XMMapMappingStats",
                                   {{"address", m.address}, {"length", m.length}, {"populatedMemory", m.populated}});
            env->CallBooleanMethod(list, add, o);
            env->DeleteLocalRef(o);
            checkJava(env);
        }
        return stats;
    });
}
