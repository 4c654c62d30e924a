/*
 * Loads a license file named by setLicenseFilename or the CVLICENSE environment variable into one
 * shared handler and reports its properties and validity. getLicense and getLicenseValidityStatus
 * both call reloadLicense, which re-parses the file only when its name or modification time has
 * changed. Each re-parse runs updateValidity, which matches this machine against the license's
 * host id list and keeps a grace-period start time in a signed install file under NGDATADIR. Load
 * errors are stored in licenseLoadException: getLicense rethrows them, while the status call
 * reports them. The server-related getters read lic as last loaded, so a load must have happened
 * first.
 */
package com.dalvaza.license2;

import com.dalvaza.util.system.HostId;
import com.dalvaza.xml.EPP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * The Handler class is the interface between the offline license details and the various licensed software components
 * 
 */
public class LicenseHandler {

  /**
   * Appended to the NGDATADIR environment value; the file at that path stores the cvid and
   * firstInvalid entries that updateValidity reads and writes.
   */
  public static final String SIGNED_FILE = "/gct/cvres.dat";

  public static final String PROP_COMPANY = "license.company";
  public static final String PROP_PROJECT = "license.project";
  public static final String PROP_CONTACT_NAME = "license.contact-name";
  public static final String PROP_CONTACT_MAIL = "license.contact-email";
  public static final String PROP_EXPIRES = "license.expires";
  public static final String PROP_ISSUED = "license.issued";
  public static final String PROP_HOSTID = "license.nodelocking.hostid";

  // use-license-server variable:
  // absence means that it is a client license
  // presence means that the license is server managed

  public static final String PROP_USE_LICENSE_SERVER = "license.nodelocking.use-license-server";
  public static final String PROP_LICENSE_SERVER_ID = "license.nodelocking.license-server-id";

  /**
   * Host id entries carrying these prefixes are tried only after a plain host id match fails, and
   * each kind is looked up only when at least one entry uses its prefix.
   */
  protected static final String LICENSE_PREFIX_OS = "os:";
  protected static final String LICENSE_PREFIX_AWS = "aws:";

  protected static final String URL_AWS_INSTANCE_ID = "http://169.254.169.254/2007-03-01/meta-data/instance-id";
  /**
   * Used for both the connect and the read timeout, so one failing fetch can hold updateValidity
   * for about twice this long.
   */
  protected static final int DEFAULT_TIMEOUT_MS = 3000;

  private static LicenseHandler _instance = null;

  /**
   * The method is synchronized so that two threads making the first call concurrently still share
   * a single handler.
   */
  public static synchronized LicenseHandler instance() {
    if (_instance == null) {
      _instance = new LicenseHandler();
    }
    return _instance;
  }

  public String getLicenseFilename() {
    return filename;
  }

  /**
   * The new name takes effect on the next reloadLicense, because it no longer equals
   * previousFilename.
   */
  public synchronized void setLicenseFilename(String filename) {
    this.filename = filename;
  }

