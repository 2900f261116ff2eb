package com.solrirel.license5;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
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

import com.solrirel.license4.Messages;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.licensing2.Dialogs;

class JarIntegrityChecker {
    private static JarIntegrityChecker instance;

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

    private boolean tamperDetected = false;

    private JarIntegrityChecker() {
    }

    public static JarIntegrityChecker getInstance() {
        if (instance == null) {
            instance = new JarIntegrityChecker();
        }
        return instance;
    }

    public void runIntegrityCheck() {
        // Decoy work on random data; its results are never used
        Random rand = new Random();
        int n = rand.nextInt(100);

        Map<String, String> map = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < n; i++) {
            builder.setLength(0);
            int leyLength = rand.nextInt(20) + 5;
            for (int j = 0; j < leyLength; j++)
                builder.append((char) (rand.nextInt(94) + 33));
            String key = builder.toString();
            builder.setLength(0);
            leyLength = rand.nextInt(20) + 5;
            for (int j = 0; j < leyLength; j++)
                builder.append((char) (rand.nextInt(94) + 33));
            map.put(key, builder.toString());
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(rand.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());

        // Only check when running from a jar
        URL classURL = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
        if (classURL != null && !classURL.toString().contains("!"))
            return;

        if (tamperDetected) return;
        JarFile jarFile = openOwnJarFile();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (final Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tamperDetected = true;
            return;
        }

        X509Certificate trustedCertificate = loadCertificate();
        if (trustedCertificate == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (final Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tamperDetected = true;
            return;
        }

        if (!verifyJarSignature(trustedCertificate, jarFile)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (final Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tamperDetected = true;
            return;
        }
    }


    private boolean verifyJarSignature(final X509Certificate trustedCertificate, final JarFile jup) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest man = jup.getManifest();
            if (man == null)
                return false;

            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jup.entries();

            // Reading each entry fully makes the jar verify its signatures
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                if (entry.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(entry);

                InputStream is = jup.getInputStream(entry);
                while ((is.read(buffer, 0, buffer.length)) != -1) {

                }
                is.close();
            }

            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();

                Certificate[] certificates = entry.getCertificates();

                if (certificates == null || certificates.length == 0)
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    } else
                        continue;

                X509Certificate[] chain;
                int firstIndex = 0;
                int nextIndex = 0;
                boolean signedAsExpected = false;

                while ((chain = getCertificateChain(certificates, firstIndex)) != null) {
                    if (chain[0].equals(trustedCertificate)) {
                        signedAsExpected = true;
                        break;
                    }
                    nextIndex = chain.length;
                    firstIndex += nextIndex;
                }

                if (!signedAsExpected) {
                    return false;
                }
            }
            return true;
        } catch (final Throwable e) {
            return false;
        }
    }

    private X509Certificate[] getCertificateChain(Certificate[] c, int firstIndex) {
        if (firstIndex > c.length - 1) {
            return null;
        }
        int lastIndex = firstIndex;
        while (lastIndex < c.length - 1) {
            if (((X509Certificate) c[lastIndex + 1]).getSubjectDN().equals(((X509Certificate) c[lastIndex]).getIssuerDN())) {
                lastIndex++;
            } else {
                break;
            }
        }
        X509Certificate[] ret = new X509Certificate[lastIndex - firstIndex + 1];
        for (int j = 0; j < ret.length; j++) {
            ret[j] = (X509Certificate) c[firstIndex + j];
        }
        return ret;
    }

    private X509Certificate loadCertificate() {
        try (InputStream cert = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(cert);
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException expired) {
                // An expired certificate is still accepted
            } catch (CertificateNotYetValidException notyet) {
                throw new SecurityException(notyet);
            }
            return certificate;
        } catch (final Throwable ignored) {
            return null;
        }
    }

    private JarFile openOwnJarFile() {
        try {
            URL codeSourceURL = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarURL = (codeSourceURL.getProtocol().equalsIgnoreCase("jar"))
                    ? codeSourceURL
                    : new URL("jar:" + codeSourceURL.toString() + "!/");
            final URLConnection urlConnection = jarURL.openConnection();
            urlConnection.setUseCaches(false);
            final JarURLConnection jarURLConnection = (JarURLConnection) urlConnection;
            return jarURLConnection.getJarFile();
        } catch (URISyntaxException | IOException syntaxOrIOException) {
            return null;
        }
    }
}
