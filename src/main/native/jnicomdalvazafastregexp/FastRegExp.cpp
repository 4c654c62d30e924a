// Natives of com.dalvaza.fastregexp: Pattern, Matcher, Sed, MetaPattern and MetaMatcher.
#include "Regex.h"
#include "com_dalvaza_fastregexp_Pattern.h"
#include "com_dalvaza_fastregexp_Matcher.h"
#include "com_dalvaza_fastregexp_Sed.h"
#include "com_dalvaza_fastregexp_MetaPattern.h"
#include "com_dalvaza_fastregexp_MetaMatcher.h"

using namespace fastregexp;

namespace {

struct PatternObject : gni::Object {
    CompiledPtr compiled;
};

struct MatcherObject : gni::Object {
    Search search;
    explicit MatcherObject(CompiledPtr c) : search(c) {}
};

// An output format: literal text, and group references (group >= 0) between.
struct SedObject : gni::Object {
    Search search;
    std::vector<std::pair<ustring, int>> parts;
    explicit SedObject(CompiledPtr c) : search(c) {}
};

struct MetaPatternObject : gni::Object {
    std::vector<CompiledPtr> patterns;
    bool compiled = false;
};

struct MetaMatcherObject : gni::Object {
    std::vector<std::unique_ptr<Search>> searches;
};

template <class T>
void destroy(JNIEnv* env, jobject self) {
    delete gni::get<T>(env, self);
    gni::setObject(env, self, nullptr);
}

jstring error(JNIEnv* env, const std::string& message) { return gni::toJava(env, message); }

// Fills a com.dalvaza.fastregexp.Match.
void setMatch(JNIEnv* env, jobject match, jint begin, jint end, jint id) {
    jclass c = env->GetObjectClass(match);
    env->SetIntField(match, env->GetFieldID(c, "start", "I"), begin);
    env->SetIntField(match, env->GetFieldID(c, "finish", "I"), end);
    env->SetIntField(match, env->GetFieldID(c, "identifier", "I"), id);
    env->DeleteLocalRef(c);
}

// The groups of the current match, as Match objects (id = group number, 0 for the whole match).
jobjectArray captures(JNIEnv* env, const Search& s) {
    jclass c = env->FindClass("com/dalvaza/fastregexp/Match");
    jmethodID init = env->GetMethodID(c, "<init>", "()V");
    std::vector<jobject> matches;
    for (uint32_t g = 0; g <= s.compiled()->groups; g++) {
        if (s.begin(g) == PCRE2_UNSET) continue;
        jobject m = env->NewObject(c, init);
        setMatch(env, m, s.begin(g), s.end(g), g);
        matches.push_back(m);
    }
    jobjectArray a = env->NewObjectArray(matches.size(), c, nullptr);
    for (size_t i = 0; i < matches.size(); i++) env->SetObjectArrayElement(a, i, matches[i]);
    return a;
}

jobjectArray strings(JNIEnv* env, const std::vector<ustring>& list) {
    jclass c = env->FindClass("java/lang/String");
    jobjectArray a = env->NewObjectArray(list.size(), c, nullptr);
    for (size_t i = 0; i < list.size(); i++) {
        jstring s = toJava(env, list[i]);
        env->SetObjectArrayElement(a, i, s);
        env->DeleteLocalRef(s);
    }
    return a;
}

jstring sed(JNIEnv* env, jobject self, jstring input, bool all) {
    SedObject* o = gni::get<SedObject>(env, self);
    Search& s = o->search;
    s.reset(toU16(env, input));
    const ustring& text = s.text();
    ustring out;
    size_t last = 0;
    while (s.next()) {
        out.append(text, last, s.begin(0) - last);
        for (auto& part : o->parts) {
            if (part.second < 0) out += part.first;
            else if (s.begin(part.second) != PCRE2_UNSET)
                out.append(text, s.begin(part.second), s.end(part.second) - s.begin(part.second));
        }
        last = s.end(0);
        if (!all) break;
    }
    out.append(text, last, ustring::npos);
    return toJava(env, out);
}

}  // namespace

