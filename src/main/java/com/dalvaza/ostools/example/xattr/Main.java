/*
 * Prints the extended attributes of the file given as the first argument, telling apart "not
 * supported" (null from list) and "none found" (an empty array).
 */
package com.dalvaza.ostools.example.xattr;

import com.dalvaza.ostools.unix.ExtendedFileAttributes;

import java.io.IOException;

public class Main {
    public static void main(String[] args) throws IOException {
        String[] attr = ExtendedFileAttributes.list(args[0]);
        if(attr == null) {
            System.out.println("Attributes are not supported for: " + args[0]);
        } else if(attr.length == 0) {
            System.out.println("Found no attributes for: " + args[0]);
        } else {
            System.out.println("Found attributes for: " + args[0]);
            // The array holds name and value pairs in turn; a length of 4 gives two lines,
            // attr[0]=attr[1] and attr[2]=attr[3].
            for(int i = 0; i < attr.length; i += 2)
                System.out.println(attr[i] + "=" + attr[i+1]);
        }
    }
}
