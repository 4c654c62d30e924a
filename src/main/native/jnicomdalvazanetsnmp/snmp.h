// Shared by the natives of com.dalvaza.net.snmp: the value of an SnmpVariable, in the form that
// Net-SNMP answers it, and the lock over Net-SNMP's state and these values.
#ifndef JNICOMDALVAZANETSNMP_SNMP_H
#define JNICOMDALVAZANETSNMP_SNMP_H

#include "gni.h"

#include <net-snmp/net-snmp-config.h>
#include <net-snmp/net-snmp-includes.h>

#include <mutex>
#include <vector>

namespace snmp {

struct Variable : gni::Object {
    u_char type = 0;  // an ASN_* type, 0 while the variable has no value
    std::vector<u_char> value;
};

// Held by the agent's thread while it answers, and by the natives that change a value or a registration.
std::mutex& lock();

}  // namespace snmp

#endif
