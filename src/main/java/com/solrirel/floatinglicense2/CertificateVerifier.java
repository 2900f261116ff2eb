package com.solrirel.floatinglicense2;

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

import javafx.application.Platform;

import com.solrirel.license4.Messages;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

class CertificateVerifier {
    private static CertificateVerifier instance;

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
    private boolean failed = false;

    private CertificateVerifier() {}

    public static CertificateVerifier getInstance() {
        if (instance == null) {
            instance = new CertificateVerifier();
        }

        return instance;
    }

    public void verifyEnvironment() {
        Random random = new Random();
        int count = random.nextInt(100);
        Map<String, String> decoys = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        for (int entryIndex = 0; entryIndex < count; entryIndex++) {
            builder.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int charIndex = 0; charIndex < keyLength; charIndex++) {
                builder.append((char) (random.nextInt(94) + '!'));
            }
            String key = builder.toString();
            builder.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int charIndex = 0; charIndex < valueLength; charIndex++) {
                builder.append((char) (random.nextInt(94) + '!'));
            }
            decoys.put(key, builder.toString());
        }
        List<Integer> numbers = new ArrayList<>();
        for (int numberIndex = 0; numberIndex < count; numberIndex++) {
            numbers.add(random.nextInt(1000));
        }
        numbers.sort(Comparator.reverseOrder());

        // The check only applies when the classes are loaded from a jar
        URL resource = CertificateVerifier2.class.getResource(CertificateVerifier2.class.getSimpleName() + ".class");
        if (resource == null || resource.toString().contains("!")) {
            if (failed) {
                return;
            }

            JarFile jarFile = openOwnJar();
            if (jarFile == null) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable error) {
                        ErrorReporter.report(error);
                    } finally {
                        System.exit(0);
                    }
                });

                failed = true;
                return;
            }

            X509Certificate certificate = loadCertificate();
            if (certificate == null) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable error) {
                        ErrorReporter.report(error);
                    } finally {
                        System.exit(0);
                    }
                });

                failed = true;
                return;
            }

            if (!verifyJarSignatures(certificate, jarFile)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable error) {
                        ErrorReporter.report(error);
                    } finally {
                        System.exit(0);
                    }
                });

                failed = true;
                return;
            }
        }
    }

    private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) {
        try {
            Vector<JarEntry> entries = new Vector<>();
            if (jarFile.getManifest() == null) {
                return false;
            }

            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> jarEntries = jarFile.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry entry = jarEntries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                entries.addElement(entry);
                // Entries must be read completely before their certificates are available
                InputStream input = jarFile.getInputStream(entry);
                int read;
                while ((read = input.read(buffer, 0, buffer.length)) != -1) {

                }

                input.close();
            }

            Enumeration<JarEntry> collected = entries.elements();
            while (collected.hasMoreElements()) {
                JarEntry entry = (JarEntry) collected.nextElement();
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || certificates.length == 0) {
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    } else {
                        continue;
                    }
                }

                boolean found = false;
                X509Certificate[] chain;
                int offset = 0;
                while ((chain = buildChain(certificates, offset)) != null) {
                    if (chain[0].equals(certificate)) {
                        found = true;
                        break;
                    }

                    offset += chain.length;
                }

                if (!found) {
                    return false;
                } else {
                    continue;
                }
            }

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private X509Certificate[] buildChain(Certificate[] certificates, int start) {
        if (start > certificates.length - 1) {
            return null;
        }

        int end = start;
        while (end < certificates.length - 1 && ((X509Certificate) certificates[end + 1]).getSubjectDN().equals(((X509Certificate) certificates[end]).getIssuerDN())) {
            end++;
        }

        X509Certificate[] chain = new X509Certificate[end - start + 1];
        for (int index = 0; index < chain.length; index++) {
            chain[index] = (X509Certificate) certificates[start + index];
        }

        return chain;
    }

    private X509Certificate loadCertificate() {
        try {
            try (ByteArrayInputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(certStream);
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException ignored) {

                } catch (CertificateNotYetValidException e) {
                    throw new SecurityException(e);
                }

                return cert;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile openOwnJar() {
        try {
            CodeSource source = CertificateVerifier.class.getProtectionDomain().getCodeSource();
            URL sourceUrl = source.getLocation().toURI().toURL();
            URL jarUrl = sourceUrl.getProtocol().equalsIgnoreCase("jar") ?
                    sourceUrl : new URL("jar:" + sourceUrl.toString() + "!/");

            JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }
}
