/*
 * Prints each entry of the directory named by the first argument, one per line, and closes the
 * Directory in a finally block so it is released even if iteration throws.
 */
package com.dalvaza.ostools.example.dir;

import com.dalvaza.ostools.Directory;

import java.io.IOException;

public class Main {
    public static void main(String[] args) throws IOException {
        Directory dir = new Directory(args[0]);
        try {
            for(String file : dir)
                System.out.println(file);
        } finally {
            if(dir != null)
                dir.close();
        }
    }
}
