/*
 * Parses a raw multipart MIME message, then serializes and reparses it. It also parses address
 * lists and header fields with encoded words and RFC 2231 parameters, and round-trips UTF-7.
 * Finally it sends a message to an aiosmtpd receiver, started with python3, that stores mail in a
 * maildir. assertParsed holds the expectations for the raw message, so the parsed message and the
 * round-tripped message are checked alike.
 */
package com.dalvaza.util.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class MessageTest {
  /**
   * The port that the local aiosmtpd receiver is started on and that sendMail targets.
   */
  private static final int SMTP_PORT = 11260;

  /**
   * Carries encoded words in the headers, a quoted-printable ISO-8859-1 text part and a base64
   * attachment whose filename uses the RFC 2231 charset form, separated by boundary XX.
   */
  private static final String RAW = "From: =?UTF-8?Q?Ren=C3=A9_Dupont?= <rene@example.org>\r\n"
      + "To: Alice <alice@example.org>\r\n"
      + "Subject: =?ISO-8859-1?Q?Caf=E9?= au lait\r\n"
      + "Date: Thu, 10 Dec 2026 12:00:00 +0100\r\n"
      + "Message-ID: <abc@example.org>\r\n"
      + "MIME-Version: 1.0\r\n"
      + "Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n"
      + "--XX\r\nContent-Type: text/plain; charset=iso-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
      + "d=E9j=E0 vu\r\n"
      + "--XX\r\nContent-Type: application/octet-stream; name=\"data.bin\"\r\n"
      + "Content-Disposition: attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.bin\r\n"
      + "Content-Transfer-Encoding: base64\r\n\r\nAAECAwQ=\r\n--XX--\r\n";

  private static void assertParsed(Message m) {
    assertEquals("René Dupont <rene@example.org>", m.from);
    assertEquals("Café au lait", m.subject);
    assertEquals(1796900400000L, m.date);
    assertEquals("abc@example.org", m.messageId);
    // The multipart/mixed container comes first in parts, followed by its two children in order.
    assertEquals(3, m.parts.length);
    assertEquals("mixed", ((MessageContainer) m.parts[0]).submime);
    TextPart text = (TextPart) m.parts[1];
    assertEquals("1.1", text.partnum);
    assertEquals("déjà vu", text.content);
    assertEquals(MessagePart.CTENCODING_QPRINTABLE, text.cte);
    BinaryPart attachment = (BinaryPart) m.parts[2];
    assertEquals("résumé.bin", attachment.filename);
    assertEquals("attachment", attachment.cdisp);
    assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, attachment.content);
  }

  @Test
  public void parsesAMultipartMessageAndSerializesItBack() throws Exception {
    // RAW is ASCII, so ISO-8859-1 turns each character into exactly one byte.
    Message m = Message.parse(RAW.getBytes(StandardCharsets.ISO_8859_1));
    assertParsed(m);
    assertTrue(m.headers, m.headers.contains("Message-ID: <abc@example.org>"));
    assertParsed(Message.unserialize(m.serialize()));
  }

  @Test
  public void parsesAddressListsAndHeaderFields() throws Exception {
    // The group team: ...; contributes its members but not its name, giving three addresses.
    Address[] list = Address.parseList("=?UTF-8?Q?Ren=C3=A9?= <rene@example.org>, team: bob@example.org, carol;");
    assertEquals(3, list.length);
    assertEquals("\"René\" <rene@example.org>", list[0].toString());
    assertEquals("bob@example.org", list[1].toString());
    assertEquals("carol", list[2].toString());
    assertTrue(Address.parse("no address here").invalid);

    // filename*0* carries a charset and a language and is percent-decoded, filename*1 is a quoted
    // plain piece, and the two are joined.
    HeaderField h = HeaderField.parse("Content-Disposition: attachment; filename*0*=iso-8859-1'fr'%E7a%20; "
        + "filename*1=\"c'est.txt\"");
    assertEquals("attachment", h.value);
    assertEquals("ça c'est.txt", h.getAttribute("filename"));
    // With false the value is not split at semicolons, so it keeps the rest of the line and has no
    // attributes.
    HeaderField s = HeaderField.parse("Subject: =?UTF-8?B?8J+YgCBoaQ==?= there; not=attribute", false);
    assertEquals("\ud83d\ude00 hi there; not=attribute", s.value);
    assertEquals(0, s.attributes.length);
    try {
      HeaderField.parse("Subject: x", true, "no-such-charset");
      fail();
    } catch (java.io.CharConversionException expected) {
    }
    assertEquals("Hi Mom -\u263a-!", Message.utf7Decode(Message.utf7Encode("Hi Mom -\u263a-!")));
  }

  @Test
  public void sendsToTheLocalSmtpServer() throws Exception {
    Path maildir = Files.createTempDirectory("maildir");
    Files.delete(maildir); // the receiver makes it, with its tmp/, new/ and cur/
    Process server = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + SMTP_PORT,
        "-c", "aiosmtpd.handlers.Mailbox", maildir.toString()).redirectErrorStream(true).start();
    try {
      waitForPort(SMTP_PORT);
      Message m = new Message();
      m.from = "René <rene@example.org>";
      m.to = "alice@example.org";
      m.bcc = "hidden@example.org";
      m.subject = "Hello \u263a";
      TextPart t = new TextPart();
      // A line that starts with a dot checks that SMTP dot-stuffing is undone on receipt; line
      // ends come back as CRLF and are normalized below.
      t.content = "first\n.dot line\n";
      m.parts = new MessagePart[] { t };
      m.sendMail("127.0.0.1:" + SMTP_PORT, 5, 5, 5);
      File[] received = maildir.resolve("new").toFile().listFiles();
      assertEquals(1, received.length);
      Message got = Message.parse(Files.readAllBytes(received[0].toPath()));
      assertEquals("Hello \u263a", got.subject);
      assertEquals("first\n.dot line\n", ((TextPart) got.parts[0]).content.replace("\r\n", "\n"));
      assertFalse(got.headers.contains("Bcc:"));
      // X-RcptTo lists the envelope recipients, so the Bcc address was delivered without appearing
      // in the headers.
      assertTrue(got.headers.contains("X-RcptTo: alice@example.org, hidden@example.org"));
    } finally {
      // Stopping the receiver here is what makes the last sendMail fail with IOException.
      server.destroy();
      server.waitFor();
      org.apache.commons.io.FileUtils.deleteDirectory(maildir.toFile());
    }
    try {
      new Message().sendMail("127.0.0.1:" + SMTP_PORT, 5, 5, 5);
      fail();
    } catch (IllegalArgumentException expected) { // no recipient
    }
    try {
      // This message has a To recipient, so the failure comes from the connection and not from the
      // recipient check.
      Message m = Message.parse(RAW.getBytes(StandardCharsets.ISO_8859_1));
      m.sendMail("127.0.0.1:" + SMTP_PORT, 5, 5, 5);
      fail();
    } catch (IOException expected) { // the server is gone
    }
  }

  /**
   * Polls the port every 100 ms, up to 100 times or about 10 seconds, until a connection succeeds.
   */
  private static void waitForPort(int port) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
    fail("the SMTP receiver did not start");
  }
}
