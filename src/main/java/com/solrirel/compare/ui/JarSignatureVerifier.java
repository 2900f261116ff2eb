/*
 * Checks, once per process, that the jar holding this class is signed by the certificate embedded
 * as PEM text. verify locates the jar and parses and date-checks the embedded certificate. It then
 * reads every entry so the JarFile checks digests and exposes signer certificates, and requires
 * each non-exempt entry to carry a chain starting with that certificate. The outcome is cached in
 * the shared singleton's verified and passed flags, so later calls only rerun the continuation
 * after a failure, and failures either run the caller's continuation or show a warning and end the
 * process.
 */
package com.solrirel.compare.ui;

import static com.solrirel.license4.util.StringDecoder.decode;
import static com.solrirel.logging.ErrorLog.logError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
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

import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import lombok.AllArgsConstructor;

@RuntimeMarker
class JarSignatureVerifier {
    /**
     * Created on the first getInstance call and shared by all later callers, so the verified and
     * passed flags carry over between verify calls.
     */
    private static JarSignatureVerifier instance;
    /**
     * Grace period after certificate expiry: below 14 days only a warning is shown, from 14 days
     * on the process exits; the number is also inserted into the warning text.
     */
    private final int expiryWarnDays = 14;
    
    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {
        private static final long serialVersionUID = 1L;
        private Date expiry;

        /**
         * Counts whole calendar days in the system time zone, dropping time of day: expiry on the
         * 1st checked on the 10th gives 9, and an expiry earlier today gives 0.
         */
        public long daysSinceExpiry() {
            LocalDate expiryDate = expiry.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return ChronoUnit.DAYS.between(expiryDate, LocalDate.now());
        }
    }
    
    /**
     * Expected signer: loadCertificate parses these bytes, and each signed entry needs a
     * certificate chain whose first element equals the result.
     */
    static final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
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
    
    /**
     * verified is set by every verify call that reaches the certificate check, and passed becomes
     * true only when all signatures check out.
     */
    private boolean verified = false, passed = false;
    
