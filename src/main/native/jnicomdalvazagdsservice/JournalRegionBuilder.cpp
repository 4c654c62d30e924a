// The natives of JournalRegionBuilder. A journal file is a run of records: byte PUT (1) or
// REMOVE (2), int keyLen, key, and for PUT int valueLen, value (integers little-endian); a
// fingerprint key is service::fpKey. restoreNative replays them into an atom stream, stopping at
// a record cut short by an unclean stop.
#include "service.h"

#include "com_dalvaza_gds_service_JournalRegionBuilder.h"

namespace {

void record(JNIEnv* env, jobject w, const std::string& key, const std::string* value) {
    io2::Writer* out = io2::writer(env, w);
    out->put<int8_t>(value ? com_dalvaza_gds_service_JournalRegionBuilder_PUT : com_dalvaza_gds_service_JournalRegionBuilder_REMOVE, io2::LE);
    out->put<int32_t>(int32_t(key.size()), io2::LE);
    out->write(key.data(), key.size());
    if (value) {
        out->put<int32_t>(int32_t(value->size()), io2::LE);
        out->write(value->data(), value->size());
    }
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_JournalRegionBuilder_putNative(JNIEnv* env, jclass, jobject w, jbyteArray key, jbyteArray value) {
    atom::unchecked(env, [&] { std::string v = gds::bytes(env, value); record(env, w, gds::bytes(env, key), &v); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_JournalRegionBuilder_removeNative(JNIEnv* env, jclass, jobject w, jbyteArray key) {
    atom::unchecked(env, [&] { record(env, w, gds::bytes(env, key), nullptr); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_JournalRegionBuilder_putFPNative(JNIEnv* env, jclass, jobject w, jlong fp, jbyteArray value) {
    atom::unchecked(env, [&] { std::string v = gds::bytes(env, value); record(env, w, service::fpKey(fp), &v); });
}
JNIEXPORT void JNICALL Java_com_dalvaza_gds_service_JournalRegionBuilder_removeFPNative(JNIEnv* env, jclass, jobject w, jlong fp) {
    atom::unchecked(env, [&] { record(env, w, service::fpKey(fp), nullptr); });
}

JNIEXPORT jint JNICALL Java_com_dalvaza_gds_service_JournalRegionBuilder_restoreNative(JNIEnv* env, jclass, jobject r, jobject o) {
    return atom::unchecked(env, [&]() -> jint {
        io2::Reader* in = io2::reader(env, r);
        atom::OStream* out = atom::ostream(env, o);
        jint n = 0;
        for (;;) {
            char type;
            if (in->read(&type, 1) == 0) break;
            std::string k, v;
            try {
                k.resize(size_t(in->get<int32_t>(io2::LE)));
                in->readFully(&k[0], k.size());
                if (type == com_dalvaza_gds_service_JournalRegionBuilder_PUT) {
                    v.resize(size_t(in->get<int32_t>(io2::LE)));
                    in->readFully(&v[0], v.size());
                }
            } catch (const io2::Error&) {
                break;  // the last record was cut short
            }
            bool deleted = type != com_dalvaza_gds_service_JournalRegionBuilder_PUT;
            out->write(atom::Record{atom::makeKV(k.data(), k.size(), v.data(), v.size()), deleted});
            n++;
        }
        return n;
    });
}

}
