// The atom streams of atom.h, and the natives of exa.io2.atom.FPIStream and FPOStream.
#include "atom.h"
#include "exa_io2_atom_FPIStream.h"
#include "exa_io2_atom_FPOStream.h"

using namespace io2;

namespace atom {

std::string encodeRef(uint64_t v) {
    std::string s;
    do {
        uint8_t bits = v & 0x7f;
        v >>= 7;
        s += char((bits << 1) | (v ? 1 : 0));
    } while (v);
    return s;
}

std::string makeKV(const char* key, size_t keyLen, const char* value, size_t valueLen) {
    std::string s = encodeRef(keyLen);
    s.append(key, keyLen);
    s.append(value, valueLen);
    return s;
}

void splitKV(const std::string& data, size_t& keyOffset, size_t& keyLen) {
    size_t used;
    uint64_t n = decodeRef(data.data(), data.size(), used);
    if (used == 0 || n > data.size() - used) throw Error("not a key/value atom");
    keyOffset = used;
    keyLen = size_t(n);
}

bool IStream::next(Record& r) {
    if (hasPending) {
        r = std::move(pending);
        hasPending = false;
        return true;
    }
    return fetch(r);
}

void IStream::seekToPrefix(const std::string& prefix) {
    Record r;
    while (next(r)) {
        if (keyOf(r.data).compare(prefix) >= 0) {
            unread(std::move(r));
            return;
        }
    }
}

long long pump(IStream& in, OStream& out) {
    long long n = 0;
    for (Record r; in.next(r); n++) out.write(r);
    return n;
}

Merger::Merger(const io2::Comparator* cmp, std::vector<IStream*> in, bool uniq)
    : cmp(cmp), in(std::move(in)), heads(this->in.size()), live(this->in.size()), uniq(uniq) {}

bool Merger::fetch(Record& r) {
    if (!started) {
        for (size_t i = 0; i < in.size(); i++) live[i] = in[i]->next(heads[i]);
        started = true;
    }
    int best = -1;
    for (size_t i = 0; i < in.size(); i++)
        if (live[i] && (best < 0 || cmp->compare(heads[i].data, heads[best].data) < 0)) best = int(i);
    if (best < 0) return false;
    r = std::move(heads[best]);
    live[best] = in[best]->next(heads[best]);
    if (uniq)
        for (size_t i = best; i < in.size(); i++)
            while (live[i] && cmp->compare(heads[i].data, r.data) == 0) {
                r = std::move(heads[i]);
                live[i] = in[i]->next(heads[i]);
            }
    return true;
}

IStream* istream(JNIEnv* env, jobject o) {
    IStream* s = o ? dynamic_cast<IStream*>(gni::getObject(env, o)) : nullptr;
    if (s == nullptr) throw Error("atom input stream is closed");
    return s;
}

OStream* ostream(JNIEnv* env, jobject o) {
    OStream* s = o ? dynamic_cast<OStream*>(gni::getObject(env, o)) : nullptr;
    if (s == nullptr) throw Error("atom output stream is closed");
    return s;
}

const io2::Comparator* comparator(JNIEnv* env, jobject o) {
    const io2::Comparator* c = o ? dynamic_cast<io2::Comparator*>(gni::getObject(env, o)) : nullptr;
    if (c == nullptr) throw Error("no comparator", "java/lang/NullPointerException");
    return c;
}

}  // namespace atom

using namespace atom;

namespace {

// A direct java.nio.ByteBuffer: its bytes and whether its ints are big-endian.
struct Direct {
    char* p;
    size_t size;
    bool big;
    Direct(JNIEnv* env, jobject bb) {
        p = static_cast<char*>(env->GetDirectBufferAddress(bb));
        jlong cap = env->GetDirectBufferCapacity(bb);
        if (p == nullptr || cap < 0) throw Error("not a direct buffer", "java/lang/IllegalArgumentException");
        size = size_t(cap);
        jclass bo = env->FindClass("java/nio/ByteOrder");
        jobject order = env->CallObjectMethod(bb, env->GetMethodID(env->GetObjectClass(bb), "order", "()Ljava/nio/ByteOrder;"));
        checkJava(env);
        big = env->IsSameObject(order, env->GetStaticObjectField(bo, env->GetStaticFieldID(bo, "BIG_ENDIAN", "Ljava/nio/ByteOrder;")));
    }
    void putInt(size_t& at, size_t v) { encode(v, 4, big ? BE : LE, p + at); at += 4; }
};

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
    JNIEnv* env;
    if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    setVM(env);
    return JNI_VERSION_1_8;
}

JNIEXPORT jint JNICALL Java_exa_io2_atom_FPIStream_fetchDynamicKV(JNIEnv* env, jobject self, jobject k, jobject v) {
    return guard(env, [&]() -> jint {
        Record r;
        if (!istream(env, self)->next(r)) return 0;
        auto* kb = dynamic_cast<DynBuffer*>(gni::getObject(env, k));
        auto* vb = dynamic_cast<DynBuffer*>(gni::getObject(env, v));
        if (kb == nullptr || vb == nullptr) throw Error("DynamicBuffer is freed");
        size_t o, n;
        splitKV(r.data, o, n);
        kb->v.assign(r.data.begin() + o, r.data.begin() + o + n);
        vb->v.assign(r.data.begin() + o + n, r.data.end());
        return r.deleted ? -1 : 1;
    });
}

