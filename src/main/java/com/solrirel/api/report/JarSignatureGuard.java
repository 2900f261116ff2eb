package com.solrirel.api.report;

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

import com.solrirel.errors.ErrorReporter;
import com.solrirel.text.codec.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

/**
 * JAR-Signatur prüfen
 */
class JarSignatureGuard {

    private static JarSignatureGuard instance;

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

    private boolean exitScheduled = false;

    private JarSignatureGuard() {
        // Prevent instantiation
    }

    public static JarSignatureGuard getInstance() {
        if (instance == null) {
            instance = new JarSignatureGuard();
        }

        return instance;
    }

    /**
     * checks the integrity of the installation jar
     */
    public void verifyIntegrity() {
        Random random = new Random();
        int count = random.nextInt(100);
        Map<String, String> sampleMap = new HashMap<>();

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            stringBuilder.setLength(0);
            int length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                char c = (char) (33 + random.nextInt(94));
                stringBuilder.append(c);
            }
            String key = stringBuilder.toString();
            stringBuilder.setLength(0); // Reuse for value
            length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                char c = (char) (33 + random.nextInt(94));
                stringBuilder.append(c);
            }
            String value = stringBuilder.toString();
            sampleMap.put(key, value);
        }

        List<Integer> sampleList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            sampleList.add(random.nextInt(1000));
        }
        sampleList.sort(Comparator.<Integer>reverseOrder());

        URL classURL = ReportMarker.class.getResource(ReportMarker.class.getSimpleName() + ".class");
        if (classURL != null && !classURL.toString().contains("!")) {
            return; // not in JAR launch - IDE run
        }

        if (exitScheduled) {
            return;
        }

        JarFile jarfile = openOwnJarFile();
        if (jarfile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ignore) {
                    ErrorReporter.reportBackground(ignore);
                } finally {
                    System.exit(0);
                }
            });

            exitScheduled = true;
            return;
        }

        X509Certificate ownCert = loadEmbeddedCertificate();
        if (ownCert == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ignore) {
                    ErrorReporter.reportBackground(ignore);
                } finally {
                    System.exit(0);
                }
            });

            exitScheduled = true;
            return;
        }

        boolean isValidJar = verifyJarSigners(ownCert, jarfile);
        if (!isValidJar) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ignore) {
                    ErrorReporter.reportBackground(ignore);
                } finally {
                    System.exit(0);
                }
            });

            exitScheduled = true;
            return;
        }
    }

    private boolean verifyJarSigners(X509Certificate ownCert, JarFile jarfile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            if (jarfile.getManifest() == null) {
                return false;
            }

            byte[] buffer = new byte[8 * 1024];

            Enumeration<JarEntry> entries = jarfile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                // Directories are not signed, skip them
                if (entry.isDirectory()) {
                    continue;
                }

                entriesVec.addElement(entry);
                InputStream is = jarfile.getInputStream(entry);

                // Reading each entry completely makes its certificates available
                @SuppressWarnings("empty-statement")
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1);
                is.close();
            }

            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = (JarEntry) e.nextElement();
                Certificate[] certChain = entry.getCertificates();
                if (certChain == null || certChain.length == 0) {
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean found = false;
                    X509Certificate[] x509CertChain;
                    for (int i = 0; (x509CertChain = extractCertChain(certChain, i)) != null; i += x509CertChain.length) {
                        if (x509CertChain[0].equals(ownCert)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    private X509Certificate[] extractCertChain(Certificate[] chain, int count) {
        if (count > chain.length - 1) {
            return null;
        }
        int last = count;
        while (last < chain.length - 1) {
            X509Certificate cert1 = (X509Certificate) chain[last + 1];
            X509Certificate cert2 = (X509Certificate) chain[last];
            if (cert1.getSubjectDN().equals(cert2.getIssuerDN())) {
                last++;
            } else {
                break;
            }
        }
        int length = last - count + 1;
        X509Certificate[] rCert = new X509Certificate[length];
        for (int i = 0; i < length; i++) {
            rCert[i] = (X509Certificate) chain[count + i];
        }
        return rCert;
    }

    private X509Certificate loadEmbeddedCertificate() {
        try {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(certificatePem.getBytes())) {
                CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
                X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException ignore) {
                    // Expired certificates are still accepted
                } catch (CertificateNotYetValidException e) {
                    throw new SecurityException(e);
                }
                return cert;
            }
        } catch (Throwable ignore) {
            return null;
        }
    }

    private JarFile openOwnJarFile() {
        try {
            java.security.CodeSource codeSource = JarSignatureGuard.class.getProtectionDomain().getCodeSource();
            URL url = codeSource.getLocation().toURI().toURL();
            URL result = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
            JarURLConnection jarConnection = (JarURLConnection) result.openConnection();
            jarConnection.setUseCaches(false);
            return jarConnection.getJarFile();
        } catch (URISyntaxException | IOException ignore) {
            return null;
        }
    }

}
