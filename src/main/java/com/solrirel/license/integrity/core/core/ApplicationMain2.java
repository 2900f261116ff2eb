package com.solrirel.license.integrity.core.core;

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

import com.solrirel.log.ErrorReporter;
import com.solrirel.text.core.StringCipher;
import com.solrirel.text.translation.Translations;
import com.solrirel.licensing2.Dialogs;

class ApplicationMain2 {
    private static ApplicationMain2 instance;
    private final String pemCertificate = """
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
    private boolean tampered = false;

    private ApplicationMain2() {
    }

    public static ApplicationMain2 getInstance() {
        if (instance == null) {
            instance = new ApplicationMain2();
        }
        return instance;
    }

    public void runCheck() {
        // Random busy work whose results are never used.
        Random rnd = new Random();
        int numMappings = rnd.nextInt(100);
        Map<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numMappings; i++) {
            sb.setLength(0);
            int keyLen = rnd.nextInt(20) + 5;
            for (int j = 0; j < keyLen; j++) {
                char c = (char) (33 + rnd.nextInt(94));
                sb.append(c);
            }
            String key = sb.toString();
            sb.setLength(0);
            int valLen = rnd.nextInt(20) + 5;
            for (int j = 0; j < valLen; j++) {
                char c = (char) (33 + rnd.nextInt(94));
                sb.append(c);
            }
            map.put(key, sb.toString());
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < numMappings; i++) {
            list.add(rnd.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());
        // Only check when the classes are loaded from a jar.
        URL url = ClassAnchor.class.getResource(ClassAnchor.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!"))
            return;
        if (tampered)
            return;
        JarFile jarFile = openOwnJarFile();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(
                            Translations.UNTRANSLATED(StringCipher.decrypt("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        X509Certificate jarCert = loadEmbeddedCertificate();
        if (jarCert == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(
                            Translations.UNTRANSLATED(StringCipher.decrypt("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        if (!verifyJarSigners(jarCert, jarFile)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(
                            Translations.UNTRANSLATED(StringCipher.decrypt("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
        }
    }

    private boolean verifyJarSigners(X509Certificate cert, JarFile jar) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();

            Manifest manif = jar.getManifest();
            if (manif == null) {
                return false;
            }

            byte[] buffer = new byte[8192];

            // Entries must be read completely before their certificates are available.
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(je);
                InputStream is = jar.getInputStream(je);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }

            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();

                Certificate[] certs = entry.getCertificates();

                if (certs != null && certs.length != 0) {
                    boolean isSigned = false;
                    int i = 0;
                    X509Certificate[] chain;
                    while ((chain = extractCertChain(certs, i)) != null) {
                        if (chain[0].equals(cert)) {
                            isSigned = true;
                            break;
                        }
                        // try to verify next chain in array
                        i += chain.length;
                    }
                    // did we find a matching chain?
                    if (!isSigned) {
                        return false;
                    }
                } else {
                    if (!entry.getName().startsWith(StringCipher.decrypt("")))
                        return false;
                }
            }

            return true;
        } catch (Throwable ignored) {
        }

        return false;
    }

    private X509Certificate[] extractCertChain(Certificate[] chain, int offset) {
        if (offset > chain.length - 1) {
            return null;
        }
        int start = offset;
        int end = offset;
        while (end < chain.length - 1) {
            if (((X509Certificate) chain[end + 1]).getSubjectDN().equals(((X509Certificate) chain[end]).getIssuerDN())) {
                ++end;
            } else {
                break;
            }
        }
        int certChainSize = end - start + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) chain[start + j];
        }
        return ret;
    }

    private X509Certificate loadEmbeddedCertificate() {
        try (InputStream is = new ByteArrayInputStream(pemCertificate.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringCipher.decrypt(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException ignored) {
            } catch (CertificateNotYetValidException ex) {
                throw new SecurityException(ex);
            }
            return cert;
        } catch (Throwable ignored) {
        }
        return null;
    }

    private JarFile openOwnJarFile() {
        try {
            URL classLocation = ApplicationMain2.class.getProtectionDomain().getCodeSource().getLocation();
            URL jarURL = classLocation.toURI().toURL();

            if (!jarURL.getProtocol().equalsIgnoreCase("jar")) {
                jarURL = new URL("jar:" + jarURL.toString() + "!/");
            }

            JarURLConnection jarUrlConnection = (JarURLConnection) jarURL.openConnection();

            jarUrlConnection.setUseCaches(false);

            return jarUrlConnection.getJarFile();
        } catch (URISyntaxException | IOException ignored) {
        }
        return null;
    }
}
