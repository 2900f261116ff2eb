package com.solrirel.floatinglicense3;

import static com.solrirel.core.base.EncodedStrings.decode;
import static com.solrirel.license4.Messages.UNTRANSLATED;
import static com.solrirel.licensing2.Dialogs.showWarning;
import static com.solrirel.logging.ErrorReporter.reportError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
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

class JarSignatureVerifier {

    // embedded signing certificate
    private final String certificatePem
            = "-----BEGIN CERTIFICATE-----\n"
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

    private static JarSignatureVerifier instance;

    private boolean checked = false;

    private JarSignatureVerifier() {

    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

 
 

    public void verifyIntegrity() {

        // Filler work; the generated values are never used.
        Random random = new Random();
        int x = random.nextInt(100);

        Map<String, String> hashmap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < x; i++) {
            sb.setLength(0);
            int len1 = random.nextInt(20) + 5;
            for (int j = 0; j < len1; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            int len2 = random.nextInt(20) + 5;
            for (int j = 0; j < len2; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            hashmap.put(key, sb.toString());
        }

        List<Integer> sortedList = new ArrayList<>();
        for (int i = 0; i < x; i++) {
            sortedList.add(random.nextInt(1000));
        }
        sortedList.sort(Comparator.reverseOrder());

        // Only check when running from a jar
        URL url = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");

        if (url == null || url.toString().contains("!")) {

            if (checked == true) {
                return;
            }

            // validate the signature of the jar
            JarFile jarFile = openOwnJar();
            if (jarFile == null) {
                Platform.runLater(() -> {
                    try {

                        showWarning(
                                UNTRANSLATED(decode("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        reportError(t);
                    } finally {
                        // cleanly exit
                        System.exit(0);
                    }
                });
                checked = true;
                return;
            }

            X509Certificate certificate = loadEmbeddedCertificate();
            if (certificate == null) {
                Platform.runLater(() -> {
                    try {
                        showWarning(
                                UNTRANSLATED(decode("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        reportError(t);
                    } finally {
                        // cleanly exit
                        System.exit(0);
                    }
                });
                checked = true;
                return;
            }

            if (!verifyJarSignatures(certificate, jarFile)) {
                Platform.runLater(() -> {
                    try {
                        showWarning(
                                UNTRANSLATED(decode("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        reportError(t);
                    } finally {
                        // cleanly exit
                        System.exit(0);
                    }
                });
                checked = true;
                return;
            }
        }
    }

    private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) {
        try {

            Vector vecJarEntries = new Vector();
            Manifest m = jarFile.getManifest();
            if (m == null) {
                return false;
            }

            byte[] buffer = new byte[8192];
            // Ensure the jar file is signed.

            // Ensure all the entries' signatures verify correctly
            Enumeration e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry) e.nextElement();
                // Skip directories.
                if (je.isDirectory()) {
                    continue;
                }
                vecJarEntries.addElement(je);
                InputStream is = jarFile.getInputStream(je);
                // Read in each jar entry. A security exception will
                // be thrown if a signature/digest check fails.
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    // Don't care
                }
                is.close();
            }

            // Ensure all the jar entries were signed by the same certificate. 
            e = vecJarEntries.elements();
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry) e.nextElement();
                // Unsigned entries are only allowed under one name prefix
                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!je.getName().startsWith(decode(""))) {
                        return false;
                    }
                } else {
                    // Check whether the file is signed by the expected
                    // signer. The jar may be signed by multiple signers.
                    // See if one of the signers is 'certificate'.
                    int startIndex = 0;
                    X509Certificate[] certChain;
                    boolean signedAsExpected = false;

                    while ((certChain = getCertificateChain(certs, startIndex)) != null) {
                        if (certChain[0].equals(certificate)) {
                            // Stop since one trusted signer is found. 
                            signedAsExpected = true;
                            break;
                        }
                        // Proceed to the next signer in the chain. 
                        startIndex += certChain.length;
                    }

                    if (!signedAsExpected) {
                        // No signer in the chain matched. 
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            // signature validation failed
            return false;
        }
    }

    /*
     * Extracts ordered certificate chain from the array of Certificates
     * contained in a jar file entries.
     * Certificates are ordered from user to root issuer.
     *
     * Given an array with certificate chain information:
     * 1.2.3.4, 2.3.4.5, 3.4.5.6, 4.5.6.7, 9.8.7.6, 8.7.6.5, 7.6.5.4
     * this method finds repeating 1.2.3.4, 2.3.4.5, 3.4.5.6, 4.5.6.7 and
     * 9.8.7.6, 8.7.6.5, 7.6.5.4 cert chains and returns them and an array
     * of X509Certificates
     */
    private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {

        if (startIndex > certs.length - 1) {
            return null;
        }

        int i;
        for (i = startIndex; i < certs.length - 1; i++) {
            // Check whether the subject of the current cert matches
            // the issuer of the next cert
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().
                    equals(((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }
        int certChainSize = (i - startIndex) + 1;
        // Construct the resulting cert chain of X509Certificates
        X509Certificate[] ret_val = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret_val[j] = (X509Certificate) certs[startIndex + j];
        }
        return ret_val;
    }

    private X509Certificate loadEmbeddedCertificate() {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(decode(""));
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(bais);

            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return certificate;
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile openOwnJar() {
        try {
            CodeSource codeSource = JarSignatureVerifier.class.getProtectionDomain().getCodeSource();
            URL jarUrl = codeSource.getLocation().toURI().toURL(); // Get the URL of the JAR file
            URL jarUrlSafe;
            if (jarUrl.getProtocol().equalsIgnoreCase("jar")) {
                jarUrlSafe = jarUrl;
            } else {
                jarUrlSafe = new URL("jar:" + jarUrl.toString() + "!/");
            }
            JarURLConnection conn = (JarURLConnection) jarUrlSafe.openConnection();
            conn.setUseCaches(false);
            return conn.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
