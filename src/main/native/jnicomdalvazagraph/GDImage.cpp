// Natives of GDImage over libgd: an image (truecolor or paletted) loaded from PNG, JPEG, GIF, BMP,
// WebP or TIFF bytes or created empty, its colours, drawing, gd and FreeType text, copies
// (resized, resampled, rotated, merged, blurred, squared to a circle) and produce() to bytes.
#include "graph.h"
#include "com_dalvaza_graph_GDImage.h"

#include <gdfx.h>

#include <algorithm>
#include <cstring>
#include <vector>

using namespace graph;

#define NATIVE(ret, name, ...) \
    extern "C" JNIEXPORT ret JNICALL Java_com_dalvaza_graph_GDImage_##name(JNIEnv* env, jobject self, ##__VA_ARGS__)
// A native over the image im: r is returned when it throws.
#define ON_IMAGE(r, ...) return guard(env, r, [&] { gdImagePtr im = image(env, self); __VA_ARGS__; })
#define DO_IMAGE(...) guard(env, 0, [&] { gdImagePtr im = image(env, self); __VA_ARGS__; return 0; })

namespace {

void setImage(JNIEnv* env, jobject self, gdImagePtr im) {
    if (im == nullptr) throw Error("java/io/IOException", "the image cannot be made");
    delete gni::getObject(env, self);
    gni::setObject(env, self, new Image(im));
}

gdImagePtr decode(const std::vector<char>& d) {
    int n = d.size();
    void* p = const_cast<char*>(d.data());
    auto starts = [&](const char* magic, size_t at = 0) { return d.size() >= at + strlen(magic) && memcmp(d.data() + at, magic, strlen(magic)) == 0; };
    if (starts("\x89PNG")) return gdImageCreateFromPngPtr(n, p);
    if (starts("\xff\xd8")) return gdImageCreateFromJpegPtr(n, p);
    if (starts("GIF8")) return gdImageCreateFromGifPtr(n, p);
    if (starts("BM")) return gdImageCreateFromBmpPtr(n, p);
    if (starts("RIFF") && starts("WEBP", 8)) return gdImageCreateFromWebpPtr(n, p);
    if (starts("II*") || starts("MM")) return gdImageCreateFromTiffPtr(n, p);
    throw Error("java/io/IOException", "unknown image format");
}

// The characters of a Java string as the Latin-1 bytes that gd's built-in fonts draw.
std::string latin1(JNIEnv* env, jstring s) {
    std::string r;
    const jchar* c = env->GetStringChars(s, nullptr);
    for (jsize i = 0, n = env->GetStringLength(s); i < n; i++) r += char(c[i] < 256 ? c[i] : '?');
    env->ReleaseStringChars(s, c);
    return r;
}

gdFontPtr font(JNIEnv* env, jobject f) {
    Font* o = f == nullptr ? nullptr : gni::get<Font>(env, f);
    if (o == nullptr) throw Error("java/lang/IllegalArgumentException", "no font");
    return o->font;
}

std::vector<int> ints(JNIEnv* env, jintArray a) {
    std::vector<int> v(a == nullptr ? 0 : env->GetArrayLength(a));
    if (!v.empty()) env->GetIntArrayRegion(a, 0, v.size(), v.data());
    return v;
}

// Mean of the pixels of src within radX columns and radY rows of each pixel, into dst.
void boxBlur(gdImagePtr src, gdImagePtr dst, int radX, int radY) {
    int w = gdImageSX(src), h = gdImageSY(src);
    std::vector<int> pass(w * h * 4), rows(w * h * 4);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int c = gdImageGetTrueColorPixel(src, x, y), *p = &pass[(y * w + x) * 4];
            p[0] = gdTrueColorGetRed(c), p[1] = gdTrueColorGetGreen(c), p[2] = gdTrueColorGetBlue(c), p[3] = gdTrueColorGetAlpha(c);
        }
    for (int pass2 = 0; pass2 < 2; pass2++) {
        int rad = pass2 == 0 ? radX : radY;
        std::vector<int>& in = pass2 == 0 ? pass : rows;
        std::vector<int>& out = pass2 == 0 ? rows : pass;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int k = 0; k < 4; k++) {
                    int sum = 0, n = 0;
                    for (int d = -rad; d <= rad; d++) {
                        int xx = pass2 == 0 ? x + d : x, yy = pass2 == 0 ? y : y + d;
                        if (xx >= 0 && xx < w && yy >= 0 && yy < h) sum += in[(yy * w + xx) * 4 + k], n++;
                    }
                    out[(y * w + x) * 4 + k] = sum / n;
                }
    }
    for (int y = 0; y < h && y < gdImageSY(dst); y++)
        for (int x = 0; x < w && x < gdImageSX(dst); x++) {
            int* p = &pass[(y * w + x) * 4];
            gdImageSetPixel(dst, x, y, gdImageColorResolveAlpha(dst, p[0], p[1], p[2], p[3]));
        }
}

}  // namespace

