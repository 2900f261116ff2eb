/*
 * Checks at run time that the jar holding this class is signed by the embedded certificate, and
 * ends the application otherwise. runIfValid is the entry point: it returns at once when the class
 * is not loaded from a jar, opens that jar through openSelfJar, parses and date-checks the
 * certificate in loadCertificate, then has verifyJarSignatures read every entry and match signer
 * chains built by collectChain. The outcome is kept in checked and passed on the single instance
 * from getInstance, so only the first call does the work. An expired certificate gets a 14-day
 * grace period with a warning.
 */
package com.solrirel.floatinglicense3;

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

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.license4.util.StringDecoder;

@RuntimeMarker
class JarIntegrityChecker {
    
    private static JarIntegrityChecker instance;
    /**
     * Exclusive upper bound for the random round count, so rounds is 0 to 13.
     */
    private final int noiseCount = 14;
    
    private JarIntegrityChecker() {}

    public static JarIntegrityChecker getInstance() {
        if (instance == null) {
            instance = new JarIntegrityChecker();
        }
        return instance;
    }
    
    /**
     * Carries the certificate's notAfter date so runIfValid can decide between the grace warning
     * and shutdown.
     */
    private static class ExpiredCertException extends Exception {
        private static final long serialVersionUID = 1L;
        
        private Date expiryDate;
        
        /**
         * Both dates are taken in the system zone; with expiry on the 11th and today the 20th this
         * returns 9.
         */
        public long daysSinceExpiry() {
              LocalDate exp = expiryDate.toInstant()
                              .atZone(ZoneId.systemDefault())
                              .toLocalDate();
              return ChronoUnit.DAYS.between(exp, LocalDate.now());
        }
        public ExpiredCertException(Date expiryDate) {
                super();
                this.expiryDate = expiryDate;
        }
    }

    
    // Set once the check has been done.
    private boolean checked = false;
    /**
     * Only meaningful once checked is true.
     */
    private boolean passed = false;

    // Verify the jar once. The Runnable is run when the check fails with an unexpected error,
    // and on later calls only if the check did not pass.
    public void runIfValid(Runnable runnable) {
        Random rnd = new Random();
        // A round count of 0 skips both loops below.
        int rounds = rnd.nextInt(noiseCount);
        // 1) Build random key/value data that is never used
        Map<String, String> fakeConfig = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rounds; i++) {
            // key of 5–24 printable ASCII characters
            sb.setLength(0);
            int keyLen = 5 + rnd.nextInt(20);
            for (int j = 0; j < keyLen; j++) {
                // 33 plus 0 to 93 gives characters '!' through '~'.
                sb.append((char)(33 + rnd.nextInt(94)));
            }
            String key = sb.toString();

            // value of 5–24 printable ASCII characters
            sb.setLength(0);
            int valLen = 5 + rnd.nextInt(20);
            for (int j = 0; j < valLen; j++) {
                sb.append((char)(33 + rnd.nextInt(94))); // ASCII 33–126
            }
            fakeConfig.put(key, sb.toString());
        }

        // 2) Fill and sort a random list
        List<Integer> fakeList = new ArrayList<>();
        for (int i = 0; i < rounds; i++) {
            fakeList.add(rnd.nextInt(1_000));
        }
        fakeList.sort(Comparator.reverseOrder());
        
        // Integrity checks should only run when packaged into JAR.
        URL url = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
        // A class resource inside a jar has a URL with "!" between the jar path and the entry,
        // while one from a class directory has none, so unpackaged runs skip the check; a null URL
        // falls through to it.
        if (url != null && !url.toString().contains("!")) {
            return;
        }
        // If we've already checked, run the runnable only if the check did not pass earlier
        if (checked) {
            if (!passed) {
                runnable.run();
            }
            return;
        }

