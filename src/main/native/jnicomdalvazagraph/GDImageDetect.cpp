// Natives of GDImageDetect: the colour classification of an image. Each visible pixel falls in one
// of 15 buckets: 12 hues of 30 degrees (red at 0, red-yellow at 30, ... maroon-red at 330) when it is
// saturated and bright enough, else black (dark), white (light) or beige (the greys and pale tones).
// Histograms are kept for the whole image and for each zone of a 3x3 grid (left to right, top to
// bottom). The type is EMPTY (no visible pixel, or one single black, white or grey colour), BW (black
// and white only), GREY (black, white and greys), UNICOLOR (one hue) or COLOR.
#include "graph.h"
#include "com_dalvaza_graph_GDImageDetect.h"

#include <algorithm>
#include <array>
#include <unordered_set>

using namespace graph;

namespace {

const int COLORS = 15, HUES = 12, BLACK = 12, WHITE = 13, BEIGE = 14;
const int TYPE_EMPTY = 0, TYPE_BW = 1, TYPE_GREY = 2, TYPE_UNICOLOR = 3, TYPE_COLOR = 4;
const int FLAG_HAS_BLACK_COLOR = 1, FLAG_HAS_GREY_COLOR = 2, FLAG_HAS_ALPHA_COLOR = 4;
const char* NAMES[COLORS] = {"red", "red-yellow", "yellow", "yellow-green", "green", "green-cyan", "cyan", "cyan-blue",
                             "blue", "blue-maroon", "maroon", "maroon-red", "black", "white", "beige"};

typedef std::array<long long, COLORS> Histogram;

struct Detect : gni::Object {
    int type = TYPE_EMPTY, colors = 0, flags = 0;
    Histogram zones[10] = {};  // 0: the whole image, 1 to 9: the 3x3 grid
};

int bucket(int r, int g, int b) {
    int max = std::max({r, g, b}), min = std::min({r, g, b});
    if (max < 48) return BLACK;
    if ((max - min) * 255 < 40 * max) return max > 208 ? WHITE : BEIGE;
    int d = max - min, hue;  // degrees
    if (max == r) hue = 60 * (g - b) / d;
    else if (max == g) hue = 120 + 60 * (b - r) / d;
    else hue = 240 + 60 * (r - g) / d;
    return ((hue + 360 + 15) / 30) % HUES;
}

Detect* detect(JNIEnv* env, jobject self) {
    Detect* d = gni::get<Detect>(env, self);
    if (d == nullptr) throw Error("java/lang/IllegalStateException", "no image detection");
    return d;
}

void init(Detect& d, gdImagePtr im) {
    int w = gdImageSX(im), h = gdImageSY(im), transparent = gdImageGetTransparent(im);
    std::unordered_set<int> seen;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int p = gdImageGetPixel(im, x, y), a = gdImageAlpha(im, p);
            if (a > 0 || p == transparent) d.flags |= FLAG_HAS_ALPHA_COLOR;
            if (a == gdAlphaTransparent || p == transparent) continue;
            int r = gdImageRed(im, p), g = gdImageGreen(im, p), b = gdImageBlue(im, p), c = bucket(r, g, b);
            seen.insert(gdTrueColorAlpha(r, g, b, a));
            d.zones[0][c]++;
            d.zones[1 + (y * 3 / h) * 3 + x * 3 / w][c]++;
        }
    const Histogram& all = d.zones[0];
    int hues = std::count_if(all.begin(), all.begin() + HUES, [](long long n) { return n > 0; });
    d.colors = seen.size();
    if (all[BLACK] > 0) d.flags |= FLAG_HAS_BLACK_COLOR;
    if (all[BEIGE] > 0) d.flags |= FLAG_HAS_GREY_COLOR;
    if (hues > 1) d.type = TYPE_COLOR;
    else if (hues == 1) d.type = TYPE_UNICOLOR;
    else if (d.colors <= 1) d.type = TYPE_EMPTY;
    else d.type = all[BEIGE] > 0 ? TYPE_GREY : TYPE_BW;
}

