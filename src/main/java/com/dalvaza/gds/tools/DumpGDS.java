/*
 * Command-line tool that prints every key of every table in a GDS, optionally followed by the
 * value bytes. It parses the arguments and opens the GDS from a WormFS parent directory. Each
 * subdirectory of the GDS is then treated as a table, and its key-value pairs are enumerated and
 * printed one per line.
 */
package com.dalvaza.gds.tools;

import com.dalvaza.gds.GDS;
import com.dalvaza.gds.SlotEnumParams;
import com.dalvaza.gds.StorageEnumParams;
import com.dalvaza.gds.Table;

import exa.io2.atom.KV;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSDEntry;
import exa.io2.fs.WormFSFactory;

import java.util.Arrays;

public class DumpGDS {
    public static void main(String[] args) throws Exception {
        // Only two forms are accepted: exactly two arguments, or three with --with-values first.
        // Anything else prints the usage line and exits with status 1.
        if ((args.length != 2) && (!((args.length == 3) && (args[0].equals("--with-values"))))) {
            System.err.println("Usage: DumpGDS [--with-values] $parentDir $gdsName");
            System.exit(1);
        }

        boolean withValues = false;
        String parentDir = args[0];
        String gdsName = args[1];
        if (args.length == 3) {
            withValues = true;
            parentDir = args[1];
            gdsName = args[2];
        }
        WormFS fs = WormFSFactory.get(parentDir);
        if(!fs.exists(gdsName)) {
            System.err.println("No GDS named \"" + gdsName + "\" in parent directory");
            return;
        }
        GDS gds = new GDS(fs, gdsName);

        System.out.println("=== Starting dump of GDS \"" + gdsName + "\" in \"" + parentDir + "\"");
        for (WormFSDEntry entry : fs.list(gdsName)) {
            if (entry.isDirectory()) {
                // The table name is the last path component of the directory entry, so a path
                // ending in /users gives users.
                String[] parts = entry.path.split("/");
                String tableName = parts[parts.length-1];
                System.out.println("=== Dumping keys of GDS table \"" + tableName + "\"");
                Table table = gds.getTable(tableName);
                for (KV kv : table.enumerate(
                        SlotEnumParams.dataDeleted(
                                StorageEnumParams.mmap(false, false, true, false, true, true))).kvs()) {
                    // Only keyLen bytes are decoded, using the platform default charset.
                    System.out.print(new String(kv.key, 0, kv.keyLen) + " -> ");
                    if (withValues) {
                        // Copying just valueLen bytes makes Arrays.toString print the value alone,
                        // without any trailing bytes of the backing array.
                        byte[] value = new byte[kv.valueLen];
                        System.arraycopy(kv.value, 0, value, 0, kv.valueLen);
                        System.out.print(Arrays.toString(value));
                    }
                    System.out.println("");
                }
            }
        }
    }
}
