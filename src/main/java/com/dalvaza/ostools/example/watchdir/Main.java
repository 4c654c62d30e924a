/*
 * Watches the directory named by the first argument and prints one line per file event reported by
 * DirectoryListener.readEvents. Renames show both the previous and the new path. It loops forever,
 * and stops only when the constructor or readEvents throws; that exception is printed to standard
 * error.
 */
package com.dalvaza.ostools.example.watchdir;

import com.dalvaza.ostools.DirectoryListener;
import com.dalvaza.ostools.FileEvent;

public class Main {
    public static void main(String[] args) {
        if(args.length >= 1) {
            try {
                DirectoryListener watch = new DirectoryListener(args[0]);
                System.out.println("Watching directory " + args[0]);
                for(;;) {
                    FileEvent[] events = watch.readEvents();
                    // A null batch is skipped and the loop calls readEvents again.
                    if(events != null) {
                        // Event kinds outside 0 to 3 match no case and print nothing.
                        for(FileEvent event : events) {
                            // kind: 0 added, 1 removed, 2 modified, 3 renamed
                            switch(event.kind) {
                            case 0:
                                System.out.println("File added: " + event.path);
                                break;
                            case 1:
                                System.out.println("File removed: " + event.path);
                                break;
                            case 2:
                                System.out.println("File modified: " + event.path);
                                break;
                            case 3:
                                System.out.println("File renamed: " + event.previousPath + " => " + event.path);
                                break;
                            }
                        }
                    }
                }
            } catch(Exception e) {
                System.err.println(e);
            }
        } else {
            System.err.println("Usage: .. <directory>");
        }
    }
}
