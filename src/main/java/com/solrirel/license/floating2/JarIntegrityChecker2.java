package com.solrirel.license.floating2;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.text.StringDecoder.decode;
import static com.solrirel.license.dialog.WarningDialog.showWarning;
import static com.solrirel.logging.ErrorLogger.logError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

class JarIntegrityChecker2 {

  private static JarIntegrityChecker2 instance = null;

  private final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
      + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
      + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
      + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
      + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
      + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
      + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
      + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
      + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
      + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
      + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
      + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
      + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
      + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
      + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
      + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
      + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
      + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
      + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
      + "-----END CERTIFICATE-----\n";

  private boolean tamperDetected = false;

  private JarIntegrityChecker2() {

  }

  public static JarIntegrityChecker2 getInstance() {

    if (instance == null) {
      instance = new JarIntegrityChecker2();
    }

    return instance;
  }



  public void verifyIntegrity() {

    final var random = new Random();
    final int randomNumber = random.nextInt(100);

    final Map<String, String> randomMap = new HashMap<>();

    final StringBuilder sb = new StringBuilder();

    for (int i = 0; i < randomNumber; i++) {

      sb.setLength(0);

      final int length = random.nextInt(20) + 5;

      for (int j = 0; j < length; j++) {
        sb.append((char) (random.nextInt(94) + 33));
      }

      final String key = sb.toString();

      sb.setLength(0);

      final int length2 = random.nextInt(20) + 5;

      for (int j = 0; j < length2; j++) {
        sb.append((char) (random.nextInt(94) + 33));
      }

      final String value = sb.toString();
      randomMap.put(key, value);

    }

    final List<Integer> randomList = new ArrayList<>();

    for (int i = 0; i < randomNumber; i++) {
      randomList.add(random.nextInt(1000));
    }

    randomList.sort(Comparator.reverseOrder());

    final var resource = JarIntegrityChecker.class
        .getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
    if ((resource != null) && !resource.toString().contains("!")) {
      // not running from within a jar file
      return;
    }

    if (tamperDetected)
      return;

    final var jarFile = openOwnJarFile();
    if (jarFile == null) {
      Platform.runLater(() -> {
        try {
          showWarning(UNTRANSLATED(decode("")));
          Platform.exit();
        } catch (Throwable e) {
          logError(e);
          return;
        } finally {
          System.exit(0);
        }
      });
      tamperDetected = true;
      return;

    }

    final var expectedCertificate = loadExpectedCertificate();
    if (expectedCertificate == null) {
      Platform.runLater(() -> {
        try {
          showWarning(UNTRANSLATED(decode("")));
          Platform.exit();
        } catch (Throwable e) {
          logError(e);
          return;
        } finally {
          System.exit(0);
        }
      });
      tamperDetected = true;
      return;

    }

    if (!verifyJarSigners(expectedCertificate, jarFile)) {
      Platform.runLater(() -> {
        try {
          showWarning(UNTRANSLATED(decode("")));
          Platform.exit();
        } catch (Throwable e) {
          logError(e);
          return;
        } finally {
          System.exit(0);
        }
      });
      tamperDetected = true;

      return;
    }
  }

  private boolean verifyJarSigners(final X509Certificate expectedCertificate,
      final JarFile jarFile) {
    try {
      final var entriesVec = new Vector<JarEntry>();

      // A jar without a manifest cannot be signed
      final var m = jarFile.getManifest();
      if (m == null) {
        return false;
      }

      final var buffer = new byte[8192];
      final var entries = jarFile.entries(); // gives ALL entries in jar
      while (entries.hasMoreElements()) {
        final var je = entries.nextElement();
        // Skip directories.
        if (je.isDirectory()) {
          continue;
        }
        entriesVec.addElement(je);
        try (var is = jarFile.getInputStream(je)) { // to get the cert
          // background: [verifies that the entry's digest matches the signed
          // digest]
          while (is.read(buffer, 0, buffer.length) != -1) {
            // we just read. this will throw a SecurityException
            // if a signature/digest check fails.
          }
        }
      }

      // Certificates
      final var jarElements = entriesVec.iterator();
      while (jarElements.hasNext()) {
        final var jarEntry = jarElements.next();
        final var certs = jarEntry.getCertificates();
        if ((certs == null) || (certs.length == 0)) {
          if (!jarEntry.getName()
              .startsWith(decode(""))) {
            return false;
          }
        } else {
          var foundMatch = false;
          var chainIndex = 0;
          while (true) {
            final var certChain = getCertificateChain(certs, chainIndex);
            if (certChain == null) {
              break;
            }
            chainIndex += certChain.length;
            if (certChain[0].equals(expectedCertificate)) {
              foundMatch = true;
              break;
            }
          }
          if (!foundMatch) {
            return false;
          }
        }
      } // End of while (jarElements.hasNext()) {
    } catch (final Throwable e) {
      return false;
    }
    return true;
  }

  private X509Certificate[] getCertificateChain(final Certificate[] certificates,
      final int offset) {

    if (offset > (certificates.length - 1)) {
      return null;
    }

    int i;
    for (i = offset; i < (certificates.length - 1); i++) {
      if (!((X509Certificate) certificates[i + 1]).getSubjectDN()
          .equals(((X509Certificate) certificates[i]).getIssuerDN())) {
        break;
      }

    }
    final var certChain = new X509Certificate[i - offset + 1];
    for (var k = 0; k < certChain.length; k++) {
      certChain[k] = (X509Certificate) certificates[offset + k];
    }
    return certChain;

  }

  private X509Certificate loadExpectedCertificate() {
    try (var pemInputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
      final var certificateFactory = CertificateFactory
          .getInstance(decode(""));
      final var certificate = (X509Certificate) certificateFactory
          .generateCertificate(pemInputStream);
      try {
        certificate.checkValidity();
      } catch (final CertificateExpiredException certificateExpiredException) {
      } catch (final CertificateNotYetValidException certificateNotYetValidException) {
        throw new SecurityException(certificateNotYetValidException);
      }
      return certificate;
    } catch (final Throwable e) {
    }
    return null;
  }

  private JarFile openOwnJarFile() {

    try {
      final URL location = JarIntegrityChecker2.class.getProtectionDomain().getCodeSource()
          .getLocation();

      final var locationUri = location.toURI().toURL();

      final URL url = locationUri.getProtocol().equalsIgnoreCase("jar")
          ? locationUri
          : new URL("jar:" + locationUri.toString()
              + "!/");

      final JarURLConnection conn = (JarURLConnection) url.openConnection();

      conn.setUseCaches(false);

      return conn.getJarFile();

    } catch (URISyntaxException | IOException e) {
      return null;
    }
  }

}
