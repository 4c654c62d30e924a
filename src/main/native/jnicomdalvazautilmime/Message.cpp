// Natives of Message (parse, serialize, UTF-7) and NativeMessage, by GMime. A parsed message lists its
// parts in document order: a MessageContainer for each multipart (submime: its subtype), a TextPart
// for text that is no attachment (content decoded from its charset, else UTF-8, else the default
// encoding), a BinaryPart for the others (an enclosed message/rfc822 whole). Part numbers tell the
// tree: the root is "1", its children "1.1", "1.2", theirs "1.2.1"; serialize() rebuilds it from them.
#include "mime.h"
#include "com_dalvaza_util_mime_Message.h"
#include "com_dalvaza_util_mime_NativeMessage.h"

#include <cstring>

using namespace utilmime;

namespace {

// The string fields of Message that are plain headers.
const std::pair<const char*, const char*> HEADERS[] = {
    {"returnPath", "Return-Path"}, {"inReplyTo", "In-Reply-To"}, {"xMailer", "X-Mailer"}, {"xFlags", "X-Flags"},
    {"keywords", "Keywords"}, {"importance", "Importance"}, {"sensitivity", "Sensitivity"}, {"references", "References"},
    {"newsgroups", "Newsgroups"}, {"followupTo", "Followup-To"}, {"path", "Path"}, {"userAgent", "User-Agent"},
    {"approved", "Approved"}, {"organization", "Organization"}, {"nntpPostingHost", "NNTP-Posting-Host"},
    {"xTrace", "X-Trace"}, {"xref", "Xref"}, {"xComplaintsTo", "X-Complaints-To"},
    {"xAcceptLanguage", "X-Accept-Language"}, {"xNoArchive", "X-No-Archive"},
};
const std::pair<const char*, GMimeAddressType> ADDRESSES[] = {
    {"from", GMIME_ADDRESS_TYPE_FROM}, {"sender", GMIME_ADDRESS_TYPE_SENDER}, {"replyTo", GMIME_ADDRESS_TYPE_REPLY_TO},
    {"to", GMIME_ADDRESS_TYPE_TO}, {"cc", GMIME_ADDRESS_TYPE_CC}, {"bcc", GMIME_ADDRESS_TYPE_BCC},
};
enum { CTE_DEFAULT, CTE_PLAIN, CTE_BASE64, CTE_QPRINTABLE, CTE_UTF7, CTE_BINARY8 };

std::string decodedContent(GMimePart* part) {
    GMimeDataWrapper* w = g_mime_part_get_content(part);
    if (w == nullptr) return "";
    GMimeStream* mem = g_mime_stream_mem_new();
    g_mime_data_wrapper_write_to_stream(w, mem);
    GByteArray* a = g_mime_stream_mem_get_byte_array(GMIME_STREAM_MEM(mem));
    std::string r(reinterpret_cast<const char*>(a->data), a->len);
    g_object_unref(mem);
    return r;
}

int cteOf(GMimePart* part) {
    switch (g_mime_part_get_content_encoding(part)) {
    case GMIME_CONTENT_ENCODING_7BIT: return CTE_PLAIN;
    case GMIME_CONTENT_ENCODING_8BIT:
    case GMIME_CONTENT_ENCODING_BINARY: return CTE_BINARY8;
    case GMIME_CONTENT_ENCODING_BASE64: return CTE_BASE64;
    case GMIME_CONTENT_ENCODING_QUOTEDPRINTABLE: return CTE_QPRINTABLE;
    default: return CTE_DEFAULT;
    }
}

jlong millis(GDateTime* d) { return d ? jlong(g_date_time_to_unix(d)) * 1000 : 0; }

class PartsReader {
public:
    PartsReader(JNIEnv* env, const Options& options) : env(env), options(options) {}

