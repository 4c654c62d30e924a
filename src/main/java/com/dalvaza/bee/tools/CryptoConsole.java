/*
 * Adds two console commands that encrypt or decrypt a password string. Each call builds a new
 * ConfigCryptoHelper from the security directory and prints the result through the writer.
 */
package com.dalvaza.bee.tools;

import com.dalvaza.bee.ConfigCryptoHelper;
import com.dalvaza.console.ConsoleWriter;
import com.dalvaza.console.annotations.Autowired;
import com.dalvaza.console.annotations.Command;
import com.dalvaza.console.annotations.Console;
import com.dalvaza.console.annotations.EntryPoint;
import com.dalvaza.console.annotations.Module;
import com.dalvaza.console.annotations.Parameter;

@Console
@EntryPoint("cvadmin")
@Module("utils")
public class CryptoConsole {
    @Command(
            name = "encrypt-password",
            description = "Encrypt a password",
            safety = Command.Safety.Safe)
    public void encrypt(@Parameter(name = "password", description = "The password in base64", required = true) String password) throws Exception {
        // Because the helper is rebuilt on every call, no crypto state is kept between commands.
        // The argument is passed on exactly as typed.
        writer.out().println("Encrypted password: " + ConfigCryptoHelper.fromSecurityDir().encrypt(password));
    }

    @Command(
            name = "decrypt-password",
            description = "Decrypt an encrypted password",
            safety = Command.Safety.Safe)
    public void decrypt(@Parameter(name = "password", description = "The encrypted password", required = true) String password) throws Exception {
        writer.out().println("Password: " + ConfigCryptoHelper.fromSecurityDir().decrypt(password));
    }

    @Autowired public ConsoleWriter writer;
}
