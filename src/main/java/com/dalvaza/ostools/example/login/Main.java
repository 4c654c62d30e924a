/*
 * Checks a login given on the command line and prints the identity tokens it returns, or a usage
 * line when no login is given.
 */
package com.dalvaza.ostools.example.login;

import com.dalvaza.ostools.ACInfo;
import com.dalvaza.ostools.UserACL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Main {
    public static void main(String[] args) throws IOException {
        // With a single argument the password is read as one line from standard input; the domain
        // stays null unless a third argument is given.
        if(args.length >= 1) {
            // Login
            String[] tokens = UserACL.checkLogin(
                    args[0],
                    (args.length >= 2) ? args[1] : (new BufferedReader(new InputStreamReader(System.in))).readLine(),
                    (args.length >= 3) ? args[2] : null);
            System.out.println("Login successful");
            for(String s : tokens)
                System.out.println("Token: " + ACInfo.getFullDisplayName(s));
        } else {
            System.err.println("Usage: .. <username> [<password> [<domain>]]");
        }
    }

}
