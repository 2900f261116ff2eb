package com.solrirel.account.session2;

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

import com.solrirel.license4.Messages;
import com.solrirel.core.security.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

class JarIntegrityChecker2 {
    private static JarIntegrityChecker2 instance;
    private final String trustedCertPem = "-----BEGIN CERTIFICATE-----\n" +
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
    private boolean tampered = false;

    private JarIntegrityChecker2() {
    }

    public static JarIntegrityChecker2 getInstance() {
        if (instance == null) instance = new JarIntegrityChecker2();
        return instance;
    }

    public void verifyIntegrity() {
        // Filler work; the results are not used.
        Random r = new Random();
        int size = r.nextInt(100);
        Map<String, String> m1 = new HashMap<>();

        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size; i++) {
            s.setLength(0);
            int keySize = r.nextInt(20) + 5;
            for (int j = 0; j < keySize; j++) {
                char randomChar = (char) (r.nextInt(94) + 33);
                s.append(randomChar);
            }
            String key = s.toString();
            s.setLength(0);
            int valueSize = r.nextInt(20) + 5;
            for (int j = 0; j < valueSize; j++) {
                char randomChar = (char) (r.nextInt(94) + 33);
                s.append(randomChar);
            }
            String value = s.toString();
            m1.put(key, value);
        }

        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < size; i++)
            l.add(r.nextInt(1000));
        l.sort(Comparator.reverseOrder());


        // Only check when running from a jar.
        URL url = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");

        if (url==null || url.toString().contains("!")) {
            if (tampered) return;
            JarFile jarFile = openOwnJar();
            if (jarFile == null) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.reportError(t);
                    } finally {
                        System.exit(0);
                    }
                });
                tampered = true;
                return;
            }
            X509Certificate ownCert = loadTrustedCertificate();
            if (ownCert == null) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.reportError(t);
                    } finally {
                        System.exit(0);
                    }
                });
                tampered = true;
                return;
            }
            if (!verifyJarSignedBy(ownCert, jarFile)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.reportError(t);
                    } finally {
                        System.exit(0);
                    }
                });
                tampered = true;
                return;
            }
        }
    }

    private boolean verifyJarSignedBy(X509Certificate ownCert, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();
            Manifest man = jarFile.getManifest();
            if (man == null) {
                return false;
            }
            // Entries must be read fully before their certificates are available.
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if (je.isDirectory()) continue;
                entriesVec.addElement(je);
                InputStream is = jarFile.getInputStream(je);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }
            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!je.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean signed = false;
                    int i = 0;
                    while (true) {
                        X509Certificate[] chain = extractCertChain(certs, i);
                        if (chain == null) {
                            break;
                        }
                        i += chain.length;

                        if (chain[0].equals(ownCert)) {
                            signed = true;
                            break;
                        }
                    }
                    if (!signed) {
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    private X509Certificate[] extractCertChain(Certificate[] certs, int offset) {
        if (offset > certs.length - 1) {
            return null;
        }
        int i = offset;
        while ((i < certs.length - 1) && ((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
            i++;
        }
        final int chainSize = i - offset + 1;
        X509Certificate[] ret = new X509Certificate[chainSize];
        for (int j = 0; j < chainSize; j++) {
            ret[j] = (X509Certificate) certs[offset + j];
        }
        return ret;
    }

    private X509Certificate loadTrustedCertificate() {
        try {
            try (InputStream certInputStr = new ByteArrayInputStream(trustedCertPem.getBytes())) {
                CertificateFactory fact = CertificateFactory.getInstance(StringDecoder.decode(""));
                final X509Certificate ownCert = (X509Certificate) fact.generateCertificate(certInputStr);
                try {
                    ownCert.checkValidity();
                } catch (final CertificateExpiredException ignore) {
                } catch (final CertificateNotYetValidException e) {
                    throw new SecurityException(e);
                }
                return ownCert;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile openOwnJar() {
        try {
            URL classJarUrl = JarIntegrityChecker2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl = classJarUrl.getProtocol().equalsIgnoreCase("jar") ? classJarUrl : new URL("jar:" + classJarUrl.toString() + "!/");
            JarURLConnection jConn = (JarURLConnection) jarUrl.openConnection();
            jConn.setUseCaches(false);
            return jConn.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
