/*
 * Console commands for the licensing module that read a self-signed data file under the NGDATADIR
 * directory and decode its base64 "mashup-users" entry. The decoded text holds one record per
 * line, with user id, user type and session start in epoch milliseconds. The records are printed
 * as one table and a per-type count as a second. dump-users does nothing but call list-users.
 */
package com.dalvaza.license2.tools;

import com.dalvaza.console.ConsoleWriter;
import com.dalvaza.console.annotations.Autowired;
import com.dalvaza.console.annotations.Command;
import com.dalvaza.console.annotations.Console;
import com.dalvaza.console.annotations.EntryPoint;
import com.dalvaza.console.annotations.Module;
import com.dalvaza.license2.SelfSignedFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

@Console
@EntryPoint("cvadmin")
@Module("licensing")
public class LicenseConsole {

    @Autowired
    public ConsoleWriter writer;

    @Command(name="dump-users",
            description = "Deprecated: use list-users instead.",
            safety = Command.Safety.Safe)
    public void dumpUsers() throws IOException {
        listUsers();
    }

    @Command(name="list-users",
            description = "Produce the list of active mashup users (session lasts for 30 days). " +
            "These are the users that count against the users limit.",
            safety = Command.Safety.Safe)
    public void listUsers() throws IOException{
        // If NGDATADIR is unset, getenv returns null and the path becomes "null/gct/cvres.dat".
        SelfSignedFile ssf = new SelfSignedFile(System.getenv("NGDATADIR")+"/gct/cvres.dat");
        if (ssf.exists()) {
            ssf.read();
            String usersData = (String) ssf.getData().get("mashup-users");
            if (usersData==null) {
                writer.out().println("# No data recorded");
                return;
            }
            Map<String, Long> hm = new HashMap<String, Long>();
            // The no-argument constructor uses the default pattern of the default locale, so the
            // output format depends on the host.
            SimpleDateFormat sdf = new SimpleDateFormat();
            Base64 b64 = new Base64(0);
            // A line length of 0 turns off chunking, and the decoded bytes are read as UTF-8 text.
            String decoded = new String(b64.decode(usersData), "utf8");
            ConsoleWriter.TabularPrintStream out = writer.newTabularOutStream();
            out.addRow().addColumns("# user id", "user type", "session start timestamp");
            for (String line: StringUtils.split(decoded, '\n')) {
                // split treats each '|' as a separator and merges adjacent ones, so an empty
                // leading id would drop a field and shift the others. The space keeps it:
                // "|||guest|||1000" gives " ", "guest", "1000", and substring(1) below removes the
                // space again.
                String[] chunks = StringUtils.split(" "+line, "|||");
                // A line with fewer than three fields or a non-numeric timestamp throws here and
                // ends the listing.
                long timestamp = Long.parseLong(chunks[2]);
                out.addRow().addColumns(
                        chunks[0].substring(1),
                        chunks[1],
                        sdf.format(new Date(timestamp)));
                // Counts records per user type, and a repeated user counts once per line. HashMap
                // order is unspecified, so the count rows print in no fixed order.
                Long prev = hm.get(chunks[1]);
                if (prev==null) prev=1L; else prev+=1L;
                hm.put(chunks[1], prev);
            }
            out.flush();
            writer.out().println("");
            out = writer.newTabularOutStream();
            for (String s: hm.keySet()) {
                out.addRow().addColumns("# Count for ", s, hm.get(s));
            }
            out.flush();
            writer.out().println("# Dump done");
        } else {
            writer.out().println("# Data file not found");
        }
    }
}
