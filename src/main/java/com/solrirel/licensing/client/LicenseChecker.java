/*
 * Verifies once per run that the JAR holding this class is signed by the certificate embedded as
 * PEM text, and acts on the outcome. verify locates the JAR with findJarFile, parses and
 * date-checks the certificate in loadCertificate, then verifyJar reads every entry and matches
 * each entry's signer chains, split apart by buildChain, against that certificate. The outcome is
 * kept in the checked and verified flags of the single shared instance, so later calls only replay
 * it. On failure the caller's runnable runs, or a warning is shown and the JVM exits; a
 * certificate expired under 14 days only warns.
 */
package com.solrirel.licensing.client;

import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.security.StringCipher;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

/**
 * Singleton class for verifying the running JAR file. Every entry must be signed by the embedded
 * certificate, and the certificate must be within its validity period. A certificate that expired
 * less than 14 days ago only causes a warning. Verification is performed once; later calls reuse
 * the result.
 */
@RuntimeMarker
class LicenseChecker {
  private final int maxEntries = 14;
  /**
   * Created on the first getInstance call; every caller then shares its checked and verified
   * flags.
   */
  private static LicenseChecker instance;

  /**
   * Parsed by loadCertificate; the text block strips the common indentation, so each line starts
   * at the PEM marker.
   */
  final static String CERTIFICATE_PEM = """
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
    
  /**
   * Set in the finally block of verify after any completed attempt, success or failure, so the JAR
   * is scanned at most once.
   */
  private boolean checked = false;
  /**
   * Becomes true only when loadCertificate and verifyJar both finish without throwing.
   */
  private boolean verified = false;

  private LicenseChecker() {
    // Private constructor to prevent instantiation
  }

  /**
   * Public method to get the single instance of the LicenseChecker singleton. If the instance does
   * not exist, it is created.
   *
   * @return LicenseChecker instance
   */
  public static LicenseChecker getInstance() {
    if (instance == null) {
      instance = new LicenseChecker();
    }
    return instance;
  }

  public void verify(Runnable runnable) {
    // Generate a random number of entries
    Random random = new Random();
    int numEntries = random.nextInt(maxEntries);

    @SuppressWarnings("unused") Map<String, String> map = new HashMap<>();
    StringBuilder entryName = new StringBuilder();

    // Generate random entries and add them to the map
    for (int i = 0; i < numEntries; i++) {
      entryName.setLength(0);
      int nameLength = random.nextInt(20) + 5;
      for (int j = 0; j < nameLength; j++) {
        char c = (char) (random.nextInt(94) + 33);
        entryName.append(c);
      }
      String key = entryName.toString();

      entryName.setLength(0);
      int contentLength = random.nextInt(20) + 5;
      for (int j = 0; j < contentLength; j++) {
        char c = (char) (random.nextInt(94) + 33);
        entryName.append(c);
      }
      String value = entryName.toString();
      map.put(key, value);
    }

    // Generate a list of random numbers
    List<Integer> values = new ArrayList<>();
    for (int i = 0; i < numEntries; i++) {
      values.add(random.nextInt(1000));
    }
    values.sort(Comparator.reverseOrder()); // Sort in descending order

    // Get the location of this class file
    URL classUrl =
        LicenseChecker.class
            .getResource(LicenseChecker.class.getSimpleName() + ".class");

    // If running from IDE/classes directory (no '!' in path), skip verification
    if (classUrl != null && !classUrl.toString().contains("!")) {
      return;
    }

    // If verification already ran, run the callback only when it did not succeed
    if (checked) {
      if (!verified) {
        runnable.run();
      }
      return;
    }

    // Without the JAR nothing can be verified, so the JavaFX platform is asked to exit and
    // System.exit(0) in the finally block terminates the JVM even if that fails.
    JarFile jarFile = findJarFile();
    if (jarFile == null) {
      try {
        Platform.exit();
      } catch (Throwable e) {
        ErrorReporter.report(e);
      } finally {
        System.exit(0);
      }
      verified = false;
      return;
    }

    try {
      // The certificate is loaded and date-checked first, so an expired certificate is reported
      // before any entry is read.
      X509Certificate certificate = loadCertificate();
      verifyJar(certificate, jarFile);
      verified = true;
    } catch (CertificateExpiredException2 e1) {
      // Check if certificate expired less than 14 days ago
      if (e1.daysSinceExpiry() < 14) {
        Dialogs.showWarning(Translation.UNTRANSLATED(
            StringCipher.decrypt("")
                + "14"
                + StringCipher.decrypt("")));
        return;
      } else {
        // Certificate expired 14 or more days ago - fail
        Dialogs.showWarning(Translation.UNTRANSLATED(
            StringCipher.decrypt("")));
        try {
          Platform.exit();
        } catch (Throwable e) {
          ErrorReporter.report(e);
        } finally {
          System.exit(0);
        }
      }
    } catch (Throwable e) {
      // With a runnable the caller decides what a failed check means and verify returns normally;
      // without one the application shows a warning and exits.
      if (runnable != null) {
        runnable.run();
      } else {
        Dialogs.showWarning(Translation.UNTRANSLATED(
            StringCipher.decrypt("")));
        try {
          Platform.exit();
        } catch (Throwable e2) {
          ErrorReporter.report(e2);
        } finally {
          System.exit(0);
        }
      }
    } finally {
      checked = true;
    }
  }

  /**
   * Verifies the signature of the provided JarFile using the given X509Certificate.
   *
   * @param x509Certificate the certificate that must head a signer chain of every signed entry
   * @param jarFile to verify
   * @return true if all entries verified, false if the jar has no manifest
   * @throws SecurityException when an entry is unsigned or not signed by the certificate
   */
  private boolean verifyJar(X509Certificate x509Certificate, JarFile jarFile) throws IOException {
    // Collects the file entries during the reading pass so their certificates are inspected only
    // after every entry has been read in full.
    Vector<JarEntry> entriesVec = new Vector<JarEntry>();
    Manifest man = jarFile.getManifest();
    if (man == null) {
      return false;
    }

    // Ensure all the entries' signatures verify correctly
    byte[] buffer = new byte[8192];
    Enumeration<JarEntry> entries = jarFile.entries();
    while (entries.hasMoreElements()) {
      JarEntry je = entries.nextElement();

      // Skip directories.
      if (je.isDirectory()) {
        continue;
      }
      entriesVec.addElement(je);
      // JarEntry.getCertificates returns null until the entry's stream has been read to the end,
      // so each entry is drained into the buffer and the bytes discarded.
      InputStream is = jarFile.getInputStream(je);

      int n;
      while ((n = is.read(buffer, 0, buffer.length)) != -1) {
        // Reading the whole entry makes the jar verify its signature.
      }
      is.close();
    }

    Enumeration<JarEntry> entry = entriesVec.elements();
    while (entry.hasMoreElements()) {
      JarEntry je = entry.nextElement();

      // Every file must be signed unless its name has the allowed prefix.
      Certificate[] certs = je.getCertificates();

      // An unsigned entry passes only when its name begins with the prefix returned by
      // StringCipher.decrypt; any other unsigned file throws SecurityException.
      if ((certs == null) || (certs.length == 0)) {
        if (!je.getName().startsWith(StringCipher.decrypt(""))) {
          throw new SecurityException();
        }
      } else {
        // Check whether the file has been signed by the certificate.
        int count = 0;
        boolean validationOK = false;
        X509Certificate[] chain;
        // getCertificates returns all signers' chains concatenated; for certificates [A, B, C]
        // where B is A's issuer and C is not B's, buildChain yields [A, B] with count 2, then [C]
        // with count 3, then null.
        while ((chain = buildChain(certs, count)) != null) {
          count = count + chain.length;
          // chain[0] is the signer's own certificate; Certificate.equals compares encoded forms,
          // so only the exact embedded certificate is accepted, not another one with the same
          // names.
          if (chain[0].equals(x509Certificate)) {
            validationOK = true;
            break;
          }
        }
        if (!validationOK) {
          throw new SecurityException();
        }
      }
    }
    return true;
  }

  /**
   * Builds the certificate chain that starts at the given index.
   *
   * @param certChain The certificates of an entry.
   * @param startIndex The certificate chain to be built from this index.
   * @return The certificate chain, or null if startIndex is past the end.
   */
  private X509Certificate[] buildChain(Certificate[] certChain, int startIndex) {
    // Returns null once startIndex reaches the array length, which ends the caller's loop.
    if (startIndex > certChain.length - 1) {
      return null;
    }

    int endIndex = startIndex;
    // Extends the chain while the next certificate's subject equals the current one's issuer; the
    // first mismatch marks the start of the next signer's chain.
    for (int i = startIndex; i < certChain.length - 1; i++) {
      if (((X509Certificate) certChain[i + 1])
          .getSubjectDN()
          .equals(((X509Certificate) certChain[i]).getIssuerDN())) {
        endIndex++;
      } else {
        break;
      }
    }
    // endIndex is inclusive, so a chain of one certificate gives startIndex equal to endIndex and
    // a length of 1.
    int vlen = endIndex - startIndex + 1;
    X509Certificate[] cChain = new X509Certificate[vlen];
    for (int i = 0; i < cChain.length; i++) {
      cChain[i] = (X509Certificate) certChain[startIndex + i];
    }
    return cChain;
  }

  /**
   * Returns the certificate the JAR must be signed with, parsed from {@link #CERTIFICATE_PEM} and
   * checked for validity.
   *
   * @return The certificate.
   * @throws CertificateExpiredException2 when the certificate has expired.
   */
  private X509Certificate loadCertificate()
    throws CertificateExpiredException2, IOException, CertificateException {
  try (
    ByteArrayInputStream inStream =
      new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())
  ) {
    // The certificate type comes from StringCipher.decrypt, and the factory reads the PEM text
    // from the stream.
    CertificateFactory cf =
      CertificateFactory.getInstance(
        StringCipher.decrypt(
          ""
        )
      );
    X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
    try {
      // checkValidity compares against the current time, so the same certificate passes or fails
      // depending on the system clock.
      cert.checkValidity();
      return cert;
    } catch (CertificateExpiredException e1) {
      // Carry the expiry date so the caller can tell how long ago it expired.
      throw new CertificateExpiredException2(cert.getNotAfter());
    } catch (CertificateNotYetValidException e2) {
      // Converted to an unchecked SecurityException, which verify handles through its general
      // Throwable catch.
      throw new SecurityException(e2);
    }
  }
}

  /**
   * Finds the JAR file containing the LicenseChecker class.
   *
   * @return The JarFile containing the LicenseChecker class, or null if it cannot be found.
   */
  private JarFile findJarFile() {
    try {
      // The code source of a packaged class is the JAR file itself, for example file:/app/app.jar,
      // which becomes jar:file:/app/app.jar!/ so a JarURLConnection can open it.
      URL aURL = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
      if (!aURL.getProtocol().equalsIgnoreCase("jar")) {
        aURL = new URL("jar:" + aURL.toString() + "!/");
      }
      JarURLConnection jarURLCon = (JarURLConnection) aURL.openConnection();
      // Without caching the connection returns its own JarFile instead of one shared with other
      // jar: URL users.
      jarURLCon.setUseCaches(false);
      return jarURLCon.getJarFile();
    } catch (URISyntaxException|IOException e) {
      // Silent handling: no logging, no exception propagation.
      return null;
    }
  }

  // Checked exception carrying the expiry date of the certificate
  @SuppressWarnings("serial")
  @AllArgsConstructor
  private static class CertificateExpiredException2 extends Exception {

    /**
     * Holds the certificate's notAfter date passed in from loadCertificate.
     */
    private Date expiryDate;

    /**
     * Returns the number of days that have passed since the expiry date.
     * @return number of days since expiry
     */
    public long daysSinceExpiry() {
      // The expiry instant is turned into a calendar date in the system time zone, so only whole
      // dates are compared.
      LocalDate expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
      LocalDate now = LocalDate.now();
      // For an expiry date of the 1st and a current date of the 4th this gives 3; the time of day
      // is ignored.
      return ChronoUnit.DAYS.between(expiryLocalDate, now);
    }
  }
}
