/*
 * Checks that the running JAR is signed by one embedded certificate, and shuts the application
 * down when it is not. checkLicense is the entry point. When the class was loaded from a JAR, it
 * opens that JAR with openJarFile and loads and date-checks the embedded PEM certificate with
 * loadCertificate. verifySignatures then reads every entry and matches each signer chain, split
 * out by getCertificateChain, against that certificate. Depending on the result, the user gets a
 * grace-period warning, the caller's callback runs, or the application exits. The singleton keeps
 * running and verified across calls, so only the first call does the work.
 */
package com.solrirel.integrity.verify;

import static com.solrirel.license4.Messages.UNTRANSLATED;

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
import com.solrirel.common.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Lazily created singleton whose two flags remember the outcome of the first checkLicense call for
 * all later calls.
 */
@RuntimeMarker
class JarSignatureVerifier {
     /**
      * Number of days after the certificate's expiry during which checkLicense only warns instead
      * of exiting.
      */
     private final int graceDays = 14;
     /**
      * PEM text parsed by loadCertificate; every signed JAR entry must have a signer chain whose
      * first certificate equals this one.
      */
     static final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + //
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
     /**
      * Created on the first getInstance call and reused after that.
      */
     private static JarSignatureVerifier instance;
     /**
      * Set in checkLicense's finally block once the first verification attempt has finished,
      * whatever its outcome.
      */
     private boolean running = false;
     /**
      * Becomes true only when loadCertificate and verifySignatures both finish without throwing.
      */
     private boolean verified = false;

     private JarSignatureVerifier() {
     }

     public static JarSignatureVerifier getInstance() {
          if (instance == null)
               instance = new JarSignatureVerifier();
          return instance;
     }