extern "C" JNIEXPORT jboolean JNICALL Java_com_dalvaza_graph_GDImage_isAvailable(JNIEnv*, jclass) { return JNI_TRUE; }

extern "C" JNIEXPORT jint JNICALL Java_com_dalvaza_graph_GDImage_composeAlphaBlend(JNIEnv*, jclass, jint dest, jint source) {
    return gdAlphaBlend(dest, source);
}

NATIVE(void, load, jbyteArray data) {
    guard(env, 0, [&] { setImage(env, self, decode(gni::toBytes(env, data))); return 0; });
}

NATIVE(void, create, jint sx, jint sy, jboolean trueColor) {
    guard(env, 0, [&] { setImage(env, self, trueColor ? gdImageCreateTrueColor(sx, sy) : gdImageCreate(sx, sy)); return 0; });
}

// The image becomes the circle that gd bends img (a square) into, of radius `radius`
// (GDSample1 draws up to 660 pixels down the image it gets, so the value is a radius).
NATIVE(void, squareToCircle, jobject img, jint radius) {
    guard(env, 0, [&] {
        gdImagePtr src = image(env, img);
        if (gdImageSX(src) != gdImageSY(src)) throw Error("java/lang/IllegalArgumentException", "the image is not square");
        setImage(env, self, gdImageSquareToCircle(src, radius));
        return 0;
    });
}

NATIVE(void, clear) {
    delete gni::getObject(env, self);
    gni::setObject(env, self, nullptr);
}

NATIVE(jbyte, getAlpha, jint col) { ON_IMAGE(0, return jbyte(gdImageAlpha(im, col))); }
NATIVE(jbyte, getRed, jint col) { ON_IMAGE(0, return jbyte(gdImageRed(im, col))); }
NATIVE(jbyte, getGreen, jint col) { ON_IMAGE(0, return jbyte(gdImageGreen(im, col))); }
NATIVE(jbyte, getBlue, jint col) { ON_IMAGE(0, return jbyte(gdImageBlue(im, col))); }
NATIVE(jboolean, getTrueColor) { ON_IMAGE(JNI_FALSE, return jboolean(gdImageTrueColor(im) != 0)); }
NATIVE(jboolean, getAlphaBlending) { ON_IMAGE(JNI_FALSE, return jboolean(im->alphaBlendingFlag != 0)); }
NATIVE(jint, getWidth) { ON_IMAGE(0, return gdImageSX(im)); }
NATIVE(jint, getHeight) { ON_IMAGE(0, return gdImageSY(im)); }
NATIVE(jint, getColors) { ON_IMAGE(0, return gdImageColorsTotal(im)); }
NATIVE(jint, getTransparent) { ON_IMAGE(0, return gdImageGetTransparent(im)); }
NATIVE(jint, getInterlaced) { ON_IMAGE(0, return gdImageGetInterlaced(im)); }

NATIVE(jint, newColor, jint r, jint g, jint b) { ON_IMAGE(-1, return gdImageColorAllocate(im, r, g, b)); }
NATIVE(jint, getColorClosest, jint r, jint g, jint b) { ON_IMAGE(-1, return gdImageColorClosest(im, r, g, b)); }
NATIVE(jint, newColorAlpha, jint r, jint g, jint b, jint a) { ON_IMAGE(-1, return gdImageColorAllocateAlpha(im, r, g, b, a)); }
NATIVE(jint, getColorClosestAlpha, jint r, jint g, jint b, jint a) { ON_IMAGE(-1, return gdImageColorClosestAlpha(im, r, g, b, a)); }
NATIVE(jint, getColorExact, jint r, jint g, jint b) { ON_IMAGE(-1, return gdImageColorExact(im, r, g, b)); }
NATIVE(jint, getColorExactAlpha, jint r, jint g, jint b, jint a) { ON_IMAGE(-1, return gdImageColorExactAlpha(im, r, g, b, a)); }
NATIVE(void, releaseColor, jint col) { DO_IMAGE(gdImageColorDeallocate(im, col)); }
NATIVE(void, setTransparent, jint col) { DO_IMAGE(gdImageColorTransparent(im, col)); }

