// HashAutomatonBuilder: the minimal acyclic automaton of keys inserted in increasing order (incremental
// construction with a register of the states already minimized), written at close() in the
// CompactAutomatonUCS2 format that com.dalvaza.ds.fsm.HashAutomaton reads. Each transition carries the
// number of words reached through the transitions before it in its state, so that a word's hash is
// its rank (1 for the first key).
//
// Keys are the bytes of the SharedBuffer's ByteBuffer, from its position to its limit, read as the
// reader reads them: big-endian 16-bit units, a last odd byte in the high half of a unit, trailing
// zero bytes as extra zero units. File: 16 zero bytes, "CompactAutomatonUCS2", then LE int32 version 3,
// initial state, state count, transition count, word count, LE64 hash of the data (FNV-1a), LE int32
// state id size (4), LE64 data length in 16-bit units, then the states. A state is at its id (in
// units): u16 transition count n, n sorted u16 labels, int32 first target, then (int32 target, u32
// output) for the others; a state with all 65536 labels is written dense (u16 0, u16 0, 65535 units,
// then the 65536 targets). A target is negative when its state is terminal; the final state without
// transitions is not written, its id is the data length.
#include "gni.h"
#include "com_dalvaza_ds_fsm_HashAutomatonBuilder.h"

#include <algorithm>
#include <cstdint>
#include <fstream>
#include <string>
#include <unordered_map>
#include <vector>

namespace {

struct State {
    std::vector<std::pair<uint16_t, uint32_t>> trans;  // label, target
    bool final = false;
};

class Builder : public gni::Object {
public:
    explicit Builder(std::string path) : path(std::move(path)) { states.emplace_back(); }

    bool insert(const std::vector<uint16_t>& word) {
        if (closed) return fail("the automaton is closed");
        if (word.empty()) return fail("empty keys are not supported");
        if (words > 0 && !std::lexicographical_compare(prev.begin(), prev.end(), word.begin(), word.end()))
            return fail("keys must be inserted in increasing order");
        size_t l = 0;
        while (l < prev.size() && l < word.size() && prev[l] == word[l]) l++;
        minimize(l);
        for (size_t i = l; i < word.size(); i++) {
            uint32_t s = newState();
            states[path_[i]].trans.emplace_back(word[i], s);
            path_.push_back(s);
        }
        states[path_.back()].final = true;
        prev = word;
        words++;
        return true;
    }

    bool close() {
        if (closed) return fail("the automaton is closed");
        closed = true;
        minimize(0);
        std::string data = layout();
        std::string h(16, 0);
        h += "CompactAutomatonUCS2";
        uint64_t hash = 0xcbf29ce484222325ULL;
        for (char c : data) hash = (hash ^ uint8_t(c)) * 0x100000001b3ULL;
        for (uint64_t v : {uint64_t(3), uint64_t(0), nbStates, nbTransitions, words}) put(h, v, 4);
        put(h, hash, 8);
        put(h, 4, 4);
        put(h, data.size() / 2, 8);
        std::ofstream out(path, std::ios::binary | std::ios::trunc);
        if (!out.write(h.data(), h.size()) || !out.write(data.data(), data.size()) || !out.flush())
            return fail("cannot write " + path);
        return true;
    }

    size_t footprint() const {
        size_t n = states.capacity() * sizeof(State) + free.capacity() * 4 + reg.size() * (sizeof(std::string) + 24);
        for (const State& s : states) n += s.trans.capacity() * sizeof(s.trans[0]);
        for (const auto& e : reg) n += e.first.capacity();
        return n;
    }

    uint64_t words = 0;
    std::string error;

private:
    bool fail(const std::string& message) {
        error = message;
        return false;
    }
    uint32_t newState() {
        if (free.empty()) {
            states.emplace_back();
            return uint32_t(states.size() - 1);
        }
        uint32_t s = free.back();
        free.pop_back();
        states[s] = State();
        return s;
    }
    std::string signature(const State& s) const {
        std::string k(1, s.final ? 1 : 0);
        for (const auto& t : s.trans) {
            k.append(reinterpret_cast<const char*>(&t.first), 2);
            k.append(reinterpret_cast<const char*>(&t.second), 4);
        }
        return k;
    }
    // Replaces the states of the previous word below depth l by their registered equivalents.
    void minimize(size_t l) {
        while (path_.size() > l + 1) {
            uint32_t s = path_.back();
            path_.pop_back();
            auto it = reg.emplace(signature(states[s]), s);
            if (!it.second) {
                states[path_.back()].trans.back().second = it.first->second;
                states[s] = State();
                free.push_back(s);
            }
        }
    }
    static void put(std::string& out, uint64_t v, int n) {
        for (int i = 0; i < n; i++) out += char(v >> (8 * i));
    }
    // Ids: the root at 0, then the other states in depth-first order; the final state without
    // transitions after the last one.
    std::string layout() {
        std::vector<uint32_t> order, count(states.size(), 0);
        std::vector<int64_t> id(states.size(), -1);
        std::vector<std::pair<uint32_t, size_t>> stack{{0, 0}};
        id[0] = 0;
        uint64_t units = 0, sink = 0;
        std::vector<uint32_t> post;
        while (!stack.empty()) {
            auto& [s, i] = stack.back();
            if (i == 0 && !states[s].trans.empty()) {
                id[s] = int64_t(units);
                order.push_back(s);
                size_t n = states[s].trans.size();
                units += n == 65536 ? 2 + 65535 + 2 + 4 * 65535 : 5 * n - 1;
                nbTransitions += n;
            }
            if (i < states[s].trans.size()) {
                uint32_t t = states[s].trans[i++].second;
                if (id[t] < 0 && count[t] == 0) {
                    count[t] = 1;  // visited
                    stack.emplace_back(t, 0);
                }
                continue;
            }
            post.push_back(s);
            stack.pop_back();
        }
        for (uint32_t s : post) {  // children before their parents
            uint32_t c = states[s].final ? 1 : 0;
            for (const auto& t : states[s].trans) c += count[t.second];
            count[s] = c;
            if (states[s].trans.empty() && s != 0) sink = 1;
        }
        if (units > 0x7fffffff) throw std::length_error("automaton larger than 2^31 units");
        nbStates = order.size() + sink;
        std::string data;
        data.reserve(units * 2);
        auto target = [&](uint32_t t) {
            int64_t v = states[t].trans.empty() ? int64_t(units) : id[t];
            return uint64_t(uint32_t(states[t].final ? -v : v));
        };
        for (uint32_t s : order) {
            const auto& tr = states[s].trans;
            if (tr.size() == 65536) {
                data.append(4 + 65535 * 2, 0);
            } else {
                put(data, tr.size(), 2);
                for (const auto& t : tr) put(data, t.first, 2);
            }
            uint64_t output = 0;
            for (size_t i = 0; i < tr.size(); i++) {
                put(data, target(tr[i].second), 4);
                if (i > 0) put(data, output, 4);
                output += count[tr[i].second];
            }
        }
        return data;
    }