// The bucket indexes of a histogram, most hits first (ties by index).
std::vector<int> ranked(const Histogram& h) {
    std::vector<int> order(COLORS);
    for (int i = 0; i < COLORS; i++) order[i] = i;
    std::stable_sort(order.begin(), order.end(), [&](int a, int b) { return h[a] > h[b]; });
    return order;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_graph_GDImageDetect_init(JNIEnv* env, jobject self, jobject img) {
    guard(env, 0, [&] {
        gdImagePtr im = image(env, img);
        Detect* d = new Detect();
        init(*d, im);
        delete gni::getObject(env, self);
        gni::setObject(env, self, d);
        return 0;
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_graph_GDImageDetect_free(JNIEnv* env, jobject self) {
    delete gni::getObject(env, self);
    gni::setObject(env, self, nullptr);
}

JNIEXPORT jint JNICALL Java_com_dalvaza_graph_GDImageDetect_getType(JNIEnv* env, jobject self) {
    return guard(env, 0, [&] { return detect(env, self)->type; });
}

JNIEXPORT jint JNICALL Java_com_dalvaza_graph_GDImageDetect_getColors(JNIEnv* env, jobject self) {
    return guard(env, 0, [&] { return detect(env, self)->colors; });
}

JNIEXPORT jint JNICALL Java_com_dalvaza_graph_GDImageDetect_getFlags(JNIEnv* env, jobject self) {
    return guard(env, 0, [&] { return detect(env, self)->flags; });
}

// "<index>=<hits>" of the nColors buckets with the most hits, for the whole image or each of the 9 zones.
JNIEXPORT jstring JNICALL Java_com_dalvaza_graph_GDImageDetect_getStringColorDescriptionFull(JNIEnv* env, jobject self, jboolean globalc, jint nColors) {
    return guard(env, (jstring) nullptr, [&] {
        Detect* d = detect(env, self);
        std::string s;
        for (int z = globalc ? 0 : 1; z < (globalc ? 1 : 10); z++) {
            std::vector<int> order = ranked(d->zones[z]);
            for (int i = 0; i < std::min((int)nColors, COLORS); i++)
                s += (s.empty() ? "" : " ") + std::to_string(order[i]) + "=" + std::to_string(d->zones[z][order[i]]);
        }
        return gni::toJava(env, s);
    });
}

// Per zone (the whole image or the 9 of the grid, separated by spaces) the colours found, most hits
// first, at most precision of them (0: all): their names joined by commas ("none" for none), or with
// numeric one number holding their indexes 4 bits each, the first in the highest bits, 15 for none.
JNIEXPORT jstring JNICALL Java_com_dalvaza_graph_GDImageDetect_getStringColorDescription(JNIEnv* env, jobject self, jboolean globalc, jint precision, jboolean numeric) {
    return guard(env, (jstring) nullptr, [&] {
        Detect* d = detect(env, self);
        std::string s;
        for (int z = globalc ? 0 : 1; z < (globalc ? 1 : 10); z++) {
            std::vector<int> order = ranked(d->zones[z]);
            int n = precision > 0 ? std::min((int)precision, COLORS) : COLORS;
            std::string names;
            long long number = 0;
            for (int i = 0; i < n; i++) {
                bool found = d->zones[z][order[i]] > 0;
                if (numeric) number = (number << 4) | (found ? order[i] : 15);
                else if (found) names += (names.empty() ? "" : ",") + std::string(NAMES[order[i]]);
                if (!found && (!numeric || precision == 0)) break;
            }
            s += (s.empty() ? "" : " ") + (numeric ? std::to_string(number) : names.empty() ? "none" : names);
        }
        return gni::toJava(env, s);
    });
}

// The first hue, in degrees, of the bucket index (0 to 11); -1 for black, white and beige.
JNIEXPORT jint JNICALL Java_com_dalvaza_graph_GDImageDetect_getStringColorDescriptionRange(JNIEnv* env, jclass, jint index) {
    if (index < 0 || index >= COLORS) {
        gni::throwJava(env, "java/lang/IllegalArgumentException", "invalid color index " + std::to_string(index));
        return 0;
    }
    return index < HUES ? (index * 30 + 345) % 360 : -1;
}

}
