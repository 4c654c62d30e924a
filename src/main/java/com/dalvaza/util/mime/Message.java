package com.dalvaza.util.mime;

import com.dalvaza.gni.GNI;

import java.io.CharConversionException;
import java.io.IOException;

/**
 * E-Mail message
 */
public class Message {
  /**
   * Every part of the message, including MessageContainer entries for multiparts.
   */
  public MessagePart []parts; // Every MIME part
  public String returnPath;
  public long date;
  public String from;
  public String sender;
  public String replyTo;
  public String subject;
  public String to;
  public String cc;
  public String bcc;
  public String inReplyTo;
  public String messageId;
  public String mime;
  public String charset;
  public String xMailer;
  public String xFlags;
  public String keywords;
  public String importance;
  public String sensitivity;
  public String references;
  public String newsgroups;
  public String followupTo;
  public String path;
  public String userAgent, approved, organization;
  public String nntpPostingHost; public long nntpPostingDate;
  public String xTrace, xref, xComplaintsTo, xAcceptLanguage, xNoArchive;

  public String headers; // Unparsed headers

  /**
   * Parse message from binary.
   * @param buf buffer
   * @param encoding default encoding
   * @return Message object
   * @throws IllegalArgumentException
   */
  public static native Message parse(byte []buf, String encoding)
          throws CharConversionException, IllegalArgumentException;

  public static Message parse(byte [] buf) throws CharConversionException {
    // ISO-8859-1 maps each byte to exactly one character, so any byte sequence can be read without
    // a decoding gap.
    return parse(buf, "ISO-8859-1");
  }

  /**
   * Decode from UTF7
   * @param s Input string
   * @return Recoded string
   */
  public static native String utf7Decode(String s);

  /**
   * Encode to UTF7
   * @param s Input string
   * @return Recoded string
   */
  public static native String utf7Encode(String s);

  /**
   * Serialize message to binary
   * @return Output message buffer
   */
  public native byte [] serialize() throws IllegalArgumentException;

  public static Message unserialize(byte [] in)
          throws CharConversionException {
    // Same as parse(buf), with the ISO-8859-1 default.
    return parse(in, "ISO-8859-1");
  }

  /**
   * Send email to a SMTP server
   * @param smtpserver SMTP server host (I.E. "smtp.example:25")
   * @param connectTimeout
   * @param readTimeout
   * @param writeTimeout
   */
  public native void sendMail(String smtpserver, int connectTimeout, int readTimeout, int writeTimeout)
          throws IllegalArgumentException, IOException;
  /** Send mail with default timeouts (120) */
  public void sendMail(String smtpserver) throws IllegalArgumentException, IOException {
    // Uses 120 for the connect, read and write timeouts alike.
    sendMail(smtpserver, 120, 120, 120);
  }


  static {
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.mime"));
  }
}
