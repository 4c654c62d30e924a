// ostools.FileACL: the POSIX access ACL of a path (libacl, Debian libacl1-dev).
#include "gni.h"
#include "tokens.h"
#include "com_dalvaza_ostools_FileACL.h"

#include <acl/libacl.h>
#include <cerrno>
#include <cstring>
#include <sys/acl.h>
#include <sys/stat.h>

namespace {

struct Entry {
    std::string identifier;
    int flags;
};

int flagsOf(acl_permset_t permset) {
    return (acl_get_perm(permset, ACL_READ) == 1 ? 4 : 0) | (acl_get_perm(permset, ACL_WRITE) == 1 ? 2 : 0) |
           (acl_get_perm(permset, ACL_EXECUTE) == 1 ? 1 : 0);
}

void setString(JNIEnv* env, jobject o, const char* name, const std::string& value) {
    env->SetObjectField(o, env->GetFieldID(env->GetObjectClass(o), name, "Ljava/lang/String;"),
                        gni::toJava(env, value));
}

}  // namespace

// ACList{owner "user:<uid>", group "group:<gid>", entries}: one ACEntry per entry of the ACL (the
// owner, named users, the owning group, named groups, "other"), with the rights that the mask
// leaves to the named users and the groups. Without ACLs on the file system, the mode bits.
JNIEXPORT jobject JNICALL Java_com_dalvaza_ostools_FileACL_getACL(JNIEnv* env, jclass, jstring jpath) {
    std::string path = gni::toString(env, jpath);
    struct stat st;
    acl_t acl = nullptr;
    if (stat(path.c_str(), &st) == 0) {
        acl = acl_get_file(path.c_str(), ACL_TYPE_ACCESS);
        if (acl == nullptr && errno == ENOTSUP) acl = acl_from_mode(st.st_mode);
    }
    if (acl == nullptr) {
        gni::throwJava(env, "java/io/IOException", path + ": " + strerror(errno));
        return nullptr;
    }
    std::vector<Entry> entries;
    std::vector<bool> masked;
    int mask = 7;
    acl_entry_t entry;
    for (int id = ACL_FIRST_ENTRY; acl_get_entry(acl, id, &entry) == 1; id = ACL_NEXT_ENTRY) {
        acl_tag_t tag;
        acl_permset_t permset;
        acl_get_tag_type(entry, &tag);
        acl_get_permset(entry, &permset);
        std::string identifier;
        if (tag == ACL_USER_OBJ) identifier = ostools::userToken(st.st_uid);
        else if (tag == ACL_GROUP_OBJ) identifier = ostools::groupToken(st.st_gid);
        else if (tag == ACL_OTHER) identifier = "other";
        else if (tag == ACL_USER || tag == ACL_GROUP) {
            void* qualifier = acl_get_qualifier(entry);
            identifier = tag == ACL_USER ? ostools::userToken(*(uid_t*)qualifier)
                                         : ostools::groupToken(*(gid_t*)qualifier);
            acl_free(qualifier);
        } else if (tag == ACL_MASK) {
            mask = flagsOf(permset);
            continue;
        }
        entries.push_back(Entry{identifier, flagsOf(permset)});
        masked.push_back(tag == ACL_USER || tag == ACL_GROUP || tag == ACL_GROUP_OBJ);
    }
    acl_free(acl);
    jclass listClass = env->FindClass("com/dalvaza/ostools/ACList");
    jclass entryClass = env->FindClass("com/dalvaza/ostools/ACEntry");
    jobject list = env->NewObject(listClass, env->GetMethodID(listClass, "<init>", "()V"));
    setString(env, list, "owner", ostools::userToken(st.st_uid));
    setString(env, list, "group", ostools::groupToken(st.st_gid));
    jobjectArray array = env->NewObjectArray(entries.size(), entryClass, nullptr);
    for (size_t i = 0; i < entries.size(); i++) {
        jobject e = env->NewObject(entryClass, env->GetMethodID(entryClass, "<init>", "()V"));
        setString(env, e, "identifier", entries[i].identifier);
        env->SetIntField(e, env->GetFieldID(entryClass, "flags", "I"), masked[i] ? entries[i].flags & mask : entries[i].flags);
        env->SetObjectArrayElement(array, i, e);
        env->DeleteLocalRef(e);
    }
    env->SetObjectField(list, env->GetFieldID(listClass, "entries", "[Lcom/dalvaza/ostools/ACEntry;"), array);
    return list;
}
