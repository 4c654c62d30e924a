package com.dalvaza.license2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * A licence file: name-value entries, a name may come several times, signed like a
 * {@link SelfSignedFile} and checked with its key:
 *
 * <pre>
 * data: "license.company" "ACME"
 * data: "license.nodelocking.hostid" "..."
 * signature: &lt;base64 RSA signature of each name and value, followed by a newline, in file order&gt;
 * </pre>
 *
 * A file without a valid signature is not loaded.
 */
public class License {
    /**
     * Names can contain neither spaces nor quotes, and values cannot contain quotes. find()
     * accepts the entry anywhere in the line.
     */
    private static final Pattern DATA = Pattern.compile("data: \"([^ \"]*)\" \"([^\"]*)\"");
    private static final Pattern SIGNATURE = Pattern.compile("signature: ([A-Za-z0-9/=+]*)");

    private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

    public License(File file) throws IOException {
        StringBuilder signed = new StringBuilder();
        String signature = null;
        // A \r left at a line end is harmless: DATA needs its closing quote and SIGNATURE stops
        // before the \r.
        for (String line : FileUtils.readFileToString(file, "utf-8").split("\n")) {
            Matcher m = DATA.matcher(line);
            if (m.find()) {
                values.computeIfAbsent(m.group(1), k -> new ArrayList<String>()).add(m.group(2));
                // Signed text is each name and value followed by newlines, in file order. For
                // example: "license.company\nACME\n". Lines matching neither pattern are not
                // signed.
                signed.append(m.group(1)).append('\n').append(m.group(2)).append('\n');
            }
            m = SIGNATURE.matcher(line);
            if (m.find()) {
                // When several signature lines appear, the last one is used.
                signature = m.group(1);
            }
        }
        if (signature == null) {
            throw new IOException("signature not found in license file " + file);
        }
        boolean ok;
        try {
            ok = SelfSignedFile.verify(signed.toString(), signature);
        } catch (Exception e) {
            throw new IOException("Bad signature: " + e);
        }
        if (!ok) {
            throw new IOException("Bad signature");
        }
    }

    /** The first value of a name, or null. */
    public String getFirstValue(String name) {
        List<String> list = values.get(name);
        // A list exists only after one add, so get(0) never fails.
        return list == null ? null : list.get(0);
    }

    /** Every value of a name, in file order, or null when the name is absent. */
    public List<String> getValues(String name) {
        return values.get(name);
    }

    public boolean isBooleanPropTrue(String name) {
        // An absent name is false.
        return "true".equalsIgnoreCase(getFirstValue(name));
    }
}