    void read(GMimeObject* o, const std::string& partnum) {
        GMimeContentType* ct = g_mime_object_get_content_type(o);
        std::string mime = take(g_mime_content_type_get_mime_type(ct));
        jobject p;
        if (GMIME_IS_MULTIPART(o)) {
            p = newObject(env, "com/dalvaza/util/mime/MessageContainer");
            setString(env, p, "submime", g_mime_content_type_get_media_subtype(ct));
            setString(env, p, "boundary", g_mime_multipart_get_boundary(GMIME_MULTIPART(o)));
        } else if (GMIME_IS_MESSAGE_PART(o)) {
            p = newObject(env, "com/dalvaza/util/mime/BinaryPart");
            GMimeMessage* m = g_mime_message_part_get_message(GMIME_MESSAGE_PART(o));
            setBytes(p, m ? serialize(m, nullptr) : "");
        } else if (GMIME_IS_PART(o)) {
            GMimePart* part = GMIME_PART(o);
            std::string content = decodedContent(part);
            if (mime.compare(0, 5, "text/") == 0 && g_mime_part_get_filename(part) == nullptr) {
                p = newObject(env, "com/dalvaza/util/mime/TextPart");
                setString(env, p, "content", text(content, g_mime_content_type_get_parameter(ct, "charset")));
            } else {
                p = newObject(env, "com/dalvaza/util/mime/BinaryPart");
                setString(env, p, "filename", g_mime_part_get_filename(part));
                setString(env, p, "name", g_mime_content_type_get_parameter(ct, "name"));
                setString(env, p, "description", g_mime_part_get_content_description(part));
                setString(env, p, "contentId", g_mime_part_get_content_id(part));
                setBytes(p, content);
            }
            setString(env, p, "cloc", g_mime_part_get_content_location(part));
            jclass c = env->GetObjectClass(p);
            env->SetIntField(p, env->GetFieldID(c, "cte", "I"), cteOf(part));
            env->DeleteLocalRef(c);
        } else {
            return;
        }
        setString(env, p, "partnum", partnum);
        setString(env, p, "mime", mime);
        setString(env, p, "charset", g_mime_content_type_get_parameter(ct, "charset"));
        setString(env, p, "cdisp", g_mime_object_get_disposition(o));
        parts.push_back(p);
        if (GMIME_IS_MULTIPART(o)) {
            GMimeMultipart* mp = GMIME_MULTIPART(o);
            for (int i = 0; i < g_mime_multipart_get_count(mp); i++)
                read(g_mime_multipart_get_part(mp, i), partnum + "." + std::to_string(i + 1));
        }
    }

    jobjectArray array() {
        jclass c = env->FindClass("com/dalvaza/util/mime/MessagePart");
        jobjectArray a = env->NewObjectArray(parts.size(), c, nullptr);
        for (size_t i = 0; i < parts.size(); i++) {
            env->SetObjectArrayElement(a, i, parts[i]);
            env->DeleteLocalRef(parts[i]);
        }
        env->DeleteLocalRef(c);
        return a;
    }

private:
    std::string text(const std::string& content, const char* charset) {
        std::string r;
        if (charset ? toUtf8(charset, content.data(), content.size(), &r)
                    : g_utf8_validate(content.data(), content.size(), nullptr) && (r = content, true))
            return r;
        if (toUtf8(options.charset(), content.data(), content.size(), &r)) return r;
        throw Error(std::string("cannot decode text from ") + (charset ? charset : options.charset().c_str()),
                    "java/io/CharConversionException");
    }

    void setBytes(jobject p, const std::string& b) {
        jbyteArray a = gni::toJava(env, b.data(), b.size());
        jclass c = env->GetObjectClass(p);
        env->SetObjectField(p, env->GetFieldID(c, "content", "[B"), a);
        env->DeleteLocalRef(c);
        env->DeleteLocalRef(a);
    }

