package com.solrirel.core.security.integrity.certcheck;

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

import javafx.application.Platform;

/**
 * Verifies the integrity and code-signing certificate of the running JAR.
 * The embedded certificate is compared against the certificate used to sign
 * the application JAR; if they differ, or if verification fails, the
 * application shows a warning and terminates.
 */
class ApiException {

    private static ApiException instance;

    // The certificate to compare the JAR signing certificate to (PEM format).
    private final String pemCertificate =
            "-----BEGIN CERTIFICATE-----\n" +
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

    private boolean tampered = false;

    /**
     * Private constructor; use {@link #getInstance()} to obtain the instance.
     */
    private ApiException() {
    }

    /**
     * Returns the singleton instance.
     *
     * @return the singleton instance
     */
    public static ApiException getInstance() {
        if (instance == null) {
            instance = new ApiException();
        }
        return instance;
    }

    /**
     * Verifies that the running JAR is signed with an approved certificate.
     * If the certificate differs from the embedded one, or if verification
     * fails, shows a warning and terminates the application.
     */
    public void verifyIntegrity() {
        { // Filler work; the results are not used
            Random rnd = new Random();
            int b = rnd.nextInt(100);
            Map m = new HashMap();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b; i++) {
                sb.setLength(0);
                int randomLength = rnd.nextInt(20) + 5;
                for (int j = 0; j < randomLength; j++) {
                    char randomChar = (char) (rnd.nextInt(94) + 33);
                    sb.append(randomChar);
                }
                String key = sb.toString();

                sb.setLength(0);
                randomLength = rnd.nextInt(20) + 5;
                for (int j = 0; j < randomLength; j++) {
                    char randomChar = (char) (rnd.nextInt(94) + 33);
                    sb.append(randomChar);
                }
                m.put(key, sb.toString());
            }
            List l = new ArrayList();
            for (int i = 0; i < b; i++) {
                l.add(Integer.valueOf(rnd.nextInt(1000)));
            }
            l.sort(Comparator.reverseOrder());
        }

        // Only perform the check when running from a packaged (JAR) context
        URL url = JarSignatureVerifier2.class.getResource(
                JarSignatureVerifier2.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!")) {
            return; // not running inside a JAR
        }

        if (tampered) {
            return;
        }

        JarFile jar = openOwnJarFile();
        if (jar == null) {
            Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.license4.Messages.UNTRANSLATED(
                            com.solrirel.util.crypto.StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.logging.ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        X509Certificate embeddedCert = loadEmbeddedCertificate();
        if (embeddedCert == null) {
            Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.license4.Messages.UNTRANSLATED(
                            com.solrirel.util.crypto.StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.logging.ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        if (!verifyJarSignedBy(embeddedCert, jar)) {
            Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.license4.Messages.UNTRANSLATED(
                            com.solrirel.util.crypto.StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.logging.ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
        }
    }

    /**
     * Verifies that every entry of the signed JAR is signed by the supplied
     * certificate.
     */
    private boolean verifyJarSignedBy(X509Certificate cert, JarFile jar) {
        try {
            // Collect all entries except directories.
            Vector<JarEntry> entriesForVerification = new Vector<JarEntry>();
            Manifest man = jar.getManifest();
            if (man == null) {
                return false;
            }

            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry te = entries.nextElement();
                if (te.isDirectory()) {
                    continue;
                }
                entriesForVerification.addElement(te);
                InputStream eis = jar.getInputStream(te);
                int n;
                while ((n = eis.read(buffer, 0, buffer.length)) != -1) {
                    // entries must be read fully before their certificates are available
                }
                eis.close();
            }

            Enumeration<JarEntry> e = entriesForVerification.elements();
            while (e.hasMoreElements()) {
                JarEntry jarEntry = e.nextElement();
                Certificate[] certs = jarEntry.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!jarEntry.getName().startsWith(
                            com.solrirel.util.crypto.StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    // Check whether the file is signed by the expected signer.
                    boolean signedAsExpected = false;
                    int i = 0;
                    X509Certificate[] certChain;
                    while ((certChain = extractCertificateChain(certs, i)) != null) {
                        if (certChain[0].equals(cert)) {
                            signedAsExpected = true;
                            break;
                        }
                        i += certChain.length;
                    }
                    if (!signedAsExpected) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Extracts a certificate chain from the supplied array of Certificate
     * objects, starting at the supplied index.
     */
    private X509Certificate[] extractCertificateChain(Certificate[] certs, int i) {
        int startIndex = i;
        X509Certificate signer = null;

        if (startIndex > certs.length - 1) {
            return null;
        }

        int endIndex = startIndex;

        // Extend the chain while the next certificate is the issuer of the
        // current one.

        for (; endIndex < (certs.length - 1); endIndex++) {
            signer = (X509Certificate) certs[endIndex + 1];
            if (!signer.getSubjectDN().equals(
                    ((X509Certificate) certs[endIndex]).getIssuerDN())) {
                break;
            }
        }
        int chainSize = endIndex - startIndex + 1;
        X509Certificate[] ret = new X509Certificate[chainSize];
        for (int j = 0; j < chainSize; j++) {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }
        return ret;
    }

    /**
     * Parses the PEM certificate contained in the constant
     * {@link #pemCertificate} and returns it as an X509Certificate instance.
     *
     * @return the certificate on success, null on failure
     */
    private X509Certificate loadEmbeddedCertificate() {
        try {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(pemCertificate.getBytes())) {
                CertificateFactory cf = CertificateFactory.getInstance(
                        com.solrirel.util.crypto.StringDecoder.decode(""));
                X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException e) {
                    // accepted
                } catch (CertificateNotYetValidException e) {
                    throw new SecurityException(e);
                }
                return cert;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Opens the JAR file that contains this class.
     *
     * @return the JarFile, or null on failure
     */
    private JarFile openOwnJarFile() {
        try {
            URL jr = ApiException.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL url = jr.getProtocol().equalsIgnoreCase("jar") ? jr : new URL("jar:" + jr.toString() + "!/");
            JarURLConnection juc = (JarURLConnection) url.openConnection();
            juc.setUseCaches(false);
            return juc.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
