package com.solrirel.U7pDh4gn4SwUebk.model;

import static com.solrirel.core.crypto.StringCipher.decode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

/**
 * Certificate check
 *
 *
 */
class LicenseVerifier {

  private static LicenseVerifier instance;
  private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + //
          "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + //
          "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + //
          "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + //
          "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + //
          "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + //
          "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + //
          "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + //
          "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + //
          "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + //
          "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + //
          "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + //
          "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + //
          "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + //
          "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + //
          "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + //
          "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + //
          "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + //
          "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + //
          "-----END CERTIFICATE-----\n";

  private boolean violationReported = false;

  private LicenseVerifier() {
  }

  /**
   * Singelton - Get instance
   * 
   * @return
   */
  public static LicenseVerifier getInstance() {
    if (instance == null) {
      instance = new LicenseVerifier();
    }
    return instance;
  }

  /**
   * Verify integrity
   */
  public void verifyIntegrity() {

    // Junkcode begin
    {
      Random random = new Random();

      int size = random.nextInt(100);
      Map<String, String> map = new HashMap<String, String>();
      StringBuilder sb = new StringBuilder();
      for (int k = 0; k < size; k++) {
        sb.setLength(0);
        int length = random.nextInt(20) + 5;
        for (int i = 0; i < length; i++) {
          sb.append((char) (33 + random.nextInt(94)));
        }
        String key = sb.toString();
        sb.setLength(0);
        length = random.nextInt(20) + 5;
        for (int i = 0; i < length; i++) {
          sb.append((char) (33 + random.nextInt(94)));
        }
        map.put(key, sb.toString());
      }
      List<Integer> list = new ArrayList<>();
      for (int i = 0; i < size; i++) {
        list.add(random.nextInt(1000));
      }

      list.sort(Comparator.reverseOrder());
    }
    // Junkcode end

    URL resource = JarSignatureVerifier.class
        .getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
    if (resource != null && !resource.toString().contains("!")) {
      return; // Not running from a jar file
    }

    if (violationReported) {
      return; // Only show one error message
    }

    JarFile jarFile = openJarFile();
    if (jarFile == null) {
      Platform.runLater(() -> {
        try {
          Dialogs.showWarning(Translation
              .UNTRANSLATED(decode("")));
          Platform.exit();
        } catch (Throwable ex) {
          ErrorReporter.report(ex);
        } finally {
          System.exit(0);
        }
      });
      violationReported = true;
      return;
    }

    X509Certificate certificate = loadCertificate();
    if (certificate == null) {
      Platform.runLater(() -> {
        try {
          Dialogs.showWarning(Translation
              .UNTRANSLATED(decode("")));
          Platform.exit();
        } catch (Throwable ex) {
          ErrorReporter.report(ex);
        } finally {
          System.exit(0);
        }
      });
      violationReported = true;
      return;
    }

    if (!verifyJarSignatures(certificate, jarFile)) {
      Platform.runLater(() -> {
        try {
          Dialogs.showWarning(Translation
              .UNTRANSLATED(decode("")));
          Platform.exit();
        } catch (Throwable ex) {
          ErrorReporter.report(ex);
        } finally {
          System.exit(0);
        }
      });
      violationReported = true;
      return;
    }
  }

  /**
   * Verify signature of jar file
   * 
   * @param certificate
   * @param jarFile
   * @return
   */
  private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) {
    try {

      Vector<JarEntry> signedEntries = new Vector<JarEntry>();

      // Check if manifest has been removed, in which case there are definitely no
      // signers
      if (jarFile.getManifest() == null) {
        return false;
      }

      // Read every entry completely so that its certificates become available
      byte[] buffer = new byte[8192];
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = (JarEntry) entries.nextElement();
        if (entry.isDirectory()) {
          continue;
        }

        signedEntries.addElement(entry);
        InputStream in = jarFile.getInputStream(entry);
        int bytesRead;
        while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
        }
        in.close();
      }

      // Unsigned entries are only allowed under the permitted name prefix;
      // signed entries need a chain starting with the expected certificate
      entries = signedEntries.elements();
      while (entries.hasMoreElements()) {
        JarEntry entry = (JarEntry) entries.nextElement();

        if (entry.getCertificates() == null || entry.getCertificates().length == 0) {
          if (!(entry.getName().startsWith(decode("")))) {
            return false;
          }
        } else {
          boolean ok = false;

          Certificate[] certs = entry.getCertificates();
          X509Certificate[] chain;

          for (int i = 0; (chain = buildCertificateChain(certs, i)) != null; i += chain.length) {
            if (chain[0].equals(certificate)) {
              ok = true;
              break;
            }
          }

          if (!ok) {
            return false;
          }
        }
      }
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Builds a certificate chain from the certs argument
   * beginning at index start. Each following certificate is
   * added as long as it issued the previous one.
   *
   * @param certs
   * @param start index to build chain from
   * @return the certificate chain, or null if start is past the end.
   */
  private X509Certificate[] buildCertificateChain(Certificate[] certs, int start) {
    if (start > certs.length - 1) {
      return null;
    }

    int i;
    for (i = start; i < certs.length - 1; i++) {
      // check whether the next cert issued the current one
      if (((X509Certificate) certs[i + 1]).getSubjectDN()
          .equals(((X509Certificate) certs[i]).getIssuerDN())) {
        // next cert belongs to the chain
      } else {
        break;
      }
    }

    X509Certificate[] chain = new X509Certificate[i - start + 1];
    for (int k = 0; k < chain.length; k++) {
      chain[k] = (X509Certificate) certs[start + k];
    }
    return chain;
  }

  /**
   * Load certificate
   * 
   * @return
   */
  private X509Certificate loadCertificate() {
    try (var bais = new ByteArrayInputStream(certificatePem.getBytes())) {
      X509Certificate certificate = (X509Certificate) CertificateFactory
          .getInstance(decode(""))
          .generateCertificate(bais);

      try {
        certificate.checkValidity();
      } catch (CertificateExpiredException e) {
        // An expired certificate is accepted
      } catch (CertificateNotYetValidException e) {
        throw new SecurityException(e);
      }

      return certificate;
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Open executing jar file
   * 
   * @return
   */
  private JarFile openJarFile() {
    try {
      URI location = LicenseVerifier.class
          .getProtectionDomain().getCodeSource().getLocation().toURI();
      URL url = location.toURL();

      if (!url.getProtocol().equalsIgnoreCase("jar")) {
        url = new URL("jar:" + url.toString() + "!/");
      }

      JarURLConnection connection = (JarURLConnection) url.openConnection();
      connection.setUseCaches(false);

      return connection.getJarFile();
    } catch (URISyntaxException | IOException e1) {
      return null;
    }
  }

}
