/*
 * Prints the identity of the user named in the first argument, or of the current user when there
 * is none, followed by one "Member of" line per group, using UserACL lookups and ACInfo display
 * names.
 */
package com.dalvaza.ostools.example.groups;

import com.dalvaza.ostools.ACInfo;
import com.dalvaza.ostools.UserACL;

import java.io.IOException;
import java.util.NoSuchElementException;

public class Main {
    public static void main(String[] args) throws NoSuchElementException, IOException {
        String username = (args.length > 0) ? args[0] : null;

        // User/group information
        String ut = (username != null) ? UserACL.getUser(username) : UserACL.getCurrentUser() ;
        String[] gt = (username != null) ? UserACL.getGroups(username) : UserACL.getCurrentGroups() ;
        System.out.println("User:\t\t" + ACInfo.getFullDisplayName(ut));
        for(String g : gt)
            System.out.println("Member of:\t" + ACInfo.getFullDisplayName(g));
    }
}
