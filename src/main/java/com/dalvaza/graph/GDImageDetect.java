/*
 * Wraps a native colour detector bound to one GDImage and turns its text output into 15-colour
 * histograms, either one zone for the whole image or nine zones of a 3x3 grid. The constructor
 * must run init before any native query, and free is reached from finalize.
 * getColorDescriptionInternal parses the native "index=count" pairs into HistogramZones.
 * HistogramZones normalises counts to per-mille, scores two histograms with a cost that lets a
 * hue's surplus cancel against nearby hues on a 12-hue ring, and converts histograms to and from
 * text. main is a command-line tool for printing and comparing images.
 */
package com.dalvaza.graph;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

public class GDImageDetect extends GNIObject {
  public static final int TYPE_EMPTY = 0x00;
  public static final int TYPE_BW = 0x01;
  public static final int TYPE_GREY = 0x02;
  public static final int TYPE_UNICOLOR = 0x03;
  public static final int TYPE_COLOR = 0x04;

  /**
   * Each flag is a separate bit, so several can be set in one int.
   */
  public static final int FLAG_HAS_BLACK_COLOR = 0x01;
  public static final int FLAG_HAS_GREY_COLOR = 0x02;
  public static final int FLAG_HAS_ALPHA_COLOR = 0x04;

  static {
    // Runs once when the class loads, so the native library is in place before any native method
    // is called; the library name comes from GNI for this package string.
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.graph"));
  }

  /**
   * The first 12 constants form a hue ring in index order: getColorDiff wraps MAROON_RED (11) back
   * to RED (0) with modulo 12. BLACK, WHITE and BEIGE (12 to 14) sit outside the ring and are
   * scored separately.
   */
  public enum Color {
    RED(0),
    RED_YELLOW(1),
    YELLOW(2),
    YELLOW_GREEN(3),
    GREEN(4),
    GREEN_CYAN(5),
    CYAN(6),
    CYAN_BLUE(7),
    BLUE(8),
    BLUE_MAROON(9),
    MAROON(10),
    MAROON_RED(11),

    BLACK(12),
    WHITE(13),
    BEIGE(14);

    /**
     * COUNT must equal TRUE_COLORS_COUNT plus GRAY_COLORS_COUNT and the number of constants,
     * because parsing and getColorDiff size arrays by these values.
     */
    public static final int COUNT = 15;
    public static final int TRUE_COLORS_COUNT = 12;
    public static final int GRAY_COLORS_COUNT = 3;

    protected int index;

    Color(int index) {
      this.index = index;
    }

    public int getIndex() {
      return index;
    }

    public String getColorName() {
      // Lowercases the name and swaps underscores for hyphens, so RED_YELLOW becomes "red-yellow".
      return name().toLowerCase().replace('_', '-');
    }

    /**
     * Maps the numeric indices from the native output back to constants; any value outside 0 to 14
     * throws.
     */
    public static Color fromIndex(int index) throws IllegalArgumentException {
      switch (index) {
        case 0:  return RED;
        case 1:  return RED_YELLOW;
        case 2:  return YELLOW;
        case 3:  return YELLOW_GREEN;
        case 4:  return GREEN;
        case 5:  return GREEN_CYAN;
        case 6:  return CYAN;
        case 7:  return CYAN_BLUE;
        case 8:  return BLUE;
        case 9:  return BLUE_MAROON;
        case 10: return MAROON;
        case 11: return MAROON_RED;

        case 12: return BLACK;
        case 13: return WHITE;
        case 14: return BEIGE;

        default:
          throw new IllegalArgumentException("invalid color index " + Integer.toString(index));
      }
    }
  }

  /**
   * count holds raw hits from the native code, or per-mille once a histogram has been normalised.
   */
  public static class HistogramColor {
    public Color color;
    public int count;

    public HistogramColor(Color color, int count) {
      this.color = color;
      this.count = count;
    }
  }

  public static class HistogramColors {
    public HistogramColor[] colors;

    public HistogramColors(HistogramColor[] colors) {
      this.colors = colors;
    }
  }

  /**
   * Holds one HistogramColors per zone: one for the whole image or nine for the 3x3 grid, where
   * zone i has column i % 3 and row i / 3.
   */
  public static class HistogramZones {
    public HistogramColors[] zones;

    public HistogramZones(HistogramColors[] zones) {
      this.zones = zones;
    }

