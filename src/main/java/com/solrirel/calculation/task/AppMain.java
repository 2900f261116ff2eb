package com.solrirel.calculation.task;

import static com.solrirel.license4.Messages.Translation.UNTRANSLATED;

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

import com.solrirel.licensing2.Dialogs;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;

class AppMain {
    private static AppMain instance;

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

    private boolean violationReported = false;

    private AppMain() {
    }

    public static AppMain getInstance() {
        if (instance == null) {
            instance = new AppMain();
        }
        return instance;
    }

    public void verify() {
        Random rand = new Random();
        int n = rand.nextInt(100);

        Map<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.setLength(0);
            int keyLen = rand.nextInt(20) + 5; // 5-24 characters
            for (int j = 0; j < keyLen; j++) {
                sb.append((char) (rand.nextInt(94) + 33)); // printable ASCII
            }
            String key = sb.toString();

            sb.setLength(0);
            int valueLen = rand.nextInt(20) + 5; // 5-24 characters
            for (int j = 0; j < valueLen; j++) {
                sb.append((char) (rand.nextInt(94) + 33)); // printable ASCII
            }
            String value = sb.toString();

            map.put(key, value);
        }

        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            numbers.add(rand.nextInt(1000));
        }
        numbers.sort(Comparator.reverseOrder());

        URL clazz = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        if (clazz != null && !clazz.toString().contains("!")) {
            return;
        }
        if (violationReported) {
            return;
        }


        JarFile jar = openJarFile();
        if (jar == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });

            violationReported = true;
            return;
        }
        X509Certificate certificate = loadCertificate();
        if (certificate == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });

            violationReported = true;
            return;
        }
        if (!verifySigners(certificate, jar)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });

            violationReported = true;
            return;
        }
    }

    private boolean verifySigners(X509Certificate certificate, JarFile jar) {
        try {
            Vector<JarEntry> signedJarEntries = new Vector<>();
            Manifest mf = jar.getManifest();
            if (mf == null) {
                return false;
            }

            byte[] buffer = new byte[8192];
            Enumeration entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                signedJarEntries.addElement(entry);
                InputStream is = jar.getInputStream(entry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    // Just read to initialize signature internal state
                }
                is.close();
            }

            entries = signedJarEntries.elements();
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry) entries.nextElement();
                Certificate[] certChain = entry.getCertificates();
                if (certChain == null || certChain.length == 0) {
                    // Check if it's a known unsigned entry
                    if (entry.getName().startsWith(StringDecoder.decode
                                    ("tjZZ6jb5CC5V5mVuEkD55A=="))
                            ) {
                        continue;
                    } else {
                        return false;
                    }
                }

                boolean signedByTrustedCert =false;
                X509Certificate[] signerChain;
                for (int i = 0; (signerChain = getSignerChain(certChain, i)) != null; i += signerChain.length) {
                    if (signerChain[0].equals(certificate)) {
                        signedByTrustedCert = true;
                        break;
                    }
                }
                if (!signedByTrustedCert) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    private X509Certificate[] getSignerChain(Certificate[] allCerts, int startIndex) {
        if (startIndex > allCerts.length - 1)
            return null;

        int i;
        for (i = startIndex; i < allCerts.length - 1; i++) {
            if (!((X509Certificate) allCerts[i + 1]).getSubjectDN().equals(
                    ((X509Certificate) allCerts[i]).getIssuerDN())) {
                break;
            }
        }

        X509Certificate[] certChain = new X509Certificate[i - startIndex + 1];
        for (int j = 0; j < certChain.length; j++) {
            certChain[j] = (X509Certificate) allCerts[startIndex + j];
        }
        return certChain;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode
                    ("GfGr7vt-xUmgnTrrtCPu2g=="));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                // an expired certificate is still accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }

            return cert;
        } catch (Throwable t) {
        }
        return null;
    }

    private JarFile openJarFile() {
        try {
            JarFile jarFile;
            URL url;
            URL urlJar = AppMain.class.getProtectionDomain().
                    getCodeSource().getLocation().toURI().toURL();
            if (urlJar.getProtocol().equalsIgnoreCase("jar")) {
                url = urlJar;
            } else {
                url = new URL("jar:" + urlJar.toString() + "!/");
            }

            JarURLConnection con = (JarURLConnection) url.openConnection();
            con.setUseCaches(false);
            jarFile = con.getJarFile();

            return jarFile;
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }
}
