// Natives of GeoIP over libGeoIP: the country of an IPv4 address in a legacy MaxMind country
// database (Debian's geoip-database: /usr/share/GeoIP/GeoIP.dat). Country ids index libGeoIP's
// tables, whose id 0 is the placeholder "--" ("N/A") of an unknown country.
#include "gni.h"
#include "com_dalvaza_geoip_GeoIP.h"

#include <GeoIP.h>
#include <arpa/inet.h>

namespace {

struct Database : gni::Object {
    GeoIP* gi;
    explicit Database(GeoIP* g) : gi(g) {}
    ~Database() override { GeoIP_delete(gi); }
};

// The country id of address, or -1 with an IOException thrown.
int lookup(JNIEnv* env, jobject self, jstring address) {
    Database* db = gni::get<Database>(env, self);
    std::string a = gni::toString(env, address);
    in_addr parsed;
    if (db == nullptr) gni::throwJava(env, "java/io/IOException", "the GeoIP database is closed");
    else if (inet_pton(AF_INET, a.c_str(), &parsed) != 1) gni::throwJava(env, "java/io/IOException", "not an IPv4 address: " + a);
    else return GeoIP_id_by_addr(db->gi, a.c_str());
    return -1;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_geoip_GeoIP_init(JNIEnv* env, jobject self, jstring path) {
    std::string p = gni::toString(env, path);
    GeoIP* gi = GeoIP_open(p.c_str(), GEOIP_STANDARD | GEOIP_SILENCE);
    if (gi == nullptr) return gni::throwJava(env, "java/io/IOException", "cannot open the GeoIP database " + p);
    delete gni::getObject(env, self);
    gni::setObject(env, self, new Database(gi));
}

JNIEXPORT void JNICALL Java_com_dalvaza_geoip_GeoIP_close(JNIEnv* env, jobject self) {
    delete gni::getObject(env, self);
    gni::setObject(env, self, nullptr);
}

// The country code of address, null when the database does not know it.
JNIEXPORT jstring JNICALL Java_com_dalvaza_geoip_GeoIP_lookup(JNIEnv* env, jobject self, jstring address) {
    int id = lookup(env, self, address);
    return id > 0 ? gni::toJava(env, GeoIP_code_by_id(id)) : nullptr;
}

JNIEXPORT jint JNICALL Java_com_dalvaza_geoip_GeoIP_lookupID(JNIEnv* env, jobject self, jstring address) {
    return lookup(env, self, address);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_geoip_GeoIP_getContinent(JNIEnv* env, jclass, jint id) {
    if (id < 0 || id >= (int)GeoIP_num_countries()) {
        gni::throwJava(env, "java/io/IOException", "no country of id " + std::to_string(id));
        return nullptr;
    }
    return gni::toJava(env, GeoIP_continent_by_id(id));
}

// code0, name0, code1, name1, ... in the order of the country ids.
JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_geoip_GeoIP_countryNames(JNIEnv* env, jclass) {
    int n = GeoIP_num_countries();
    jclass string = env->FindClass("java/lang/String");
    jobjectArray a = env->NewObjectArray(2 * n, string, nullptr);
    for (int id = 0; a != nullptr && id < n; id++) {
        for (int k = 0; k < 2; k++) {
            jstring s = gni::toJava(env, k == 0 ? GeoIP_code_by_id(id) : GeoIP_name_by_id(id));
            env->SetObjectArrayElement(a, 2 * id + k, s);
            env->DeleteLocalRef(s);
        }
    }
    return a;
}

}
