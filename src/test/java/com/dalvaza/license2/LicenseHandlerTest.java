/*
 * Writes licence files into a temporary folder and reads back the validity status that the handler
 * reports. One file carries a signature line and a host binding, and the other has only an expiry
 * and no signature.
 */
package com.dalvaza.license2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Licence files made here carry no valid signature: the handler must refuse them whatever they say. */
public class LicenseHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new handler is made for each call, so no status carries over from one case to the next.
     */
    private LicenseHandler.LicenseValidityStatus status(String content) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        LicenseHandler handler = new LicenseHandler();
        handler.setLicenseFilename(f.getPath());
        return handler.getLicenseValidityStatus();
    }

    @Test
    public void licenceForAnotherHostIsRefused() throws Exception {
        LicenseHandler.LicenseValidityStatus s = status("data: \"license.company\" \"ACME\"\n"
            + "data: \"license.nodelocking.hostid\" \"0badc0de\"\nsignature: QUJDRA==\n");
        // Both the licence and its host id are reported invalid, and the message comes from the
        // signature check.
        assertFalse(s.valid);
        assertFalse(s.hostIdValid);
        assertEquals("Bad signature: java.security.InvalidKeyException: not a PEM key", s.invalidityMessage);
    }

    @Test
    public void expiredUnsignedLicenceIsRefused() throws Exception {
        // With no signature line at all, the message reports the missing signature rather than the
        // expiry.
        LicenseHandler.LicenseValidityStatus s = status("data: \"license.expires\" \"2001/01/01\"\n");
        assertFalse(s.valid);
        assertEquals(null, s.company);
        assertEquals(true, s.invalidityMessage.startsWith("signature not found in license file"));
    }
}
