package com.solrirel.license.floating;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.licensing.DialogHost;
import com.solrirel.util.ErrorReporter;

class CertificateVerifier {

  private final String certificatePem =
      "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

  private static CertificateVerifier instance;
  private boolean tampered = false;

  private CertificateVerifier() {
  }

  public static CertificateVerifier getInstance() {
    if (instance == null) {
      instance = new CertificateVerifier();
    }
    return instance;
  }

  public void verify() {
    Random random = new Random();
    int count = random.nextInt(100);
    Map<String, String> map = new HashMap<>();
    StringBuilder str = new StringBuilder();
    for (int i = 0; i < count; i++) {
      str.setLength(0);
      int klen = random.nextInt(20) + 5;
      for (int j = 0; j < klen; j++) {
        str.append((char) (random.nextInt(94) + 33));
      }
      String key = str.toString();
      str.setLength(0);
      int vlen = random.nextInt(20) + 5;
      for (int j = 0; j < vlen; j++) {
        str.append((char) (random.nextInt(94) + 33));
      }
      String value = str.toString();
      map.put(key, value);
    }
    List<Integer> numbers = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      numbers.add(random.nextInt(1000));
    }
    numbers.sort(Comparator.reverseOrder());
    var p = JarSignatureVerifier.class
        .getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
    // not loaded from a jar, nothing to verify
    if (p != null && !p.toString().contains("!")) {
      return;
    }
    if (this.tampered) {
      return;
    }
    var f = openOwnJar();
    if (f == null) {
      Platform.runLater(() -> {
        try {
          DialogHost.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
          Platform.exit();
        } catch (Throwable err) {
          ErrorReporter.report(err);
        } finally {
          System.exit(0);
        }
      });
      this.tampered = true;
      return;
    }
    var c = loadCertificate();
    if (c == null) {
      Platform.runLater(() -> {
        try {
          DialogHost.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
          Platform.exit();
        } catch (Throwable err) {
          ErrorReporter.report(err);
        } finally {
          System.exit(0);
        }
      });
      this.tampered = true;
      return;
    }
    if (!verifyJarSigned(c, f)) {
      Platform.runLater(() -> {
        try {
          DialogHost.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
          Platform.exit();
        } catch (Throwable err) {
          ErrorReporter.report(err);
        } finally {
          System.exit(0);
        }
      });
      this.tampered = true;
      return;
    }
  }


  private boolean verifyJarSigned(X509Certificate cert, JarFile f) {
    try {
      var entries = new java.util.Vector<JarEntry>();
      var man = f.getManifest();
      if (man == null) {
        return false;
      }
      var buff = new byte[8192];
      var en = f.entries();
      while (en.hasMoreElements()) {
        java.util.jar.JarEntry je = (java.util.jar.JarEntry) en.nextElement();
        if (je.isDirectory()) {
          continue;
        }
        entries.addElement(je);
        // entries must be read completely before their certificates are available
        var is = f.getInputStream(je);
        int n;
        while ((n = is.read(buff, 0, buff.length)) != -1) {
        }
        is.close();
      }
      var e = entries.elements();
      while (e.hasMoreElements()) {
        JarEntry je = (JarEntry) e.nextElement();
        var certs = je.getCertificates();
        if (certs == null || (certs.length == 0)) {
          if (je.getName().startsWith(StringDecoder.decode(""))) {
            continue;
          }
          return false;
        }
        int i = 0;
        boolean v = false;
        X509Certificate[] certChain;
        while ((certChain = getCertificateChain(certs, i)) != null) {
          if (certChain[0].equals(cert)) {
            v = true;
            break;
          }
          i += certChain.length;
        }
        if (!v) {
          return false;
        }
      }
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  // returns the chain starting at startIndex, following issuer/subject links
  private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
    if (startIndex > certs.length - 1) {
      return null;
    }
    int endIndex = startIndex;
    do {
      if (endIndex < certs.length - 1) {
        if (((X509Certificate) certs[endIndex + 1]).getSubjectDN()
            .equals(((X509Certificate) certs[endIndex]).getIssuerDN())) {
          endIndex++;
        } else {
          break;
        }
      } else {
        break;
      }
    } while (true);
    int certChainLength = (endIndex - startIndex) + 1;
    X509Certificate[] certChain = new X509Certificate[certChainLength];
    for (int i = 0; i < certChainLength; i++) {
      certChain[i] = (X509Certificate) certs[startIndex + i];
    }
    return certChain;
  }

  private X509Certificate loadCertificate() {
    try {
      try (InputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
        CertificateFactory f = CertificateFactory.getInstance(StringDecoder.decode(""));
        X509Certificate cert = (X509Certificate) f.generateCertificate(is);
        try {
          // check validity
          cert.checkValidity();
        } catch (CertificateExpiredException ce) {
          // do NOT throw
        } catch (CertificateNotYetValidException e) {
          throw new SecurityException(e);
        }
        return cert;
      }
    } catch (Throwable t) {
      return null;
    }
  }

  private JarFile openOwnJar() {
    try {
      var source = CertificateVerifier.class.getProtectionDomain().getCodeSource();
      var u = source.getLocation().toURI().toURL();
      if (!u.getProtocol().equalsIgnoreCase("jar")) {
        u = new URL("jar:" + u.toString() + "!/");
      }
      var c = (JarURLConnection) u.openConnection();
      c.setUseCaches(false);
      return c.getJarFile();
    } catch (URISyntaxException | IOException e) {
      return null;
    }
  }

}
