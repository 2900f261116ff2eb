package com.solrirel.O3sOAYLwfUS10mr.graph;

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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.text.common.StringDecoder;
import com.solrirel.licensing9.Translation;

import javafx.application.Platform;

/**
 * Singleton that checks the signature of the application jar.
 */
class ApplicationMain {

 // PEM-encoded X.509 certificate for code signing verification
 private final String certificatePem = """
         -----BEGIN CERTIFICATE-----
         MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV
         BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu
         a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx
         MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu
         b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq
         hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb
         xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z
         tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6
         yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj
         N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv
         bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw
         HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD
         ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF
         aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i
         pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4
         vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb
         OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl
         NYJ8EG11aR0u2aAH0H82eyLdfTQ=
         -----END CERTIFICATE-----
         """;

 private static ApplicationMain instance;


 private boolean integrityFailed = false;

 private ApplicationMain() {
 }

 public static ApplicationMain getInstance() {
  if (instance == null){
   instance = new ApplicationMain();
  }
  return instance;
 }

 /**
  * Checks the integrity of the application.
  */
 public void checkIntegrity() {
  final Random random = new Random();
  final int largeNumber = random.nextInt(100);
  final Map<String, String> unusedStringMap = new HashMap<>();
  String keyString = "";
  String valueString = "";
  StringBuilder stringBuilder = new StringBuilder();

  for (int i = 0; i < largeNumber; i++) {
   // Generate random key
   stringBuilder.setLength(0);
   final int keyLength = random.nextInt(20) + 5; // Minimum length of 5
   for (int j = 0; j < keyLength; j++) {
    char randomChar = (char) (random.nextInt(94) + 33); // ASCII printable characters
    stringBuilder.append(randomChar);
   }
   keyString = stringBuilder.toString();

   // Generate random value
   stringBuilder.setLength(0);
   final int valueLength = random.nextInt(20) + 5; // Minimum length of 5
   for (int j = 0; j < valueLength; j++) {
    char randomChar = (char) (random.nextInt(94) + 33); // ASCII printable characters
    stringBuilder.append(randomChar);
   }
   valueString = stringBuilder.toString();

   unusedStringMap.put(keyString, valueString);
  }

  final List<Integer> unusedList = new ArrayList<>();
  for (int i = 0; i < largeNumber; i++) {
   unusedList.add(random.nextInt(1_000));
  }
  unusedList.sort(Comparator.reverseOrder());

  // First, test if we run as executable jar. If not, skip the check.
  final URL url = Launcher.class.getResource(
   Launcher.class.getSimpleName() + ".class");
  if (url != null && !url.toString().contains("!")) {
   return;
  }

  if (this.integrityFailed) {
   return;
  }
  final JarFile jarFile = openApplicationJar();
  if (jarFile == null) {
   Platform.runLater(() -> {
    try {
     Dialogs.showWarning(Translation.UNTRANSLATED(
        StringDecoder.decode("")));
     Platform.exit();
    } catch (Throwable e) {
     ErrorReporter.report(e);
    } finally {
     System.exit(0);
    }
   });
   this.integrityFailed = true;
   return;
  }
  final X509Certificate cert = this.loadEmbeddedCertificate();
  if (cert == null) {
   Platform.runLater(() -> {
    try {
     Dialogs.showWarning(Translation.UNTRANSLATED(
        StringDecoder.decode("")));
     Platform.exit();
    } catch (Throwable e) {
     ErrorReporter.report(e);
    } finally {
     System.exit(0);
    }
   });
   this.integrityFailed = true;
   return;
  }
  if (!this.verifySignatures(cert, jarFile)) {
   Platform.runLater(() -> {
    try {
     Dialogs.showWarning(Translation.UNTRANSLATED(
        StringDecoder.decode("")));
     Platform.exit();
    } catch (Throwable e) {
     ErrorReporter.report(e);
    } finally {
     System.exit(0);
    }
   });
   this.integrityFailed = true;
  }
 }

