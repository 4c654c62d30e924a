// fastregexp: regular expressions compiled and matched by PCRE2 (16-bit code units, so that
// offsets are those of the Java string), with the NORMALIZED flag (case and accent folding).
#ifndef FASTREGEXP_REGEX_H
#define FASTREGEXP_REGEX_H

#define PCRE2_CODE_UNIT_WIDTH 16
#include <pcre2.h>

#include "gni.h"

#include <memory>
#include <string>
#include <vector>

namespace fastregexp {

typedef std::u16string ustring;

// Flags of Pattern and MetaPattern.
enum { CASE_INSENSITIVE = 0x01, NORMALIZED = 0x02, LEFT_ANCHOR = 0x04, RIGHT_ANCHOR = 0x08 };

// A compiled expression, shared by the pattern and the matchers and seds made from it.
struct Compiled {
    pcre2_code* code = nullptr;
    bool normalized = false;
    bool leftAnchored = false;  // only a match at the start of the input counts
    uint32_t groups = 0;  // number of capturing groups
    ~Compiled() { pcre2_code_free(code); }
};
typedef std::shared_ptr<Compiled> CompiledPtr;

// Compiles regex with the flags; on failure returns null and sets error.
CompiledPtr compile(const ustring& regex, int flags, std::string& error);

// The subject as the expression sees it: accents removed (one unit for one, so offsets stay).
ustring fold(const ustring& s);

ustring toU16(JNIEnv* env, jstring s);
jstring toJava(JNIEnv* env, const ustring& s);

// Walks the matches of one expression in one string, from left to right.
class Search {
public:
    explicit Search(CompiledPtr compiled);
    ~Search();
    void reset(const ustring& s);
    bool next();  // finds the next match; then begin(i)/end(i) of group i (PCRE2_UNSET if unset)
    size_t begin(uint32_t group) const { return ovector_[2 * group]; }
    size_t end(uint32_t group) const { return ovector_[2 * group + 1]; }
    const ustring& text() const { return text_; }
    const CompiledPtr& compiled() const { return compiled_; }

private:
    CompiledPtr compiled_;
    pcre2_match_data* data_;
    PCRE2_SIZE* ovector_;
    ustring text_, subject_;
    size_t pos_ = 0;
    bool done_ = true;
};

}  // namespace fastregexp

#endif