    JNIEnv* env;
    const Options& options;
    std::vector<jobject> parts;
};

// Bytes of a Java part's content, in the part's charset for text (UTF-7 for that encoding).
GMimeObject* newPart(JNIEnv* env, jobject p) {
    std::string mime = getString(env, p, "mime");
    jclass c = env->GetObjectClass(p);
    int cte = env->GetIntField(p, env->GetFieldID(c, "cte", "I"));
    env->DeleteLocalRef(c);
    auto is = [&](const char* name) {
        jclass k = env->FindClass(name);
        bool r = env->IsInstanceOf(p, k);
        env->DeleteLocalRef(k);
        return r;
    };
    if (is("com/dalvaza/util/mime/MessageContainer")) {
        std::string sub = getString(env, p, "submime");
        if (sub.empty() && mime.find('/') != std::string::npos) sub = mime.substr(mime.find('/') + 1);
        GMimeMultipart* mp = g_mime_multipart_new_with_subtype(sub.empty() ? "mixed" : sub.c_str());
        std::string boundary = getString(env, p, "boundary");
        if (!boundary.empty()) g_mime_multipart_set_boundary(mp, boundary.c_str());
        return GMIME_OBJECT(mp);
    }
    bool text = is("com/dalvaza/util/mime/TextPart");
    if (mime.empty()) mime = text ? "text/plain" : "application/octet-stream";
    std::string bytes, charset = getString(env, p, "charset");
    if (text) {
        std::string content = getString(env, p, "content");
        if (cte == CTE_UTF7) charset = "UTF-7";
        gsize n = 0;
        char* converted = charset.empty() ? nullptr : g_convert(content.data(), content.size(), g_mime_charset_iconv_name(charset.c_str()), "UTF-8", nullptr, &n, nullptr);
        if (converted == nullptr) charset = "UTF-8";
        bytes = converted ? std::string(converted, n) : content;
        g_free(converted);
    } else {
        jbyteArray a = static_cast<jbyteArray>(getObject(env, p, "content", "[B"));
        std::vector<char> v = gni::toBytes(env, a);
        bytes.assign(v.begin(), v.end());
        if (a) env->DeleteLocalRef(a);
        if (mime == "message/rfc822") {
            GMimeStream* s = g_mime_stream_mem_new_with_buffer(bytes.data(), bytes.size());
            GMimeParser* parser = g_mime_parser_new_with_stream(s);
            GMimeMessage* m = g_mime_parser_construct_message(parser, nullptr);
            g_object_unref(parser);
            g_object_unref(s);
            if (m) {
                GMimeMessagePart* mp = g_mime_message_part_new_with_message("rfc822", m);
                g_object_unref(m);
                return GMIME_OBJECT(mp);
            }
        }
    }
    size_t slash = mime.find('/');
    std::string type = mime.substr(0, slash), subtype = slash == std::string::npos ? "octet-stream" : mime.substr(slash + 1);
    GMimePart* part = text ? GMIME_PART(g_mime_text_part_new_with_subtype(subtype.c_str()))
                           : g_mime_part_new_with_type(type.c_str(), subtype.c_str());
    if (!charset.empty()) g_mime_object_set_content_type_parameter(GMIME_OBJECT(part), "charset", charset.c_str());
    std::string cdisp = getString(env, p, "cdisp"), cloc = getString(env, p, "cloc");
    if (!cdisp.empty()) g_mime_object_set_disposition(GMIME_OBJECT(part), cdisp.c_str());
    if (!cloc.empty()) g_mime_part_set_content_location(part, cloc.c_str());
    if (!text) {
        std::string filename = getString(env, p, "filename"), name = getString(env, p, "name");
        std::string description = getString(env, p, "description"), contentId = getString(env, p, "contentId");
        if (!filename.empty()) g_mime_part_set_filename(part, filename.c_str());
        if (!name.empty()) g_mime_object_set_content_type_parameter(GMIME_OBJECT(part), "name", name.c_str());
        if (!description.empty()) g_mime_part_set_content_description(part, description.c_str());
        if (!contentId.empty()) g_mime_part_set_content_id(part, contentId.c_str());
    }
    GMimeStream* s = g_mime_stream_mem_new_with_buffer(bytes.data(), bytes.size());
    GMimeDataWrapper* w = g_mime_data_wrapper_new_with_stream(s, GMIME_CONTENT_ENCODING_DEFAULT);
    g_mime_part_set_content(part, w);
    g_object_unref(w);
    g_object_unref(s);
    static const GMimeContentEncoding encodings[] = {GMIME_CONTENT_ENCODING_DEFAULT, GMIME_CONTENT_ENCODING_7BIT,
        GMIME_CONTENT_ENCODING_BASE64, GMIME_CONTENT_ENCODING_QUOTEDPRINTABLE, GMIME_CONTENT_ENCODING_7BIT,
        GMIME_CONTENT_ENCODING_8BIT};
    GMimeContentEncoding e = cte > CTE_DEFAULT && cte <= CTE_BINARY8 ? encodings[cte]
                           : g_mime_part_get_best_content_encoding(part, GMIME_ENCODING_CONSTRAINT_7BIT);
    g_mime_part_set_content_encoding(part, e);
    return GMIME_OBJECT(part);
}

// The MIME tree of the Java parts, by their part numbers.
GMimeObject* newBody(JNIEnv* env, jobjectArray parts) {
    struct Open {
        std::string num;
        GMimeMultipart* mp;
    };
    std::vector<Open> open;
    GMimeObject* root = nullptr;
    jsize n = parts ? env->GetArrayLength(parts) : 0;
    for (jsize i = 0; i < n; i++) {
        jobject p = env->GetObjectArrayElement(parts, i);
        if (p == nullptr) continue;
        std::string num = getString(env, p, "partnum");
        GMimeObject* o = newPart(env, p);
        env->DeleteLocalRef(p);
        if (!num.empty())
            while (!open.empty() && !open.back().num.empty() && num.compare(0, open.back().num.size() + 1, open.back().num + ".") != 0)
                open.pop_back();
        if (open.empty() && root) {  // a second top part: both go in a multipart/mixed
            GMimeMultipart* mixed = g_mime_multipart_new();
            g_mime_multipart_add(mixed, root);
            g_object_unref(root);
            root = GMIME_OBJECT(mixed);
            open.push_back({"", mixed});
        }
        if (open.empty()) {
            root = o;
        } else {
            g_mime_multipart_add(open.back().mp, o);
            g_object_unref(o);
        }
        if (GMIME_IS_MULTIPART(o)) open.push_back({num, GMIME_MULTIPART(o)});
    }
    if (root == nullptr) {
        GMimeTextPart* t = g_mime_text_part_new();
        g_mime_text_part_set_text(t, "");
        root = GMIME_OBJECT(t);
    }
    return root;
}

}  // namespace