 /**
  * Verify signatures.
  */
 private boolean verifySignatures(X509Certificate cert, JarFile jarFile) {
  try {
   final Vector<JarEntry> entriesVec = new Vector<>();

   // Ensure there is a manifest file
   final Manifest manifest = jarFile.getManifest();
   if (manifest == null) {
    return false;
   }

   // Ensure all the entries' signatures verify correctly
   final byte[] buffer = new byte[8192];
   final Enumeration<JarEntry> entries = jarFile.entries();

   while (entries.hasMoreElements()) {
    final JarEntry entry = entries.nextElement();

    // Skip over directories
    if (entry.isDirectory()) continue;

    entriesVec.addElement(entry);
    final InputStream is = jarFile.getInputStream(entry);

    // Read in each jar entry. A security exception will
    // be thrown if a signature/digest check fails.
    while ((is.read(buffer, 0, buffer.length)) != -1) {
    }

    is.close();
   }

   // Get the list of signer certificates
   final Enumeration<JarEntry> e = entriesVec.elements();

   while (e.hasMoreElements()) {
    final JarEntry entry = e.nextElement();

    // Every file must be signed, except for files under one allowed prefix
    final Certificate[] certs = entry.getCertificates();

    if (certs == null || certs.length == 0) {
     if (!entry.getName().startsWith(
        StringDecoder.decode(""))) {
      return false;
     }
    }
    else {
     // Check whether the file is signed by the expected
     // signer. The jar may be signed by multiple signers.
     // See if one of the signers is the embedded certificate.
     X509Certificate[] certChain;
     boolean verifySuccess = false;


     for (int idx = 0; (certChain = this.getCertificateChain(certs, idx)) != null;
          idx = idx + certChain.length) {
      // Check whether the cert chain starts with the trusted certificate
      if (certChain[0].equals(cert)) {
       verifySuccess = true;
       break;
      }
     }

     // If we didn't find any certs signed by the expected
     // signer, the check fails
     if (!verifySuccess) {
      return false;
     }
    }
   }
   return true;
  } catch (Throwable t) {
   return false;
  }
 }

 /**
  * Get the certificate chain from the given certificate array.
  */
 private X509Certificate[] getCertificateChain(final Certificate[] certs,
                                               final int startIdx) {
  if (startIdx > certs.length - 1) {
   return null;
  }

  int endIdx;

  for (endIdx = startIdx; endIdx < certs.length - 1; endIdx++) {
   // Check whether the certificate is signed by the next one in the chain
   if (!((X509Certificate)certs[endIdx + 1]).getSubjectDN().equals(
      ((X509Certificate)certs[endIdx]).getIssuerDN())) {
    break;
   }
  }

  final X509Certificate[] ret = new X509Certificate[endIdx - startIdx + 1];
  for(int i = 0; i < ret.length; i++) {
   ret[i] = (X509Certificate) certs[startIdx + i];
  }

  return ret;
 }

 /**
  * Load the embedded certificate containing the public key.
  */
 private X509Certificate loadEmbeddedCertificate() {
  try (final ByteArrayInputStream bais =
        new ByteArrayInputStream(certificatePem.getBytes())){

   final CertificateFactory certificateFactory = CertificateFactory.getInstance(
     StringDecoder.decode(""));
   final X509Certificate cert = (X509Certificate)
     certificateFactory.generateCertificate(bais);

   try {
    cert.checkValidity(); // Check validity period
   } catch (CertificateExpiredException ex) {
    // An expired certificate is still accepted.
   } catch (CertificateNotYetValidException ex2) {
    throw new SecurityException(ex2);
   }

   return cert;
  } catch (Throwable t) {
   return null;
  }
 }

 /**
  * Get the jar file containing this class.
  */
 private JarFile openApplicationJar() {
  try {
   URL url = ApplicationMain.class.getProtectionDomain().getCodeSource().
     getLocation().toURI().toURL();

   if (!url.getProtocol().equalsIgnoreCase("jar")) {
    url = new URL("jar:" + url.toString() + "!/");
   }

   final JarURLConnection conn = (JarURLConnection)url.openConnection();
   conn.setUseCaches(false);
   return conn.getJarFile();
  } catch (URISyntaxException | IOException e) {
   return null;
  }
 }
}
