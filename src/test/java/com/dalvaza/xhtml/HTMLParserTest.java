/*
 * Runs two example programs on one fixed HTML page and checks what they print: one lists the link
 * targets, the other writes the page back as well-formed markup, which must then parse as XML.
 * Output is captured by pointing System.out at a buffer for the length of the run.
 */
package com.dalvaza.xhtml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class HTMLParserTest {
    /**
     * The page mixes unquoted, single- and double-quoted attributes, void elements without a
     * closing tag, entities, an unclosed paragraph and script text holding raw < and &.
     */
    private static final String PAGE = "<html><head><title>A &amp; B</title><link rel=stylesheet href=s.css>"
        + "<script src=\"app.js\">if (a < b && c) go();</script></head><body>"
        + "<p class='x'>See <a href=\"http://h.test/?a=1&amp;b=2\">the &lt;link&gt;</a><br>"
        + "<img src=\"p.png\" alt='say \"hi\"'><a name=\"top\">no link</a>"
        + "<map><area href=\"/area\"></map><iframe src=\"f.html\"></iframe></body></html>";

    /** Runs the main of an example on the page; returns what it printed. */
    private static String output(boolean tidy) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 are set so that the captured bytes decode with the same charset when
        // they are turned into a string after the run.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            byte[] data = PAGE.getBytes(StandardCharsets.UTF_8);
            if (tidy) {
                new com.dalvaza.xhtml.example.tidy.Main().parse(data);
            } else {
                new com.dalvaza.xhtml.example.extractlinks.Main().parse(data);
            }
        } finally {
            // The real stdout is restored in finally, so a parse that throws does not leave later
            // tests printing into the buffer.
            System.setOut(stdout);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void extractlinksPrintsTheLinksOfThePage() throws Exception {
        // Targets come in document order, and the &amp; in the href prints as a plain &. The
        // anchor that carries only a name adds no line.
        assertEquals("s.css\napp.js\nhttp://h.test/?a=1&b=2\np.png\n/area\nf.html\n", output(false));
    }

    @Test
    public void tidyWritesThePageBackEscaped() throws Exception {
        String page = output(true);
        // Every attribute comes back double-quoted, void elements are self-closed, the script text
        // is escaped, and the paragraph is closed before </body>.
        assertEquals("<html><head><title>A &amp; B</title><link rel=\"stylesheet\" href=\"s.css\" />"
            + "<script src=\"app.js\">if (a &lt; b &amp;&amp; c) go();</script></head><body>"
            + "<p class=\"x\">See <a href=\"http://h.test/?a=1&amp;b=2\">the &lt;link&gt;</a><br />"
            + "<img src=\"p.png\" alt=\"say &quot;hi&quot;\" /><a name=\"top\">no link</a>"
            + "<map><area href=\"/area\" /></map><iframe src=\"f.html\"></iframe></p></body></html>", page);
        // The parse throws if the tidied page is not well-formed XML, so no assertion is needed
        // here.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(page)));
    }
}
