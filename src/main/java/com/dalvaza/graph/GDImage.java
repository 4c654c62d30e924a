/*
 * Wraps a native image: constructors fill the object through native load, create or
 * squareToCircle, and most drawing, color, query and encoding operations are native calls on it.
 * The copy, merge, rotate and blur helpers resolve -1 sizes from this image, create a true color
 * destination when none is passed, call a protected native worker, then return the destination.
 * Static helpers pack and unpack true color indices in plain Java.
 */
package com.dalvaza.graph;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;

/**
 * libgd class.
 */

public class GDImage extends GNIObject{
  // Static methods
  /**
   * True if the native library is present. If false, all methods will
   * throw a java.lang.UnsatisfiedLinkError.
   */
  public static native boolean isAvailable();

  // Object constructors

  /**
   * Load a GDImage from raw data. Throw an exception if the image cannot
   * be loaded.
   */
  public GDImage(byte[] data)throws Exception{
    load(data);
  }

  /**
   * Create a new image.
   * @param sx The image width.
   * @param sy The image height.
   * @param trueColor True for a truecolor image, false for a paletted one.
   */
  public GDImage(int sx, int sy, boolean trueColor){
    create(sx, sy, trueColor);
  }

  /**
   * Create a new true color image.
   */
  public GDImage(int sx, int sy){
    create(sx, sy, true);
  }

  /**
   * Load an image from specified file.
   */
  public static GDImage loadImage(File file)throws Exception{
    FileInputStream in;
    in = new FileInputStream(file);
    try{
      byte[] data;
      // The buffer is sized from the file length taken here, and the loop keeps reading because
      // one read may return fewer bytes than requested.
      data = new byte[(int)file.length()];

      for (int pos=0, n; pos<data.length; pos+=n)
        if ((n = in.read(data, pos, data.length - pos))<0)
          throw new EOFException();
      return new GDImage(data);
    }finally{
      // Runs in finally so the stream is closed even if reading or decoding throws.
      in.close();
    }
  }

  public native byte getAlpha(int col);
  public native byte getRed(int col);
  public native byte getGreen(int col);
  public native byte getBlue(int col);

  /**
   * Places alpha from bit 24, red at 16, green at 8 and blue at 0; r=255, g=128, b=0, a=0 gives
   * 0xFF8000. Parts are added, so each must stay within its own field.
   */
  public static int RGBToTCIndex(int r, int g, int b, int a){
    return (a<<24)+(r<<16)+(g<<8)+b;
  }
  public static int RGBToTCIndex(int r, int g, int b){
    return RGBToTCIndex(r, g, b, 0);
  }
  /**
   * The 0x7F000000 mask keeps seven alpha bits, so alpha round-trips for 0..127; 0x7F123456 yields
   * 127.
   */
  public static int TCIndexGetAlpha(int index){
    return (index&0x7F000000)>>24&0xFF;
  }
  /**
   * For 0x7F123456 this yields 0x12, and the green and blue getters below read 0x34 and 0x56.
   */
  public static int TCIndexGetRed(int index){
    return (index&0xFF0000)>>16&0xFF;
  }
  public static int TCIndexGetGreen(int index){
    return (index&0xFF00)>>8&0xFF;
  }
  public static int TCIndexGetBlue(int index){
    return (index&0xFF)&0xFF;
  }

  public GDImage(GDImage img, int transp){
    squareToCircle(img, transp);
  }

  // Object methods

  public native boolean getTrueColor();
  public boolean isTrueColor(){
    return getTrueColor();
  }
  public native boolean getAlphaBlending();
  public native int getWidth();
  public native int getHeight();
  public native int getColors();
  public native int getTransparent();
  public native int getInterlaced();

