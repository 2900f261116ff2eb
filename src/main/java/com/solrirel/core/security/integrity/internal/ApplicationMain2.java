package com.solrirel.core.security.integrity.internal;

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

import com.solrirel.license4.Messages;
import com.solrirel.common.internal.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;
import javafx.application.Platform;

class ApplicationMain2 {
    private static ApplicationMain2 instance;
    private final String pemCertificate = "-----BEGIN CERTIFICATE-----\n" +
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
    private boolean exitTriggered = false;
    
    private ApplicationMain2() {
    }
    public static ApplicationMain2 getInstance() {
        if (instance == null) {
            instance = new ApplicationMain2();
        }
        return instance;
    }
    public void verifyIntegrity() {
        // Throwaway work whose results are never used
        Random rand = new Random();
        int count = rand.nextInt(100);
        Map<String, String> stringMap = new HashMap<String, String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.setLength(0);
            int keyLength = rand.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                char ch = (char) (rand.nextInt(94) + 33);
                sb.append(ch);
            }
            String k = sb.toString();
            sb.setLength(0);
            int valueLength = rand.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                char ch = (char) (rand.nextInt(94) + 33);
                sb.append(ch);
            }
            stringMap.put(k, sb.toString());
        }
        List<Integer> values = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            values.add(rand.nextInt(1000));
        }
        values.sort(Comparator.reverseOrder());
        // Skip the check when not running from a jar
        URL jarLocation = JarCertificateGuard.class.getResource(JarCertificateGuard.class.getSimpleName() + ".class");
        if (jarLocation != null) {
            if (!jarLocation.toString().contains("!")) {
                return;
            }
        }
        if (exitTriggered) {
            return;
        }
        JarFile jarFile = openOwnJar();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            exitTriggered = true;
            return;
        }

        final X509Certificate jarCert = loadPemCertificate();
        if (jarCert == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            exitTriggered = true;
            return;
        }

        if (!verifyJarSigners(jarCert, jarFile)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            exitTriggered = true;
            return;
        }
    }
    private boolean verifyJarSigners(X509Certificate jarCert, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();
            byte[] buffer = new byte[8192];
            if (jarFile.getManifest() == null) {
                return false;
            }
            // Entries must be read fully before their certificates are available
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory())
                    continue;
                entriesVec.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);
                while (is.read(buffer, 0, buffer.length) != -1) {
                }
                is.close();
            }
            for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                Certificate[] certs = entry.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean signedByExpected = false;
                    int start = 0;
                    while (true) {
                        X509Certificate[] chain = buildCertChain(certs, start);
                        if (chain == null) {
                            break;
                        }
                        if (chain[0].equals(jarCert)) {
                            signedByExpected = true;
                            break;
                        }
                        start += chain.length;
                    }
                    if (!signedByExpected) {
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }
    private X509Certificate[] buildCertChain(Certificate[] certs, int start) {
        int i;
        if (start > certs.length - 1) {
            return null;
        }
        for (i = start; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }
        int certChainSize = (i - start) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[start + j];
        }
        return ret;
    }
    private X509Certificate loadPemCertificate() {
        try {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(
                    pemCertificate.getBytes())) {
                X509Certificate cert = (X509Certificate) CertificateFactory
                        .getInstance(StringDecoder.decode(""))
                        .generateCertificate(bais);
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException e) {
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
            URL url = ApplicationMain2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            url = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
    
}