// Pattern

JNIEXPORT jstring JNICALL Java_com_dalvaza_fastregexp_Pattern_init(JNIEnv* env, jobject self, jstring regex, jint flags) {
    std::string message;
    CompiledPtr c = compile(toU16(env, regex), flags, message);
    if (!c) return error(env, message);
    PatternObject* o = new PatternObject();
    o->compiled = c;
    gni::setObject(env, self, o);
    return nullptr;
}

JNIEXPORT void JNICALL Java_com_dalvaza_fastregexp_Pattern_finalize(JNIEnv* env, jobject self) {
    destroy<PatternObject>(env, self);
}

// Matcher

JNIEXPORT void JNICALL Java_com_dalvaza_fastregexp_Matcher_init(JNIEnv* env, jobject self, jobject pattern) {
    gni::setObject(env, self, new MatcherObject(gni::get<PatternObject>(env, pattern)->compiled));
}

JNIEXPORT void JNICALL Java_com_dalvaza_fastregexp_Matcher_finalize(JNIEnv* env, jobject self) {
    destroy<MatcherObject>(env, self);
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_fastregexp_Matcher_match(JNIEnv* env, jobject self, jstring s) {
    Search& search = gni::get<MatcherObject>(env, self)->search;
    search.reset(toU16(env, s));
    return search.next();
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_fastregexp_Matcher_findNext(JNIEnv* env, jobject self, jobject match) {
    Search& search = gni::get<MatcherObject>(env, self)->search;
    if (!search.next()) return false;
    setMatch(env, match, search.begin(0), search.end(0), 0);
    return true;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_fastregexp_Matcher_find(JNIEnv* env, jobject self, jstring s, jobject match) {
    gni::get<MatcherObject>(env, self)->search.reset(toU16(env, s));
    return Java_com_dalvaza_fastregexp_Matcher_findNext(env, self, match);
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_fastregexp_Matcher_findAll(JNIEnv* env, jobject self, jstring s) {
    Search& search = gni::get<MatcherObject>(env, self)->search;
    search.reset(toU16(env, s));
    std::vector<ustring> found;
    while (search.next()) found.push_back(search.text().substr(search.begin(0), search.end(0) - search.begin(0)));
    return strings(env, found);
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_fastregexp_Matcher_splitAll(JNIEnv* env, jobject self, jstring s) {
    Search& search = gni::get<MatcherObject>(env, self)->search;
    search.reset(toU16(env, s));
    std::vector<ustring> pieces;
    size_t last = 0;
    while (search.next()) {
        pieces.push_back(search.text().substr(last, search.begin(0) - last));
        last = search.end(0);
    }
    pieces.push_back(search.text().substr(last));
    return strings(env, pieces);
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_fastregexp_Matcher_doCaptureNext(JNIEnv* env, jobject self) {
    Search& search = gni::get<MatcherObject>(env, self)->search;
    return search.next() ? captures(env, search) : nullptr;
}

JNIEXPORT jobjectArray JNICALL Java_com_dalvaza_fastregexp_Matcher_doCapture(JNIEnv* env, jobject self, jstring s) {
    gni::get<MatcherObject>(env, self)->search.reset(toU16(env, s));
    return Java_com_dalvaza_fastregexp_Matcher_doCaptureNext(env, self);
}

// Sed: "\N" is group N (0: the whole match), "\" before any other character keeps that character.

JNIEXPORT jstring JNICALL Java_com_dalvaza_fastregexp_Sed_init(JNIEnv* env, jobject self, jobject pattern, jstring format) {
    SedObject* o = new SedObject(gni::get<PatternObject>(env, pattern)->compiled);
    ustring f = toU16(env, format), text;
    for (size_t i = 0; i < f.size(); i++) {
        if (f[i] != u'\\') {
            text += f[i];
        } else if (++i == f.size()) {
            delete o;
            return error(env, "trailing backslash");
        } else if (f[i] >= u'0' && f[i] <= u'9') {
            int group = f[i] - u'0';
            uint32_t groups = o->search.compiled()->groups;
            if (static_cast<uint32_t>(group) > groups) {
                delete o;
                return error(env, "reference to group " + std::to_string(group) + ", the pattern has " +
                                      std::to_string(groups));
            }
            o->parts.emplace_back(text, -1);
            o->parts.emplace_back(ustring(), group);
            text.clear();
        } else {
            text += f[i];
        }
    }
    o->parts.emplace_back(text, -1);
    gni::setObject(env, self, o);
    return nullptr;
}

JNIEXPORT void JNICALL Java_com_dalvaza_fastregexp_Sed_finalize(JNIEnv* env, jobject self) {
    destroy<SedObject>(env, self);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_fastregexp_Sed_sedFirst(JNIEnv* env, jobject self, jstring s) {
    return sed(env, self, s, false);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_fastregexp_Sed_sedAll(JNIEnv* env, jobject self, jstring s) {
    return sed(env, self, s, true);
}

// MetaPattern: the patterns are numbered from 0 in the order they are added.

JNIEXPORT void JNICALL Java_com_dalvaza_fastregexp_MetaPattern_init(JNIEnv* env, jobject self) {
    gni::setObject(env, self, new MetaPatternObject());
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_fastregexp_MetaPattern_add(JNIEnv* env, jobject self, jstring regex, jint flags) {
    std::string message;
    CompiledPtr c = compile(toU16(env, regex), flags, message);
    if (!c) return error(env, message);
    gni::get<MetaPatternObject>(env, self)->patterns.push_back(c);
    return nullptr;
}

JNIEXPORT void JNICALL Java_com_dalvaza_fastregexp_MetaPattern_compile(JNIEnv* env, jobject self) {
    gni::get<MetaPatternObject>(env, self)->compiled = true;
}

JNIEXPORT void JNICALL Java_com_dalvaza_fastregexp_MetaPattern_finalize(JNIEnv* env, jobject self) {
    destroy<MetaPatternObject>(env, self);
}

// MetaMatcher

JNIEXPORT void JNICALL Java_com_dalvaza_fastregexp_MetaMatcher_init(JNIEnv* env, jobject self, jobject pattern) {
    MetaPatternObject* p = gni::get<MetaPatternObject>(env, pattern);
    if (!p->compiled) {
        gni::throwJava(env, "java/lang/IllegalStateException", "the MetaPattern must be compiled before creating a matcher");
        return;
    }
    MetaMatcherObject* o = new MetaMatcherObject();
    for (auto& c : p->patterns) o->searches.emplace_back(new Search(c));
    gni::setObject(env, self, o);
}

JNIEXPORT void JNICALL Java_com_dalvaza_fastregexp_MetaMatcher_finalize(JNIEnv* env, jobject self) {
    destroy<MetaMatcherObject>(env, self);
}

JNIEXPORT jintArray JNICALL Java_com_dalvaza_fastregexp_MetaMatcher_match_1(JNIEnv* env, jobject self, jstring s) {
    ustring text = toU16(env, s);
    std::vector<jint> which;
    auto& searches = gni::get<MetaMatcherObject>(env, self)->searches;
    for (size_t i = 0; i < searches.size(); i++) {
        searches[i]->reset(text);
        if (searches[i]->next()) which.push_back(i);
    }
    if (which.empty()) return nullptr;
    jintArray a = env->NewIntArray(which.size());
    env->SetIntArrayRegion(a, 0, which.size(), which.data());
    return a;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_fastregexp_MetaMatcher_match(JNIEnv* env, jobject self, jstring s) {
    ustring text = toU16(env, s);
    for (auto& search : gni::get<MetaMatcherObject>(env, self)->searches) {
        search->reset(text);
        if (search->next()) return true;
    }
    return false;
}