  /**
   * Copy a part of the image into another one.
   *
   * @param dest The destination image (null will create a new true color
   * image).
   * @param srcX The X source origin.
   * @param srcY The Y source origin.
   * @param srcWidth The width to copy.
   * @param srcHeight The height to copy.
   * @param dstX The X destination origin.
   * @param dstY The Y destination origin.
   * @return The copied image.
   */
  public GDImage copy(GDImage dest, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY){
    // Passes -1 for the destination size so copyResized takes dest's own size, without resampling;
    // with a null dest the new image has the source region's size.
    return copyResized(dest, srcX, srcY, srcWidth, srcHeight, dstX, dstY, -1, -1, false);
  }
  public GDImage copy(int width, int height, boolean resample){
    // Scales the whole source into a new true color image of width by height.
    return copyResized(null, 0, 0, -1, -1, 0, 0, width, height, resample);
  }
  public GDImage copy(int width, int height){
    return copyResized(null, 0, 0, -1, -1, 0, 0, width, height, false);
  }
  public GDImage resample(int width, int height){
    return copyResized(null, 0, 0, -1, -1, 0, 0, width, height, true);
  }
  public GDImage copy(GDImage dest){
    return copy(dest, 0, 0, -1, -1, 0, 0);
  }
  /**
   * Resolves defaults in order: -1 source sizes become this image's size, a null dest becomes a
   * new true color image of dstWidth by dstHeight when both are given and otherwise of the source
   * region's size, then -1 destination sizes are read from dest. For a 200x100 image, copy(50, 25)
   * gives a 200x100 source region and a new 50x25 dest.
   */
  public GDImage copyResized(GDImage dest, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight, boolean resample){
    if (srcWidth==-1) srcWidth = getWidth();
    if (srcHeight==-1) srcHeight = getHeight();
    if (dest==null){
      // If only one destination size is given, the new image takes the source region size and the
      // missing dimension is then read from it below.
      if (dstWidth!=-1 && dstHeight!=-1)
        dest = new GDImage(dstWidth, dstHeight, true);
      else
        dest = new GDImage(srcWidth, srcHeight, true);
    }
    // Must follow dest creation, since the size is read from dest.
    if (dstWidth==-1) dstWidth = dest.getWidth();
    if (dstHeight==-1) dstHeight = dest.getHeight();

    copyInternal(dest, srcX, srcY, srcWidth, srcHeight, dstX, dstY, dstWidth, dstHeight, resample);
    return dest;
  }
  public GDImage copyResized(GDImage dest){
    // Resamples the whole image onto dest's full area; a null dest gives a same-size true color
    // copy.
    return copyResized(dest, 0, 0, -1, -1, 0, 0, -1, -1, true);
  }

  public GDImage copyMerge(GDImage dest, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight, int pct, boolean gray){
    // Unlike copyResized, -1 source sizes are passed unchanged to the native merge.
    if (dest==null) dest = new GDImage(getWidth(), getHeight(), true);
    copyMergeInternal(dest, dstX, dstY, srcX, srcY, srcWidth, srcHeight, pct, gray);
    return dest;
  }
  public GDImage copyRotated(GDImage dest, double dstX, double dstY, int srcX, int srcY, int srcWidth, int srcHeight, int angle){
    if (srcWidth==-1) srcWidth = getWidth();
    if (srcHeight==-1) srcHeight = getHeight();
    // A -1 centre means the middle of this image by integer division: a width of 101 gives 50,
    // stored as 50.0.
    if (dstX==-1) dstX = getWidth()/2;
    if (dstY==-1) dstY = getHeight()/2;
    if (dest==null) dest = new GDImage(srcWidth, srcHeight, true);
    copyRotatedInternal(dest, dstX, dstY, srcX, srcY, srcWidth, srcHeight, angle);
    return dest;
  }

  public GDImage blur(GDImage dest, int radX, int radY){
    // A null dest becomes a true color image matching this one's size.
    if (dest==null) dest = new GDImage(getWidth(), getHeight(), true);
    blurInternal(dest, radX, radY);
    return dest;
  }
  public GDImage blur(int radX, int radY){
    return blur(null, radX, radY);
  }
  public GDImage blur(){
    // Default radii are 2 horizontally and 1 vertically.
    return blur(2, 1);
  }