    std::string path;
    std::vector<State> states;  // 0 is the root
    std::vector<uint32_t> free, path_{0};
    std::vector<uint16_t> prev;
    std::unordered_map<std::string, uint32_t> reg;
    uint64_t nbStates = 0, nbTransitions = 0;
    bool closed = false;
};

Builder* builder(JNIEnv* env, jobject self) {
    auto* b = static_cast<Builder*>(gni::getObject(env, self));
    if (b == nullptr) gni::throwJava(env, "java/lang/IllegalStateException", "HashAutomatonBuilder is destroyed");
    return b;
}

// The units of the key, as HashAutomaton's StringIterator reads them.
std::vector<uint16_t> units(const uint8_t* p, int64_t n) {
    int64_t firstZero = n;
    for (int64_t i = n - 1; i >= 0; i--)
        if (p[i] != 0) {
            firstZero = i + 1;
            break;
        }
    std::vector<uint16_t> u;
    for (int64_t i = 0, zeros = 0; i < firstZero || zeros < (n - firstZero) * 3;) {
        if (i < firstZero - 1) {
            u.push_back(uint16_t(p[i] << 8 | p[i + 1]));
            i += 2;
        } else if (i == firstZero - 1) {
            u.push_back(uint16_t(p[i] << 8));
            i++;
            zeros++;
        } else {
            u.push_back(0);
            zeros += 2;
        }
    }
    return u;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_ds_fsm_HashAutomatonBuilder_initNative(JNIEnv* env, jobject self, jstring output) {
    delete gni::getObject(env, self);
    gni::setObject(env, self, new Builder(gni::toString(env, output)));
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ds_fsm_HashAutomatonBuilder_close(JNIEnv* env, jobject self) {
    Builder* b = builder(env, self);
    if (b == nullptr) return false;
    try {
        return b->close();
    } catch (const std::exception& e) {
        b->error = e.what();
        return false;
    }
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ds_fsm_HashAutomatonBuilder_error(JNIEnv* env, jobject self) {
    Builder* b = builder(env, self);
    return b == nullptr || b->error.empty() ? nullptr : gni::toJava(env, b->error);
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_ds_fsm_HashAutomatonBuilder_insert(JNIEnv* env, jobject self, jobject buffer) {
    Builder* b = builder(env, self);
    if (b == nullptr) return false;
    if (buffer == nullptr) {
        gni::throwJava(env, "java/lang/NullPointerException", "null buffer");
        return false;
    }
    jclass sc = env->GetObjectClass(buffer);
    jobject bb = env->GetObjectField(buffer, env->GetFieldID(sc, "byteBuffer", "Ljava/nio/ByteBuffer;"));
    const uint8_t* p = bb ? static_cast<const uint8_t*>(env->GetDirectBufferAddress(bb)) : nullptr;
    if (p == nullptr) {
        b->error = "the SharedBuffer has no direct buffer";
        return false;
    }
    jclass nio = env->FindClass("java/nio/Buffer");
    jint pos = env->CallIntMethod(bb, env->GetMethodID(nio, "position", "()I"));
    jint lim = env->CallIntMethod(bb, env->GetMethodID(nio, "limit", "()I"));
    return b->insert(units(p + pos, lim - pos));
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_ds_fsm_HashAutomatonBuilder_wc(JNIEnv* env, jobject self) {
    Builder* b = builder(env, self);
    return b == nullptr ? 0 : jlong(b->words);
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_ds_fsm_HashAutomatonBuilder_memoryFootprint(JNIEnv* env, jobject self) {
    Builder* b = builder(env, self);
    return b == nullptr ? 0 : jlong(b->footprint());
}

}  // extern "C"
