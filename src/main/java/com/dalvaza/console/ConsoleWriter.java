/*
 * Wraps an output stream and an error stream for commands, and builds tables that buffer rows of
 * cells and print them with aligned columns on flush.
 */
package com.dalvaza.console;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Where a console command prints: its output, its errors and tables. */
public class ConsoleWriter {
    private final PrintStream out;
    private final PrintStream err;

    public ConsoleWriter(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    public PrintStream out() {
        return out;
    }

    public PrintStream err() {
        return err;
    }

    /** A table printed on the output at {@link TabularPrintStream#flush()}, its columns aligned. */
    public TabularPrintStream newTabularOutStream() {
        return new TabularPrintStream(out);
    }

    public static class TabularPrintStream {
        private final PrintStream out;
        private final List<List<String>> rows = new ArrayList<List<String>>();

        TabularPrintStream(PrintStream out) {
            this.out = out;
        }

        public TabularPrintStream addRow() {
            rows.add(new ArrayList<String>());
            return this;
        }

        /**
         * Appends to the last row, so addRow must come first; with no row yet, the lookup of index
         * -1 throws. Null becomes the text "null".
         */
        public TabularPrintStream addColumn(Object value) {
            rows.get(rows.size() - 1).add(String.valueOf(value));
            return this;
        }

        public TabularPrintStream addColumns(Object... values) {
            for (Object value : values) {
                addColumn(value);
            }
            return this;
        }

        /** Prints the rows added so far, each column as wide as its widest cell, and forgets them. */
        public void flush() {
            // A column's width is its longest cell over all rows; rows may have different cell
            // counts, and the list of widths grows with the longest row.
            List<Integer> widths = new ArrayList<Integer>();
            for (List<String> row : rows) {
                for (int i = 0; i < row.size(); i++) {
                    if (i == widths.size()) {
                        widths.add(0);
                    }
                    widths.set(i, Math.max(widths.get(i), row.get(i).length()));
                }
            }
            for (List<String> row : rows) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < row.size(); i++) {
                    line.append(row.get(i));
                    if (i < row.size() - 1) {
                        // Each cell but the last in its row is padded to its column width plus
                        // two. With rows ("id", "name") and ("12345", "x"), the widths are 5 and
                        // 4, so "id" gets five spaces and "12345" gets two, and no line ends in
                        // spaces.
                        for (int n = row.get(i).length(); n < widths.get(i) + 2; n++) {
                            line.append(' ');
                        }
                    }
                }
                out.println(line);
            }
            // The rows are cleared, so the same object can print another table.
            rows.clear();
            out.flush();
        }
    }
}