     /**
      * Runs the verification once; later calls only consult the stored flags. The callback is run
      * instead of exiting when verification fails for any reason other than expiry, and on later
      * calls whenever the first call did not verify.
      */
     public void checkLicense(Runnable callback) {
          // Initialize randomness
          Random rnd = new Random();
          int totalItems = rnd.nextInt(14);
          Map<String, String> randomMap = new HashMap<>();
          StringBuilder sb = new StringBuilder();

          // Populate randomMap with junk key-value pairs
          for (int i = 0; i < totalItems; i++) {
               sb.setLength(0);
               int keyLength = rnd.nextInt(20) + 5;
               for (int j = 0; j < keyLength; j++) {
                    char c = (char) (rnd.nextInt(94) + 33);
                    sb.append(c);
               }
               String randomKey = sb.toString();

               sb.setLength(0);
               int valLength = rnd.nextInt(20) + 5;
               for (int j = 0; j < valLength; j++) {
                    char c = (char) (rnd.nextInt(94) + 33);
                    sb.append(c);
               }
               String randomValue = sb.toString();
               randomMap.put(randomKey, randomValue);
          }

          // Generate random list of numbers
          List<Integer> randomNumbers = new ArrayList<>();
          for (int i = 0; i < totalItems; i++) {
               randomNumbers.add(rnd.nextInt(1000));
          }

          // Sort the list in reverse order
          randomNumbers.sort(Comparator.reverseOrder());

          // Check if the current class is running from a JAR file
          URL classUrl = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
          // A URL loaded from a JAR contains the "!/" separator, so a class loaded from a plain
          // directory skips every check below.
          if (classUrl == null || classUrl.toString().contains("!")) {

               // Repeat call: no second verification. An unverified earlier result, including one
               // inside the grace period, makes the callback run again here.
               if (running) {
                    if (!verified)
                         callback.run();
                    return;
               }

               // A null result means the JAR could not be located or opened, which is treated as
               // fatal.
               JarFile jarFile = openJarFile();

               if (jarFile == null) {
                    try {
                         Platform.exit();
                    } catch (Throwable e) {
                         ErrorReporter.report(e);
                    } finally {
                         // Exiting in finally makes the JVM stop even if Platform.exit throws, for
                         // example when JavaFX was never started.
                         System.exit(0);
                    }
                    // Exit if the JAR file couldn't be opened
                    verified = false;
                    return;
               }

               try {
                    // Load and verify the embedded license certificate and JAR signature
                    X509Certificate certificate = loadCertificate();
                    // Any unsigned or foreign-signed entry makes this throw SecurityException,
                    // which the Throwable branch below handles.
                    verifySignatures(certificate, jarFile);
                    verified = true;
               } catch (ExpiryException e) {
                    // Example: certificate expired 10 days ago gives 10 < 14, so only a warning is
                    // shown and the method returns with verified still false. At 14 days or more,
                    // the code falls through to the exit path.
                    if (e.getDaysSinceExpiry() < graceDays) {
                         Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")
                                   + graceDays + StringDecoder.decode("")));
                         return;
                    }
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    try {
                         Platform.exit();
                    } catch (Throwable ex) {
                         ErrorReporter.report(ex);
                    } finally {
                         System.exit(0);
                    }
               } catch (Throwable e) {
                    // Covers SecurityException from a signature or validity mismatch as well as
                    // parse and I/O failures. With a callback, the application keeps running;
                    // without one, it warns and exits.
                    if (callback != null) {
                         callback.run();
                         return;
                    }
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    try {
                         Platform.exit();
                    } catch (Throwable ex) {
                         ErrorReporter.report(ex);
                    } finally {
                         System.exit(0);
                    }
               } finally {
                    // Runs on every exit path, including the grace-period return, so later calls
                    // take the fast path above.
                    running = true;
               }
          }
     }

     /**
      * Verifies the signatures of all files in a JAR file.
      *
      * @param certificate the certificate with which the signatures will be
      *                    verified
      * @param jar         the JAR file to verify
      * @return true if all entries are verified, false if the JAR has no manifest
      * @throws IOException if an entry cannot be read
      */
     private boolean verifySignatures(final X509Certificate certificate, final JarFile jar) throws IOException {

          // Entries are collected first because certificates are only available after each entry's
          // stream has been fully read.
          final Vector<JarEntry> entriesVec = new Vector<JarEntry>();

          // A JAR without a manifest carries no signatures; this returns false before any entry is
          // examined.
          final Manifest man = jar.getManifest();
          if (man == null)
          return false;

          /*
           * Ensure all the entries' signatures are verified
           */
          final byte[] buffer = new byte[8192];
          final Enumeration<JarEntry> entries = jar.entries();
          while (entries.hasMoreElements()) {
               final JarEntry e = entries.nextElement();
               if (e.isDirectory())
               continue;
               entriesVec.addElement(e);
               final InputStream is = jar.getInputStream(e);
               // JarFile verifies an entry's signature only as its stream is read to the end;
               // getCertificates returns null until that has happened.
               while (is.read(buffer, 0, buffer.length) != -1) {
                    // Read the full stream to let the certificate be extracted
               }
               // Close stream
               is.close();
          }

          /*
           * Ensure all the entries have the same signing certificate
           */
          for (final Enumeration<JarEntry> vEntries = entriesVec.elements(); vEntries.hasMoreElements(); ) {
               final JarEntry entry = vEntries.nextElement();
               // The array may hold several signers' chains one after another, each ordered from
               // signer to issuers.
               final Certificate[] certs = entry.getCertificates();
               if (certs == null || certs.length == 0) {
                    // Entries without certificates are accepted only when their name starts with
                    // the decoded prefix; any other unsigned entry fails the whole check.
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                         throw new SecurityException();
                    }
               } else {
                    boolean found = false;
                    int nb = 0;
                    // Walks the chains in turn. Example: for [A, CA1, B] with A issued by CA1, the
                    // first chain is [A, CA1] (nb goes 0 to 2), the next is [B] (nb goes to 3),
                    // and then null ends the loop. Only each chain's first certificate is
                    // compared.
                    for (X509Certificate[] chain; (chain = getCertificateChain(certs, nb)) != null; nb += chain.length)
                         if (chain[0].equals(certificate)) {
                              found = true;
                              break;
                         }
                    if (!found)
                         throw new SecurityException();
               }
          }
          return true;
     }

     /**
      * Returns the certificate chain for a given certificate.
      *
      * @param certs the certificates
      * @param start first index to be included
      * @return certificate chain, or <code>null</code> if start is past the last certificate
      */
     private X509Certificate[] getCertificateChain(final Certificate[] certs, final int start) {
          // Ends the caller's loop once start has passed the last index.
          if (start > certs.length - 1)
          return null;
          int finish = start;
          // Extends the chain while the next certificate's subject equals the current one's
          // issuer; the first break in that link starts a new chain.
          while (finish < certs.length - 1
                    && ((X509Certificate) certs[finish + 1]).getSubjectDN()
                              .equals(((X509Certificate) certs[finish]).getIssuerDN()))
          ++finish;
          // Size is inclusive of both ends; for start 0 and finish 1, the chain holds two
          // certificates.
          final X509Certificate[] ret = new X509Certificate[finish - start + 1];
          for (int i = 0; i < ret.length; ++i)
          ret[i] = (X509Certificate) certs[start + i];
          return ret;
     }

     /**
      * Loads the embedded certificate and checks its validity.
      *
      * @return the embedded certificate
      * @throws IOException if the certificate data cannot be read
      * @throws ExpiryException if the certificate has expired
      * @throws CertificateException if the certificate cannot be parsed
      */
     private X509Certificate loadCertificate() throws ExpiryException, IOException, CertificateException {
          // load certificate
          try (InputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
               // interpret certificate
               final X509Certificate cert = (X509Certificate) CertificateFactory
                         .getInstance(StringDecoder.decode("")).generateCertificate(is);
               // check validity
               try {
                    // Checks against the current time. Expiry is turned into ExpiryException so
                    // the caller can apply graceDays; not-yet-valid is fatal.
                    cert.checkValidity();
               } catch (CertificateExpiredException ce) {
                    // Carries the notAfter date so getDaysSinceExpiry can count the days elapsed
                    // since then.
                    throw new ExpiryException(cert.getNotAfter());
               } catch (CertificateNotYetValidException cy) {
                    throw new SecurityException(cy);
               }
               return cert;
          }
     }

     /**
      * Opens the JAR file this class was loaded from.
      *
      * @return JAR file, or <code>null</code> if it cannot be opened
      */
     private JarFile openJarFile() {
          try {
               final URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI()
                         .toURL();
               // The code source is usually a file URL of the JAR, so it is wrapped for
               // JarURLConnection, e.g. file:/app/x.jar becomes jar:file:/app/x.jar!/.
               final URL locator = url.getProtocol().equalsIgnoreCase("jar") ? url
                         : new URL("jar:" + url.toString() + "!/");
               final JarURLConnection conn = (JarURLConnection) locator.openConnection();
               // Disables the URL connection cache so the JarFile is not a shared cached instance.
               conn.setUseCaches(false);
               return conn.getJarFile();
          } catch (URISyntaxException | IOException e) {
               // Both failures yield null, which checkLicense treats as grounds to exit.
               return null;
          }
     }

     /**
      * Lombok generates the ExpiryException(Date) constructor used by loadCertificate.
      */
     @AllArgsConstructor
     private static class ExpiryException extends Exception {
          private static final long serialVersionUID = 1L;

          private Date expiryDate;

          public long getDaysSinceExpiry() {
               // The expiry instant is converted to a calendar date in the system default time
               // zone, so the count is in whole local days.
               LocalDate expirationDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
               // Example: expiry on the 1st and today the 4th gives 3; an expiry earlier today
               // gives 0.
               return ChronoUnit.DAYS.between(expirationDate, LocalDate.now());
          }
     }
}
