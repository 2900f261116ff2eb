/*
 * Decides once per run whether the application may keep running, by checking that the JAR it was
 * loaded from is signed with the certificate embedded here. checkLicense finds the running JAR,
 * loads and date-checks the embedded certificate, then has verifyJarSignatures read every entry
 * and match each entry's signer chains against that certificate. An expired certificate within the
 * grace period only produces a warning. Any other failure runs the caller's runnable or shows a
 * warning and quits. The shared singleton fields record whether a check already happened, so later
 * calls skip the work.
 */
package com.solrirel.licensing.base.crypto.integrity;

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

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.base.crypto.StringDecoder;

@RuntimeMarker
class ApplicationEntry {
  /**
   * Created lazily by getInstance and shared by all callers, so checked and verified persist
   * across calls.
   */
  private static ApplicationEntry instance;
  /**
   * Days after the certificate's end date during which only a warning is shown. For example, 13
   * days expired gives a warning, while 14 falls through to quitting.
   */
  private final int graceDays = 14;
  /**
   * The signer certificate every signed entry must carry as the first certificate of one of its
   * chains. Its validity period also decides expiry.
   */
  final static String certificatePem = """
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
   * Set in checkLicense's finally block once a full check has run, including the grace-period and
   * runnable paths.
   */
  private boolean checked = false;
  /**
   * True only after loadCertificate and verifyJarSignatures both returned without throwing.
   */
  private boolean verified = false;

  private ApplicationEntry() {}

  public static ApplicationEntry getInstance() {
    if (instance == null)
      instance = new ApplicationEntry();
    return instance;
  }
  
  /** See if the application has been signed so we trust it enough to run it.
   *
   * If there is something wrong with the license, a dialog box is shown informing
   * the user of the fact.
   */
  @SuppressWarnings("resource") 
  public void checkLicense(Runnable runnable) {
    Random randomGenerator = new Random(); 
    int x;
    // Filler work whose results are never used
    
     x = randomGenerator.nextInt(14);
    Map<String, String> objects = new HashMap<String,String>() ;
    StringBuilder buffer = new StringBuilder();
    for(int i = 0; i < x;i++) {
      int len;
      buffer.setLength(0);
      len = randomGenerator.nextInt(20) + 5;
      for (int z = 0; z < len; z++) {
        buffer.append((char)(randomGenerator.nextInt(94) + 33));
      }
      String key = buffer.toString();
      buffer.setLength(0);
      len = randomGenerator.nextInt(20) + 5;
      for (int z = 0; z < len; z++) {
        buffer.append((char)(randomGenerator.nextInt(94) + 33));
      }
      String data = buffer.toString();
      objects.put(key, data);
      
      }
      List<Integer> codeFragPositions = new ArrayList<>();
      for(int i = 0; i < x;i++) {
        codeFragPositions.add(randomGenerator.nextInt(1000));
      }
      codeFragPositions.sort(Comparator.reverseOrder());
    
    // Skip the check when not running from within a JAR
    URL location = ApplicationEntry.class.getResource(ApplicationEntry.class.getSimpleName() + ".class");
    // A class loaded from a JAR has a URL such as jar:file:/app.jar!/pkg/ApplicationEntry.class,
    // so a URL without "!" means a plain directory. A null location does not return here, and the
    // check continues.
    if (location != null && !location.toString().contains("!")) return;
    
    // set when the check fails and the application has to quit
    boolean expired = false;
    // Later calls do no verification: the runnable runs again only when the first check did not
    // verify.
    if(checked) {
      if (!verified) runnable.run();  
      return;
    }

    
    // If the running JAR cannot be opened, the platform and JVM are shut down.
    JarFile thisJar = getCurrentJarFile();
    if (thisJar == null) {
      try {
        Platform.exit();
      } catch (Throwable t) {
        ErrorReporter.report(t);
      } finally {
        System.exit(0);
      }
      verified = false;
      return;
    }
    try {
      // Loading throws LicenseExpiredException or SecurityException before any entry is read if
      // the embedded certificate is outside its dates.
      X509Certificate x509 = loadCertificate();
      verifyJarSignatures(x509, thisJar);
      verified = true;
    } catch (LicenseExpiredException e) {
      // Within the grace period only a notice is shown.
      if (e.getDaysExpired()  < graceDays) {
        // This return leaves verified false, so a later call with a runnable will run it.
        Dialogs.showWarning(Translation.UNTRANSLATED(
            StringDecoder.decode("")
              + graceDays + StringDecoder.decode("")));
        return;
      }
        expired = true;
    } catch (Throwable e) {
      // Covers tampered or unsigned entries, a not-yet-valid certificate and I/O errors. Control
      // passes to the runnable when one is given instead of quitting.
      if (runnable != null) {
        runnable.run();
        return;
      }
        expired = true;
    } finally {
      checked = true;
    }
    // Reached for expiry past the grace period, or for any other failure when no runnable was
    // passed.
    if (expired) {
      Dialogs.showWarning(Translation.UNTRANSLATED(
          StringDecoder.decode("")));
      try {
        Platform.exit();
      } catch (Throwable t) {
        ErrorReporter.report(t);
      } finally {
        System.exit(0);
      }
    }
    
  }
  
  /**
   * Works in two passes because a JarEntry's certificates are only known after its data has been
   * read to the end. The first pass reads every file entry, and the second checks each one's
   * signers.
   */
  private boolean verifyJarSignatures(X509Certificate x509, JarFile thisJar) throws IOException {
    Vector<JarEntry> entries = new Vector<JarEntry>();
    
    // With no manifest there are no signatures to check, so false is returned without reading
    // entries.
    if (thisJar.getManifest() == null) {
     return false;
    }

    // One buffer is reused for all entries, since the bytes themselves are discarded.
    byte[] buffer = new byte[8192];
    Enumeration<JarEntry> entryEnum = thisJar.entries();
    while (entryEnum.hasMoreElements()) {
        JarEntry thisEntry = (JarEntry) entryEnum.nextElement();
        if (thisEntry.isDirectory())  // skip directories
            continue;
        entries.addElement(thisEntry);
        InputStream is = thisJar.getInputStream(thisEntry);
        // Reading the entry fully makes the JarFile verify its digest.
        int n;
          while ((n = is.read(buffer, 0, buffer.length)) != -1) {
              // we just read. this will throw a SecurityException if a signature/digest return value is not valid for a file
          }
          is.close();
    }

    // Every non-directory entry is checked, including the manifest and signature files themselves.
    Enumeration<JarEntry> e = entries.elements();
    while (e.hasMoreElements()) {
      JarEntry thisEntry = (JarEntry)e.nextElement();
      Certificate[] certs = thisEntry.getCertificates();
      if (certs == null || certs.length == 0) {
        // Unsigned entries are only allowed under one path prefix
        if (thisEntry.getName().startsWith(StringDecoder.decode("")))
            continue;
        throw new SecurityException();
      }
      boolean good = false;
      int i = 0;
      X509Certificate[] someCertChain;
      // getCertificates returns all signer chains joined into one array, so they are split one
      // chain at a time starting from index i.
      while ((someCertChain = getCertificateChain(certs,i)) != null) {

        if (someCertChain[0].equals(x509)) {
          good = true;
          break;
        }

        // Skips past the chain just examined. For example, chains of lengths 2 and 1 are read
        // starting at indexes 0 and 2.
        i += someCertChain.length;
      }
      if (!good)
        throw new SecurityException();
    }

    return true;
  }

  /**
   * Extends a chain while each next certificate's subject equals the current one's issuer. Example
   * with [A,B,D], where B issued A and D is unrelated: start 0 gives [A,B], start 2 gives [D], and
   * start 3 returns null.
   */
  private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {

    int endIndex = startIndex;

    if (startIndex > certs.length - 1)
      return null;
    while (endIndex < certs.length - 1) {
      // the next certificate's subject must be the issuer of the current one
      X509Certificate subject = (X509Certificate) certs[endIndex + 1];
      X509Certificate issuer = (X509Certificate) certs[endIndex];
      if (!subject.getSubjectDN().equals((issuer).getIssuerDN())) {
        break;
      }
      endIndex++;
    }

    X509Certificate[] certChain = new X509Certificate[endIndex - startIndex + 1];

    for (int i = 0; i < certChain.length; i++) {
      certChain[i] = (X509Certificate) certs[startIndex + i];
    }

    return certChain;
  }
  
  /**
   * Parses the embedded PEM text and checks its dates against the current time. Being past the end
   * date becomes LicenseExpiredException carrying that date, while being before the start date
   * becomes SecurityException.
   */
  private X509Certificate loadCertificate() throws LicenseExpiredException, IOException, CertificateException {
    InputStream fis = null;

    try  {
        fis = new ByteArrayInputStream(certificatePem.getBytes());
        CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(("")));      
        X509Certificate certificate = (X509Certificate)cf.generateCertificate(fis);
        try {
          certificate.checkValidity();  
          return certificate;
       } catch (CertificateExpiredException ex) {
          throw new LicenseExpiredException(certificate.getNotAfter());
       } catch (CertificateNotYetValidException ex) {
           throw new SecurityException(ex);
       }
    } finally {
        // The finally block closes the stream on both the success and exception paths.
        if (fis != null) fis.close();        
    }
}
  
  /**
   * Takes the code source location of this class and wraps a plain file URL as jar:<url>!/ to open
   * it as a JarFile. Caches are disabled so a separate JarFile is returned. URI or I/O errors
   * yield null.
   */
  private JarFile getCurrentJarFile() {
    URL jarUrl;
    JarFile jarFile;

    try {
        jarUrl = ApplicationEntry.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
        URL u = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/");
        JarURLConnection con = (JarURLConnection) u.openConnection();
        con.setUseCaches(false);
        jarFile = con.getJarFile();
    } catch (URISyntaxException | IOException e) {
        jarFile = null;
    }

    return jarFile;
}
  
  /**
   * Carries the certificate's end date so checkLicense can measure how long ago it expired. Lombok
   * generates the constructor taking that date.
   */
  @SuppressWarnings("serial")
  @AllArgsConstructor
  private static class LicenseExpiredException extends Exception {
    private static final long serialVersionUID = 1L;
    private Date expiryDate;

    /** Get the number of days it was since the certificate expired.
     * @return The days expired
     */
    public long getDaysExpired() {
      // Converts the end date to a calendar date in the system time zone. For example, if the
      // certificate ends on day D and today is D+3, the result is 3.
      LocalDate ld = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
      long days = ChronoUnit.DAYS.between(ld, LocalDate.now());
      return days;
    }
  }
}
