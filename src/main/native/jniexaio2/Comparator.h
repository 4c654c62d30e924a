// exa.io2.Comparator on the C++ side: the object of a Comparator.IOComparator, which orders atoms
// (byte strings). The Atom* kinds read atoms as key/value atoms: Ref keyLen + key + value.
#ifndef EXA_IO2_COMPARATOR_H
#define EXA_IO2_COMPARATOR_H

#include "io2.h"

namespace io2 {

class Comparator : public gni::Object {
public:
    // The ordinals of exa.io2.Comparator.
    enum Type { Raw, LittleEndian, BigEndian, AtomKey, AtomKeyReverse, AtomKeyValue, AtomKeyValueReverse,
                AtomFixedKeyValue, Random };
    explicit Comparator(int type);
    // < 0, 0 or > 0 as a sorts before, with or after b.
    int compare(const char* a, size_t an, const char* b, size_t bn) const;
    int compare(const std::string& a, const std::string& b) const {
        return compare(a.data(), a.size(), b.data(), b.size());
    }
    Type type;
};

// Reads a Ref varint at p (at most n bytes); its size goes to used (0 if it is cut).
uint64_t decodeRef(const char* p, size_t n, size_t& used);

}  // namespace io2

#endif