    private JarSignatureVerifier() {
        
    }
    
    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }
  
    public void verify(Runnable continuation) {
        // builds throwaway random data; the results are not used
        Random random = new Random();
        final int size = random.nextInt(14); 
        Map<String, String> m = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                sb.append((char)(random.nextInt(94) + 33));
            }
            String key = sb.toString();
            
            sb.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                sb.append((char)(random.nextInt(94) + 33));
            }
            
            m.put(key, sb.toString());
        }
        
        List<Integer> randomIntegers = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            randomIntegers.add(random.nextInt(1000));
        }
        randomIntegers.sort(Comparator.reverseOrder());
        
        // only check when this class was loaded from inside a jar
        URL url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        if (url != null) {
            String path = url.toString();
            // Jar resource URLs have the form jar:...!/entry, so no '!' means the class came from
            // a directory; the method then returns without running the continuation, and a null
            // URL falls through to the full check.
            if (!path.contains("!")) {
                return;
            }
        }
        
        // A repeat call runs the continuation only when the earlier check did not pass; a passed
        // check returns silently.
        if (verified) {
            if (!passed) {
                continuation.run();
            }
            return;
        }
            
        // Without a readable jar the signatures cannot be checked, so JavaFX is asked to exit and
        // the finally block terminates the JVM even if that request throws.
        JarFile jarFile = openJarFile();
        if (jarFile == null) {
            try {
                Platform.exit();
            } catch (Throwable t) {
                logError(t);
            } finally {
                System.exit(0);
            }
            passed = false;
            return;
        }

        try {
            // Loading the certificate first means an expired or not-yet-valid embedded certificate
            // is handled before any entry is read.
            X509Certificate cert = loadCertificate();
            if (!verifySignatures(cert, jarFile)) {
                // A false result (no manifest) becomes an exception so it reaches the same handler
                // as the other verification failures.
                throw new SecurityException();
            }
            passed = true;
        } 
        catch (ExpiredCertificateException exception) {
            // Inside the grace window the process keeps running after the warning, but passed
            // stays false, so later verify calls run their continuation.
            if (exception.daysSinceExpiry() < expiryWarnDays) {
                Dialogs.showWarning(Translation.UNTRANSLATED(decode("") + expiryWarnDays + decode("")));
            } else {
                Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    logError(t);
                } finally {
                    System.exit(0);
                }
            }
        }
        catch (Throwable exception) {
            if (continuation != null) {
                continuation.run();
            } else {
                Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    logError(t);
                } finally {
                    System.exit(0);
                }
            }
        } finally {
            // Set on every outcome so the jar is scanned at most once per process.
            verified = true;
        }
    }
    
    /**
     * Returns false only when there is no manifest; every other problem surfaces as
     * SecurityException. Entry certificates are available only after an entry has been read to its
     * end, so all entries are drained before any certificate is inspected.
     */
    private boolean verifySignatures(X509Certificate expectedCertificate, JarFile jarFile)
            throws IOException {
        Vector<JarEntry> entriesVec = new Vector<>();
        
        // ensure there is a manifest
        Manifest man = jarFile.getManifest();
        if (man == null) {
            return false;
        }

        // ensure all the entries' signatures verify correctly
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> e = jarFile.entries();
        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();
            
            // skip directories
            if (entry.isDirectory()) continue;
            // Only collected entries reach the second pass, so directories are never
            // certificate-checked.
            entriesVec.addElement(entry);
            InputStream is = jarFile.getInputStream(entry);

            // read in each JAR entry
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
            }
            is.close();
        }

        // check the certificates for each JAR entry
        e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();
            Certificate[] certs = entry.getCertificates();
            
            // every file must be signed, unless its name has the exempt prefix
            if ((certs == null) || (certs.length == 0)) {
                if (!entry.getName().startsWith(decode(""))) {
                    throw new SecurityException();
                }
            } else {
                // check that one of the certificate chains starts with the expected certificate
                boolean chainOk = false;  
                X509Certificate[] chain;
                // getCertificates returns every signer's chain concatenated in one array.
                // buildCertChain cuts out the chain starting at i, and i advances by that chain's
                // length until null marks the end: for [A, B, C] where A's issuer is B's subject,
                // the chains are [A, B] then [C].
                for (int i = 0; (chain = buildCertChain(certs, i)) != null; i += chain.length) {
                    // compare the first chain certificate against the expected one                                                                                                         
                    if (chain[0].equals(expectedCertificate)) {
                        chainOk = true;
                        break;
                    }
                }
                if (!chainOk) {
                    throw new SecurityException();
                }
            }
        }
        return true;
    }
    
    /**
     * Extends the chain while each next certificate's subject equals the current one's issuer,
     * stopping at the first mismatch. It returns null once startIndex passes the array end, and
     * every element is cast to X509Certificate.
     */
    private X509Certificate[] buildCertChain(Certificate[] certs, int startIndex) {
        // find the last subject in the cert chain, which may not be at the end of the array
        if (startIndex > certs.length-1) return null;
        int endIndex = startIndex;
        for (int i = startIndex; i < certs.length - 1; i++) {
            Principal p0 = ((X509Certificate)certs[i+1]).getSubjectDN();
            Principal p1 = ((X509Certificate)certs[i]).getIssuerDN();
            if (p0.equals(p1)) {
                endIndex++;                  
            }
            else break;
        }
        // endIndex starts at startIndex, so every returned chain holds at least one certificate.
        int numCerts = endIndex - startIndex + 1;                                                                                                          
        X509Certificate[] chain = new X509Certificate[numCerts];                                                                                           
        for (int i = 0; i < numCerts; i++) {                                                                                                               
            chain[i] = (X509Certificate)certs[startIndex + i];                                                                                             
        }                                                                                                                                                  
        return chain; 
    }

    /**
     * Parses certificatePem with a CertificateFactory of the decoded type, then checks its dates
     * against now. Expiry becomes ExpiredCertificateException carrying notAfter. Not-yet-valid
     * becomes an unchecked SecurityException, caught by verify's general handler.
     */
    private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
        // generate a CertificateFactory
        X509Certificate cert;

        try (
                ByteArrayInputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())
        ) {
            CertificateFactory cf = CertificateFactory.getInstance(decode(""));
            cert = (X509Certificate) cf.generateCertificate(inputStream);

            // check expiry
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                throw new ExpiredCertificateException(cert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
        }
        return cert;
    }
    
    /**
     * Resolves this class's code-source location to a jar URL and opens the archive through a
     * JarURLConnection; URI or IO failures yield null, which verify treats as fatal.
     */
    private JarFile openJarFile() {
        try {
            URL url = JarSignatureVerifier.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .toURL();

            URL jarURL;
            // A location already in jar form is used as is; otherwise the !/ suffix addresses the
            // archive root so openConnection yields a JarURLConnection.
            if(url.getProtocol().equalsIgnoreCase("jar"))
                jarURL = url;
            else
                jarURL = new URL("jar:" + url.toString() + "!/");

            JarURLConnection urlConnection = (JarURLConnection) jarURL.openConnection();
            // Turning caching off keeps this connection from reusing a JarFile cached by earlier
            // jar URL connections.
            urlConnection.setUseCaches(false);
            return urlConnection.getJarFile();
        } catch (URISyntaxException | IOException e) {

        }
        return null;
    }

}
