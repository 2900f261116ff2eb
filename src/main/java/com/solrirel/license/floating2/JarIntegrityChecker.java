/*
 * Checks once per process that the jar holding this class is signed with the embedded certificate
 * and has not been altered since signing. verify first decides from this class's resource URL
 * whether it runs from a jar at all. It then opens that jar, loads and date-checks the embedded
 * certificate, and lets verifyJarSignatures read every entry and match each signer chain to that
 * certificate. A certificate that expired fewer than 14 days ago only produces a warning; a later
 * expiry or a missing jar ends the process. The shared singleton's checkDone and verified flags
 * make later calls skip the scan.
 */
package com.solrirel.license.floating2;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.error.ErrorReporter;
import com.solrirel.licensing.DialogHost;

/**
 * JarIntegrityChecker class checks the integrity of manually signed Jar files. Works like a
 * singleton. It ensures, that Jar Files hasn't been modified after signing.
 */
@RuntimeMarker
class JarIntegrityChecker {

  /**
   * Created lazily by getInstance; its two flags carry the outcome of the first completed check to
   * every later caller.
   */
  private static JarIntegrityChecker instance;

  /**
   * Fourteen; besides bounding the random loop count, it is concatenated into the short-expiry
   * warning text between the two decoded fragments.
   */
  private final int entryLimit = 14; 

  /** The signer's certificate */
  static final String certificatePem ="-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

  /**
   * Set in the finally block of verify, so it becomes true once the try block is entered, whatever
   * its outcome.
   */
  private boolean checkDone = false;

  /**
   * True only when loading the certificate and scanning the jar both finished without throwing.
   */
  private boolean verified = false;

  private JarIntegrityChecker() {
    // Singleton
  }

  public static JarIntegrityChecker getInstance() {
    // The first call creates the instance; every later call returns that same object and therefore
    // the same flags.
    if (instance == null) instance = new JarIntegrityChecker();
    return instance;
  }