        // Null means the class location could not be opened as a jar, and the application exits.
        JarFile jar = openSelfJar();
        if (jar == null) {
            try {
                Platform.exit();
            } catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
                System.exit(0);
            }
            // Verification failed or error occurred, so do not run the Runnable
            passed = false;
            return;
        }

        try {
            // The certificate is checked before any entry is read, so an expired certificate skips
            // signature verification and passed stays false.
            X509Certificate cert = loadCertificate();
            verifyJarSignatures(cert, jar);
            // If no exceptions are thrown, signature is fine
            passed = true;
        } catch (ExpiredCertException e) {
            // Example: 13 days after expiry only warns and returns; checked becomes true with
            // passed false, so later calls run the runnable. From 14 days on, the application
            // exits.
            if(e.daysSinceExpiry() < 14) {
                Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("") + 14 + StringDecoder.decode("")));
            } 
            else {
                Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                // Verification failed or error occurred, so do not run the Runnable
                try {
                    Platform.exit();
                } catch (Throwable e1) {
                    ErrorReporter.report(e1);
                } finally {
                    System.exit(0);
                }
            }
        } catch (Throwable e) {
            // This branch also receives the SecurityException raised for a signer mismatch, an
            // unsigned entry outside the allowed prefix, or a not-yet-valid certificate; with a
            // runnable present it runs the runnable instead of exiting, and the finally block
            // still marks the check as done.
            if(runnable != null) {
                runnable.run();
                return;
            }
            Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
            // Verification failed or error occurred, so do not run the Runnable
            try {
                Platform.exit();
            } catch (Throwable e1) {
                ErrorReporter.report(e1);
            } finally {
                System.exit(0);
            }
        } finally {
            // Mark that we've done the check
            checked = true;
        }
    }
    
    /**
     * Parsed by loadCertificate; on every signed entry the first certificate of one signer chain
     * must equal it.
     */
    static final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + 
    		"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + 
    		"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + 
    		"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + 
    		"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + 
    		"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + 
    		"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + 
    		"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + 
    		"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + 
    		"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + 
    		"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + 
    		"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + 
    		"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + 
    		"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" +
    		"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + 
    		"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + 
    		"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + 
    		"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + 
    		"NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + 
    		"-----END CERTIFICATE-----\n";
    
    /**
     * Returns false only when the jar has no manifest; all other failures are raised as
     * SecurityException or IOException.
     */
    private boolean verifyJarSignatures(X509Certificate cert, JarFile jar) throws IOException {
        
        Enumeration<JarEntry> e;
        JarEntry entry;
        Vector<JarEntry> signedEntries = new Vector<JarEntry>();


        // make sure there is a manifest in the jar
        Manifest man = jar.getManifest();
        if (man == null) {
            return false;
        }

        // Read all jar entries
        byte[] buffer = new byte[8192];
        e = jar.entries();
        while (e.hasMoreElements()) {
            entry = e.nextElement();

            // Skip directories.
            if (entry.isDirectory()) {
                continue;
            }

            // Add to list of entries to check.
            signedEntries.addElement(entry);

            // read in each jar entry. A security exception
            // will be thrown if a signature/digest check fails.
            InputStream is = jar.getInputStream(entry);
            // Each entry must be read to its end, because JarFile checks digests while streaming
            // and getCertificates returns signers only after a full read.
            while (is.read(buffer, 0, buffer.length) != -1) {
            }
            is.close();

        }

        // Signers are inspected in a second pass, after every entry has been fully read.
        e = signedEntries.elements();
        while (e.hasMoreElements()) {
            entry = e.nextElement();
 
            Certificate[] certs = entry.getCertificates();

            if (certs != null && certs.length != 0) {
                // entry has been signed: one of its chains must start with the expected certificate
                boolean equalsCheck = false;
                X509Certificate[] signChain;
                // The signer array holds several chains back to back; i jumps by each chain's
                // length. Example: [A, B, C] where B issued A and C is unrelated yields [A, B] at
                // i=0, then [C] at i=2, then null at i=3.
                for (int i = 0; (signChain = collectChain(certs, i)) != null; i += signChain.length) {
                    // Only the leaf of each chain is compared with the embedded certificate.
                    if (signChain[0].equals(cert)) {
                        equalsCheck = true;
                        break;
                    }
                }

                if (!equalsCheck) {
                    throw new SecurityException();
                }
                continue;
            }

            // unsigned entries are only allowed below the decoded name prefix
            if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                throw new SecurityException();
            }
        }

        return true;
    } 
    
    /**
     * Returns the longest run starting at index i in which each certificate's issuer is the
     * subject of the next one, or null once i is past the end.
     */
    private X509Certificate[] collectChain(Certificate[] certs, int i) {
        if (i > certs.length - 1) {
            return null;
        }
 
        // get longest chain;
        int j = i;

        while (j < certs.length - 1 && ((X509Certificate) certs[j + 1]).getSubjectDN().equals(
        ((X509Certificate) certs[j]).getIssuerDN())) {
            j++;
        }

        X509Certificate[] ret = new X509Certificate[j - i + 1];

        for(int k=0; k <ret.length; k++) {
            ret[k] = (X509Certificate) certs[i + k];
        }

        return ret;
    }
    
    private X509Certificate loadCertificate() throws ExpiredCertException, IOException, CertificateException {
        // The PEM text is ASCII, so the platform default charset used by getBytes yields the same
        // bytes.
        try (ByteArrayInputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate cert = (X509Certificate) CertificateFactory
                    .getInstance(StringDecoder.decode(""))
                    .generateCertificate(in);
             
            try {
                // Checks against the current time: an expired certificate becomes
                // ExpiredCertException with its notAfter date, and a not-yet-valid one becomes a
                // SecurityException handled by runIfValid's general catch.
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                throw new ExpiredCertException(cert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            
            return cert;
        }
    }
    
    private JarFile openSelfJar() {
    	
        try {
            // The code source location is taken through toURI and back to URL, which throws
            // URISyntaxException when the location is not a valid URI.
            URL location = JarIntegrityChecker.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .toURL();
            // A plain file location is wrapped as jar:...!/ so that openConnection returns a
            // JarURLConnection.
            URL jarUrl = location.getProtocol().equalsIgnoreCase("jar")
                    ? location
                    : new URL("jar:" + location + "!/");
            JarURLConnection juc = (JarURLConnection) jarUrl.openConnection();
            // With caching off, the connection hands back its own JarFile rather than one shared
            // through the URL cache.
            juc.setUseCaches(false);
            return juc.getJarFile();
        } catch (URISyntaxException | IOException e) {
        	// Any failure here makes runIfValid exit the application.
        	return null;
        }
    }
    
}