    public HistogramZones(HistogramColors zone) {
      this.zones = new HistogramColors[] {
        zone
      };
    }

    /**
     * Builds new objects and leaves the input unchanged. Each count becomes its share of the total
     * in per-mille, truncated, so the results can sum to slightly under 1000. Counts 3 and 1 give
     * 750 and 250. A zero total throws ArithmeticException from the long division.
     */
    protected static HistogramColors getNormalizedColors(HistogramColors colors) {
      long pixels = 0;
      for (HistogramColor h : colors.colors) {
        pixels += h.count;
      }

      HistogramColor cols[] = new HistogramColor[colors.colors.length];
      for (int j = 0; j < colors.colors.length; j++) {
        // Widening to long before multiplying by 1000 keeps counts above about 2.1 million from
        // overflowing int.
        int norm = (int) ((long) colors.colors[j].count * 1000 / pixels);
        cols[j] = new HistogramColor(colors.colors[j].color, norm);
      }
      return new HistogramColors(cols);
    }

    public HistogramZones getNormalizedHistogram() {
      HistogramColors[] nhisto = new HistogramColors[zones.length];
      for (int i = 0; i < zones.length; i++) {
        nhisto[i] = getNormalizedColors(zones[i]);
      }
      return new HistogramZones(nhisto);
    }

    /**
     * Compares two histograms after normalising both, so only proportions matter. diffs[i] is a's
     * share minus b's share for colour i. A hue's surplus is cancelled against opposite-sign
     * differences, first at the two adjacent hues, then at the achromatic colours and wider
     * neighbours. Each match costs contrib * distance / 2, and whatever is left costs half its
     * size. Example: RED +100 and RED_YELLOW -60, all else 0: each hue cancels 60 at distance 0,
     * leaving RED 40, which costs 20. The total is 20.
     */
    public static int getColorDiff(HistogramColors a, HistogramColors b) {
      HistogramColors na = HistogramZones.getNormalizedColors(a);
      HistogramColors nb = HistogramZones.getNormalizedColors(b);

      int diff = 0;

      HistogramColor hists[][] = new HistogramColor[][] {
        na.colors,
        nb.colors
      };

      for (HistogramColor[] hist : hists) {
        // Sorts the normalised copies by index, so slot i holds colour i whatever order the native
        // string used; the callers' arrays are not touched.
        Arrays.sort(hist, new Comparator<HistogramColor>() {
          public int compare(HistogramColor a, HistogramColor b) {
            return a.color.getIndex() - b.color.getIndex();
          }
        });
      }

      int nElts = hists[0].length;

      if (hists[1].length != nElts) {
        throw new RuntimeException("unexpected error");
      }

      // Each histogram needs exactly one entry per colour, which the length check here and the
      // per-slot colour check below enforce together.
      if (nElts != Color.COUNT) {
        throw new RuntimeException("unexpected error");
      }

      int diffs[] = new int[nElts];

      for (int i = 0; i < nElts; i++) {
        if (!hists[0][i].color.equals(hists[1][i].color)) {
          throw new RuntimeException("unexpected error: " +
              hists[0][i].color + "!=" + hists[1][i].color);
        }
        diffs[i] = hists[0][i].count - hists[1][i].count;
      }

      // Only the local value shrinks as matches are made; diffs is never changed, so every hue is
      // matched against its neighbours' original differences.
      for (int i = Color.RED.getIndex(); i < Color.BLACK.getIndex(); i++) {
        int nCols = Color.TRUE_COLORS_COUNT;
        int value = diffs[i];
        // Neighbours alternate right and left at growing distance. For RED (i = 0), index 0, 1, 2,
        // 3 give j = 1, 11, 2, 10. The loop stops early once value reaches zero.
        for (int index = 0; index < nCols - 1 && value != 0; index++) {
          int j = index % 2 == 0 ?
              ((i + 1 + index / 2) % nCols) :
                ((nCols + i - 1 - index / 2) % nCols);

          // The achromatic colours are tried once, after both immediate neighbours and before the
          // hues two steps away. Each costs half its matched amount.
          if (index == 2) {
            for (
                int k = Color.BLACK.getIndex();
                k <= Color.BEIGE.getIndex();
                k++) {
              int nvalue = diffs[k];
              // A zero neighbour also differs in sign, but then contrib is 0 and nothing changes.
              if (Math.signum(value) != Math.signum(nvalue)) {
                int contrib = Math.min(Math.abs(value), Math.abs(nvalue));
                value -= Math.signum(value) * contrib;
                int distance = 1;
                int cost = contrib * distance / 2;
                diff += cost;
                if (cost != 0) {
                  debug(cost +
                      " with contribution of " + hists[0][i].color.name() +
                      " against " + hists[0][k].color.name() +
                      "((contrib=" + contrib + ")" +
                      "*(distance=" + distance + "))");
                }
              }
            }
          }

          int nvalue = diffs[j];
          if (Math.signum(value) != Math.signum(nvalue)) {
            int contrib = Math.min(Math.abs(value), Math.abs(nvalue));
            value -= Math.signum(value) * contrib;
            // distance is index / 2, so both immediate neighbours cost nothing, the next pair
            // costs 1 / 2 per unit, and the farthest (index 10, six steps away) costs 5 / 2.
            int distance = index / 2;
            int cost = contrib * distance / 2;
            diff += cost;
            if (cost != 0) {
              debug(cost +
                  " with contribution of " + hists[0][i].color.name() +
                  " against " + hists[0][j].color.name() +
                  "((contrib=" + contrib + ")" +
                  "*(distance=" + distance + "))");
            }
          }
        }
        // Surplus that no neighbour absorbed costs half its size, the same as an achromatic match.
        int contrib = Math.abs(value);
        int distance = 1;
        int cost = contrib * distance / 2;
        diff += cost;
        if (cost != 0) {
          debug(cost +
              " with contribution of " + hists[0][i].color.name() +
              " against " + "B/W/G " + "((contrib=" + contrib + ")" +
              "*(distance=" + distance + "))");
        }
      }

      // Differences in BLACK, WHITE and BEIGE are charged in full, with no matching.
      for (int i = Color.BLACK.getIndex(); i <= Color.BEIGE.getIndex(); i++) {
        int value = diffs[i];
        int cost = Math.abs(value);
        diff += cost;
      }

      return diff;
    }

