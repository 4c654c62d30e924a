/*
 * Tests the Flea binary serialization of messages. Objects written with fleaSerialize, either to a
 * byte array or onto a FleaOutputStream, are read back through deserialize or fleaDeserialize and
 * compared by their JSON renderings. Other tests check that messages can follow one another on one
 * stream and that a reader skips fields it doesn't know. They also check that truncated input
 * fails and that FleaPrinter and FleaxReader walk a serialized file field by field.
 */
package com.dalvaza.flea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.bee.BeegistrySimpleUpdate;
import com.dalvaza.bee.ProbeValue;
import com.dalvaza.bee.ProbeValueList;
import com.dalvaza.ds.share2.command.CommitSession;
import com.dalvaza.ds.share2.command.Files;
import com.dalvaza.flea.common.FLEAKeyValue;
import com.dalvaza.io.FastByteArrayInputStream;
import com.dalvaza.io.FastByteArrayOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FleaTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A list with a nested child value, a negative start time, an uptime of 2^40 (above 32 bits)
     * and a non-ASCII description, so the round trip covers signs, wide numbers, UTF-8 and
     * nesting.
     */
    private static ProbeValueList probes() {
        ProbeValue child = new ProbeValue("child").withValue(-2.5).withUnit("ms");
        ProbeValueList l = new ProbeValueList();
        l.startTime = -42;
        l.uptimeSeconds = 1L << 40;
        l.values.add(new ProbeValue("cpu").withValue(3.25).withDescription("été")
                .withValues(new ArrayList<ProbeValue>(Arrays.asList(child))));
        return l;
    }

    @Test
    public void roundTripWithJSON() throws IOException {
        ProbeValueList l = probes();
        // Equality is checked on the JSON renderings of the original list and the list read back.
        assertEquals(l.toJSON(0), ProbeValueList.deserialize(l.fleaSerialize()).toJSON(0));
        // A negative session id and a true flag come back unchanged, both rendered as quoted
        // strings.
        assertEquals("{\n    'sessionId': '-7',\n    'notify': 'true',\n}",
                CommitSession.deserialize(new CommitSession(-7, true).fleaSerialize()).toJSON(0));
    }

    @Test
    public void twoMessagesOnOneStreamWithUnknownFieldsSkipped() throws IOException {
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        FleaOutputStream fos = new FleaOutputStream(out);
        List<FLEAKeyValue> kv = new ArrayList<FLEAKeyValue>(Arrays.asList(new FLEAKeyValue().withKey("x")));
        // The update and the Files message are written back to back onto the same stream.
        new BeegistrySimpleUpdate().withKey("k").withValue("v").withKeyvalues(kv).fleaSerialize(fos);
        new Files(Arrays.asList("a", "bb")).fleaSerialize(fos);
        FleaInputStream in = new FleaInputStream(new FastByteArrayInputStream(out.toByteArray()));
        // The update is read as a ProbeValue, which takes k as its name and skips the other
        // fields, leaving the stream at the start of the Files message.
        ProbeValue first = new ProbeValue();  // knows the tag 21 only
        first.fleaDeserialize(in);
        assertEquals("k", first.name);
        // Files reads correctly right after, which shows that the first read consumed exactly the
        // first message.
        assertEquals(Arrays.asList("a", "bb"), new Files(in).files);
    }

    @Test(expected = IOException.class)
    public void truncatedInputFails() throws IOException {
        byte[] b = probes().fleaSerialize();
        // Dropping the last byte must make deserialize throw an IOException rather than return a
        // partial list.
        ProbeValueList.deserialize(Arrays.copyOf(b, b.length - 1));
    }

    /**
     * Serializes one message into a fresh temporary file and returns a Flea stream over that file,
     * for the printer and reader tests.
     */
    private FleaInputStream written(FleaMessage m) throws IOException {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            m.fleaSerialize(new FleaOutputStream(out));
        }
        return new FleaInputStream(new FileInputStream(f));
    }

    @Test
    public void printerDumpsAFile() throws IOException {
        FleaPrinter p = new FleaPrinter(written(probes()));
        p.parse();
        String out = p.getOutput();
        // The dump shows "été" as 5 bytes of UTF-8 (three letters, the two accented ones taking
        // two bytes each), then field 103 as an object array of one element, the child value.
        assertTrue(out.contains("  UBA 5 (5) = été\n  ABOUT TO READ FIELD\n  READ FIELD: 103\n"
                + "  OBJECTARRAY 6 (1)\n   OBJECT (array elt)\n"));
        // The EOF marker is the last line of the dump.
        assertEquals(out.indexOf("*** EOF ***"), out.length() - "*** EOF ***\n".length());
    }

    @Test
    public void readerReportsStringArrays() throws IOException {
        final StringBuilder sb = new StringBuilder();
        // An anonymous subclass records the callbacks it receives, and parse fires them in file
        // order.
        new FleaxReader(written(new Files(Arrays.asList("a", "bb")))) {
            public void onStringArrayBegin(int tag, int n) { sb.append(tag + ":" + n); }
            public void onStringArrayElement(StringBuilder e) { sb.append(" " + e); }
            public void onEnd() { sb.append(" end"); }
        }.parse();
        // Files comes out as a string array under tag 1 with 2 elements, a and bb, followed by the
        // end event.
        assertEquals("1:2 a bb end", sb.toString());
    }
}
