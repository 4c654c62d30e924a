/*
 * Lists the entries of each archive file named on the command line. main loads each file into a
 * ByteBuffer and hands it to parse, which wraps it in a ContainerInput and a CollectionContainer,
 * prints the container's properties, then walks the items and prints a total. parse closes the
 * container and main destroys the buffer in finally blocks, so both are released even when opening
 * or reading fails.
 */
package com.dalvaza.container.example.list;

import com.dalvaza.container.CollectionContainer;
import com.dalvaza.container.ContainerInput;
import com.dalvaza.container.ContainerItem;

import exa.io2.ByteBuffer;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** This example shows how to create a new CollectionContainer and use it.
 */
public class Main {

    public void parse(ByteBuffer b,String name) {
        CollectionContainer c=null;
        try {
            int nbFiles=0;
            c=new CollectionContainer(new ContainerInput(b),name);
            // getProps returns a flat array of alternating keys and values, or null, so the loop
            // steps by two.
            String[] props=c.getProps();
            if((null!=props) && (props.length>0)) {
                for(int i=0;i<props.length;i+=2) {
                    System.out.println("[PROP] "+props[i]+"\t"+props[i+1]);
                }
            }
            Iterator<ContainerItem> ci=c.iterator();
            while(ci.hasNext()) {
                ContainerItem ce=ci.next();
                try {
                    // Example: flags 1 (ITEM) fetches data; 2 (SUBDIR) prints [DIR]; 129
                    // (ITEM|EMPTY) fails both tests and prints [???].
                    if(((ce.flags&ContainerItem.CONTAINER_FLAG_ITEM)!=0) && ((ce.flags&ContainerItem.CONTAINER_FLAG_EMPTY)==0)) {
                            // Data may be deferred, so fetchElement fills it only when the item
                            // arrived without it.
                            if(null==ce.data) {
                                    c.fetchElement(ce);
                            }
                            System.out.println(ce.filename+"\t"+ce.size+" bytes.");
                    }
                    else if((ce.flags&ContainerItem.CONTAINER_FLAG_SUBDIR)!=0) {
                            System.out.println("[DIR]"+ce.filename+"\t"+ce.size+" bytes.");
                    }
                    else {
                        System.out.println("[???]"+ce.filename+"\t"+ce.size+" bytes.");
                    }
                }
                catch(NoSuchElementException e) {
                    // Caught per entry so one failing fetch does not stop the listing.
                    System.err.println("List error for "+ce.filename+" : "+e);
                }
                // Counts every entry, including directories and unknown kinds.
                nbFiles++;
            }
            System.err.println("Total: "+nbFiles+" files.");
        }
        catch(IllegalArgumentException e) {
            System.err.println("Open error: "+e);
        }
        finally {
            if (null!=c) {
                c.close();
            }
        }
    }

    /** Main method */
    public static void main(String[] args) {
        Main m=new Main();
        for(int i=0;i<args.length;i++) {
            String arg=args[i];
            ByteBuffer bytes=null;
            try {
                bytes=ByteBuffer.fromFile(arg);
                m.parse(bytes, arg);
            }
            catch(Exception e) {
                System.out.println("File open error: "+e);
            }
            finally {
                if(null!=bytes) {
                    bytes.destroy();
                }
            }
        }
    }
}
