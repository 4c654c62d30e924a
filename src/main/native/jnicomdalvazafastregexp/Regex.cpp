#include "Regex.h"

namespace fastregexp {

// Base letters of U+00C0..U+017F ('.': kept as it is, e.g. Æ, ß, Œ).
static const char FOLD[] =
    "AAAAAA.CEEEEIIII.NOOOOO.OUUUUY..aaaaaa.ceeeeiiii.nooooo.ouuuuy.y"
    "AaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIi..JjKk.LlLlLlL"
    "lLlNnNnNnn..OoOoOo..RrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzs";

ustring fold(const ustring& s) {
    ustring r(s);
    for (char16_t& c : r) {
        if (c >= 0xC0 && c <= 0x17F && FOLD[c - 0xC0] != '.') c = FOLD[c - 0xC0];
    }
    return r;
}

static void replaceAll(ustring& s, const ustring& from, const ustring& to) {
    for (size_t i = s.find(from); i != ustring::npos; i = s.find(from, i + to.size())) s.replace(i, from.size(), to);
}

CompiledPtr compile(const ustring& source, int flags, std::string& error) {
    if (source.find(u"{lang:") != ustring::npos) {
        error = "the {lang:xx} operator is not supported";
        return nullptr;
    }
    ustring regex = source;
    replaceAll(regex, u"[:alphanum:]", u"[:alnum:]");
    replaceAll(regex, u"[:unicode:]", u"\\x{0}-\\x{10ffff}");
    uint32_t options = PCRE2_UTF | PCRE2_UCP | PCRE2_MATCH_INVALID_UTF;
    if (flags & (CASE_INSENSITIVE | NORMALIZED)) options |= PCRE2_CASELESS;
    if (flags & LEFT_ANCHOR) options |= PCRE2_ANCHORED;
    if (flags & RIGHT_ANCHOR) options |= PCRE2_ENDANCHORED;
    if (flags & NORMALIZED) regex = fold(regex);
    int code;
    PCRE2_SIZE offset;
    CompiledPtr c = std::make_shared<Compiled>();
    c->code = pcre2_compile(reinterpret_cast<PCRE2_SPTR>(regex.data()), regex.size(), options, &code, &offset, nullptr);
    if (c->code == nullptr) {
        PCRE2_UCHAR message[256];
        pcre2_get_error_message(code, message, 256);
        error.clear();
        for (PCRE2_UCHAR* p = message; *p; p++) error += static_cast<char>(*p < 128 ? *p : '?');
        error += " at offset " + std::to_string(offset);
        return nullptr;
    }
    c->normalized = (flags & NORMALIZED) != 0;
    c->leftAnchored = (flags & LEFT_ANCHOR) != 0;
    pcre2_pattern_info(c->code, PCRE2_INFO_CAPTURECOUNT, &c->groups);
    return c;
}

ustring toU16(JNIEnv* env, jstring s) {
    ustring r(env->GetStringLength(s), u'\0');
    env->GetStringRegion(s, 0, r.size(), reinterpret_cast<jchar*>(&r[0]));
    return r;
}

jstring toJava(JNIEnv* env, const ustring& s) {
    return env->NewString(reinterpret_cast<const jchar*>(s.data()), s.size());
}

Search::Search(CompiledPtr compiled) : compiled_(compiled) {
    data_ = pcre2_match_data_create_from_pattern(compiled_->code, nullptr);
    ovector_ = pcre2_get_ovector_pointer(data_);
}

Search::~Search() { pcre2_match_data_free(data_); }

void Search::reset(const ustring& s) {
    text_ = s;
    subject_ = compiled_->normalized ? fold(s) : s;
    pos_ = 0;
    done_ = false;
}

bool Search::next() {
    if (done_) return false;
    int rc = pcre2_match(compiled_->code, reinterpret_cast<PCRE2_SPTR>(subject_.data()), subject_.size(), pos_, 0, data_,
                         nullptr);
    if (rc < 0) {
        done_ = true;
        return false;
    }
    pos_ = end(0);
    if (begin(0) == end(0)) {  // an empty match: the next search starts one character further
        pos_ += (pos_ + 1 < subject_.size() && (subject_[pos_] & 0xFC00) == 0xD800) ? 2 : 1;
    }
    done_ = pos_ > subject_.size() || compiled_->leftAnchored;
    return true;
}

}  // namespace fastregexp
