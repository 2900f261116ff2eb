package com.solrirel.integrity6;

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

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import javafx.application.Platform;

class JarIntegrityChecker {

    private static JarIntegrityChecker instance;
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

    private boolean tampered = false;

    private JarIntegrityChecker() {}

    public static JarIntegrityChecker getInstance() {
        if (instance == null) {
            instance = new JarIntegrityChecker();
        }
        return instance;
    }

    public void verifyIntegrity() {
        Random random = new Random();
        int count = random.nextInt(100);
        Map<String, String> randomMap = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                builder.append((char) (random.nextInt(94) + 33));
            }
            String key = builder.toString();
            builder.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                builder.append((char) (random.nextInt(94) + 33));
            }
            randomMap.put(key, builder.toString());
        }
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            numbers.add(random.nextInt(1000));
        }
        numbers.sort(Comparator.reverseOrder());
        // skip the check when not running from a jar
        URL classResource = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
        if (classResource != null && !classResource.toString().contains("!")) {
            return;
        }
        if (tampered) {
            return;
        }
        final JarFile jarFile = openCurrentJar();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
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
        X509Certificate certificate = loadCertificate();
        if (certificate == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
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
        if (!verifyJarSignatures(certificate, jarFile)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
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
    }

    private boolean verifyJarSignatures(X509Certificate trustedCertificate, JarFile jarFile) {
        try {
            Vector<JarEntry> entries = new Vector<JarEntry>();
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
                InputStream inputStream = jarFile.getInputStream(entry);
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    // the entry must be read fully before its certificates are available
                }
                inputStream.close();
            }
            Enumeration<JarEntry> collected = entries.elements();
            while (collected.hasMoreElements()) {
                JarEntry entry = collected.nextElement();
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || certificates.length == 0) {
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    } else {
                        continue;
                    }
                }
                boolean found = false;
                X509Certificate chain[];
                for (int index = 0; (chain = buildCertificateChain(certificates, index)) != null; index += chain.length) {
                    if (chain[0].equals(trustedCertificate)) {
                        found = true;
                        break;
                    }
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

    private X509Certificate[] buildCertificateChain(Certificate[] certificates, int start) {
        if (start > certificates.length - 1) {
            return null;
        }
        int end = start;
        while (end < certificates.length - 1 && ((X509Certificate) certificates[end + 1]).getSubjectDN().equals(((X509Certificate) certificates[end]).getIssuerDN())) {
            end++;
        }
        int length = end - start + 1;
        X509Certificate chain[] = new X509Certificate[length];
        for (int i = 0; i < length; i++) {
            chain[i] = (X509Certificate) certificates[start + i];
        }
        return chain;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream stream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate certificate = ((X509Certificate) factory.generateCertificate(stream));
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                // an expired certificate is still accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return certificate;
        } catch (Throwable e) {
            return null;
        }
    }

    private JarFile openCurrentJar() {
        try {
            URL location = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl = (location.getProtocol().equalsIgnoreCase("jar")) ? location : new URL("jar:" + location.toString() + "!/");
            JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
            connection.setUseCaches(false);
            JarFile jarFile = connection.getJarFile();
            return jarFile;
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
