package com.solrirel.booking.model2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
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

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.license4.Messages;
import javafx.application.Platform;

class JarSignatureVerifier {
    private static JarSignatureVerifier instance;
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

    private JarSignatureVerifier() {}

    public static JarSignatureVerifier getInstance()  {
        if (instance == null) instance = new JarSignatureVerifier();
        return instance;
    }

    public void verify() {
        Random rng  = new Random();
        int n = rng.nextInt(100);
        Map<String,String> mp = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.setLength(0);
            int ll = rng.nextInt(20) + 5;
            for (int j = 0; j < ll; j++) {
                sb.append((char)(33 + rng.nextInt(94)));
            }
            String k = sb.toString();
            sb.setLength(0);
            int lk = rng.nextInt(20) + 5;
            for (int j = 0; j < lk; j++) {
                sb.append((char)(33 + rng.nextInt(94)));
            }
            mp.put(k, sb.toString());
        }
        List<Integer> po = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            po.add(rng.nextInt(1000));
        }
        po.sort(Comparator.reverseOrder());
        // Skip the check when the classes are not loaded from inside a jar
        URL location = Canvas.class.getResource(Canvas.class.getSimpleName() + ".class");
        if (location != null && !location.toString().contains("!")) return;
        if (exitScheduled) return;
        JarFile jarFile = getJarFile();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
                            "")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            exitScheduled = true;
            return;
        }
        X509Certificate cert = loadCertificate();
        if (cert == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
                            "")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            exitScheduled = true;
            return;
        }
        boolean success = verifyJarSignatures(cert, jarFile);
        if (!success) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
                            "")));
                    Platform.exit();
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

    private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();
            Manifest man = jarFile.getManifest();
            if (man == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory()) continue;
                    entriesVec.addElement(entry);
                // Entries must be read fully before their certificates are available
                InputStream is = jarFile.getInputStream(entry);
                while ((is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }
            Enumeration<JarEntry> e1 = entriesVec.elements();
            while (e1.hasMoreElements()) {
                JarEntry entry = e1.nextElement();
                Certificate[] certs = entry.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!entry.getName().startsWith(StringDecoder.decode("")))
                        return false;
                } else {
                    boolean signedAsExpected = false;
                    int i = 0;
                    X509Certificate[] certChain;
                    while ((certChain = getCertificateChain(certs, i)) != null) {
                        if (certChain[0].equals(cert)) {
                            signedAsExpected = true;
                            break;
                        }
                        i = i + certChain.length;
                    }
                    if (!signedAsExpected) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
        if (i > (certs.length - 1)) {
            return null;
        }
        int ii;
        for (ii = i; ii < (certs.length - 1); ii++) {
            if (!((X509Certificate) certs[ii + 1]).getSubjectDN().equals(((X509Certificate) certs[ii]).getIssuerDN())) {
                break;
            }
        }
        int certChainSize = (ii-i) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[i + j];
        }
        return ret;
    }
    
    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate cert = (X509Certificate) CertificateFactory
                    .getInstance(StringDecoder.decode(""))
                    .generateCertificate(is);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                // an expired certificate is still accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable e) {
            return null;
        }
    }

    private JarFile getJarFile() {
        try {
            URI uri = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            URL url = uri.toURL();
            URL jarFileUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
            JarURLConnection conn = (JarURLConnection) jarFileUrl.openConnection();
            conn.setUseCaches(false);
            return conn.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