NATIVE(void, setPixel, jint x, jint y, jint col) { DO_IMAGE(gdImageSetPixel(im, x, y, col)); }
NATIVE(jint, getPixel, jint x, jint y) { ON_IMAGE(0, return gdImageGetPixel(im, x, y)); }
NATIVE(jint, getTrueColorPixel, jint x, jint y) { ON_IMAGE(0, return gdImageGetTrueColorPixel(im, x, y)); }
NATIVE(void, line, jint x1, jint y1, jint x2, jint y2, jint col) { DO_IMAGE(gdImageLine(im, x1, y1, x2, y2, col)); }
NATIVE(void, dashedLine, jint x1, jint y1, jint x2, jint y2, jint col) { DO_IMAGE(gdImageDashedLine(im, x1, y1, x2, y2, col)); }
NATIVE(void, rectangle, jint x1, jint y1, jint x2, jint y2, jint col) { DO_IMAGE(gdImageRectangle(im, x1, y1, x2, y2, col)); }
NATIVE(void, filledRectangle, jint x1, jint y1, jint x2, jint y2, jint col) { DO_IMAGE(gdImageFilledRectangle(im, x1, y1, x2, y2, col)); }
NATIVE(void, filledEllipse, jint cx, jint cy, jint w, jint h, jint col) { DO_IMAGE(gdImageFilledEllipse(im, cx, cy, w, h, col)); }
NATIVE(void, filledArc, jint cx, jint cy, jint w, jint h, jint s, jint e, jint col, jint style) {
    DO_IMAGE(gdImageFilledArc(im, cx, cy, w, h, s, e, col, style));
}
NATIVE(void, arc, jint cx, jint cy, jint w, jint h, jint s, jint e, jint col) { DO_IMAGE(gdImageArc(im, cx, cy, w, h, s, e, col)); }

// xy holds x0, y0, x1, y1, ...
NATIVE(void, polygon, jintArray xy, jint col, jboolean fill, jboolean open) {
    DO_IMAGE({
        std::vector<int> v = ints(env, xy);
        std::vector<gdPoint> p(v.size() / 2);
        for (size_t i = 0; i < p.size(); i++) p[i].x = v[2 * i], p[i].y = v[2 * i + 1];
        if (fill) gdImageFilledPolygon(im, p.data(), p.size(), col);
        else if (open) gdImageOpenPolygon(im, p.data(), p.size(), col);
        else gdImagePolygon(im, p.data(), p.size(), col);
    });
}

NATIVE(void, fillToBorder, jint x, jint y, jint border, jint col) { DO_IMAGE(gdImageFillToBorder(im, x, y, border, col)); }
NATIVE(void, fill, jint x, jint y, jint col) { DO_IMAGE(gdImageFill(im, x, y, col)); }
NATIVE(void, writeChar, jobject f, jint x, jint y, jchar c, jint col) { DO_IMAGE(gdImageChar(im, font(env, f), x, y, c < 256 ? c : '?', col)); }
NATIVE(void, writeCharUp, jobject f, jint x, jint y, jchar c, jint col) { DO_IMAGE(gdImageCharUp(im, font(env, f), x, y, c < 256 ? c : '?', col)); }
NATIVE(void, writeString, jobject f, jint x, jint y, jstring text, jint col) {
    DO_IMAGE(std::string s = latin1(env, text); gdImageString(im, font(env, f), x, y, (unsigned char*)s.c_str(), col));
}
NATIVE(void, writeStringUp, jobject f, jint x, jint y, jstring text, jint col) {
    DO_IMAGE(std::string s = latin1(env, text); gdImageStringUp(im, font(env, f), x, y, (unsigned char*)s.c_str(), col));
}

// FreeType text of the TrueType font file fontname, size in points, angle in radians.
NATIVE(void, writeStringFT, jint col, jstring fontname, jdouble size, jdouble angle, jint x, jint y, jstring text) {
    DO_IMAGE({
        int brect[8];
        std::string f = gni::toString(env, fontname), s = gni::toString(env, text);
        char* err = gdImageStringFT(im, brect, col, const_cast<char*>(f.c_str()), size, angle, x, y, const_cast<char*>(s.c_str()));
        if (err != nullptr) throw Error("java/lang/IllegalArgumentException", std::string(err) + ": " + f);
    });
}

