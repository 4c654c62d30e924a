// Natives of SnmpProcessAgentClass over Net-SNMP: the process is an AgentX sub-agent of the local
// snmpd, its master agent. Net-SNMP reads the sub-agent's settings from the file dalvaza.conf of
// its configuration path ($SNMPCONFPATH), among them the master's socket (agentXSocket, by default
// /var/agentx/master). A thread answers the master's requests; it connects again every 5 seconds
// while the master is away. Each attached variable answers GET at its OID, a scalar instance.
#include "snmp.h"
#include "com_dalvaza_net_snmp_SnmpProcessAgentClass.h"

#include <net-snmp/agent/net-snmp-agent-includes.h>

#include <map>
#include <thread>
#include <unistd.h>

namespace snmp {

std::mutex& lock() {
    static std::mutex m;
    return m;
}

}  // namespace snmp

using namespace snmp;

namespace {

std::map<std::string, netsnmp_handler_registration*> registrations;

int answer(netsnmp_mib_handler*, netsnmp_handler_registration* reg, netsnmp_agent_request_info* info, netsnmp_request_info* requests) {
    Variable* v = static_cast<Variable*>(reg->my_reg_void);
    for (netsnmp_request_info* r = requests; r != nullptr; r = r->next) {
        if (info->mode != MODE_GET) continue;
        if (v->type == 0) netsnmp_set_request_error(info, r, SNMP_NOSUCHINSTANCE);
        else snmp_set_var_typed_value(r->requestvb, v->type, v->value.data(), v->value.size());
    }
    return SNMP_ERR_NOERROR;
}

bool parseOid(const std::string& s, oid* o, size_t* n) {
    size_t max = *n;
    *n = 0;
    const char* p = s.c_str();
    if (*p == '.') p++;
    while (*p != 0 && *n < max) {
        char* end;
        unsigned long v = strtoul(p, &end, 10);
        if (end == p || (*end != '.' && *end != 0)) return false;
        o[(*n)++] = v;
        p = *end == '.' ? end + 1 : end;
    }
    return *p == 0 && *n > 1;
}

void unregister(const std::string& key) {
    auto i = registrations.find(key);
    if (i == registrations.end()) return;
    netsnmp_unregister_handler(i->second);
    registrations.erase(i);
}

}  // namespace

extern "C" {

JNIEXPORT jboolean JNICALL Java_com_dalvaza_net_snmp_SnmpProcessAgentClass_enabled(JNIEnv*, jclass) {
    return JNI_TRUE;
}

// The log goes to $NGRUNDIR/snmpagent.log (the current directory without NGRUNDIR).
JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpProcessAgentClass_setLog(JNIEnv*, jclass, jboolean activate) {
    std::lock_guard<std::mutex> hold(lock());
    const char* dir = getenv("NGRUNDIR");
    if (activate) snmp_enable_filelog((std::string(dir != nullptr ? dir : ".") + "/snmpagent.log").c_str(), 1);
    else snmp_disable_filelog();
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpProcessAgentClass_start(JNIEnv*, jclass) {
    static std::once_flag once;
    std::call_once(once, [] {
        std::lock_guard<std::mutex> hold(lock());
        netsnmp_ds_set_boolean(NETSNMP_DS_APPLICATION_ID, NETSNMP_DS_AGENT_ROLE, 1);
        init_agent("dalvaza");
        netsnmp_ds_set_int(NETSNMP_DS_APPLICATION_ID, NETSNMP_DS_AGENT_AGENTX_PING_INTERVAL, 5);
        init_snmp("dalvaza");
        std::thread([] {
            for (;;) {
                {
                    std::lock_guard<std::mutex> hold(lock());
                    agent_check_and_process(0);
                }
                usleep(20000);
            }
        }).detach();
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpProcessAgentClass_attach(JNIEnv* env, jclass, jstring key, jobject value) {
    std::string k = gni::toString(env, key);
    Variable* v = value == nullptr ? nullptr : gni::get<Variable>(env, value);
    oid o[MAX_OID_LEN];
    size_t n = MAX_OID_LEN;
    if (v == nullptr) return gni::throwJava(env, "java/lang/NullPointerException", "no variable for " + k);
    if (!parseOid(k, o, &n)) return gni::throwJava(env, "java/lang/IllegalArgumentException", "not a numeric OID: " + k);
    std::lock_guard<std::mutex> hold(lock());
    unregister(k);
    netsnmp_handler_registration* reg = netsnmp_create_handler_registration(k.c_str(), answer, o, n, HANDLER_CAN_RONLY);
    reg->my_reg_void = v;
    if (netsnmp_register_read_only_instance(reg) != MIB_REGISTERED_OK)
        return gni::throwJava(env, "java/lang/IllegalArgumentException", "cannot register " + k);
    registrations[k] = reg;
}

JNIEXPORT void JNICALL Java_com_dalvaza_net_snmp_SnmpProcessAgentClass_detach(JNIEnv* env, jclass, jstring key) {
    std::lock_guard<std::mutex> hold(lock());
    unregister(gni::toString(env, key));
}

}