JNIEXPORT jbyteArray JNICALL Java_exa_io2_atom_FPIStream_fetchAtom(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jbyteArray {
        Record r;
        IStream* s = istream(env, self);
        while (s->next(r))
            if (!r.deleted) return gni::toJava(env, r.data.data(), r.data.size());
        return nullptr;
    });
}

JNIEXPORT jint JNICALL Java_exa_io2_atom_FPIStream_fetchAtoms(JNIEnv* env, jobject self, jobject bb) {
    return guard(env, [&]() -> jint {
        Direct d(env, bb);
        IStream* s = istream(env, self);
        size_t at = 0;
        jint n = 0;
        for (Record r; s->next(r);) {
            if (r.deleted) continue;
            if (at + 4 + r.data.size() > d.size) {
                if (n == 0) throw Error("buffer too small for an atom of " + std::to_string(r.data.size()) + " bytes");
                s->unread(std::move(r));
                break;
            }
            d.putInt(at, r.data.size());
            memcpy(d.p + at, r.data.data(), r.data.size());
            at += r.data.size();
            n++;
        }
        return n;
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_atom_FPIStream_fetchKV(JNIEnv* env, jobject self, jobject kv) {
    return guard(env, [&]() -> jboolean {
        Record r;
        if (!istream(env, self)->next(r)) return false;
        size_t o, n;
        splitKV(r.data, o, n);
        jclass c = env->GetObjectClass(kv);
        jbyteArray key = gni::toJava(env, r.data.data() + o, n);
        jbyteArray value = gni::toJava(env, r.data.data() + o + n, r.data.size() - o - n);
        checkJava(env);
        env->SetObjectField(kv, env->GetFieldID(c, "key", "[B"), key);
        env->SetIntField(kv, env->GetFieldID(c, "keyLen", "I"), jint(n));
        env->SetObjectField(kv, env->GetFieldID(c, "value", "[B"), value);
        env->SetIntField(kv, env->GetFieldID(c, "valueLen", "I"), jint(r.data.size() - o - n));
        env->SetBooleanField(kv, env->GetFieldID(c, "deleted", "Z"), r.deleted);
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(value);
        env->DeleteLocalRef(c);
        return true;
    });
}

// Per KV: byte deleted, int keyLen, key, and unless deleted int valueLen, value (see BatchKVIterator).
JNIEXPORT jint JNICALL Java_exa_io2_atom_FPIStream_fetchKVs(JNIEnv* env, jobject self, jobject bb, jboolean useDeletions) {
    return guard(env, [&]() -> jint {
        Direct d(env, bb);
        IStream* s = istream(env, self);
        size_t at = 0;
        jint n = 0;
        for (Record r; s->next(r);) {
            if (r.deleted && !useDeletions) continue;
            size_t o, k;
            splitKV(r.data, o, k);
            size_t vn = r.data.size() - o - k;
            size_t need = 1 + 4 + k + (r.deleted ? 0 : 4 + vn);
            if (at + need > d.size) {
                if (n == 0) throw Error("buffer too small for a key/value of " + std::to_string(need) + " bytes");
                s->unread(std::move(r));
                break;
            }
            d.p[at++] = r.deleted ? 1 : 0;
            d.putInt(at, k);
            memcpy(d.p + at, r.data.data() + o, k);
            at += k;
            if (!r.deleted) {
                d.putInt(at, vn);
                memcpy(d.p + at, r.data.data() + o + k, vn);
                at += vn;
            }
            n++;
        }
        return n;
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_atom_FPIStream_skip(JNIEnv* env, jobject self) {
    return unchecked(env, [&]() -> jboolean {
        Record r;
        return istream(env, self)->next(r);
    });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_FPIStream_seekToPrefix(JNIEnv* env, jobject self, jbyteArray prefix) {
    unchecked(env, [&] {
        std::vector<char> p = gni::toBytes(env, prefix);
        istream(env, self)->seekToPrefix(std::string(p.begin(), p.end()));
    });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_FPOStream_appendKV(JNIEnv* env, jobject self, jbyteArray key, jint ks, jbyteArray value, jint vs) {
    guard(env, [&] {
        std::vector<char> k = gni::toBytes(env, key), v = gni::toBytes(env, value);
        if (ks < 0 || vs < 0 || size_t(ks) > k.size() || size_t(vs) > v.size())
            throw Error("key or value length out of bounds", "java/lang/IndexOutOfBoundsException");
        ostream(env, self)->write(Record{makeKV(k.data(), ks, v.data(), vs), false});
    });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_FPOStream_deleteKey(JNIEnv* env, jobject self, jbyteArray key) {
    guard(env, [&] {
        std::vector<char> k = gni::toBytes(env, key);
        ostream(env, self)->write(Record{makeKV(k.data(), k.size(), nullptr, 0), true});
    });
}

JNIEXPORT void JNICALL Java_exa_io2_atom_FPOStream_appendAtom(JNIEnv* env, jobject self, jbyteArray a) {
    guard(env, [&] {
        std::vector<char> b = gni::toBytes(env, a);
        ostream(env, self)->write(Record{std::string(b.begin(), b.end()), false});
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_atom_FPOStream_appendStream(JNIEnv* env, jobject self, jobject in) {
    return guard(env, [&]() -> jlong { return pump(*istream(env, in), *ostream(env, self)); });
}

}  // extern "C"