  /**
   * Use newColorAlpha instead.
   */
  public native int newColor(int r, int g, int b);

  // These functions are used on paletted images only

  public native int getColorClosest(int r, int g, int b);

  /**
   * Use RGBToTCIndex instead.
   */
  public native int newColorAlpha(int r, int g, int b, int a);

  public native int getColorClosestAlpha(int r, int g, int b, int a);

  public native int getColorExact(int r, int g, int b);

  public native int getColorExactAlpha(int r, int g, int b, int a);

  public native void releaseColor(int col);

  public native void setTransparent(int col);

  public static native int composeAlphaBlend(int dest, int source);

  public native void setPixel(int x, int y, int col);

  public native int getPixel(int x, int y);

  public native int getTrueColorPixel(int x, int y);

  public native void line(int x1, int y1, int x2, int y2, int col);

  public native void dashedLine(int x1, int y1, int x2, int y2, int col);

  public native void rectangle(int x1, int y1, int x2, int y2, int col);

  public native void filledRectangle(int x1, int y1, int x2, int y2, int col);

  public native void filledEllipse(int xCenter, int yCenter, int width, int height, int col);

  public native void filledArc(int xCenter, int yCenter, int width, int height , int startAngle, int endAngle, int col, int style);

  public native void arc(int xCenter, int yCenter, int width, int height , int startAngle, int endAngle, int col);

  public native void polygon(int[] xy, int col, boolean fill, boolean open);

  public void polygon(int[] xy, int col){
    // Draws a closed, unfilled outline.
    polygon(xy, col, false, false);
  }

  public native void fillToBorder(int x, int y, int border, int col);
  public native void fill(int x, int y, int col);
  public native void writeChar(GDFont font, int x, int y, char text, int col);
  public native void writeCharUp(GDFont font, int x, int y, char text, int col);
  public native void writeString(GDFont font, int x, int y, String text, int col);
  public native void writeStringUp(GDFont font, int x, int y, String text, int col);
  public native void writeStringFT(int col, String fontname, double size, double angle, int x, int y, String text);
  public native void aaBlend();
  public native void sharpen(int pct);
  public native void setThickness(int thickness);
  public native void setStyle(int style[]);
  public native void setInterlace(boolean inter);
  public native void setAlphaBlending(boolean blend);
  public native void setSaveAlpha(boolean save);
  public native void setBrush(GDImage brush);
  public native void setTile(GDImage tile);
  public native void setAntiAliased(int col);
  public native void setAntiAliasedDontBlend(int col, int dontblend);
  public native void setClip(int x1, int y1, int x2, int y2);
  public native byte[] produce(String mime, int quality) throws Exception;
  public byte[] produce(String mime)throws Exception{
    return produce(mime, 70);
  }
  public byte[] produce()throws Exception{
    // Encodes as PNG with the same default quality of 70.
    return produce("image/png", 70);
  }
  public native void clear();
  @Override
  public void finalize(){
    clear();
  }

  // Internal methods that have to be overridden in subclasses if needed
  protected native void copyInternal(GDImage dest, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight, boolean resample);
  /**
   * The wrappers above call these workers only with a non-null dest, and copyResized and
   * copyRotated resolve -1 sizes and centre first.
   */
  protected native void copyRotatedInternal(GDImage dest, double dstX, double dstY, int srcX, int srcY, int srcWidth, int srcHeight, int angle);
  protected native void copyMergeInternal(GDImage dest, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight, int pct, boolean gray);
  protected native void blurInternal(GDImage dest, int radX, int radY);

  /**
   * Called by the constructors above to fill this object's native state.
   */
  protected native void load(byte[] data);
  protected native void create(int sx, int sy, boolean trueColor);
  protected native void squareToCircle(GDImage img, int transp);

  static{
    // Runs when the class is initialized, before any constructor or static method of the class
    // executes, so isAvailable and the constructors find the library loaded.
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.graph"));
  }
}
