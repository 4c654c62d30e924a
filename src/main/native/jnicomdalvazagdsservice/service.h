// com.dalvaza.gds.service on the C++ side: the bucket dispatcher of a region and the key of a
// fingerprint (putFP), shared by the natives of RegionStore and JournalRegionBuilder.
#ifndef COM_DALVAZA_GDS_SERVICE_H
#define COM_DALVAZA_GDS_SERVICE_H

#include "../jnicomdalvazagds/gds.h"

namespace service {

// RandomRegionBucketDispatcher: a 64-bit FNV-1a hash of the key, kept non-negative so that
// "dispatch(key) % nbBuckets" is a valid bucket on the Java side.
struct Dispatcher : gni::Object {
    long long dispatch(const std::string& key) const {
        uint64_t h = 1469598103934665603ULL;
        for (unsigned char c : key) h = (h ^ c) * 1099511628211ULL;
        return (long long)(h & 0x7fffffffffffffffULL);
    }
};

// The key of a fingerprint: its 8 bytes big-endian (so keys sort as unsigned fingerprints).
inline std::string fpKey(jlong fp) {
    char b[8];
    io2::encode(uint64_t(fp), 8, io2::BE, b);
    return std::string(b, 8);
}

}  // namespace service

#endif
