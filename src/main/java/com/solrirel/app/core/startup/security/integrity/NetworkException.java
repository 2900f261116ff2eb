package com.solrirel.app.core.startup.security.integrity;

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

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.license4.Messages;

class NetworkException {
    private static NetworkException instance;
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
    private boolean reported = false;

    private NetworkException() {}

    public static NetworkException getInstance() {
        if (instance == null) {
            instance = new NetworkException();
        }
        return instance;
    }

    public void check() {
        // Erzeugt zufällige Daten, die nicht weiter verwendet werden
        Random rand = new Random();
        int size = rand.nextInt(100);
        Map<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.setLength(0);
            int length = rand.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                sb.append((char) (rand.nextInt(94) + 33));
            }
            String key = sb.toString();

            sb.setLength(0);
            int valueLength = rand.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                sb.append((char) (rand.nextInt(94) + 33));
            }
            String value = sb.toString();
            map.put(key, value);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add(rand.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());

        // Außerhalb eines JAR-Archivs wird nicht geprüft
        URL url = ApplicationMain2.class.getResource(ApplicationMain2.class.getSimpleName() + ".class");
        if (url != null) {
            String path = url.toString();
            if (!path.contains("!")) {
                return;
            }
        }
        // Test, ob Programm schon beendet wird
        if (reported) {
            return;
        }

        JarFile jar = openJarFile();
        if (jar == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            reported = true;
            return;
        }
        X509Certificate expectedCert = loadCertificate();
        if (expectedCert == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            reported = true;
            return;
        }
        boolean valid = verifyJarSignatures(expectedCert, jar);
        if (!valid) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            reported = true;
            return;
        }
    }

    private boolean verifyJarSignatures(X509Certificate expectedCert, JarFile jar) {
        try {
            Vector<JarEntry> entries = new Vector<>();
            Manifest man = jar.getManifest();
            if (man == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> e = jar.entries();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                entries.addElement(je);
                InputStream is = jar.getInputStream(je);
                while ((is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }
            Enumeration<JarEntry> jarEntries = entries.elements();
            while (jarEntries.hasMoreElements()) {
                JarEntry entry = jarEntries.nextElement();
                Certificate[] certs = entry.getCertificates();
                if (certs == null || certs.length == 0) {
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean chainMatch = false;
                    int i = 0;
                    while (true) {
                        X509Certificate[] certChain = getSigningChain(certs, i);
                        if (certChain == null) {
                            break;
                        }
                        if (certChain[0].equals(expectedCert)) {
                            chainMatch = true;
                            break;
                        }
                        i += certChain.length;
                    }
                    if (!chainMatch) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable exception) {
            return false;
        }
    }

    private X509Certificate[] getSigningChain(Certificate[] certs, int index) {
        if (index > certs.length - 1) {
            return null;
        }
        int chainLength = index;
        while (chainLength < certs.length - 1 &&
                ((X509Certificate) certs[chainLength + 1]).getSubjectDN()
                        .equals(((X509Certificate) certs[chainLength]).getIssuerDN())) {
            chainLength++;
        }
        int arrayLength = chainLength - index + 1;
        X509Certificate[] chain = new X509Certificate[arrayLength];
        for (int i = 0; i < arrayLength; i++) {
            chain[i] = (X509Certificate) certs[index + i];
        }
        return chain;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException ignored) {
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private JarFile openJarFile() {
        try {
            URL jarUrl = NetworkException.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL url = (jarUrl.getProtocol().equalsIgnoreCase("jar")) ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/");
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