NATIVE(void, aaBlend) { DO_IMAGE(gdImageAABlend(im)); }
NATIVE(void, sharpen, jint pct) { DO_IMAGE(gdImageSharpen(im, pct)); }
NATIVE(void, setThickness, jint t) { DO_IMAGE(gdImageSetThickness(im, t)); }
NATIVE(void, setStyle, jintArray style) { DO_IMAGE(std::vector<int> v = ints(env, style); gdImageSetStyle(im, v.data(), v.size())); }
NATIVE(void, setInterlace, jboolean on) { DO_IMAGE(gdImageInterlace(im, on)); }
NATIVE(void, setAlphaBlending, jboolean on) { DO_IMAGE(gdImageAlphaBlending(im, on)); }
NATIVE(void, setSaveAlpha, jboolean on) { DO_IMAGE(gdImageSaveAlpha(im, on)); }
NATIVE(void, setBrush, jobject brush) { DO_IMAGE(gdImageSetBrush(im, image(env, brush))); }
NATIVE(void, setTile, jobject tile) { DO_IMAGE(gdImageSetTile(im, image(env, tile))); }
NATIVE(void, setAntiAliased, jint col) { DO_IMAGE(gdImageSetAntiAliased(im, col)); }
NATIVE(void, setAntiAliasedDontBlend, jint col, jint dontBlend) { DO_IMAGE(gdImageSetAntiAliasedDontBlend(im, col, dontBlend)); }
NATIVE(void, setClip, jint x1, jint y1, jint x2, jint y2) { DO_IMAGE(gdImageSetClip(im, x1, y1, x2, y2)); }

// The image as image/png, image/jpeg (of the quality 0-100) or image/gif bytes.
NATIVE(jbyteArray, produce, jstring mime, jint quality) {
    ON_IMAGE((jbyteArray) nullptr, {
        std::string m = gni::toString(env, mime);
        int size = 0;
        void* p = m == "image/png" ? gdImagePngPtr(im, &size)
                  : m == "image/jpeg" || m == "image/jpg" ? gdImageJpegPtr(im, &size, quality)
                  : m == "image/gif" ? gdImageGifPtr(im, &size)
                  : throw Error("java/lang/IllegalArgumentException", "cannot produce " + m);
        if (p == nullptr) throw Error("java/io/IOException", "cannot produce " + m);
        jbyteArray a = gni::toJava(env, static_cast<char*>(p), size);
        gdFree(p);
        return a;
    });
}

NATIVE(void, copyInternal, jobject dest, jint srcX, jint srcY, jint srcW, jint srcH, jint dstX, jint dstY, jint dstW, jint dstH, jboolean resample) {
    DO_IMAGE({
        gdImagePtr dst = image(env, dest);
        if (resample) gdImageCopyResampled(dst, im, dstX, dstY, srcX, srcY, dstW, dstH, srcW, srcH);
        else gdImageCopyResized(dst, im, dstX, dstY, srcX, srcY, dstW, dstH, srcW, srcH);
    });
}

// The source rectangle rotated by angle degrees, centred on (dstX, dstY) in dest.
NATIVE(void, copyRotatedInternal, jobject dest, jdouble dstX, jdouble dstY, jint srcX, jint srcY, jint srcW, jint srcH, jint angle) {
    DO_IMAGE(gdImageCopyRotated(image(env, dest), im, dstX, dstY, srcX, srcY, srcW, srcH, angle));
}

NATIVE(void, copyMergeInternal, jobject dest, jint dstX, jint dstY, jint srcX, jint srcY, jint srcW, jint srcH, jint pct, jboolean gray) {
    DO_IMAGE({
        if (gray) gdImageCopyMergeGray(image(env, dest), im, dstX, dstY, srcX, srcY, srcW, srcH, pct);
        else gdImageCopyMerge(image(env, dest), im, dstX, dstY, srcX, srcY, srcW, srcH, pct);
    });
}

NATIVE(void, blurInternal, jobject dest, jint radX, jint radY) {
    DO_IMAGE(boxBlur(im, image(env, dest), std::max(0, (int)radX), std::max(0, (int)radY)));
}
