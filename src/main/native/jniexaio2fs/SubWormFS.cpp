// exa.io2.fs.SubWormFS: a directory of another WormFS seen as a WormFS. The paths go to the
// parent's FS with the sub-path in front.
#include "wormfs.h"
#include "exa_io2_fs_SubWormFS.h"

using namespace io2;
using namespace wormfs;

namespace {

class SubFS : public FS {
public:
    SubFS(JNIEnv* env, jobject parent, const std::string& sub) : FS(fs(env, parent)->readOnly), parent(env, parent), sub(norm(sub)) {}
    std::string p(const std::string& path) const { return sub + path; }

    std::unique_ptr<NewFile> create(const std::string& path, int access, long bufferSize) override { return parent->create(p(path), access, bufferSize); }
    std::unique_ptr<OpenFile> open(const std::string& path, long bufferSize) override { return parent->open(p(path), bufferSize); }
    bool stat(const std::string& path, Entry& e) override {
        if (!parent->stat(p(path), e)) return false;
        e.path = path;
        return true;
    }
    void list(const std::string& dir, bool recurse, bool follow, std::vector<Entry>& out) override {
        size_t from = out.size();
        parent->list(p(dir), recurse, follow, out);
        for (size_t i = from; i < out.size(); i++) out[i].path = out[i].path.substr(sub.size());
    }
    bool remove(const std::string& path) override { return parent->remove(p(path)); }
    void prune(const std::string& dir) override { parent->prune(p(dir)); }
    void commit(const std::vector<Atom*>& atoms) override { parent->commit(atoms); }
    void abort(const std::vector<Atom*>& atoms) override { parent->abort(atoms); }
    void cleanup(const std::string& path) override { parent->cleanup(p(path)); }
    bool moveDirectory(const std::string& src, const std::string& dst) override { return parent->moveDirectory(p(src), p(dst)); }
    std::string localPath(const std::string& path) override { return parent->localPath(p(path)); }
    int visibility() override { return parent->visibility(); }

    FSRef parent;
    std::string sub;
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_fs_SubWormFS_init(JNIEnv* env, jobject self, jobject parent, jstring subpath) {
    guard(env, [&] { gni::setObject(env, self, new SubFS(env, parent, gni::toString(env, subpath))); });
}

}  // extern "C"