    /**
     * Both sides must have the same number of zones, and zones are compared pairwise by position.
     * The debug label uses 3x3 names even for a single zone.
     */
    public int[] getColorDiffs(HistogramZones b) {
      if (this.zones.length != b.zones.length) {
        throw new IllegalArgumentException("histograms with different grid sizes");
      }

      int diff[] = new int[this.zones.length];
      for (int i = 0; i < this.zones.length; i++) {
        debug("Computing zone: " + GDImageDetect.get3x3ZoneName(i));
        diff[i] = HistogramZones.getColorDiff(this.zones[i], b.zones[i]);
      }
      return diff;
    }

    /**
     * Returns the mean of the per-zone scores, truncated. With zero zones the division throws
     * ArithmeticException.
     */
    public int getColorDiff(HistogramZones b) {
      int[] diffs = getColorDiffs(b);

      int diff = 0;
      for (int d : diffs) {
        diff += d;
      }
      diff /= zones.length;

      return diff;
    }

    /**
     * Writes the normalised histogram as NAME=count items joined by spaces. Zones are joined by
     * ','. The space check also fires right after each comma, so zones end up separated by ", ".
     */
    public String serializeHisto() {

      HistogramZones nhist = getNormalizedHistogram();
      StringBuilder sb = new StringBuilder();

      for (HistogramColors hc : nhist.zones) {
        if (sb.length() != 0) {
          sb.append(',');
        }

        for (HistogramColor h : hc.colors) {
          if (sb.length() != 0) {
            sb.append(' ');
          }
          sb.append(h.color.name());
          sb.append('=');
          sb.append(h.count);
        }
      }
      return sb.toString();
    }

    /**
     * Accepts only nine zones of 15 items each, so a serialised one-zone histogram is rejected. ",
     * " is folded to "," to undo serializeHisto's separator. Names must be enum constant names
     * such as RED_YELLOW. A bad name throws IllegalArgumentException, and a bad number throws
     * NumberFormatException.
     */
    public static HistogramZones unserializeHisto(String s) {
      HistogramColors hcols[] = new HistogramColors[GDImageDetect.xZone3x3.length * GDImageDetect.yZone3x3.length];

      String gelts[] = s.replaceAll(", ", ",").split(Pattern.quote(","));

      if (gelts.length != hcols.length) {
        throw new RuntimeException("bad signature: " +
            gelts.length + " zones defined (required " + hcols.length + ")");
      }

      for (int z = 0; z < hcols.length; z++) {
        String elts[] = gelts[z].split(Pattern.quote(" "));

        if (elts.length != Color.COUNT) {
          throw new RuntimeException("bad histogram: " + elts.length +
              " colors defined (required " +
              Color.COUNT + ")");
        }

        HistogramColor hist[] = new HistogramColor[elts.length];

        for (int i = 0; i < elts.length; i++) {
          String pair[] = elts[i].split(Pattern.quote("="));
          hist[i] = new HistogramColor(Color.valueOf(pair[0]), Integer.parseInt(pair[1]));
        }
        hcols[z] = new HistogramColors(hist);
      }
      return new HistogramZones(hcols);
    }
  }

