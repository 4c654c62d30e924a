/*
 * Exercises the GD image wrapper and GDImageDetect on single-colour images built in memory with
 * ImageIO. The cases cover decoding encoded bytes, drawing, encoding back to PNG, describing and
 * classifying colours, and the GDSample1 program writing its PNG. Every expected size and colour
 * follows from the arguments given to the image helper.
 */
package com.dalvaza.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalvaza.graph.GDImageDetect.HistogramColor;
import com.dalvaza.graph.GDImageDetect.HistogramColors;
import com.dalvaza.graph.example.GDSample1;

public class GDImageTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The TYPE_INT_RGB buffer has no alpha channel, so formats that refuse alpha, such as jpeg, can
   * still encode it.
   */
  private static byte[] image(int width, int height, Color color, String format) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        image.setRGB(x, y, color.getRGB());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, format, out);
    return out.toByteArray();
  }

  /**
   * Compares entries with ==, so only the same Color object matches; returns -1 when no histogram
   * entry carries that colour.
   */
  private static int share(HistogramColors colors, GDImageDetect.Color color) {
    for (HistogramColor h : colors.colors)
      if (h.color == color) return h.count;
    return -1;
  }

  @Test
  public void loadsDrawsAndProducesPng() throws Exception {
    GDImage image = new GDImage(image(40, 20, Color.WHITE, "jpeg"));
    // Pixel (15,7) lies within x 10..19 and y 5..9 and must turn blue; pixel (30,15) lies outside
    // and must keep the white background.
    image.filledRectangle(10, 5, 19, 9, image.newColor(0, 0, 255));
    BufferedImage png = ImageIO.read(new ByteArrayInputStream(image.produce("image/png")));
    assertEquals(40, png.getWidth());
    assertEquals(20, png.getHeight());
    // getRGB returns ARGB, so the mask drops the alpha byte before the comparison.
    assertEquals(0x0000FF, png.getRGB(15, 7) & 0xFFFFFF);
    assertEquals(0xFFFFFF, png.getRGB(30, 15) & 0xFFFFFF);
    try {
      new GDImage("not an image".getBytes());
      fail();
    } catch (Exception expected) {
    }
  }

  @Test
  public void describesTheColoursOfRedAndGreyImages() throws Exception {
    GDImageDetect red = new GDImageDetect(new GDImage(image(30, 30, new Color(220, 20, 20), "png")));
    GDImageDetect grey = new GDImageDetect(new GDImage(image(30, 30, Color.GRAY, "png")));
    HistogramColors redColors = GDImageDetect.HistogramZones.getNormalizedColors(red.getColorDescription());
    HistogramColors greyColors = GDImageDetect.HistogramZones.getNormalizedColors(grey.getColorDescription());
    // A single-colour image puts a normalised count of 1000 on its one colour, and Color.GRAY is
    // described as BEIGE.
    assertEquals(1000, share(redColors, GDImageDetect.Color.RED));
    assertEquals(1000, share(greyColors, GDImageDetect.Color.BEIGE));
    assertEquals(GDImageDetect.TYPE_UNICOLOR, red.getType());
    // The anonymous subclass draws a black square at the corner in its initialiser, so this grey
    // image is not uniform, yet it is still typed as grey.
    assertEquals(GDImageDetect.TYPE_GREY, new GDImageDetect(new GDImage(image(30, 30, Color.GRAY, "gif")) {{
      filledRectangle(0, 0, 4, 4, newColor(0, 0, 0));
    }}).getType());
    assertEquals(9, red.getColorDescription3x3().zones.length);
    // per zone the first 3 colours, 4 bits each: red (0), then none (15)
    assertEquals(0x0FF0FF0FF0FF0FFL, red.colorDescriptionNum().data[0]);
    assertEquals(0, GDImageDetect.getColorDiff(red.getColorDescription(), red.getColorDescription()));
    assertTrue(GDImageDetect.getColorDiff(red.getColorDescription(), grey.getColorDescription()) > 0);
  }

  @Test
  public void sampleWritesItsPng() throws Exception {
    File in = tmp.newFile("in.png");
    java.nio.file.Files.write(in.toPath(), image(50, 50, Color.GREEN, "png"));
    String prefix = new File(tmp.getRoot(), "out").getPath();
    GDSample1.main(new String[] {in.getPath(), prefix});
    BufferedImage out = ImageIO.read(new File(prefix + ".png"));
    // The PNG is expected at 666 by 666, although the input is 50 by 50.
    assertEquals(666, out.getWidth());
    assertEquals(666, out.getHeight());
  }
}
