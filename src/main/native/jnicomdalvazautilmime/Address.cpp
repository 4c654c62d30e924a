// Natives of Address: RFC 822 addresses and address lists, by GMime (encoded words decoded, the
// members of groups listed in their place).
#include "mime.h"
#include "com_dalvaza_util_mime_Address.h"

using namespace utilmime;

namespace {

void flatten(InternetAddressList* list, std::vector<InternetAddressMailbox*>* out) {
    for (int i = 0; list && i < internet_address_list_length(list); i++) {
        InternetAddress* a = internet_address_list_get_address(list, i);
        if (INTERNET_ADDRESS_IS_GROUP(a))
            flatten(internet_address_group_get_members(INTERNET_ADDRESS_GROUP(a)), out);
        else
            out->push_back(INTERNET_ADDRESS_MAILBOX(a));
    }
}

jobject toAddress(JNIEnv* env, InternetAddressMailbox* m) {
    jobject o = newObject(env, "com/dalvaza/util/mime/Address");
    const char* name = internet_address_get_name(INTERNET_ADDRESS(m));
    std::string addr = internet_address_mailbox_get_addr(m);
    size_t at = addr.rfind('@');
    setString(env, o, "name", name ? name : "");
    setString(env, o, "mailbox", addr.substr(0, at));
    setString(env, o, "host", at == std::string::npos ? "" : addr.substr(at + 1));
    return o;
}

std::vector<InternetAddressMailbox*> parse(const Options& options, const std::string& s, InternetAddressList** list) {
    *list = internet_address_list_parse(options.get(), s.c_str());
    std::vector<InternetAddressMailbox*> r;
    flatten(*list, &r);
    return r;
}

}  // namespace

extern "C" {

JNIEXPORT jobject JNICALL Java_com_dalvaza_util_mime_Address_parse(JNIEnv* env, jclass, jstring address, jstring charset) {
    jobject r = nullptr;
    guard(env, [&] {
        Options options(utf8(env, charset));
        InternetAddressList* list;
        std::vector<InternetAddressMailbox*> found = parse(options, utf8(env, address), &list);
        if (!found.empty() && *internet_address_mailbox_get_addr(found[0])) {
            r = toAddress(env, found[0]);
        } else {
            r = newObject(env, "com/dalvaza/util/mime/Address");
            env->SetBooleanField(r, env->GetFieldID(env->GetObjectClass(r), "invalid", "Z"), true);
        }
        if (list) g_object_unref(list);
    });
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_util_mime_Address_parseList(JNIEnv* env, jclass, jstring addresses, jstring charset) {
    jobjectArray r = nullptr;
    guard(env, [&] {
        Options options(utf8(env, charset));
        InternetAddressList* list;
        std::vector<InternetAddressMailbox*> found = parse(options, utf8(env, addresses), &list);
        jclass c = env->FindClass("com/dalvaza/util/mime/Address");
        r = env->NewObjectArray(found.size(), c, nullptr);
        for (size_t i = 0; i < found.size(); i++) {
            jobject a = toAddress(env, found[i]);
            env->SetObjectArrayElement(r, i, a);
            env->DeleteLocalRef(a);
        }
        if (list) g_object_unref(list);
    });
    return r;
}

}
