// Natives of SnmpVariable: a scalar value, answered as OCTET STRING (String), IpAddress,
// INTEGER (int; a Boolean as the TruthValue 1 true, 2 false), Gauge32 (unsigned int), Counter64
// (unsigned long), or Net-SNMP's opaque Integer64, Float and Double.
#include "snmp.h"
#include "com_dalvaza_net_snmp_SnmpVariable.h"

#include <arpa/inet.h>
#include <cstring>

using namespace snmp;

namespace {

template <class T>
void set(JNIEnv* env, jobject self, u_char type, const T& value, size_t size = sizeof(T)) {
    Variable* v = gni::get<Variable>(env, self);
    if (v == nullptr) return gni::throwJava(env, "java/lang/IllegalStateException", "the variable is freed");
    std::lock_guard<std::mutex> hold(lock());
    const u_char* p = reinterpret_cast<const u_char*>(&value);
    v->type = type;
    v->value.assign(p, p + size);
}

void set64(JNIEnv* env, jobject self, u_char type, jlong value) {
    counter64 c;
    c.high = (uint64_t)value >> 32;
    c.low = (uint64_t)value & 0xFFFFFFFFu;
    set(env, self, type, c);
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_init(JNIEnv* env, jobject self) {
    gni::setObject(env, self, new Variable());
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_free(JNIEnv* env, jobject self) {
    std::lock_guard<std::mutex> hold(lock());
    delete gni::getObject(env, self);
    gni::setObject(env, self, nullptr);
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_clear(JNIEnv* env, jobject self) {
    Variable* v = gni::get<Variable>(env, self);
    std::lock_guard<std::mutex> hold(lock());
    if (v != nullptr) v->type = 0;
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_setString(JNIEnv* env, jobject self, jstring s) {
    std::string text = gni::toString(env, s);
    set(env, self, ASN_OCTET_STR, *text.c_str(), text.size());
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_setIPAddress(JNIEnv* env, jobject self, jstring s) {
    std::string text = gni::toString(env, s);
    in_addr a;
    if (inet_pton(AF_INET, text.c_str(), &a) != 1)
        return gni::throwJava(env, "java/lang/IllegalArgumentException", "not an IPv4 address: " + text);
    set(env, self, ASN_IPADDRESS, a);
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_setBoolean(JNIEnv* env, jobject self, jboolean b) {
    set(env, self, ASN_INTEGER, long(b ? 1 : 2));
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_setInt(JNIEnv* env, jobject self, jint i) {
    set(env, self, ASN_INTEGER, long(i));
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_setUInt(JNIEnv* env, jobject self, jint i) {
    set(env, self, ASN_UNSIGNED, (unsigned long)(uint32_t)i);
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_setLong(JNIEnv* env, jobject self, jlong l) {
    set64(env, self, ASN_OPAQUE_I64, l);
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_setULong(JNIEnv* env, jobject self, jlong l) {
    set64(env, self, ASN_COUNTER64, l);
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_setfloat(JNIEnv* env, jobject self, jfloat f) {
    set(env, self, ASN_OPAQUE_FLOAT, float(f));
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpVariable_setdouble(JNIEnv* env, jobject self, jdouble d) {
    set(env, self, ASN_OPAQUE_DOUBLE, double(d));
}

}
