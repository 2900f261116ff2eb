package com.solrirel.api.model;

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

import javafx.application.Platform;

import com.solrirel.error.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;

class JarSignatureVerifier2 {

    private static JarSignatureVerifier2 instance;

    private JarSignatureVerifier2() {}

    public static JarSignatureVerifier2 getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier2();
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

    private boolean exitScheduled = false;

    public void runIntegrityCheck() {
        // filler work on random data; the results are not used
        Random random = new Random();
        int n = random.nextInt(100);
        Map<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.setLength(0);
            int l1 = random.nextInt(20) + 5;
            for (int j = 0; j < l1; j++) {
                char c = (char)(random.nextInt(94) + 33);
                sb.append(c);
            }
            String key = sb.toString();

            sb.setLength(0);
            int l2 = random.nextInt(20) + 5;
            for (int j = 0; j < l2; j++) {
                char c = (char)(random.nextInt(94) + 33);
                sb.append(c);
            }
            String value = sb.toString();
            map.put(key, value);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int val = random.nextInt(1000);
            list.add(val);
        }
        list.sort(Comparator.reverseOrder());

        // not loaded from a jar, so there is nothing to verify
        URL resURL = LicenseStatusInfo.class.getResource(LicenseStatusInfo.class.getSimpleName() + ".class");
        if (resURL != null && !resURL.toString().contains("!")) {
            return;
        }

        // if exit already scheduled, return immediately
        if (exitScheduled) {
            return;
        }

        JarFile jarFile = openOwnJarFile();
        if (jarFile == null) {
            javafx.application.Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    javafx.application.Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            exitScheduled = true;
            return;
        }

        X509Certificate certObj = loadEmbeddedCertificate();
        if (certObj == null) {
            javafx.application.Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    javafx.application.Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            exitScheduled = true;
            return;
        }

        if (!verifyJarSignatures(certObj, jarFile)) {
            javafx.application.Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    javafx.application.Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            exitScheduled = true;
            return;
        }
    }

    private boolean verifyJarSignatures(X509Certificate trustedCertObj, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            if (jarFile.getManifest() == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> jEnum = jarFile.entries();
            while (jEnum.hasMoreElements()) {
                JarEntry entry = jEnum.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(entry);
                // entries must be read fully before their certificates are available
                InputStream is = jarFile.getInputStream(entry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {}
                is.close();
            }
            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                Certificate[] certs = entry.getCertificates();
                if (certs == null || certs.length == 0) {
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                    continue;
                }
                boolean found = false;
                int idx = 0;
                X509Certificate[] chain;
                while ((chain = buildCertChain(certs, idx)) != null) {
                    if (chain[0].equals(trustedCertObj)) {
                        found = true;
                        break;
                    }
                    idx += chain.length;
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    private X509Certificate[] buildCertChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }
        int i = startIndex;
        while (i < certs.length - 1 &&
               ((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
            i++;
        }
        X509Certificate[] chain = new X509Certificate[i - startIndex + 1];
        for (int k = 0; k < chain.length; k++) {
            chain[k] = (X509Certificate) certs[startIndex + k];
        }
        return chain;
    }

    private X509Certificate loadEmbeddedCertificate() {
        try (InputStream embeddedCertStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate certObj = (X509Certificate) cf.generateCertificate(embeddedCertStream);
            try {
                certObj.checkValidity();
            } catch (CertificateExpiredException ex) {
                // an expired certificate is still accepted
            } catch (CertificateNotYetValidException ex) {
                throw new SecurityException(ex);
            }
            return certObj;
        } catch (Throwable ignored) {
        }
        return null;
    }

    private JarFile openOwnJarFile() {
        try {
            URL jarUrl = JarSignatureVerifier2.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .toURL();
            URL jarFileUrl = jarUrl.getProtocol().equalsIgnoreCase("jar")
                    ? jarUrl
                    : new URL("jar:" + jarUrl.toString() + "!/");
            JarURLConnection urlCon = (JarURLConnection) jarFileUrl.openConnection();
            urlCon.setUseCaches(false);
            return urlCon.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
