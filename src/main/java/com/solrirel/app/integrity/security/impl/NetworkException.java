package com.solrirel.app.integrity.security.impl;

import static com.solrirel.common.impl.Translations.UNTRANSLATED;
import static com.solrirel.common.security.StringDecoder.decrypt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javafx.application.Platform;

import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

class NetworkException {
    private static NetworkException instance;
    private final String certificatePem =
            """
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

    private boolean alerted = false;

    private NetworkException() {
    }

    public static NetworkException getInstance() {
        if (instance == null) {
            instance = new NetworkException();
        }
        return instance;
    }

    public void verify() {
        var random = new Random();
        var amount = random.nextInt(100);
        var map = new HashMap<String, String>();
        var sb = new StringBuilder();
        for (int i = 0; i < amount; i++) {
            sb.setLength(0);
            var keyLen = random.nextInt(20) + 5;
            for (int j = 0; j < keyLen; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            var key = sb.toString();
            sb.setLength(0);
            int valLen = random.nextInt(20) + 5;
            for (int j = 0; j < valLen; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            var val = sb.toString();
            map.put(key, val);
        }
        var list = new ArrayList<Integer>();
        for (int i = 0; i < amount; i++) {
            list.add(random.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());
        var resource = ApplicationMain2.class.getResource(ApplicationMain2.class.getSimpleName() + ".class");
        if(resource != null && !resource.toString().contains("!")) {
            // not executed in jar file
            return;
        }
        if (alerted) {
            // already reported something
            return;
        }
        var jarFile = getJarFile();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(decrypt("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            alerted = true;
            return;
        }
        X509Certificate cert = loadCertificate();
        if (cert == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(decrypt("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            alerted = true;
            return;
        }
        var result = verifySignature(cert, jarFile);
        if (!result) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(decrypt("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            alerted = true;
        }
    }

    private boolean verifySignature(X509Certificate uaCert, JarFile jar) {
        try {
            var entries = new Vector<JarEntry>();
            Manifest man = jar.getManifest();
            if (man == null)
                return false;
            var buffer = new byte[8192];
            var e = jar.entries();
            while (e.hasMoreElements()) {
                var entry = e.nextElement();
                if (entry.isDirectory())
                    continue;
                entries.addElement(entry);
                var is = jar.getInputStream(entry);
                while (is.read(buffer, 0, buffer.length) != -1) {
                }
                is.close();
            }
            e = entries.elements();
            while (e.hasMoreElements()) {
                var je = e.nextElement();
                var certs = je.getCertificates();
                if (certs == null || certs.length == 0) {
                    if (!je.getName().startsWith(decrypt(""))) {
                        return false;
                    }
                } else {
                    boolean signedAsExpected = false;
                    int i = 0;
                    X509Certificate[] certChain;
                    while ((certChain = getCertChain(certs, i)) != null) {
                        // authorized with the certificate provided?
                        if (certChain[0].equals(uaCert)) {
                            signedAsExpected = true;
                            break;
                        }
                        i += certChain.length;
                    }
                    if (!signedAsExpected) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private X509Certificate[] getCertChain(Certificate[] certs, int i) {
        if (i > certs.length - 1)
            return null;
        int j = i;
        while (j < certs.length - 1
                && ((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN())) {
            j++;
        }
        int certChainSize = (j - i) + 1;
        var cert_chain = new X509Certificate[certChainSize];
        for (int k = 0; k < certChainSize; k++) {
            cert_chain[k] = (X509Certificate) certs[i + k];
        }
        return cert_chain;
    }

    private X509Certificate loadCertificate() {
        try (var stream = new ByteArrayInputStream(this.certificatePem.getBytes())) {
            var cert = (X509Certificate) CertificateFactory.getInstance(decrypt("")).generateCertificate(stream);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                // certificate already expired - nothing to do
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile getJarFile() {
        try {
            var url = NetworkException.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }
            var conn = (JarURLConnection) url.openConnection();
            conn.setUseCaches(false);
            return conn.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
