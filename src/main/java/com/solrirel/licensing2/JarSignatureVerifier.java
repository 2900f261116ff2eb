package com.solrirel.licensing2;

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

import com.solrirel.logging.ErrorReporter;
import com.solrirel.text.codec.StringDecoder;
import com.solrirel.licensing9.Translation;

class JarSignatureVerifier {

    private static JarSignatureVerifier instance;

    private final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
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

    private boolean failed = false;

    private JarSignatureVerifier() {
    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    public void runIntegrityCheck() {
        Random random = new Random();

        int mapSize = random.nextInt(100);
        Map<String, String> map = new HashMap<>();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < mapSize; i++) {
            builder.setLength(0);
            int keyLen = random.nextInt(20) + 5;
            for (int j = 0; j < keyLen; j++) {
                builder.append((char) (33 + random.nextInt(94)));
            }
            String key = builder.toString();

            builder.setLength(0);
            int valLen = random.nextInt(20) + 5;
            for (int j = 0; j < valLen; j++) {
                builder.append((char) (33 + random.nextInt(94)));
            }
            map.put(key, builder.toString());
        }

        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < mapSize; i++) {
            list.add(random.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());

        // Only check when running from a packaged jar
        java.net.URL r = JarSignatureVerifier2.class.getResource(JarSignatureVerifier2.class.getSimpleName() + ".class");
        if (r != null && !r.toString().contains("!")) {
            return;
        }

        if (failed) {
            return;
        }

        JarFile jar = getJarFile();

        if (jar == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ignored) {
                    ErrorReporter.report(ignored);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }

        X509Certificate cert = loadCertificate();
        if (cert == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ignored) {
                    ErrorReporter.report(ignored);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }

        if (!verifySignatures(cert, jar)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ignored) {
                    ErrorReporter.report(ignored);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }

    }

    private boolean verifySignatures(X509Certificate cert, JarFile jar) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();

            Manifest man = jar.getManifest();
            if (man == null) {
                return false;
            } else {
                byte[] buffer = new byte[8192];
                Enumeration<JarEntry> jarEntries = jar.entries();

                while (jarEntries.hasMoreElements()) {
                    JarEntry entry = jarEntries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    entriesVec.addElement(entry);
                    // Entries must be read fully before their certificates are available
                    InputStream is = jar.getInputStream(entry);
                    while ((is.read(buffer, 0, buffer.length)) != -1) {
                    }
                    is.close();
                }
            }

            Enumeration<JarEntry> entriesEnum = entriesVec.elements();
            while (entriesEnum.hasMoreElements()) {
                JarEntry entry = entriesEnum.nextElement();
                Certificate[] certs = entry.getCertificates();
                if (certs == null || certs.length == 0) {
                    if (entry.getName().startsWith(StringDecoder.decode("")) == false) {
                        return false;
                    }
                } else {
                    boolean foundMatchingCert = false;
                    for (int i = 0; extractChain(certs, i) != null; i += extractChain(certs, i).length) {
                        X509Certificate[] signerCertificateChain = extractChain(certs, i);
                        if (signerCertificateChain[0].equals(cert)) {
                            foundMatchingCert = true;
                            break;
                        }
                    }
                    if (!foundMatchingCert) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable exc) {
            return false;
        }
    }

    private X509Certificate[] extractChain(Certificate[] certChain, int position) {
        if (position > certChain.length - 1) {
            return null;
        }
        int j;
        for (j = position; j < certChain.length - 1 && ((X509Certificate) certChain[j + 1]).getSubjectDN().
                equals(((X509Certificate) certChain[j]).getIssuerDN()); j++) {
        }
        int chainLength = j - position + 1;
        X509Certificate[] chain = new X509Certificate[chainLength];
        for (int i = 0; i < chainLength; i++) {
            chain[i] = (X509Certificate) certChain[position + i];
        }
        return chain;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                // an expired certificate is still accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }

            return cert;
        } catch (Throwable exc) {
            return null;
        }
    }

    private JarFile getJarFile() {
        try {
            URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            conn.setUseCaches(false);
            return conn.getJarFile();
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }
}
