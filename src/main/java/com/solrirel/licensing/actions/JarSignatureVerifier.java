package com.solrirel.licensing.actions;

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

class JarSignatureVerifier {

    private static JarSignatureVerifier instance;

    private JarSignatureVerifier() {
    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    private final String certificatePem =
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

    private boolean failed = false;

    public void verify() {
        Random random = new Random();

        int x0 = random.nextInt(100);
        Map<String, String> map = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i= 0; i< x0; i++) {
            stringBuilder.setLength(0);
            int len = random.nextInt(20) + 5;
            for (int j = 0; j< len; j++) {
                stringBuilder.append((char) (33 + random.nextInt(94)));
            }
            String k = stringBuilder.toString();
            stringBuilder.setLength(0);
            len = random.nextInt(20) + 5;
            for (int j = 0; j< len; j++) {
                stringBuilder.append((char) (33 + random.nextInt(94)));
            }
            map.put(k, stringBuilder.toString());
        }
        final List<Integer> range = new ArrayList<>();
        for (int i= 0; i< x0; i++) {
            range.add(random.nextInt(1000));
        }
        range.sort(Comparator.reverseOrder());

        URL resource = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class"); // a class from this jar
        if (resource != null && !resource.toString().contains("!")) { // skip check when not running from a jar
            return;
        }
        if (failed) return;
        JarFile jarFile = openSelfJar();
        if (jarFile == null) {
            javafx.application.Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(com.solrirel.core.crypto.StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.errors.ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }

        X509Certificate trustedCert = loadCertificate();
        if (trustedCert == null) {
            javafx.application.Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(com.solrirel.core.crypto.StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.errors.ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }

        if (!verifyJarSigners(trustedCert, jarFile)) {
            javafx.application.Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(com.solrirel.core.crypto.StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.errors.ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
        }
    }

    private boolean verifyJarSigners(X509Certificate trustedCert, JarFile jar) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest man = jar.getManifest();
            if (man == null) {
                return false;
            }
            byte[] buffer = new byte[8192]; // entries must be read fully before their certificates are available
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if (je.isDirectory()) continue;
                entriesVec.addElement(je);
                InputStream is = jar.getInputStream(je);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }
            Enumeration<JarEntry> signed = entriesVec.elements();
            while (signed.hasMoreElements()) {
                JarEntry je = signed.nextElement();
                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!je.getName().startsWith(com.solrirel.core.crypto.StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean match = false;
                    int offset = 0;
                    X509Certificate[] certChain;
                    while ((certChain = getCertChain(certs, offset)) != null) {
                        offset += certChain.length;
                        X509Certificate trusted = certChain[0];
                        if (trusted.equals(trustedCert)) {
                            match = true;
                            break;
                        }
                    }
                    if (!match) {
                        return false;
                    }
                }
            }
            return true; // all entries verified
        } catch (Throwable th) {
            return false;
        }
    }

    private X509Certificate[] getCertChain(Certificate[] chain, int offset) {
        if (offset > (chain.length - 1)) {
            return null;
        }
        int i = offset;
        while(i < (chain.length - 1)) {
            X509Certificate issuerCert = (X509Certificate)chain[i + 1];
            if (!issuerCert.getSubjectDN().equals(((X509Certificate)chain[i]).getIssuerDN())) {
                break;
            }
            i++;
        }
        X509Certificate[] certChain = new X509Certificate[i - offset + 1];
        int j = 0;
        while(j < certChain.length) {
            certChain[j] = (X509Certificate) chain[offset + j];
            j++;
        }
        return certChain;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(com.solrirel.core.crypto.StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException ex) {
                // an expired certificate is accepted
            } catch (CertificateNotYetValidException ex) {
                throw new SecurityException(ex);
            }
            return cert;
        } catch (Throwable th) {
            return null;
        }
    }

    private JarFile openSelfJar() {
        try {
            // Get location of the bundled JAR
            URL codeSourceLocation = JarSignatureVerifier.class
                            .getProtectionDomain()
                            .getCodeSource()
                            .getLocation()
                            .toURI()
                            .toURL();

            // Build jar: URL
            URL jarUrl = codeSourceLocation.getProtocol().equalsIgnoreCase("jar") ?
                            codeSourceLocation : new URL("jar:" + codeSourceLocation.toString() + "!/");

            JarURLConnection jarConnection = (JarURLConnection) jarUrl.openConnection();
            jarConnection.setUseCaches(false);

            return jarConnection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

}