  public GDImageDetect(GDImage image) {
    init(image);
  }

  public native int getType();
  public native int getColors();
  public native int getFlags();

  public String getStringColorDescription() {
    return getStringColorDescription(false, 0, false);
  }

  /**
   * Expects the native numeric string at precision 3 to hold nine space-separated integers; the
   * assert is checked only with -ea. Fields 0 to 4 are packed 12 bits apart into u1, with field 0
   * highest and field 4 in bits 0 to 11. Fields 5 to 8 go into u2 at bits 48, 36, 24 and 12,
   * leaving the low 12 bits zero. A field above 4095 adds into the field above it.
   */
  public GDImageDetectSignature colorDescriptionNum() {
    String cd = getStringColorDescription(false, 3, true);
    String[] nfields = cd.split(" ");
    int[] fields = new int[9];
    assert(nfields.length == fields.length);
    for (short i=0; i<fields.length; i++) {
      fields[i] = Integer.parseInt(nfields[i]);
    }
    long u1=0, u2=0;
    for (short i=0; i<5; i++) {
      u1 <<= 12;
      u1 += fields[i];
    }
    for (short i=0; i<4; i++) {
      u2 += fields[i+5];
      u2 <<= 12;
    }
    GDImageDetectSignature detect = new GDImageDetectSignature();
    detect.data = new long[] {
      u1,
      u2
    };
    return detect;
  }

  public String getStringColorDescriptionGlobal() {
    return getStringColorDescription(true, 0, false);
  }

  public native String getStringColorDescription(boolean globalc, int precision, boolean numeric);

  public static native int getStringColorDescriptionRange(int index);

  /**
   * Uses global mode, which yields a single zone.
   */
  public HistogramColors getColorDescription() {
    return getColorDescriptionInternal(true).zones[0];
  }

  /**
   * Builds a fresh detector for the image on each call.
   */
  public static HistogramColors getColorDescription(GDImage image) {
    return new GDImageDetect(image).getColorDescription();
  }

  public HistogramZones getColorDescription1x1() {
    return getColorDescriptionInternal(true);
  }

  public static HistogramZones getColorDescription1x1(GDImage image) {
    return new GDImageDetect(image).getColorDescriptionInternal(true);
  }

  public HistogramZones getColorDescription3x3() {
    return getColorDescriptionInternal(false);
  }

  public static HistogramZones getColorDescription3x3(GDImage image) {
    return new GDImageDetect(image).getColorDescriptionInternal(false);
  }

  /**
   * Wraps each side as a one-zone HistogramZones, so the result is that one zone's score divided
   * by 1.
   */
  public static int getColorDiff(HistogramColors a, HistogramColors b) {
    return new HistogramZones(a).getColorDiff(new HistogramZones(b));
  }

  /**
   * The native string must hold exactly 15 tokens per zone, with zone j at positions j*15 to
   * j*15+14. Each token is "index=hits", so "0=120" becomes RED with 120 hits. Any token without
   * exactly one '=' throws, and an unknown index throws from fromIndex.
   */
  protected HistogramZones getColorDescriptionInternal(boolean globalc) {
    int nColors = Color.COUNT;
    String desc = getStringColorDescriptionFull(globalc, nColors);

    String snums[] = desc.split(Pattern.quote(" "));

    int nHists = globalc ? 1 : 9;
    int expected = Color.COUNT * nHists;

    if (snums.length != expected) {
      throw new RuntimeException("unexpected error: " +
          snums.length + " samples, expected " + expected);
    }

    HistogramColors hcols[] = new HistogramColors[nHists];

    for (int j = 0; j < nHists; j++) {
      HistogramColor colors[] = new HistogramColor[Color.COUNT];
      for (int i = 0; i < colors.length; i++) {
        String spair = snums[j*Color.COUNT + i];
        String pair[] = spair.split(Pattern.quote("="));
        if (pair.length != 2) {
          throw new RuntimeException(
              "unexpected error with historgram item: " + spair);
        }
        int index = Integer.parseInt(pair[0]);
        int hits = Integer.parseInt(pair[1]);
        colors[i] = new HistogramColor(Color.fromIndex(index), hits);
      }
      hcols[j] = new HistogramColors(colors);
    }

    return new HistogramZones(hcols);
  }

