// Shared by the natives of com.dalvaza.graph: the gd image that a GDImage holds, the gd font of
// a GDFont, and the guard that turns C++ errors into the Java exception that a native throws.
#ifndef JNICOMDALVAZAGRAPH_GRAPH_H
#define JNICOMDALVAZAGRAPH_GRAPH_H

#include "gni.h"

#include <gd.h>
#include <stdexcept>

namespace graph {

struct Image : gni::Object {
    gdImagePtr im;
    explicit Image(gdImagePtr i) : im(i) {}
    ~Image() override { gdImageDestroy(im); }
};

struct Font : gni::Object {
    gdFontPtr font;  // one of gd's built-in fonts, not owned
    explicit Font(gdFontPtr f) : font(f) {}
};

// A failure, thrown in Java as an exception of the class javaClass.
struct Error : std::runtime_error {
    const char* javaClass;
    Error(const char* c, const std::string& m) : std::runtime_error(m), javaClass(c) {}
};

// The gd image of a GDImage (IllegalStateException once it is cleared).
inline gdImagePtr image(JNIEnv* env, jobject self) {
    Image* o = self == nullptr ? nullptr : gni::get<Image>(env, self);
    if (o == nullptr) throw Error("java/lang/IllegalStateException", "no image");
    return o->im;
}

// Runs f; a C++ error becomes a Java exception and the native returns r.
template <class R, class F>
R guard(JNIEnv* env, R r, F f) {
    try {
        return f();
    } catch (const Error& e) {
        gni::throwJava(env, e.javaClass, e.what());
    } catch (const std::exception& e) {
        gni::throwJava(env, "java/lang/RuntimeException", e.what());
    }
    return r;
}

}  // namespace graph

#endif
