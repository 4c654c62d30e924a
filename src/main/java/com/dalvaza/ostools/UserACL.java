/*
 * Looks up user and group identities through native methods, loaded from a library in the static
 * initializer, and checks logins by handing them to the Windows or Unix helper for the running
 * platform. Identities come back as strings that ACInfo.getFullDisplayName turns into readable
 * names. The combined lookups put the user at index 0 and the groups after it, using
 * mergeUserAndGroups. main prints identity information when given zero or one argument and tries a
 * login when given more.
 */
package com.dalvaza.ostools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

public class UserACL {
    static { System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools")); }

    // Low-level functions
    public static native String getUser(String username) throws NoSuchElementException;
    public static native String[] getGroups(String username) throws NoSuchElementException, IOException;

    /**
     * Calls getUser before getGroups, so a lookup failure in either is thrown before any array is
     * built.
     */
    public static String[] getUserAndGroups(String username) throws NoSuchElementException, IOException {
        return mergeUserAndGroups(getUser(username), getGroups(username));
    }

    public static native String getGroupByName(String name) throws NoSuchElementException;
    public static native String getCurrentUser() throws IOException;
    public static native String[] getCurrentGroups() throws IOException;

    public static String[] getCurrentUserAndGroups() throws IOException {
        return mergeUserAndGroups(getCurrentUser(), getCurrentGroups());
    }

    public static native String[] getLocalUserNames() throws IOException;
    public static native String[] getLocalGroupNames() throws IOException;

    // High-level functions
    public static String[] checkLogin(String login, String password, String domain) throws IOException {
        // On Windows a login in the form "ab\cd" overrides the domain argument: the domain becomes
        // "ab" and the login becomes "cd". Without a backslash, the domain passed in is used as
        // is.
        if(com.dalvaza.util.RuntimeUtils.isWindows()) {
            int apos = login.indexOf('\\');
            if(apos != -1) {
                domain = login.substring(0, apos);
                login = login.substring(apos + 1);
            }
            return com.dalvaza.ostools.windows.Windows.checkLogin(login, password, domain);
        } else {
            return com.dalvaza.ostools.unix.Unix.checkLogin(login, password, domain);
        }
    }

    /**
     * The service argument only reaches the Unix helper. On Windows it is dropped, and no
     * backslash splitting is done in this overload.
     */
    public static String[] checkLogin(String login, String password, String domain, String service) throws IOException {
        if(com.dalvaza.util.RuntimeUtils.isWindows()) {
            return com.dalvaza.ostools.windows.Windows.checkLogin(login, password, domain);
        } else {
            return com.dalvaza.ostools.unix.Unix.checkLogin(login, password, domain, service);
        }
    }

    /**
     * Passes a null domain, leaving the choice of domain to the platform helper.
     */
    public static String[] checkLogin(String login, String password) throws IOException {
        return checkLogin(login, password, null);
    }

    public static native boolean isCurrentUserAdmin();

    /**
     * Returns the first local user whose identity string marks it as an administrator, or null
     * when none matches or the list is empty.
     */
    public static String getLocalUserAdmin() throws IOException {
        String[] users = getLocalUserNames();
        for(String user : users) {
            String token = getUser(user);
            // The prefix test ignores case because of toLowerCase, but the "-500" suffix must
            // match exactly; "user:0" is compared ignoring case.
            if((token.toLowerCase().startsWith("s-1-5-21-") && token.endsWith("-500")) // Windows built-in administrator account
                    ||
               (token.equalsIgnoreCase("user:0"))) // Unix UID zero
                return user;
        }
        return null;
    }

    // Local functions
    protected static String[] mergeUserAndGroups(String user, String[] groups) {
        // With an empty groups array the result has length 1 and holds only the user.
        String[] ug = new String[groups.length + 1];
        ug[0] = user;
        int i = 1;
        for(String g : groups)
            ug[i++] = g;
        return ug;
    }

    public static void main(String[] args) throws NoSuchElementException, IOException {
        // With no arguments the current user is shown. With one argument that user is looked up.
        // With two or more, args[0] is the login, args[1] the password and args[2], if present,
        // the domain.
        if(args.length <= 1) {
            String username = (args.length > 0) ? args[0] : null;
            
            // User/group information
            String ut = (username != null) ? getUser(username) : getCurrentUser();
            String[] gt = (username != null) ? getGroups(username) : getCurrentGroups();
            System.out.println("User:\t\t" + ACInfo.getFullDisplayName(ut));
            for(String g : gt)
                System.out.println("Member of:\t" + ACInfo.getFullDisplayName(g));
        } else {
            // Login
            String[] tokens = UserACL.checkLogin(
                    args[0],
                    (args.length >= 2) ? args[1] : (new BufferedReader(new InputStreamReader(System.in))).readLine(),
                    (args.length >= 3) ? args[2] : null);
            // Reached only when checkLogin returns without throwing.
            System.out.println("Login successful");
            for(String s : tokens)
                System.out.println("Token: " + ACInfo.getFullDisplayName(s));
        }
    }
}