  /**
   * Column names in zone order; get3x3ZoneName indexes this by i % 3.
   */
  protected static String xZone3x3[] = {
    "left",
    "center",
    "right"
  };

  protected static String yZone3x3[] = {
    "top",
    "middle",
    "bottom"
  };

  /**
   * Zone 5 gives "right middle". Any i above 8 runs past yZone3x3 and throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String get3x3ZoneName(int i) {
    return xZone3x3[i % 3] + " " + yZone3x3[i / 3];
  }

  private native void init(GDImage image);

  protected native String getStringColorDescriptionFull(boolean globalc, int nColors);

  public native void free();

  /**
   * The body is empty, so the messages built in getColorDiff are discarded.
   */
  protected static void debug(String message) {};

  /**
   * Releases the native side via free when the collector finalises this object.
   */
  @Override
  public void finalize() {
    free();
  }

  /**
   * With "--compare" or "--compare-3x3" and exactly two files, prints the score or the per-zone
   * scores. Otherwise each argument is a file to describe, or a switch between 1x1 and 3x3 mode.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: .. [--compare|--compare-3x3] (images filenames[..])");
    } else if (args.length == 3 && args[0].equals("--compare")) {
      GDImage image1 = GDImage.loadImage(new File(args[1]));
      GDImage image2 = GDImage.loadImage(new File(args[2]));

      GDImageDetect detect1 = new GDImageDetect(image1);
      GDImageDetect detect2 = new GDImageDetect(image2);

      HistogramColors hist1 = detect1.getColorDescription();
      HistogramColors hist2 = detect2.getColorDescription();

      int diff = getColorDiff(hist1, hist2);

      System.out.println("Score: " + Integer.toString(diff));
    } else if (args.length ==3 && args[0].equals("--compare-3x3")) {
      GDImage image1 = GDImage.loadImage(new File(args[1]));
      GDImage image2 = GDImage.loadImage(new File(args[2]));

      GDImageDetect detect1 = new GDImageDetect(image1);
      GDImageDetect detect2 = new GDImageDetect(image2);

      HistogramZones hist1 = detect1.getColorDescription3x3();
      HistogramZones hist2 = detect2.getColorDescription3x3();

      int[] diff = hist1.getColorDiffs(hist2);
      for (int i = 0; i < diff.length; i++) {
        System.out.println("Score of " + GDImageDetect.get3x3ZoneName(i) + ": " + Integer.toString(diff[i]));
      }
    } else {
      // A switch affects only the files after it.
      boolean grid3x3 = false;
      for (String filename : args) {
        if (filename.equals("--3x3")) {
          grid3x3 = true;
        } else if (filename.equals("--1x1")) {
          grid3x3 = false;
        } else {
          File file = new File(filename);

          GDImage image = GDImage.loadImage(file);
          System.out.println(filename + " (" +
              Integer.toString(image.getWidth()) + "x" +
              Integer.toString(image.getHeight()) + "):");

          GDImageDetect detect = new GDImageDetect(image);

          HistogramZones zonesRaw = grid3x3 ?
              detect.getColorDescription3x3() :
                detect.getColorDescription1x1();

              // Printed counts are per-mille, so count / 10 is the truncated percentage.
              HistogramZones zones = zonesRaw.getNormalizedHistogram();

              for (int i = 0; i < zones.zones.length; i++) {
                if (grid3x3) {
                  System.out.println("Zone " + GDImageDetect.get3x3ZoneName(i) + ":");
                }

                HistogramColors hist = zones.zones[i];

                for (HistogramColor h : hist.colors) {
                  System.out.println("\t" + h.color.getColorName() + "=" +
                      Integer.toString(h.count) + " (" +
                      Integer.toString(h.count / 10) + "%)");
                }
              }
        }
      }
    }
  }
}