  /**
   * Verifies the integrity of the jar.
   *
   * @param onSuccess The runnable to execute when the verification could not be completed
   */
  public void verify(Runnable onSuccess) {

    Random random = new Random();

    int size = random.nextInt(entryLimit);
    Map<String, String> tempMap = new HashMap<>();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < size; i++) {
      sb.setLength(0); 
      int keyLength = random.nextInt(20) + 5;
      for (int j = 0; j < keyLength; j++) {
        sb.append((char) (random.nextInt(94) + 33)); // ASCII 33-126
      }
      String key = sb.toString();
      sb.setLength(0); 
      int valueLength = random.nextInt(20) + 5;
      for (int j = 0; j < valueLength; j++) {
        sb.append((char) (random.nextInt(94) + 33)); // ASCII 33-126
      }
      String value = sb.toString();
      tempMap.put(key, value);
    }
    // Decoy list of random numbers
    List<Integer> tempList = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      tempList.add(random.nextInt(1000)); 
    }
    tempList.sort(Comparator.reverseOrder());

    var checkClass = JarIntegrityChecker.class;
    String classRes = checkClass.getSimpleName();
    // Inside a jar this resolves to a URL like jar:file:/app/x.jar!/pkg/JarIntegrityChecker.class,
    // while a class directory gives a plain file: URL with no "!".
    URL classResAsURL = checkClass.getResource(classRes + ".class");

    // This return leaves checkDone false, so every call from outside a jar repeats this test and
    // never scans anything; a null URL falls through to the jar check.
    if (classResAsURL != null
        && !classResAsURL
            .toString()
            .contains("!")) { // Executed from IDE or development test or within a class package
                              // (not in jar)
      return;
    }

    // verification already done and if the verification failed, continue with success method
    if (checkDone) {
      // After a completed check, onSuccess runs again only when verified stayed false, for example
      // after the short-expiry warning or a failure handled by the Throwable branch.
      if (!verified) onSuccess.run();
      return;
    }

    // A null result means the code source could not be opened as a jar, and the process is
    // terminated below.
    JarFile jarFile = openJarFile();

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
      // The certificate is loaded before any entry is read, so an expired or unparsable
      // certificate is reported without scanning the jar.
      final X509Certificate cert = loadCertificate();

      verifyJarSignatures(cert, jarFile);
      verified = true;

    } catch (CertificateExpiryException ex1) {
       
        // Show warning if cert expired less than two weeks ago
        if(ex1.getDaysExpired() < 14){
    
            DialogHost.Dialogs.showWarning(
                Translation.UNTRANSLATED(
                    StringDecoder.decode(
                            "")
                        + entryLimit
                        + StringDecoder.decode("")));

        }
        // Show error and die after two weeks
        else{
            DialogHost.Dialogs.showWarning(
          Translation.UNTRANSLATED(
              StringDecoder.decode(
                      "")));
      
      try {
         Platform.exit();
      } catch (Throwable e) {
          ErrorReporter.report(e);
      } finally {
          System.exit(0);
      }
        }
      
     return;
    } catch (Throwable ex) {
      // Reached for SecurityException from a tampered or wrongly signed entry, for parse failures
      // and for I/O errors; a given callback replaces the warning-and-exit path.
      if (onSuccess != null) {
        onSuccess.run();
        return;
      }
      DialogHost.Dialogs.showWarning(
          Translation.UNTRANSLATED(
              StringDecoder.decode(
                      "")));
      
      try {
         Platform.exit();
      } catch (Throwable e) {
          ErrorReporter.report(e);
      } finally {
          System.exit(0);
      }
      
      return;
    } finally {
      // Runs on every return inside the try and catch blocks, so the jar is scanned at most once
      // per instance.
      checkDone = true;
    }
  }

  /**
   * Verifies the signature of each entry in the given JAR file by checking their certificate chains
   * against the provided certificate.
   *
   * @param cert the X.509 certificate to verify against
   * @param jarFile the JAR file to verify
   * @return true if all entries are verified successfully, false if the JAR has no manifest
   * @throws IOException if an I/O error occurs
   * @throws SecurityException if signature verification fails
   */
  private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile) throws IOException {
    Enumeration<JarEntry> entries;

    Vector<JarEntry> entriesVec = new Vector<>();

    // Check whether the JAR file has a manifest
    Manifest man = jarFile.getManifest();
    // Without a manifest the method returns before reading or checking any entry.
    if (man == null) return false;

    byte[] buffer = new byte[8192];

    // Read all entries.
    entries = jarFile.entries();
    while (entries.hasMoreElements()) {
      JarEntry je = entries.nextElement();

      // Skip directories.
      if (je.isDirectory()) continue;
      // Entries are kept so their certificates can be checked in a second pass, because
      // JarEntry.getCertificates only reports signers after the entry's stream has been read to
      // the end.
      entriesVec.addElement(je);

      // Read in each jar entry. A security
      // exception will be thrown if a signature/digest
      // check fails.
      InputStream is = jarFile.getInputStream(je);
      int n;
      // Reading each entry to end of stream makes JarFile compare its digest with the signed
      // manifest; a mismatch is thrown as SecurityException from read and reaches verify's
      // Throwable branch.
      while ((n = is.read(buffer, 0, buffer.length)) != -1) {}
      is.close();
    }

    // Make sure all jar entries are either signed or have the exempt name prefix
    Enumeration<JarEntry> e = entriesVec.elements();
    while (e.hasMoreElements()) {
      JarEntry je = e.nextElement();

      // Every file must be signed except
      // files with the exempt name prefix.
      Certificate[] certs = je.getCertificates();
      if ((certs == null) || (certs.length == 0)) {
        // Unsigned entries are accepted only when their name starts with the prefix produced by
        // StringDecoder; any other unsigned file fails the whole check.
        if (!je.getName().startsWith(StringDecoder.decode(""))) throw new SecurityException();
      } else {
        // Verify that the entry is signed by our certificate
        boolean signedAsExpected = false;
        X509Certificate[] chain;
        int startIndex = 0;
        // certs may hold several signers' chains back to back; each pass takes one chain and
        // compares its leaf with the embedded certificate. Example: for [A, CA1, B] where CA1
        // issued A, the chains are [A, CA1] then [B], then startIndex 3 ends the loop.
        while ((chain = getCertificateChain(certs, startIndex)) != null) {
          if (chain[0].equals(cert)) {
            // Success, found a trusted signature
            signedAsExpected = true;
            break;
          }
          startIndex += chain.length;
        }

        if (!signedAsExpected) throw new SecurityException();
      }
    }

    return true;
  }

  private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
    // Returns null once startIndex passes the last element, which is what stops the caller's loop.
    if (startIndex > certs.length - 1) return null;

    int endIndex =
        startIndex; // the certificate chain starts with 'startIndex'. Now find the end of chain
    // The chain grows while the next certificate's subject equals the current one's issuer; the
    // first mismatch marks the start of the next signer's chain.
    while (endIndex < certs.length - 1) {
      if (((X509Certificate) certs[endIndex + 1])
          .getSubjectDN()
          .equals(((X509Certificate) certs[endIndex]).getIssuerDN())) endIndex++;
      else break;
    }
    // 'endIndex' is now the index of the last certificate in the chain starting at
    // startIndex
    X509Certificate[] ret = new X509Certificate[endIndex - startIndex + 1];
    for (int i = 0; i < ret.length; i++) ret[i] = (X509Certificate) certs[startIndex + i];

    return ret;
  }

  /**
   * Loads and validates the X.509 certificate from the embedded PEM string.
   *
   * @return a valid {@link X509Certificate}
   * @throws CertificateExpiryException if the certificate is expired
   * @throws IOException if reading the certificate fails
   * @throws CertificateException if the certificate is invalid
   */
  private X509Certificate loadCertificate()
      throws CertificateExpiryException, IOException, CertificateException {
    // The PEM text is plain ASCII, so the platform default charset yields the same bytes here.
    try (var in = new ByteArrayInputStream(certificatePem.getBytes())) {
      var factory = CertificateFactory.getInstance(StringDecoder.decode(""));
      var cert =  (X509Certificate) factory.generateCertificate(in);

      try {
        // Validity is tested against the current system clock, so a changed clock changes which
        // branch verify takes.
        cert.checkValidity();
        return cert;
      } catch (CertificateExpiredException e) {
        // The expiry date is carried along so verify can tell a recent expiry from an old one.
        throw new CertificateExpiryException(cert.getNotAfter());
      } catch (CertificateNotYetValidException e) {
        // A not-yet-valid certificate is rethrown unchecked and handled by verify's general
        // Throwable branch.
        throw new SecurityException(e);
      }
    }
  }

  /**
   * Attempts to open a JAR file from the class's location.
   *
   * @return a valid {@link JarFile}, or null if an error occurs
   */
  private JarFile openJarFile() {
    // The location of the code this class was loaded from, either the jar itself or a class
    // directory.
    var classLoc =
        JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation();

    try {
      var url =
          classLoc.toURI().toURL(); // the location of the class file or JAR file (as an URL)
      URL jarUrl = null;
      // A file URL such as file:/opt/app/app.jar becomes jar:file:/opt/app/app.jar!/, which
      // openConnection turns into a JarURLConnection.
      if (url.getProtocol().equalsIgnoreCase("jar")) jarUrl = url;
      else jarUrl = new URL("jar:" + url.toString() + "!/");

      var jarConn = (JarURLConnection) jarUrl.openConnection();
      // Disabling caches makes getJarFile open a JarFile for this connection rather than reuse a
      // cached one.
      jarConn.setUseCaches(false);

      return jarConn.getJarFile();
    } catch (URISyntaxException | IOException e) {
      // Any URI or I/O failure returns null, and verify then exits the process.
      return null;
    }
  }

  /**
   * Lombok generates the constructor taking expiryDate that loadCertificate calls.
   */
  @AllArgsConstructor
  private static class CertificateExpiryException extends Exception {
    private static final long serialVersionUID = 1L;
    private Date expiryDate;


    /**
     * Counts whole calendar days from the expiry date, in the system time zone, to today; an
     * expiry on the 1st checked on the 10th gives 9.
     */
    public long getDaysExpired() {

        LocalDate expiryLocalDate = expiryDate
                .toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        LocalDate currentDate = LocalDate.now();

        // The result is negative when the expiry lies in the future, but instances are only
        // created for certificates that checkValidity reported as expired.
        long daysDifference = ChronoUnit.DAYS.between(expiryLocalDate, currentDate);

               
        return daysDifference;
    }

  }
}
