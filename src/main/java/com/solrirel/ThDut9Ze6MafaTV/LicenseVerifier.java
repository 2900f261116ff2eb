package com.solrirel.ThDut9Ze6MafaTV;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.base.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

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
    private boolean verificationFailed = false;

    private LicenseVerifier() {
    }

    public static LicenseVerifier getInstance() {
        if (instance == null) {
            instance = new LicenseVerifier();
        }
        return instance;
    }

    public void verifyIntegrity() {
        {
            {
                // Filler work; its results are never used
                Random random = new Random();
                int size = random.nextInt(100);
                Map<String, String> map = new HashMap<>();
                StringBuilder keyBuilder = new StringBuilder();
                StringBuilder valueBuilder = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    keyBuilder.setLength(0);
                    int keyLength = random.nextInt(20) + 5;
                    for (int j = 0; j < keyLength; j++) {
                        keyBuilder.append((char) (random.nextInt(94) + 33));
                    }
                    String key = keyBuilder.toString();
                    valueBuilder.setLength(0);
                    int valueLength = random.nextInt(20) + 5;
                    for (int j = 0; j < valueLength; j++) {
                        valueBuilder.append((char) (random.nextInt(94) + 33));
                    }
                    map.put(key, valueBuilder.toString());
                }
                List<Integer> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(random.nextInt(1000));
                }
                list.sort(Comparator.reverseOrder());
            }
        }
        // Classes not loaded from a jar are not verified
        URL classUrl = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        if (classUrl != null && !classUrl.toString().contains("!")) {
            return;
        }
        if (verificationFailed) {
            return;
        }
        JarFile jaf = openJarFile();
        if (jaf == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                    return;
                } finally {
                    System.exit(0);
                }
            });
            verificationFailed = true;
            return;
        }



        X509Certificate cert1 = loadCertificate();

        if (cert1 == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                    return;
                } finally {
                    System.exit(0);
                }
            });
            verificationFailed = true;
            return;
        }

        if (!verifySigners(cert1, jaf)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                    return;
                } finally {
                    System.exit(0);
                }
            });
            verificationFailed = true;
            return;
        }


    }

    private boolean verifySigners(X509Certificate expected, JarFile jaf) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            byte[] buffer = new byte[8192];
            if (jaf.getManifest() == null) {
                return false;
            }
            // Entries must be read fully before their certificates are available
            for (Enumeration<JarEntry> entries = jaf.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(entry);
                InputStream is = jaf.getInputStream(entry);
                while (is.read(buffer, 0, buffer.length) != -1) {
                }
                is.close();
            }
            for (Enumeration<JarEntry> entriesElm = entriesVec.elements(); entriesElm.hasMoreElements(); ) {
                JarEntry je = entriesElm.nextElement();
                Certificate[] certificates = je.getCertificates();
                if (certificates == null || certificates.length == 0) {
                    if (!(je.getName().startsWith(StringDecoder.decrypt("")))) {
                        return false;
                    }
                    continue;
                }
                int start = 0;
                boolean found = false;
                while (true) {
                    X509Certificate[] chain = getCertificateChain(certificates, start);
                    if (chain == null) {
                        break;
                    }
                    if (chain[0].equals(expected)) {
                        found = true;
                    }
                    start += chain.length;
                }
                if (!found) {
                    return false;
                }
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int startFrom) {
        if (startFrom > certs.length - 1) {
            return null;
        }
        int end = startFrom;
        while (end < certs.length - 1 && ((X509Certificate) certs[end + 1]).getSubjectDN().equals(((X509Certificate) certs[end]).getIssuerDN()))
            end++;
        X509Certificate[] chain = new X509Certificate[end - startFrom + 1];
        for (int i = 0; i < chain.length; i++)
            chain[i] = (X509Certificate) certs[startFrom + i];
        return chain;
    }

    private X509Certificate loadCertificate() {
        try {
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance(StringDecoder.decrypt(""));
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                try {
                    certificate.checkValidity();
                } catch (CertificateExpiredException ignored) {
                } catch (CertificateNotYetValidException e) {
                    throw new SecurityException(e);
                }
                return certificate;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    private JarFile openJarFile() {
        try {
            CodeSource codeSource = LicenseVerifier.class.getProtectionDomain().getCodeSource();
            URL jarUrl = codeSource.getLocation().toURI().toURL();
            JarURLConnection jarConnection = (JarURLConnection) ("jar".equalsIgnoreCase(jarUrl.getProtocol()) ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/")).openConnection();
            jarConnection.setUseCaches(false);
            return jarConnection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
