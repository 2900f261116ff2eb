package com.solrirel.floatinglicense;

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

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import static com.solrirel.license4.Messages.UNTRANSLATED;

/**
 * Checks that the running jar is signed with the embedded certificate.
 * If the check fails, a warning is shown and the application exits.
 */
class IntegrityChecker {
    private static IntegrityChecker instance;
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
    private boolean alertShown = false;

    private IntegrityChecker() {
    }

    public static IntegrityChecker getInstance() {
        if (instance == null) {
            instance = new IntegrityChecker();
        }
        return instance;
    }

    public void checkIntegrity() {
        // decoy work, the generated values are never used
        Random random = new Random();
        int iterations = random.nextInt(100);
        Map<String, String> map = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < iterations; i++) {
            builder.setLength(0);
            int length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                builder.append((char) (random.nextInt(94) + 33));
            }
            String generatedKey = builder.toString();
            builder.setLength(0);
            length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                builder.append((char) (random.nextInt(94) + 33));
            }
            String generatedValue = builder.toString();
            map.put(generatedKey, generatedValue);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < iterations; i++) {
            list.add(random.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());
        // here we begin the actual check
        // cheap check if we are packaged as a jar file. If not, skip everything.
        URL url = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
        if (url == null || url.toString().contains("!")) {
            if (alertShown) {
                return;
            }
            JarFile jar = getRunningJarFile();
            if (jar == null) {
                // the running jar file could not be opened
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(UNTRANSLATED(StringDecoder.decrypt("")));
                        Platform.exit();
                    } catch (Throwable ex) {
                        ErrorReporter.report(ex);
                    } finally {
                        System.exit(0);
                    }
                });
                alertShown = true;
                return;
            }
            X509Certificate certificate = loadCertificate();
            if (certificate == null) {
                // the embedded certificate could not be loaded or is not yet valid
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(UNTRANSLATED(StringDecoder.decrypt("")));
                        Platform.exit();
                    } catch (Throwable ex) {
                        ErrorReporter.report(ex);
                    } finally {
                        System.exit(0);
                    }
                });
                alertShown = true;
                return;
            }
            if (!verifyJarSignatures(certificate, jar)) {
                // jar entries are unsigned or signed with another certificate
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(UNTRANSLATED(StringDecoder.decrypt("")));
                        Platform.exit();
                    } catch (Throwable ex) {
                        ErrorReporter.report(ex);
                    } finally {
                        System.exit(0);
                    }
                });
                alertShown = true;
            }
        }
    }


    /**
     * Verify signatures
     *
     * @return true Verification succeded
     * false Verification failed
     */
    private boolean verifyJarSignatures(X509Certificate cert, JarFile jar) {
        try {
            // The jar file must have a manifest.
            Manifest man = jar.getManifest();
            if (man == null) {
                return false;
            }
            // Ensure all the entries' signatures verify correctly
            Vector<JarEntry> entriesVec = new Vector<>();
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> jarEntries = jar.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry entry = jarEntries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(entry);
                // Reads the jar entry data so that its signature gets verified.
                InputStream is = jar.getInputStream(entry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    // we just read. this will throw a SecurityException
                    // if a signature/digest check fails.
                }
                is.close();
            }

            // Ensure all jar entries are signed.
            Enumeration e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry) e.nextElement();
                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!je.getName().startsWith(StringDecoder.decrypt(""))) {
                        return false;
                    }
                } else {
                    // Check whether the jar entry is signed with the expected certificate.
                    boolean signedAsExpected = false;
                    int i = 0;
                    X509Certificate[] certChain;
                    while ((certChain = getCertificateChain(certs, i)) != null) {
                        if (certChain[0].equals(cert)) {
                            // Entry is signed as expected.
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
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Extract a certificate chain from the list of certificates associated with a jar entry.
     *
     * @param certs      the certificates list.
     * @param startIndex the start position to lookup the certificate.
     * @return the certificate chain starting at startIndex, or null if startIndex is past the end.
     */
    private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }
        int i = startIndex;
        int certChainSize = 0;
        for (; i < certs.length - 1 && ((X509Certificate) certs[i + 1]).getSubjectDN().
                equals(((X509Certificate) certs[i]).getIssuerDN()); i++) {
            certChainSize++;
        }
        certChainSize++;

        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }
        return ret;
    }

    private X509Certificate loadCertificate() {
        try {
            try (ByteArrayInputStream jarIn = new ByteArrayInputStream(certificatePem.getBytes())) {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decrypt("")).generateCertificate(jarIn);

                // Ensure the certificate is valid
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException e) {
                    // allow expired certificates
                } catch (CertificateNotYetValidException e) {
                    // do not allow certificates dated in the future
                    throw new SecurityException(e);
                }
                return cert;
            }
        } catch (Throwable throwable) {
            return null;
        }
    }

    private JarFile getRunningJarFile() {
        try {
            URL jarUrl = IntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) {
                // try to build from jar URL
                jarUrl = new URL("jar:" + jarUrl.toString() + "!/");
            }
            JarURLConnection urlCon = (JarURLConnection) jarUrl.openConnection();
            urlCon.setUseCaches(false);
            return urlCon.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

}
