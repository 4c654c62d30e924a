/*
 * Lists the text encodings known to the native library. Each constant carries its native
 * identifier and a flag for whether writing is supported. Byte readers and writers are wrapped
 * into CharReader/CharWriter objects through the Charset classes, and those are wrapped again into
 * java.io Reader/Writer adapters. Only constants built with the flag set to true can produce
 * writers.
 */
package exa.io2;

import com.dalvaza.gni.GNI;

import java.io.Reader;
import java.io.Writer;

public enum Encoding {
    BIG5(163), CNS11643_1_80(209), CNS11643_2_80(210),
    CP037(72), CP10000(151), CP10006(145), CP10007(143), CP10029(149), CP1006(155), CP10079(147), CP10081(153),
    CP1026(79), CP1250(81), CP1251(83), CP1252(85), CP1253(87), CP1254(89), CP1255(91), CP1256(93), CP1257(95),
    CP1258(97), CP424(159), CP437(99), CP500(101), CP737(103), CP775(105), CP850(107), CP852(109), CP855(111),
    CP856(157), CP857(113), CP860(115), CP861(117), CP862(119), CP863(121), CP864(123), CP865(125), CP866(127),
    CP869(129), CP874(131), CP875(133), CP932(135), CP936(137), CP949(139), CP950(141),
    GB12345_80(165), GB18030(208), GB2312_80(167),
    HYBRID(184),
    ISO_2022_CN(211), ISO_2022_JP(194), ISO_2022_KR(192),
    /**
     * ISO_8859_1, UTF_16 and UTF_8 are the only constants passing true, so they are the only ones
     * charWriter accepts.
     */
    ISO_8859_1(1, true), ISO_8859_10(59), ISO_8859_13(64), ISO_8859_14(65), ISO_8859_15(70), ISO_8859_16(71), ISO_8859_2(18),
    ISO_8859_3(23), ISO_8859_4(28), ISO_8859_5(33), ISO_8859_6(37), ISO_8859_7(43), ISO_8859_8(50), ISO_8859_9(54),
    JIS0201(169), JIS0208_80(171), JIS0212_80(170), JOHAB(174),
    KOI8_R(161), KOI8_U(162), KS1001_80(178), KSC5601(175),
    MACINTOSH(180),
    SHIFT_JIS(179),
    UTF_16(200, true), UTF_16BE(198), UTF_16LE(196), UTF_32(206), UTF_32BE(204), UTF_32LE(202), UTF_8(186, true),

    UNKNOWN(0),
    ;


    static { System.loadLibrary(GNI.getLibraryName("exa.io2")); }

	/**
	 * These are aliases for existing constants, so for example UTF8 == UTF_8 holds.
	 */
	public static final Encoding 
		UTF8   = UTF_8,
		UCS2   = UTF_16,
		Latin1 = ISO_8859_1;


    /**
     * A constant given only an identifier cannot write.
     */
    Encoding(int enc) {
        this(enc, false);
    }

    Encoding(int e, boolean hw) {
        enc = e;
        hasWriter = hw;
    }

    public CharReader charReader(ByteReader br) {
        return new CharsetCharReader(this, br);
    }

    public Reader reader(ByteReader br) {
        return new JavaCharReader(charReader(br), true);
    }

    public CharWriter charWriter(ByteWriter bw) {
        // For example, CP1252.charWriter fails here before any writer is created.
        if (!hasWriter) throw new IllegalArgumentException("Writing not supported with this encoding");
        return new CharsetCharWriter(this, bw);
    }

    public Writer writer(ByteWriter bw) {
        return new JavaCharWriter(charWriter(bw), true);
    }

    // Native encoding identifier
    int enc;
    private boolean hasWriter;
}