  /**
   * Lets updateValidity skip the OS id lookup or the network fetch when no list entry needs it.
   */
  private boolean hasLicensePrefix(List<String> list, String prefix) {
    for (String id : list) {
      if (id.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Exact, case-sensitive comparison; an empty list never matches.
   */
  private boolean allowedLicense(List<String> list, String id) {
    for (String validHid : list) {
      if (id.equals(validHid)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the first line of the body is returned, which is null for an empty body. A failed
   * connection or error response surfaces as an IOException from getInputStream.
   */
  protected static String fetchUrl(String surl) throws IOException {
    URL url = new URL(surl);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    conn.setConnectTimeout(DEFAULT_TIMEOUT_MS);
    conn.setReadTimeout(DEFAULT_TIMEOUT_MS);
    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    try {
      return rd.readLine();
    } finally {
      rd.close();
    }
  }

  protected static String fetchAwsID() throws IOException {
    return fetchUrl(URL_AWS_INSTANCE_ID);
  }

  private void updateValidity() {

    List<String> licenses = getValidHostIds();
	
	// A null list means the license names no host ids, so any machine passes and no grace period
	// is tracked.
	if (licenses==null) {
		hostIdValid = true;
		hostIdInvalidSince=0;
		hostIdInvalidGraceAllowed = true;

    } else {

      if (allowedLicense(licenses, HostId.hostId())) {
        hostIdValid = true;
      }

      if (!hostIdValid && hasLicensePrefix(licenses, LICENSE_PREFIX_OS)) {
        String osid = HostId.osHostId();
        // An empty or missing OS id is skipped rather than matched as the bare prefix "os:".
        if ((osid == null) || (osid.length() == 0)) {
        } else {
          String idWithPrefix = LICENSE_PREFIX_OS + osid;
          if (allowedLicense(licenses, idWithPrefix)) {
            hostIdValid = true;
          }
        }
      }

      if (!hostIdValid && hasLicensePrefix(licenses, LICENSE_PREFIX_AWS)) {
        try {
          String awsid = fetchAwsID();
          String idWithPrefix = LICENSE_PREFIX_AWS + awsid;
          if (allowedLicense(licenses, idWithPrefix)) {
            hostIdValid = true;
          }
        } catch (IOException e) {
          // A failed fetch leaves the host id invalid, so control continues into the grace-period
          // handling below.
          logger.warn("Failed to get machine node id", e);
        }
      }

    }
    // On the first invalid check, the current time is saved as firstInvalid. Later checks keep
    // that value, so hostIdInvalidSince grows. Example: a stored 1,000,000 and a current time of
    // 1,600,000 give 600,000 ms. Every early return below disables the grace period instead.
    if (!hostIdValid) {
      hostIdInvalidGraceAllowed = true;
      // self-signed file
      try {
        SelfSignedFile ssf = new SelfSignedFile(System.getenv("NGDATADIR") + SIGNED_FILE);
        if (!ssf.exists()) {
          logger.warn("Install file not found, invalid host id grace period disabled");
          hostIdInvalidGraceAllowed = false;
          return;
        }
        try {
          ssf.read();
        } catch (Exception e) {
          logger.warn("Failed to read install file, invalid host id grace period disabled");
          hostIdInvalidGraceAllowed = false;
          return;
        }
        String readCvId = (String) ssf.getData().get("cvid");
        if (readCvId == null) {
          logger.warn("Failed to read install file, invalid host id grace period disabled");
          hostIdInvalidGraceAllowed = false;
          return;
        }
        // Trailing newlines are stripped before comparing, so an install file copied from another
        // installation with a different cvid disables the grace period.
        String myCvId = FileUtils.readFileToString(new File(System.getenv("NGDATADIR") + "/gct/cvid.txt"), "utf-8").replace("\n", "");
        if (myCvId.equals(readCvId)) {
          String readFirst = (String) ssf.getData().get("firstInvalid");
          long firstInvalid = 0;
          if (readFirst != null) {
            // A non-numeric value throws NumberFormatException, which lands in the outer catch and
            // disables the grace period.
            firstInvalid = Long.parseLong(readFirst);
          } else {
            firstInvalid = System.currentTimeMillis();
          }
          hostIdInvalidSince = System.currentTimeMillis() - firstInvalid;
          // The file is rewritten on every invalid check, even when firstInvalid was already
          // present.
          ssf.getData().put("firstInvalid", "" + firstInvalid);
          ssf.write();
          return;
        } else {
          logger.warn("ID does not match in install file, invalid host id grace period disabled");
          logger.warn("Expected " + myCvId + " got " + readCvId);
          hostIdInvalidGraceAllowed = false;
          return;
        }

      } catch (Exception e) {
        logger.warn("Failed to write install file, invalid host id grace period disabled");
        hostIdInvalidGraceAllowed = false;
        return;
      }
    } else {
      // valid host id: clear any recorded start of the grace period
      SelfSignedFile ssf = new SelfSignedFile(System.getenv("NGDATADIR") + SIGNED_FILE);
      // The file is written only when firstInvalid is present, so a valid machine with no recorded
      // grace period causes no write.
      if (ssf.exists()) {
        try {
          ssf.read();
          if (ssf.getData().containsKey("firstInvalid")) {
            ssf.getData().remove("firstInvalid");
            ssf.write();
            logger.info("Valid host id detected -> exit invalid host id grace period");
          }
        } catch (Exception e) {
          // A failure here is only logged, and hostIdInvalidGraceAllowed keeps its previous value.
          logger.warn("Failed to update install file, invalid host id grace period will be disabled: " + e);
        }
      }
    }
  }

  /** Reload license */
  public synchronized void reloadLicense() {
    try {
      // The environment is consulted only while no name is set; once filled in, the name stays
      // until setLicenseFilename changes it.
      if (this.filename == null) {
        filename = System.getenv("CVLICENSE");
      }
      if (filename == null) {
        throw new java.io.FileNotFoundException("License filename not configured");
      }
      File f = new File(filename);
      // File.lastModified returns 0 for a missing file, and a recorded time of 0 never counts as
      // unchanged, so a missing file is retried on every call.
      boolean stillTheSameFile = ((previousFilename != null) && (filename.equals(previousFilename)) && (previousModificationTime != 0) && (f
              .lastModified() == previousModificationTime));

      if (!stillTheSameFile) {
        // File changed
        lic = new License(f);

        // These values are recorded only after License construction succeeds, so a file that
        // failed to parse is parsed again next time.
        previousModificationTime = f.lastModified();
        previousFilename = filename;
        updateValidity();
      }
    } catch (Exception e) {
      // Clearing the remembered name and time forces a full reload on the next call.
      lic = null;
      previousModificationTime = 0L;
      previousFilename = null;
      licenseLoadException = e;
      logger.warn("Failed to load license", e);
    }
  }

  /**
   * Starts as true so the status reports a grace period as allowed until updateValidity decides
   * otherwise.
   */
  private boolean hostIdInvalidGraceAllowed = true;
  private boolean hostIdValid;
  private long hostIdInvalidSince = 0;

  protected String filename; // this variable is set either through setLicenseFilename(), or from CVLICENSE;
  protected License lic; // this is updated from the reloadLicense() call
  protected String previousFilename;
  protected long previousModificationTime;
  protected Throwable licenseLoadException;

  private static Logger logger = Logger.getLogger("license");

  /** Return whether a feature key is enabled */
  public boolean hasFeature(String key) {
    // Throws RuntimeException through getLicense when no license could be loaded.
    return getLicense().isBooleanPropTrue(key);
  }

  /** Return the decoded license information */
  public synchronized License getLicense() {
    // Each call checks the file's modification time, but re-parses it only if it changed.
    reloadLicense();
    if (lic == null) {
      throw new RuntimeException("Failed to load license", licenseLoadException);
    }
    return lic;
  }

  /** Contains interpreted details about a license file */
  public static class LicenseValidityStatus {

    public String company;
    public String project;
    public String contactName;
    public String contactMail;

    public boolean expired; // true if current date > expire date
    /**
     * Milliseconds past expiresOn; it stays 0 while the license has not expired.
     */
    public long expiredSince;
    public long expiresOn; // end of the last valid day

    public boolean expiredGraceAllowed;

    public boolean valid; // true if the license file was loaded correctly
    public String invalidityMessage;

    public boolean hostIdValid; // true if the current machine matches an allowed host id
    public boolean hostIdInvalidGraceAllowed; // whether the invalid host id grace period applies
    public long hostIdInvalidSince; // time elapsed since an invalid host id was first detected

    @Override
    public String toString() {
      return "company: " + company + " project  " + project + " expr " + expired + " expiresOn " + expiresOn;
    }
  }

  /**
   * Returns early with only valid and invalidityMessage set when no license is loaded. Otherwise
   * it copies the host id state left by the last updateValidity and adds expiry details.
   */
  public synchronized LicenseValidityStatus getLicenseValidityStatus() {

    reloadLicense();

    LicenseValidityStatus hid = new LicenseValidityStatus();
    hid.valid = (lic != null);
    // Copied before the validity check, so a failed load still carries its reason.
    if (licenseLoadException != null) {
      hid.invalidityMessage = licenseLoadException.getMessage();
    }
    if (!hid.valid) {
      return hid;
    }
    hid.company = lic.getFirstValue(PROP_COMPANY);
    hid.project = lic.getFirstValue(PROP_PROJECT);
    hid.contactName = lic.getFirstValue(PROP_CONTACT_NAME);
    hid.contactMail = lic.getFirstValue(PROP_CONTACT_MAIL);

    hid.hostIdValid = hostIdValid;
    hid.hostIdInvalidSince = hostIdInvalidSince;
    hid.hostIdInvalidGraceAllowed = hostIdInvalidGraceAllowed;

    String expiresDate = lic.getFirstValue(PROP_EXPIRES);
    if (expiresDate != null) {
      long now = System.currentTimeMillis();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
      // The date is parsed as midnight in the default time zone, and adding 86,400,000 ms moves
      // expiresOn to the start of the next day. Example: if now is 7,200,000 ms past that point,
      // expired is true and expiredSince is 7,200,000.
      Date d = sdf.parse(expiresDate, new ParsePosition(0));
      hid.expiresOn = d.getTime() + 86400000; // end of day
      hid.expired = now > hid.expiresOn;
      if (hid.expired) {
        hid.expiredSince = now - hid.expiresOn;
      }
    }
    return hid;
  }

  /** Return the valid hostIds. null means any. */
  protected List<String> getValidHostIds() {
    // Called from updateValidity right after lic is assigned, so lic is non-null there.
    return lic.getValues(PROP_HOSTID);
  }

  /**
   * Is this license server managed or not.
   */
  public boolean isLicenseServerManaged() {
    // Any value counts, whatever its content; only a missing property means a client license.
    return lic.getFirstValue(PROP_USE_LICENSE_SERVER) != null;
  }

  /** Returns the license-server-id to which this product should connect. */
  public String getLicenseServerId() {
    return lic.getFirstValue(PROP_LICENSE_SERVER_ID);
  }

  /** Reads the license server URL from the CVLICENSESERVER env variable */
  public String getLicenseServerUrl() {
    String var = System.getenv("CVLICENSESERVER");
    String id = getLicenseServerId();
    // An explicit CVLICENSESERVER value always wins. The built-in address is used only when the
    // server id is exactly "0" and the variable is unset.
    if ((id != null) && (id.equals("0")) && (var == null)) {
      var = "http://license.vendor.example"; // this is local lic mode
    }
    return var;
  }

  /**
   * Prints the status of the license named by CVLICENSE, rendered by EPP.dump, after setting up
   * basic log4j output.
   */
  public static void main(String[] args) {
    BasicConfigurator.configure();
    System.out.println(EPP.dump(instance().getLicenseValidityStatus()));
  }
}
