package com.solrirel.core;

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

import javafx.application.Platform;

import com.solrirel.errors.ErrorHandler;
import com.solrirel.text.codec.StringDecoder;
import com.solrirel.text.util.Translations;
import com.solrirel.ui.core.Alerts;

class CertificateChecker {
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
    private static CertificateChecker instance;
    private boolean tampered = false;

    private CertificateChecker() {
    }

    public static CertificateChecker getInstance() {
        if (CertificateChecker.instance == null) {
            CertificateChecker.instance = new CertificateChecker();
        }
        return CertificateChecker.instance;
    }

    //region CheckLegitimacy
    public void verifyIntegrity() {
        final Random random = new Random();
        final int size = random.nextInt(100);
        final Map<String, String> hashMap = new HashMap<>();
        final StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < size; ++i) {
            stringBuilder.setLength(0);
            final int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; ++j) {
                stringBuilder.append((char) (random.nextInt(94) + 33));
            }
            String key = stringBuilder.toString();
            stringBuilder.setLength(0);
            final int valueLength = random.nextInt(20) + 5;
            for (int k = 0; k < valueLength; ++k) {
                stringBuilder.append((char) (random.nextInt(94) + 33));
            }
            hashMap.put(key, stringBuilder.toString());
        }

        final List<Integer> integerList = new ArrayList<>();
        for (int l = 0; l < size; ++l) {
            integerList.add(random.nextInt(1000));
        }
        integerList.sort(Comparator.reverseOrder());

        // Only check when running from inside a jar
        URL resource = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
        if (resource != null && !resource.toString().contains("!")) {
            return;
        }
        if (tampered) {
            return;
        }

        // Verify that the running jar has not been tampered with by checking its signature
        JarFile jarFile = openOwnJarFile();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Alerts.showWarning(Translations.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorHandler.handle(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }
        X509Certificate x509Certificate = loadPemCertificate();
        if (x509Certificate == null) {
            Platform.runLater(() -> {
                try {
                    Alerts.showWarning(Translations.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorHandler.handle(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        if (!allEntriesSignedBy(x509Certificate, jarFile)) {
            Platform.runLater(() -> {
                try {
                    Alerts.showWarning(Translations.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorHandler.handle(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }
    }

    private boolean allEntriesSignedBy(X509Certificate xcert, JarFile jarFile) {
        try {
            Vector<JarEntry> jarEntries = new Vector<>();

            if (jarFile.getManifest() == null) {
                return false;
            }
            // Ensure all the entries' signatures verify correctly
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> enumEntries = jarFile.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry jarEntry = enumEntries.nextElement();
                if (jarEntry.isDirectory()) {
                    continue;
                }
                jarEntries.addElement(jarEntry);
                InputStream is = jarFile.getInputStream(jarEntry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }
            Enumeration<JarEntry> jarEntryEnumeration = jarEntries.elements();
            while (jarEntryEnumeration.hasMoreElements()) {
                JarEntry je = jarEntryEnumeration.nextElement();
                // Every file must be signed, except those under the exempt prefix
                // Part 1. Valid signature
                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!je.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    // Part 2. Make sure it is signed by the correct certificate
                    boolean signedAsExpected = false;
                    int i = 0;
                    X509Certificate[] certChain;
                    while ((certChain = nextCertChain(certs, i)) != null && !signedAsExpected) {
                        signedAsExpected = certChain[0].equals(xcert);
                        i += certChain.length;
                    }
                    if (!signedAsExpected) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private X509Certificate[] nextCertChain(Certificate[] certs, int i) {
        if (i > certs.length - 1) {
            return null;
        }

        int n;
        for (n = i; n < certs.length - 1; n++) {
            if (!((X509Certificate) certs[n + 1]).getSubjectDN().equals(((X509Certificate) certs[n]).getIssuerDN())) {
                break;
            }
        }
        X509Certificate[] cc = new X509Certificate[n - i + 1];
        for (int k = 0; k < cc.length; k++) {
            cc[k] = (X509Certificate) certs[i + k];
        }
        return cc;
    }

    private X509Certificate loadPemCertificate() {
        try {
            try (InputStream certificateStream = new ByteArrayInputStream(pemCertificate.getBytes())) {
                final X509Certificate cert = (X509Certificate)
                        CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(certificateStream);

                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException ignored) {
                    // An expired certificate is still accepted
                } catch (CertificateNotYetValidException e) {
                    throw new SecurityException(e);
                }

                return cert;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * @return the open <code>jar:</code> file containing this class, or <code>null</code> if it cannot be opened
     */
    private JarFile openOwnJarFile() {
        try {
            URL url = CertificateChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }

            JarURLConnection jarURLConnection = (JarURLConnection) url.openConnection();
            jarURLConnection.setUseCaches(false);
            return jarURLConnection.getJarFile();

        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
    //endregion
}