namespace utilmime {

jobject toJavaMessage(JNIEnv* env, GMimeMessage* m, const Options& options) {
    jobject r = newObject(env, "com/dalvaza/util/mime/Message");
    GMimeObject* o = GMIME_OBJECT(m);
    for (const auto& a : ADDRESSES) {
        InternetAddressList* l = g_mime_message_get_addresses(m, a.second);
        if (l && internet_address_list_length(l) > 0) setString(env, r, a.first, take(internet_address_list_to_string(l, nullptr, FALSE)));
    }
    for (const auto& h : HEADERS) setString(env, r, h.first, g_mime_object_get_header(o, h.second));
    setString(env, r, "subject", g_mime_message_get_subject(m));
    setString(env, r, "messageId", g_mime_message_get_message_id(m));
    setLong(env, r, "date", millis(g_mime_message_get_date(m)));
    const char* posted = g_mime_object_get_header(o, "NNTP-Posting-Date");
    if (posted) {
        GDateTime* d = g_mime_utils_header_decode_date(posted);
        setLong(env, r, "nntpPostingDate", millis(d));
        if (d) g_date_time_unref(d);
    }
    setString(env, r, "headers", take(g_mime_object_get_headers(o, nullptr)));
    GMimeObject* body = g_mime_message_get_mime_part(m);
    if (body) {
        GMimeContentType* ct = g_mime_object_get_content_type(body);
        setString(env, r, "mime", take(g_mime_content_type_get_mime_type(ct)));
        setString(env, r, "charset", g_mime_content_type_get_parameter(ct, "charset"));
        PartsReader reader(env, options);
        reader.read(body, "1");
        jobjectArray parts = reader.array();
        env->SetObjectField(r, env->GetFieldID(env->GetObjectClass(r), "parts", "[Lcom/dalvaza/util/mime/MessagePart;"), parts);
        env->DeleteLocalRef(parts);
    }
    return r;
}

GMimeMessage* toGMime(JNIEnv* env, jobject self) {
    GMimeMessage* m = g_mime_message_new(TRUE);
    GMimeObject* o = GMIME_OBJECT(m);
    for (const auto& a : ADDRESSES) {
        std::string s = getString(env, self, a.first);
        InternetAddressList* l = s.empty() ? nullptr : internet_address_list_parse(nullptr, s.c_str());
        if (l == nullptr) continue;
        internet_address_list_append(g_mime_message_get_addresses(m, a.second), l);
        g_object_unref(l);
    }
    for (const auto& h : HEADERS) {
        std::string s = getString(env, self, h.first);
        if (!s.empty()) g_mime_object_set_header(o, h.second, s.c_str(), "UTF-8");
    }
    std::string subject = getString(env, self, "subject"), id = getString(env, self, "messageId");
    if (!subject.empty()) g_mime_message_set_subject(m, subject.c_str(), "UTF-8");
    if (!id.empty()) g_mime_message_set_message_id(m, id.c_str());
    jclass c = env->GetObjectClass(self);
    jlong date = env->GetLongField(self, env->GetFieldID(c, "date", "J"));
    jlong posted = env->GetLongField(self, env->GetFieldID(c, "nntpPostingDate", "J"));
    env->DeleteLocalRef(c);
    if (date != 0) {
        GDateTime* d = g_date_time_new_from_unix_utc(date / 1000);
        g_mime_message_set_date(m, d);
        g_date_time_unref(d);
    }
    if (posted != 0) {
        GDateTime* d = g_date_time_new_from_unix_utc(posted / 1000);
        g_mime_object_set_header(o, "NNTP-Posting-Date", take(g_mime_utils_header_format_date(d)).c_str(), nullptr);
        g_date_time_unref(d);
    }
    jobjectArray parts = static_cast<jobjectArray>(getObject(env, self, "parts", "[Lcom/dalvaza/util/mime/MessagePart;"));
    GMimeObject* body = newBody(env, parts);
    if (parts) env->DeleteLocalRef(parts);
    g_mime_message_set_mime_part(m, body);
    g_object_unref(body);
    return m;
}

std::string serialize(GMimeMessage* m, GMimeFormatOptions* format) {
    GMimeStream* mem = g_mime_stream_mem_new();
    g_mime_object_write_to_stream(GMIME_OBJECT(m), format, mem);
    GByteArray* a = g_mime_stream_mem_get_byte_array(GMIME_STREAM_MEM(mem));
    std::string r(reinterpret_cast<const char*>(a->data), a->len);
    g_object_unref(mem);
    return r;
}

}  // namespace utilmime

