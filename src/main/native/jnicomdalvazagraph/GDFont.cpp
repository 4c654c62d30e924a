// Natives of GDFont: gd's built-in fonts by id (1 giant, 2 large, 3 medium bold, 4 small, 5 tiny).
#include "graph.h"
#include "com_dalvaza_graph_GDFont.h"

#include <gdfontg.h>
#include <gdfontl.h>
#include <gdfontmb.h>
#include <gdfonts.h>
#include <gdfontt.h>

using namespace graph;

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_graph_GDFont_init(JNIEnv* env, jobject self, jint id) {
    gdFontPtr f = id == 1 ? gdFontGetGiant() : id == 2 ? gdFontGetLarge() : id == 3 ? gdFontGetMediumBold()
                  : id == 4 ? gdFontGetSmall() : id == 5 ? gdFontGetTiny() : nullptr;
    if (f == nullptr) return gni::throwJava(env, "java/lang/IllegalArgumentException", "no gd font " + std::to_string(id));
    delete gni::getObject(env, self);
    gni::setObject(env, self, new Font(f));
}

JNIEXPORT jint JNICALL Java_com_dalvaza_graph_GDFont_getWidth(JNIEnv* env, jobject self) {
    Font* f = gni::get<Font>(env, self);
    return f == nullptr ? 0 : f->font->w;
}

JNIEXPORT jint JNICALL Java_com_dalvaza_graph_GDFont_getHeight(JNIEnv* env, jobject self) {
    Font* f = gni::get<Font>(env, self);
    return f == nullptr ? 0 : f->font->h;
}

}
