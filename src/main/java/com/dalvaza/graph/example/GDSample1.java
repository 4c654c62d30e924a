/*
 * Loads the image file named by the first argument, scales it into a 320x200 canvas, rotates that
 * canvas and draws shapes and text, then writes the result as PNG to the second argument with
 * ".png" appended. It prints an error and returns early when GD is unavailable or fewer than two
 * arguments are given. Progress, and the colour count and type of an empty image and of the final
 * one, go to standard error.
 */
package com.dalvaza.graph.example;

import com.dalvaza.graph.GDFont;
import com.dalvaza.graph.GDImage;
import com.dalvaza.graph.GDImageDetect;
import com.dalvaza.junit.NGTestCase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GDSample1 {

    public static void main(String[] args) throws Exception {
        // Checked before the arguments, so a missing GD library is reported even when no arguments
        // are given.
        if (!GDImage.isAvailable()) {
            System.err.println("error: GD is not available!");
            return;
        }

        if (args.length < 2) {
            System.err.println("the script expects an image filename as argument");
            return;
        }

        // Load an image
        String filename = args[0];
        String outputFilename = args[1];
        File f = new File(filename);
        FileInputStream is = new FileInputStream(f);
        // The whole file is read into one buffer sized from its length cast to int, so the file
        // must be at most Integer.MAX_VALUE bytes.
        byte bytes[] = new byte[(int)f.length()];
        is.read(bytes);
        is.close();

        GDImage image = new GDImage(bytes);
        System.err.println("successfully loaded " + image.getWidth() + "X" + image.getHeight() + " image");

        // Produce another image
        GDImage dest = new GDImage(320, 200);

        // copy the full image to the destination
        image.copyResized(dest);


        // Rotate and write some stuff
        GDImage rotated = dest.copyRotated(null, 160.0, 100.0, 0, 0, 320, 200, 45);


        int red = rotated.newColor(255, 0, 0);
        int blue = rotated.newColor(0, 0, 255);
        int i;
        // i takes the values 0, 32, ... 288, which gives ten columns, each with a 16-wide red
        // rectangle spanning y 80 to 120 and a 32x32 blue ellipse at the same x.
        for (i=0; i<320; i+=32) {
            rotated.rectangle(i, 80, i + 16, 120, red);
            rotated.filledEllipse(i, 80, 32, 32, blue);
        }

        // Circled image
        GDImage enlarged = new GDImage(320, 320);
        // The detector runs on the still blank 320x320 image, so its output can be compared with
        // the one printed at the end.
        GDImageDetect detect_test = new GDImageDetect(enlarged);

        System.err.println("empty: colors: " + detect_test.getColors() + ", type: " + detect_test.getType());

        // The rotated drawing must be copied into enlarged before circled is made from enlarged.
        rotated.copy(enlarged);
        GDImage circled = new GDImage(enlarged, 333);
        int green = rotated.newColor(0, 255, 0);
        // Sixteen rows, each shifted 32 px right and 16 px down; for example, i = 3 puts the
        // bitmap text at (106, 108) and the FreeType line at (32, 276).
        for (i=0; i<16; i++) {
            circled.writeString(GDFont.giant, 10 + i * 32, 60 + i * 16, "Ceci est un test #" + i, red);
            circled.writeStringUp(GDFont.mediumBold, 10 + i * 32, 60 + i * 16, "Ceci est un test vertical #" + i, blue);
            // If the TrueType font cannot be found or drawn, the catch draws the same line with
            // the built-in giant font, so all 16 rows are still written; the angle argument grows
            // by 0.01 per row.
            try {
                circled.writeStringFT(green, NGTestCase.getUTFile("fonts/TTF/LucidaTypewriterOblique.ttf"), 20.0, i / 100.0, 32, 180 + i * 32,
                    "Ceci est un test en FreeType #" + i);
            } catch (Exception e) {
                circled.writeString(GDFont.giant, 32, 180 + i * 32,
                    "Ceci est un test en FreeType #" + i, green);
            }
        }

        // The palette entry nearest to black becomes the transparent colour of the output.
        int black = circled.getColorClosest(0, 0, 0);
        circled.setTransparent(black);
 
        GDImageDetect detect = new GDImageDetect(circled);
        System.err.println("colors: " + detect.getColors() + ", type: " + detect.getType());

        byte bytes2[] = circled.produce("image/png");
        System.err.println("successfully produced " + dest.getWidth() + "X" + dest.getHeight() + " image");
        // ".png" is always appended, so an argument of "out" writes "out.png".
        FileOutputStream os = new FileOutputStream(outputFilename + ".png");
        os.write(bytes2);
        os.close();
        System.err.println("successfully written " + bytes2.length + " bytes");
    }
}
