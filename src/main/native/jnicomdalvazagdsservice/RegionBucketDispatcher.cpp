// The natives of RegionBucketDispatcher and RandomRegionBucketDispatcher (see service.h).
#include "service.h"

#include "com_dalvaza_gds_service_RandomRegionBucketDispatcher.h"
#include "com_dalvaza_gds_service_RegionBucketDispatcher.h"

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_RandomRegionBucketDispatcher_init(JNIEnv* env, jobject self) {
    io2::guard(env, [&] { gni::setObject(env, self, new service::Dispatcher()); });
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_gds_service_RegionBucketDispatcher_dispatch(JNIEnv* env, jobject self, jbyteArray key) {
    return atom::unchecked(env, [&]() -> jlong {
        return gds::need<service::Dispatcher>(env, self, "dispatcher")->dispatch(gds::bytes(env, key));
    });
}

}
