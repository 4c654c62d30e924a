package com.dalvaza.reflexivity;

import com.dalvaza.reflexivity.Mutator.MutatorException;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;

/**
 * Methods to apply mutator scripts
 *
 */
public class Mutators {

    /**
     * Throws even when called reflectively, so the class can never be instantiated.
     */
    private Mutators() {
        throw new RuntimeException();
    }

    /**
     * Apply a mutator script loaded from a {@link URL}
     *
     * @param <R>
     * @param subject
     * @param url
     * @throws IOException
     * @throws MutatorException
     */
    public static <R extends Readable & Closeable> void applyScript(Object subject, URL url) throws IOException,
            MutatorException {
        // Reads the whole resource as UTF-8 lines before any of it is applied.
        applyScript(subject, Resources.readLines(url, Charsets.UTF_8));
    }

    /**
     * Apply a mutator script given as an {@link Iterable} of string lines
     *
     * @param <R>
     * @param subject
     * @param lines
     * @throws IOException
     * @throws MutatorException
     */
    public static <R extends Readable & Closeable> void applyScript(Object subject, Iterable<String> lines)
            throws IOException, MutatorException {
        // Counts every line, including blank and comment lines, so the reported number matches the
        // script's 1-based line.
        int lineNumber = 0;
        GexoMutator mutator = new GexoMutator();  

        for (String line : lines) {
            lineNumber++;
            String trimedLine = line.trim();
            // After trimming, empty lines and lines starting with # are skipped.
            if (trimedLine.length() == 0 || trimedLine.startsWith("#")) {
                continue;
            }

            try {
                // Lines are applied in order with one shared mutator. The first failure stops the
                // script.
                mutator.apply(subject, trimedLine);
            } catch (MutatorException ex) {
                // The message reports the untrimmed line as it appears in the script.
                throw new MutatorException("Error at line " + lineNumber + ": " + line + "\n", ex);
            }

        }
    }
}
