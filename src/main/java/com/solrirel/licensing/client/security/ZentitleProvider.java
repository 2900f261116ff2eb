package com.solrirel.licensing.client.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javafx.application.Platform;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.security.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

class ZentitleProvider {

  private static ZentitleProvider instance = null;

  private ZentitleProvider() {
  }

  public static ZentitleProvider getInstance() {
    if (instance == null) {
      instance = new ZentitleProvider();
    }
    return instance;
  }

  public void runIntegrityCheck() {

    // Random busy work; the results are discarded.
    Random random3 = new Random();
    int size2 = random3.nextInt(100);
    java.util.Map<String, String> map1 = new java.util.HashMap<String, String>();
    StringBuilder sb1 = new StringBuilder();
    for (int i1 = 0; i1 < size2; i1++) {
      sb1.setLength(0);
      int sl1 = random3.nextInt(20) + 5;
      for (int ci1 = 0; ci1 < sl1; ci1++)
        sb1.append((char) (random3.nextInt(94) + 33));
      String key1 = sb1.toString();

      sb1.setLength(0);
      int sl2 = random3.nextInt(20) + 5;
      for (int ci2 = 0; ci2 < sl2; ci2++)
        sb1.append((char) (random3.nextInt(94) + 33));
      String val1 = sb1.toString();

      map1.put(key1, val1);
    }
    java.util.List<Integer> nums1 = new java.util.ArrayList<Integer>();
    for (int i2 = 0; i2 < size2; i2++) {
      nums1.add(random3.nextInt(1000));
    }
    nums1.sort(Comparator.reverseOrder());

    // Skip the check when the class was loaded from outside a jar.
    URL url = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
    if (url == null || url.toString().contains("!")) {
    } else {
      return;
    }

    if (violationReported) {
      return;
    }

    JarFile jar = getSelfJarFile();
    if (jar == null) {
      Platform.runLater(() -> {
        try {
          Dialogs.showWarning(Translation.UNTRANSLATED((StringDecoder.decode(""))));
          Platform.exit();
        } catch (Throwable ignore) {
          ErrorReporter.report(ignore);
        } finally {
          System.exit(0);
        }
      });
      violationReported = true;
      return;
    }

    X509Certificate trustedSMLicenserVerCrt = loadCertificate();
    if (trustedSMLicenserVerCrt == null) {
      Platform.runLater(() -> {
        try {
          Dialogs.showWarning(Translation.UNTRANSLATED((StringDecoder.decode(""))));
          Platform.exit();
        } catch (Throwable ignore) {
          ErrorReporter.report(ignore);
        } finally {
          System.exit(0);
        }
      });
      violationReported = true;
      return;
    }

    if (!verifyJarSigners(trustedSMLicenserVerCrt, jar)) {
      Platform.runLater(() -> {
        try {
          Dialogs.showWarning(Translation.UNTRANSLATED((StringDecoder.decode(""))));
          Platform.exit();
        } catch (Throwable ignore) {
          ErrorReporter.report(ignore);
        } finally {
          System.exit(0);
        }
      });
      violationReported = true;
      return;
    }

  }

  private boolean verifyJarSigners(X509Certificate trustedSMLicenserVerCrt, JarFile jar) {
    try {

      Vector<JarEntry> entriesVec = new Vector<JarEntry>();

      Manifest man = jar.getManifest();
      if (man == null) {
        return false;
      }

      byte[] buffer = new byte[8192];
      java.util.Enumeration<java.util.jar.JarEntry> jes = jar.entries();

      while (jes.hasMoreElements()) {
        java.util.jar.JarEntry je = jes.nextElement();

        if (je.isDirectory())
          continue;

        // Add to entries vector
        entriesVec.addElement(je);

        // Read in each jar entry. A security exception
        // will be thrown if a signature/digest check fails.
        InputStream is = jar.getInputStream(je);
        int n;
        while ((n = is.read(buffer, 0, buffer.length)) != -1) {
        }
        is.close();
      }

      Enumeration<JarEntry> e = entriesVec.elements();
      while (e.hasMoreElements()) {
        JarEntry je = e.nextElement();

        java.security.cert.Certificate[] certs = je.getCertificates();

        if ((certs == null) || (certs.length == 0)) {
          // entry is not signed
          if (!je.getName().startsWith(StringDecoder.decode(""))) {
            return false;
          }
        } else {

          // examine whole chain

          boolean onlyOneTrusted = false;
          for (int i = 0; i < certs.length;) {
            X509Certificate[] cchain = getCertificateChain(certs, i);

            if (cchain == null) {
              break;
            }

            if (cchain[0].equals(trustedSMLicenserVerCrt)) {
              onlyOneTrusted = true;
              break;
            }

            i += cchain.length;
          }

          if (!onlyOneTrusted) {
            return false;
          }

        }
      }

    } catch (Throwable ex) {
      return false;
    }
    return true;
  }

  private X509Certificate[] getCertificateChain(java.security.cert.Certificate[] cchain, int startIndex) {
    if (startIndex > cchain.length - 1) {
      return null;
    }
    int endIndex = startIndex;
    int i = endIndex;

    // Keep going until the next certificate is not the
    // issuer of this certificate.
    while (i < cchain.length - 1) {
      if (((X509Certificate) cchain[i + 1]).getSubjectDN().equals(((X509Certificate) cchain[i]).getIssuerDN())) {
        endIndex++;
      } else {
        break;
      }
      i++;
    }

    // Construct and return the found certificate chain.
    int certChainSize = (endIndex - startIndex) + 1;
    X509Certificate[] ret = new X509Certificate[certChainSize];
    for (int j = 0; j < certChainSize; j++) {
      ret[j] = (X509Certificate) cchain[startIndex + j];
    }
    return ret;
  }

  private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n" + "";

  private X509Certificate loadCertificate() {
    try {
      try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())) {
        CertificateFactory cf = CertificateFactory.getInstance((StringDecoder.decode("")));
        X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

        try {
          cert.checkValidity();
        } catch (CertificateExpiredException ignore) {
          // an expired certificate is still accepted
        } catch (CertificateNotYetValidException ignore) {
          throw new SecurityException(ignore);
        }

        return cert;
      }
    } catch (Throwable e) {
      return null;
    }
  }

  private boolean violationReported = false;

  private JarFile getSelfJarFile() {
    try {

      URL location = ZentitleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

      if (!location.getProtocol().equalsIgnoreCase("jar")) {
        location = new URL("jar:" + location.toString() + "!/");
      }

      final JarURLConnection conn = (JarURLConnection) location.openConnection();
      conn.setUseCaches(false);

      return conn.getJarFile();

    } catch (URISyntaxException | IOException ignore) {
      return null;
    }
  }

}
