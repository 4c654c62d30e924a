/*
 * Imports an X.509 certificate into a JKS truststore under the directory named by NGDATADIR. The
 * certificate file is first probed with the openssl command-line tool, which must accept it as DER
 * or PEM. The keystore is then loaded with the given password, gets the certificate under the
 * alias, and is written back to the same path. Every message goes through the writer field, which
 * must be set before a command runs.
 */
package com.dalvaza.bee.tools;

import com.dalvaza.console.ConsoleWriter;
import com.dalvaza.console.annotations.Autowired;
import com.dalvaza.console.annotations.Command;
import com.dalvaza.console.annotations.Console;
import com.dalvaza.console.annotations.EntryPoint;
import com.dalvaza.console.annotations.Module;
import com.dalvaza.console.annotations.Parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

@Console
@EntryPoint("cvadmin")
@Module("utils")
public class CertificateConsole {

  @Command(
      name = "import-certificate",
      description =
          "Add an existing certificate to the truststore of every product instance.\n"
              + "Certificate can either be in DER or PEM format.",
      safety = Command.Safety.Safe)
  public void importCertificate(
      @Parameter(
              name = "cert-file",
              description = "Public cert file in DER or PEM format.",
              required = true)
          String certFilePath,
      @Parameter(
              name = "alias",
              description = "The alias under which the certificate has to be stored.",
              required = false,
              defaultValue = "jetty")
          String alias,
      @Parameter(
              name = "password",
              description = "The keystore password.",
              required = false,
              defaultValue = "dalvaza")
          String password)
      throws Exception {

    // The format check runs first, so a file openssl cannot parse stops the command before the
    // keystore is opened or rewritten.
    if (!checkFormat(certFilePath)) {
      writer.err().println("An error occurred, certificate not imported.");
      return;
    }

    KeyStore keystore = KeyStore.getInstance("JKS");
    String datadir = System.getenv("NGDATADIR");
    // For example, NGDATADIR=/data gives /data/security/trusted.servers.ks, the same path that is
    // read here and overwritten below.
    String ks = datadir + File.separator + "security" + File.separator + "trusted.servers.ks";

    try (FileInputStream is = new FileInputStream(ks)) {
      // A wrong password makes load throw, so the method exits before anything is written.
      keystore.load(is, password.toCharArray());
    }

    X509Certificate cert = null;
    try (InputStream inStream = new FileInputStream(certFilePath)) {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      cert = (X509Certificate) cf.generateCertificate(inStream);
      // KeyStore replaces an existing trusted-certificate entry with the same alias.
      keystore.setCertificateEntry(alias, cert);
    }

    // Opening the output stream truncates the file, so this step happens only after the
    // certificate has parsed and been added.
    try (FileOutputStream fos = new FileOutputStream(ks)) {
      keystore.store(fos, password.toCharArray());
    }
    writer.out().println("Certificate successfully imported.");
  }

  private boolean checkFormat(String file) {
    writer.out().println("Checking cert file format.");
    try {
      Runtime rt = Runtime.getRuntime();

      // The file path is passed as a single argument so that it is never split or reinterpreted
      Process prDER = rt.exec(new String[] {"openssl", "x509", "-in", file, "-text", "-inform", "DER"});
      // waitFor blocks until openssl exits, and exit code 0 means it parsed the file in the given
      // form.
      int exitVal = prDER.waitFor();

      // PEM is tried only when the DER parse fails, so a file that parses as DER is reported as
      // DER.
      if (exitVal != 0) {
        Process prPEM = rt.exec(new String[] {"openssl", "x509", "-in", file, "-text", "-inform", "PEM"});
        int exitValPEM = prPEM.waitFor();
        if (exitValPEM != 0) {
          writer
              .err()
              .println(
                  "Error : your cert file is not in the format DER not PEM. Please change it and retry.");
          return false;
        } else {
          writer.out().println("Cert file format detected : PEM");
        }
      } else {
        writer.out().println("Cert file format detected : DER");
      }

      return true;
    } catch (IOException e) {
      writer.err().println("Error on command execution.");
      writer.err().println(Arrays.toString(e.getStackTrace()));
      return false;
    } catch (InterruptedException e) {
      writer.err().println("Command execution interrupted.");
      writer.err().println(Arrays.toString(e.getStackTrace()));
      return false;
    }
  }

  @Autowired public ConsoleWriter writer;
}
