// util.system.HostId: the identifiers that licences lock a host to.
#include "gni.h"
#include "com_dalvaza_util_system_HostId.h"

#include <cstdio>
#include <fstream>
#include <string>
#include <unistd.h>

// The machine kind is the Unix host id (gethostid: /etc/hostid, or else derived from the host's
// address), as 8 hexadecimal digits; the user kind adds the user's uid: "<hostid>-<uid>".
JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_HostId_hostId(JNIEnv* env, jclass, jint kind) {
    char id[64];
    unsigned long hostid = static_cast<unsigned long>(gethostid()) & 0xffffffffUL;
    if (kind == com_dalvaza_util_system_HostId_HOSTID_MACHINE) {
        snprintf(id, sizeof(id), "%08lx", hostid);
    } else if (kind == com_dalvaza_util_system_HostId_HOSTID_USER) {
        snprintf(id, sizeof(id), "%08lx-%u", hostid, static_cast<unsigned>(getuid()));
    } else {
        gni::throwJava(env, "java/lang/IllegalArgumentException", "invalid host id kind " + std::to_string(kind));
        return nullptr;
    }
    return gni::toJava(env, id);
}

// The operating system's own id of the machine (systemd/D-Bus machine-id), or "" when it has none.
JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_HostId_osHostId(JNIEnv* env, jclass) {
    for (const char* path : {"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
        std::ifstream in(path);
        std::string id;
        if (in && std::getline(in, id) && !id.empty()) return gni::toJava(env, id);
    }
    return gni::toJava(env, "");
}
