package com.dalvaza.console;

import com.dalvaza.bee.tools.CertificateConsole;
import com.dalvaza.bee.tools.CryptoConsole;
import com.dalvaza.license2.tools.LicenseConsole;

/** The cvadmin program: {@code cvadmin <module> <command> [--<parameter> <value>]...}, or {@code help}. */
public class Cvadmin {
    public static void main(String[] args) throws Exception {
        // run's result becomes the exit status: 0 when the command ran, 1 on a bad call or a
        // failed command.
        System.exit(new StandaloneConsoleExecutor(CertificateConsole.class, CryptoConsole.class,
                LicenseConsole.class).run(args));
    }
}