namespace {

// A message that native code made and handed to Java in a NativeMessage.
struct NativeMessageObject : gni::Object {
    GMimeMessage* message;
    ~NativeMessageObject() { g_object_unref(message); }
};

jstring recode(JNIEnv* env, jstring s, const char* to, const char* from) {
    if (s == nullptr) return nullptr;
    std::string in = utf8(env, s);
    gsize n = 0;
    char* r = g_convert(in.data(), in.size(), to, from, nullptr, &n, nullptr);
    if (r == nullptr) throw Error(std::string("invalid ") + from + " text");
    std::string out(r, n);
    g_free(r);
    return toJava(env, out);
}

}  // namespace

extern "C" {

JNIEXPORT jobject JNICALL Java_com_dalvaza_util_mime_Message_parse(JNIEnv* env, jclass, jbyteArray buf, jstring encoding) {
    jobject r = nullptr;
    guard(env, [&] {
        if (buf == nullptr) throw Error("null buffer");
        Options options(utf8(env, encoding));
        std::vector<char> bytes = gni::toBytes(env, buf);
        GMimeStream* s = g_mime_stream_mem_new_with_buffer(bytes.data(), bytes.size());
        GMimeParser* parser = g_mime_parser_new_with_stream(s);
        GMimeMessage* m = g_mime_parser_construct_message(parser, options.get());
        g_object_unref(parser);
        g_object_unref(s);
        if (m == nullptr) throw Error("not a MIME message");
        try {
            r = toJavaMessage(env, m, options);
        } catch (...) {
            g_object_unref(m);
            throw;
        }
        g_object_unref(m);
    });
    return r;
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_mime_Message_utf7Decode(JNIEnv* env, jclass, jstring s) {
    jstring r = nullptr;
    guard(env, [&] { r = recode(env, s, "UTF-8", "UTF-7"); });
    return r;
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_mime_Message_utf7Encode(JNIEnv* env, jclass, jstring s) {
    jstring r = nullptr;
    guard(env, [&] { r = recode(env, s, "UTF-7", "UTF-8"); });
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_dalvaza_util_mime_Message_serialize(JNIEnv* env, jobject self) {
    jbyteArray r = nullptr;
    guard(env, [&] {
        GMimeMessage* m = toGMime(env, self);
        std::string bytes = serialize(m, nullptr);
        g_object_unref(m);
        r = gni::toJava(env, bytes.data(), bytes.size());
    });
    return r;
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_util_mime_NativeMessage_getMessage(JNIEnv* env, jobject self) {
    jobject r = nullptr;
    guard(env, [&] {
        NativeMessageObject* o = gni::get<NativeMessageObject>(env, self);
        if (o == nullptr) return;
        Options options("");
        r = toJavaMessage(env, o->message, options);
    });
    return r;
}

}
