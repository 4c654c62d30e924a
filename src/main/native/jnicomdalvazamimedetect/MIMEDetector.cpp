// Natives of MIMEDetector, BinaryDetector and BinaryDetectorMetrics. The content gives the MIME type
// (libmagic); a more precise type that the hint or the file name gives is taken when it derives from
// it (text/csv for a text/plain "a.csv"). BinaryDetector adds the charset of text content: libmagic's
// for ASCII, UTF-8 and UTF-16/32, else uchardet's, else the hint's; none for other types.
#include "mimedb.h"
#include "com_dalvaza_mimedetect_MIMEDetector.h"
#include "com_dalvaza_mimedetect_BinaryDetector.h"
#include "com_dalvaza_mimedetect_BinaryDetectorMetrics.h"

#include <cstring>
#include <map>

using namespace mimedetect;

namespace {

std::string mimeOf(const Bytes& b, const std::string& filename, const std::string& hint, std::string* charset) {
    std::string m = magicMime(b.p, b.n, charset);
    for (const std::string& more : {hint, filenameMime(filename)}) {
        if (!more.empty() && isDerived(more, m)) return canonical(more);
    }
    return m;
}

void detect(JNIEnv* env, jobject self, const Bytes& b, jstring filename, jstring hintMime) {
    setString(env, self, "mime", mimeOf(b, gni::toString(env, filename), gni::toString(env, hintMime), nullptr));
}

void detectWithEncoding(JNIEnv* env, jobject self, const Bytes& b, jstring filename, jstring hintMime, jstring hintEnc) {
    std::string charset;
    std::string hint = gni::toString(env, hintMime);
    std::string mime = mimeOf(b, gni::toString(env, filename), hint, &charset);
    std::string encoding;
    if (!isDerived(mime, "text/plain")) charset = "binary";  // an encoding is that of text only
    if (charset == "us-ascii" || charset == "utf-8" || charset.compare(0, 6, "utf-16") == 0 || charset.compare(0, 6, "utf-32") == 0)
        encoding = charset;
    else if (!charset.empty() && charset != "binary")
        encoding = detectCharset(b.p, b.n);
    if (encoding.empty() && !hint.empty() && charset != "binary")
        encoding = gni::toString(env, hintEnc);
    setString(env, self, "mime", mime);
    setString(env, self, "encoding", encoding);
}

// Java names of the charsets that libmagic and uchardet give under another name.
const std::map<std::string, std::string> JAVA_NAMES = {
    {"us-ascii", "US-ASCII"}, {"ascii", "US-ASCII"}, {"ebcdic", "Cp037"}, {"mac-cyrillic", "x-MacCyrillic"},
    {"mac-centraleurope", "x-MacCentralEurope"}, {"euc-tw", "x-EUC-TW"}, {"shift_jis", "Shift_JIS"},
};

// Tunables of BinaryDetectorMetrics: start and end of the bytes read, and the percentage of abnormal
// bytes allowed in text (0 for types whose content is no text).
struct Metrics {
    const char* mime;
    long startBytes, endBytes;
    int textThreshold;
};
const Metrics METRICS[] = {
    {"application/binary", 0, 4096, 0},     {"application/text", 0, 16384, 5},
    {"application/richtext", 0, 16384, 10}, {"application/zip", 512, 4096, 0},
    {"application/postscript", 0, 16384, 5}, {"application/pdf", 1024, 65536, 30},
    {"application/audio", 1024, 8192, 0},   {"application/image", 512, 8192, 0},
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_mimedetect_MIMEDetector_init(JNIEnv* env, jobject self, jbyteArray buffer, jstring filename, jlong, jstring hintMime) {
    guard(env, [&] { detect(env, self, fromArray(env, buffer), filename, hintMime); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_mimedetect_MIMEDetector_initByteBuffer(JNIEnv* env, jobject self, jobject buffer, jstring filename, jlong, jstring hintMime) {
    guard(env, [&] { detect(env, self, fromByteBuffer(env, buffer), filename, hintMime); });
}

// fresh_only names a section of the product's own MIME database; libmagic's has none.
JNIEXPORT void JNICALL Java_com_dalvaza_mimedetect_BinaryDetector_init(JNIEnv* env, jobject self, jbyteArray buffer, jstring filename, jlong, jstring hintMime, jstring hintEnc, jboolean) {
    guard(env, [&] { detectWithEncoding(env, self, fromArray(env, buffer), filename, hintMime, hintEnc); });
}

JNIEXPORT void JNICALL Java_com_dalvaza_mimedetect_BinaryDetector_initByteBuffer(JNIEnv* env, jobject self, jobject buffer, jstring filename, jlong, jstring hintMime, jstring hintEnc, jboolean) {
    guard(env, [&] { detectWithEncoding(env, self, fromByteBuffer(env, buffer), filename, hintMime, hintEnc); });
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_mimedetect_BinaryDetector_getJavaEncoding(JNIEnv* env, jobject self) {
    jclass c = env->GetObjectClass(self);
    jstring value = static_cast<jstring>(env->GetObjectField(self, env->GetFieldID(c, "encoding", "Ljava/lang/String;")));
    env->DeleteLocalRef(c);
    if (value == nullptr) return nullptr;
    std::string enc = gni::toString(env, value), key = enc;
    for (char& ch : key) ch = std::tolower(static_cast<unsigned char>(ch));
    if (key == "unknown-8bit") return nullptr;
    auto it = JAVA_NAMES.find(key);
    if (it != JAVA_NAMES.end()) return gni::toJava(env, it->second);
    if (key.compare(0, 7, "windows") == 0) return gni::toJava(env, key);
    for (char& ch : enc) ch = std::toupper(static_cast<unsigned char>(ch));
    return gni::toJava(env, enc);
}

JNIEXPORT void JNICALL Java_com_dalvaza_mimedetect_BinaryDetectorMetrics_init(JNIEnv* env, jobject self, jstring mime) {
    std::string m = gni::toString(env, mime);
    for (const Metrics& metrics : METRICS) {
        if (m != metrics.mime) continue;
        jclass c = env->GetObjectClass(self);
        env->SetLongField(self, env->GetFieldID(c, "startBytes", "J"), metrics.startBytes);
        env->SetLongField(self, env->GetFieldID(c, "endBytes", "J"), metrics.endBytes);
        // abnormal bytes are only counted in text content
        env->SetBooleanField(self, env->GetFieldID(c, "isReachable", "Z"), metrics.textThreshold > 0);
        env->DeleteLocalRef(c);
        return;
    }
    gni::throwJava(env, "java/lang/IllegalArgumentException", "no metrics for MIME type " + m);
}

}
