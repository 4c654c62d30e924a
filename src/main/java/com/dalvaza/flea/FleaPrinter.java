/*
 * Turns a Flea stream into an indented text dump. It overrides the reader's callbacks so that each
 * parsed event appends one line to a shared StringBuilder. The indent counter adds one space per
 * open object or array element. Numerical arrays and string arrays produce no lines, because those
 * callbacks keep the reader's empty bodies. main parses the file named by the first argument and
 * prints the collected text.
 */
package com.dalvaza.flea;

import java.io.FileInputStream;

public class FleaPrinter extends FleaxReader {
    StringBuilder sb = new StringBuilder();
    /**
     * Current nesting depth, raised by each Begin callback and lowered before each End line, so
     * that a closing line aligns with its opening line.
     */
    int indent;

    public FleaPrinter(FleaInputStream fis) {
        super(fis);
    }

    public String getOutput() {
        return sb.toString();
    }

    @Override
    public void onNumerical(int tag, long value) {
        doIndent();
        sb.append("NUM " + tag + " = " + value + "\n");
    }

    @Override
    public void onByteArray(int tag, byte[] buf, int length) {
        doIndent();
        sb.append("UBA " + tag + " (" + length + ") = ");
        try {
            // buf is the reader's reused byte buffer, so only its first length bytes belong to
            // this field.
            String s = new String(buf, 0, length, "UTF-8");
            sb.append(s + "\n");
        }
        catch (Exception e) {
            sb.append("(binary blob)\n");
        }
    }

    @Override
    public void onObjectBegin(int tag) {
        doIndent();
        sb.append("OBJECT " + tag + "\n");
        indent++;
    }

    @Override
    public void onObjectEnd(int tag) {
        // Lowered before indenting so that END OBJECT sits at the same depth as its OBJECT line.
        indent--;
        doIndent();
        sb.append("END OBJECT " + tag + "\n");
    }

    @Override
    public void onObjectArrayBegin(int tag, int nbElems) {
        doIndent();
        sb.append("OBJECTARRAY " + tag + " (" + nbElems + ")\n");
        indent++;
    }

    @Override
    public void onObjectArrayEnd(int tag) {
        indent--;
        doIndent();
        sb.append("END OBJECTARRAY " + tag + "\n");
    }

    @Override
    public void onObjectArrayElementBegin() {
        doIndent();
        sb.append("OBJECT (array elt)\n");
        indent++;
    }

    @Override
    public void onObjectArrayElementEnd() {
        indent--;
        doIndent();
        sb.append("END OBJECT (array elt)\n");
    }

    public void doIndent() {
        for (int i = 0; i < indent; i++) sb.append(" ");
    }

    @Override
    public void onNewField() {
        doIndent();
        sb.append("ABOUT TO READ FIELD\n");    
    }

    @Override
    public void onNewFieldRead(int codedTag) {
        doIndent();
        sb.append("READ FIELD: " + codedTag + "\n");
    }

    @Override
    public void onEnd() {
        // Reached only after the top-level object's terminating tag, so no indentation is applied.
        sb.append("*** EOF ***\n");
    }

    public static void main(String args[]) throws Exception {
        // args[0] must name the input file; with no argument this throws
        // ArrayIndexOutOfBoundsException.
        FileInputStream fis = new FileInputStream(args[0]);
        FleaInputStream coded = new FleaInputStream(fis);
        FleaPrinter fp = new FleaPrinter(coded);
        fp.parse();
        System.out.println(fp.getOutput());
    }
}
