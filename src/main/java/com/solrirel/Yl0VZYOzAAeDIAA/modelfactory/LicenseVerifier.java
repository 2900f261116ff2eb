package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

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

// Checks that every entry of the running JAR is signed with the embedded
// certificate; on failure shows a warning and exits the application.

class LicenseVerifier {

    private static LicenseVerifier instance;
    private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" +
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

    private boolean launchBlocked = false;

    private LicenseVerifier() {
    }

    public static LicenseVerifier getInstance() {
        if (instance == null) {
            instance = new LicenseVerifier();
        }
        return instance;
    }

    public void runChecks() {
        Random rand = new Random();
        int elementCount = rand.nextInt(100);
        Map<String, String> stringMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elementCount; i++) {
            sb.setLength(0);
            int keyLen = 5 + rand.nextInt(20);
            for (int j = 0; j < keyLen; j++) {
                sb.append((char) (rand.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valLen = 5 + rand.nextInt(20);
            for (int j = 0; j < valLen; j++) {
                sb.append((char) (rand.nextInt(94) + 33));
            }
            String value = sb.toString();
            stringMap.put(key, value);
        }
        List<Integer> intList = new ArrayList<>();
        for (int i = 0; i < elementCount; i++) {
            intList.add(rand.nextInt(1000));
        }
        intList.sort(Comparator.reverseOrder());
        // Only run when loaded from inside a JAR
        URL url = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");
        if (url != null) {
            if (!url.toString().contains("!")) {
                return;
            }
        }
        if (launchBlocked) {
            return;
        }
        JarFile jar = openOwnJar();
        if (jar == null) {
            javafx.application.Platform.runLater(() -> {
                try {
                    com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.crypto.StringDecoder.StringDecoder.decode("")));
                    javafx.application.Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.license5.ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }

            });

            launchBlocked = true;
            return;
        }

        X509Certificate trustedCert = loadCertificate();

        if (trustedCert == null) {
            javafx.application.Platform.runLater(() -> {
                try {
                    com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.crypto.StringDecoder.StringDecoder.decode("")));
                    javafx.application.Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.license5.ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }

            });

            launchBlocked = true;
            return;
        }

        if (!verifySignatures(trustedCert, jar)) {
            javafx.application.Platform.runLater(() -> {
                try {
                    com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.crypto.StringDecoder.StringDecoder.decode("")));
                    javafx.application.Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.license5.ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }

            });

            launchBlocked = true;
            return;
        }

    }

    private boolean verifySignatures(X509Certificate trustedCert, JarFile jar) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();

            if (jar.getManifest() == null) {
                return false;
            }

            // Entries must be read fully before their certificates are available
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(entry);
                InputStream is = jar.getInputStream(entry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }

            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                Certificate[] certChain = je.getCertificates();
                if (certChain == null || certChain.length == 0) {
                    if (!je.getName().startsWith(com.solrirel.crypto.StringDecoder.StringDecoder.decode(""))) {
                        return false;
                    }
                    continue;
                }
                boolean matched = false;
                for (int i = 0; getCertificateChain(certChain, i) != null; i += getCertificateChain(certChain, i).length) {
                    X509Certificate[] certs = getCertificateChain(certChain, i);
                    if (certs[0].equals(trustedCert)) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    return false;
                }
            }
            return true;
        } catch (Throwable e) {
        }
        return false;

    }

    // Returns the chain starting at offset, following issuer/subject links
    private X509Certificate[] getCertificateChain(Certificate[] certs, int offset) {
        if (offset > certs.length - 1) {
            return null;
        }

        int i;
        for (i = offset; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }

        X509Certificate[] certChain = new X509Certificate[i - offset + 1];
        for (int j = 0; j + offset < i + 1; j++) {
            certChain[j] = (X509Certificate) certs[j + offset];
        }

        return certChain;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {

            CertificateFactory cf = CertificateFactory.getInstance(com.solrirel.crypto.StringDecoder.StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }

            return cert;
        } catch (Throwable t) {
        }
        return null;
    }

    private JarFile openOwnJar() {
        try {
            URL codeUrl = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl = codeUrl.getProtocol().equalsIgnoreCase("jar") ? codeUrl : new URL("jar:" + codeUrl.toString() + "!/");
            JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (IOException | URISyntaxException e) {
            return null;
        }
    }
}
