/*
 * Exposes Windows Installer product queries as static calls. queryProductState returns one of the
 * INSTALLSTATE codes for a product code, and getProductInfo reads one named property, using the
 * INSTALLPROPERTY strings as attribute names. The main method runs both over product codes given
 * on the command line and prints the results to standard error. The native library is loaded when
 * the class initializes.
 */
package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;

import java.io.IOException;

/**
 * All members are static, so the class is used without creating instances.
 */
public class MSI {
    /**
     * Values below zero report errors or transient states; zero and above describe how the product
     * or feature is present.
     */
    public final static int INSTALLSTATE_NOTUSED =     -7; // component disabled
    public final static int INSTALLSTATE_BADCONFIG =   -6; // configuration data corrupt
    public final static int INSTALLSTATE_INCOMPLETE =  -5; // installation suspended or in progress
    public final static int INSTALLSTATE_SOURCEABSENT =-4; // run from source, source is unavailable
    public final static int INSTALLSTATE_MOREDATA =    -3; // return buffer overflow
    public final static int INSTALLSTATE_INVALIDARG =  -2; // invalid function argument
    public final static int INSTALLSTATE_UNKNOWN =     -1; // unrecognized product or feature
    public final static int INSTALLSTATE_BROKEN =       0; // broken
    public final static int INSTALLSTATE_ADVERTISED =   1; // advertised feature
    /**
     * Shares value 1 with INSTALLSTATE_ADVERTISED, so a returned 1 cannot be told apart by
     * comparing against these constants alone.
     */
    public final static int INSTALLSTATE_REMOVED =      1; // component being removed (action state, not settable)
    public final static int INSTALLSTATE_ABSENT =       2; // uninstalled (or action state absent but clients remain)
    public final static int INSTALLSTATE_LOCAL =        3; // installed on local drive
    public final static int INSTALLSTATE_SOURCE =       4; // run from source, CD or net
    public final static int INSTALLSTATE_DEFAULT =      5; // use default, local or source

    /** Public properties. */
    public final static String INSTALLPROPERTY_PACKAGENAME       = "PackageName";
    /**
     * Each string is passed unchanged as the attribute argument of getProductInfo.
     */
    public final static String INSTALLPROPERTY_TRANSFORMS        = "Transforms";
    public final static String INSTALLPROPERTY_LANGUAGE          = "Language";
    public final static String INSTALLPROPERTY_PRODUCTNAME       = "ProductName";
    public final static String INSTALLPROPERTY_ASSIGNMENTTYPE    = "AssignmentType";
    public final static String INSTALLPROPERTY_INSTANCETYPE      = "InstanceType";
    public final static String INSTALLPROPERTY_AUTHORIZED_LUA_APP= "AuthorizedLUAApp";
    public final static String INSTALLPROPERTY_PACKAGECODE       = "PackageCode";
    public final static String INSTALLPROPERTY_VERSION           = "Version";
    public final static String INSTALLPROPERTY_PRODUCTICON       = "ProductIcon";
    public final static String INSTALLPROPERTY_INSTALLEDPRODUCTNAME=   "InstalledProductName";
    public final static String INSTALLPROPERTY_VERSIONSTRING     = "VersionString";
    public final static String INSTALLPROPERTY_HELPLINK          = "HelpLink";
    public final static String INSTALLPROPERTY_HELPTELEPHONE     = "HelpTelephone";
    public final static String INSTALLPROPERTY_INSTALLLOCATION   = "InstallLocation";
    public final static String INSTALLPROPERTY_INSTALLSOURCE     = "InstallSource";
    public final static String INSTALLPROPERTY_INSTALLDATE       = "InstallDate";
    public final static String INSTALLPROPERTY_PUBLISHER         = "Publisher";
    public final static String INSTALLPROPERTY_LOCALPACKAGE      = "LocalPackage";
    public final static String INSTALLPROPERTY_URLINFOABOUT      = "URLInfoAbout";
    public final static String INSTALLPROPERTY_URLUPDATEINFO     = "URLUpdateInfo";
    public final static String INSTALLPROPERTY_VERSIONMINOR      = "VersionMinor";
    public final static String INSTALLPROPERTY_VERSIONMAJOR      = "VersionMajor";
    public final static String INSTALLPROPERTY_PRODUCTID         = "ProductID";
    public final static String INSTALLPROPERTY_REGCOMPANY        = "RegCompany";
    public final static String INSTALLPROPERTY_REGOWNER          = "RegOwner";
    public final static String INSTALLPROPERTY_INSTALLEDLANGUAGE = "InstalledLanguage";
    public final static String INSTALLPROPERTY_UNINSTALLABLE     = "Uninstallable";
    public final static String INSTALLPROPERTY_PRODUCTSTATE      = "State";
    /**
     * Same string as INSTALLPROPERTY_PRODUCTSTATE, so both constants query one attribute name.
     */
    public final static String INSTALLPROPERTY_PATCHSTATE        = "State";
    public final static String INSTALLPROPERTY_PATCHTYPE         = "PatchType";
    public final static String INSTALLPROPERTY_LUAENABLED        = "LUAEnabled";
    public final static String INSTALLPROPERTY_DISPLAYNAME       = "DisplayName";
    public final static String INSTALLPROPERTY_MOREINFOURL       = "MoreInfoURL";
    public final static String INSTALLPROPERTY_LASTUSEDSOURCE    = "LastUsedSource";
    public final static String INSTALLPROPERTY_LASTUSEDTYPE      = "LastUsedType";
    public final static String INSTALLPROPERTY_MEDIAPACKAGEPATH  = "MediaPackagePath";
    public final static String INSTALLPROPERTY_DISKPROMPT        = "DiskPrompt";

    /** Query state of a given msi product. */
    public static native int queryProductState(String msiGUID);

    /** Get value of a given attribute.
     * @param msiGUID Product code.
     * @param attribute Name of attribute. */
    public static native String getProductInfo(String msiGUID, String attribute) throws IOException;

    static {
        // Loads the shared native library before queryProductState or getProductInfo can run.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
    }

    /** For testing. */
    public static void main(String[] args) throws IOException {
        // Each argument is taken as a product code; with no arguments nothing is printed.
        for (String guid: args) {
            int s = queryProductState(guid);
            // Only state 5 prints installed; a state of 3 or -1 prints not installed, with the raw
            // number shown in parentheses.
            System.err.println(guid + " : " + ((s == INSTALLSTATE_DEFAULT)? "installed": "not installed") + " (" + Integer.toString(s) + ")");
            // Properties are fetched only for state 5; an IOException from getProductInfo ends
            // main and skips the remaining codes.
            if (s == INSTALLSTATE_DEFAULT) {
                System.err.println("\tpackage: " + getProductInfo(guid, INSTALLPROPERTY_PACKAGENAME));
                System.err.println("\tproduct name: " + getProductInfo(guid, INSTALLPROPERTY_PRODUCTNAME));
                System.err.println("\tversion: " + getProductInfo(guid, INSTALLPROPERTY_VERSIONSTRING));
            }
        }
    }
}
