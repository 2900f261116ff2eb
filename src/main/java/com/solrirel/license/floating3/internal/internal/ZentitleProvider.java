package com.solrirel.license.floating3.internal.internal;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.common.internal.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

class ZentitleProvider  {

    private static ZentitleProvider instance;
    private final String pemCertificate="-----BEGIN CERTIFICATE-----\n" +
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

    private boolean verificationFailed = false;


    private ZentitleProvider() {
    }

    public static ZentitleProvider getInstance() {
        if (instance == null) {
            instance = new ZentitleProvider();
        }
        return instance;
    }

    public void verifyIntegrity() {
        //noise
        Random rand = new Random();
        int size = rand.nextInt(100); // 0-99 items
        Map<String, String> randomMap = new HashMap<>();

        StringBuilder sb = new StringBuilder();
        char c;
        int len;
        for (int i = 0; i < size; i++) {
            sb.setLength(0);
            // key
            len = rand.nextInt(20) + 5;
            for (int j = 0; j < len; j++) {
                c = (char) (rand.nextInt(94) + 33); // printable ASCII
                sb.append(c);
            }
            String key = sb.toString();
            // value
            sb.setLength(0);
            len = rand.nextInt(20) + 5;
            for (int j = 0; j < len; j++) {
                c = (char) (rand.nextInt(94) + 33);
                sb.append(c);
            }
            String value = sb.toString();
            randomMap.put(key, value);
        }

        // random numeric list
        List<Integer> randomList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            randomList.add(rand.nextInt(1000)); // random numbers 0-999
        }
        randomList.sort(Comparator.reverseOrder()); // always sort desc

        // Integrity Check
        URL classsName = JarIntegrityGuard.class.getResource(JarIntegrityGuard.class.getSimpleName() + ".class");


        if (classsName == null || classsName.toString().contains("!")) {

            if (verificationFailed) {
                return;
            }
            JarFile jar = openOwnJar();
            if (jar == null) {
                // The own JAR could not be opened: warn and quit.
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();

                    } catch (Throwable rootCause) {
                        ErrorReporter.report(rootCause);
                    } finally {
                        System.exit(0);
                    }
                });

                verificationFailed = true;
                return;
            }

            X509Certificate cert = loadCertificate();
            if (cert == null) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();

                    } catch (Throwable rootCause) {
                        ErrorReporter.report(rootCause);
                    } finally {
                        System.exit(0);
                    }
                });
                verificationFailed = true;
                return;
            }

            if (!verifyJarSignedBy(cert, jar)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();

                    } catch (Throwable rootCause) {
                        ErrorReporter.report(rootCause);
                    } finally {
                        System.exit(0);
                    }
                });

                verificationFailed = true;
                return;
            }
        }
    }

    private boolean verifyJarSignedBy(X509Certificate cert, JarFile jar) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest m = jar.getManifest();
            if (m == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration e = jar.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = (JarEntry) e.nextElement();
                if (!entry.isDirectory()) {
                    // Read each entry fully so that its certificates become available.
                    entriesVec.addElement(entry);
                    InputStream is = jar.getInputStream(entry);
                    int n;
                    while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    }
                    is.close();
                }
            }
            Enumeration<JarEntry> e2 = entriesVec.elements();
            while (e2.hasMoreElements()) {
                JarEntry entry = (JarEntry) e2.nextElement();
                // Unsigned entries are only accepted under one name prefix.
                Certificate[] certs = entry.getCertificates();
                if (certs == null || certs.length == 0) {
                    if (!(entry.getName().startsWith(StringDecoder.decode(""))))
                        return false;
                } else {
                    boolean signedAs = false;
                    X509Certificate[] certChain;
                    int idx = 0;
                    while ((certChain = getCertificateChain(certs, idx)) != null) {
                        if (certChain[0].equals(cert)) {
                            signedAs = true;
                            break;
                        }
                        idx += certChain.length;
                    }
                    if (!signedAs) {
                        return false;
                    }
                }
            }
            // the certificate used to verify this signed jar is trusted
            return true;
        } catch (Throwable t) {
            // ignore
        }
        return false;
    }

    private X509Certificate[] getCertificateChain(
            Certificate[] certs, int i) {
        if (i > certs.length - 1)
            return null;
        int firstCertIdx = i;
        while (i < certs.length - 1 &&
                ((X509Certificate) certs[i + 1]).getSubjectDN().
                        equals(((X509Certificate) certs[i]).getIssuerDN()))
            i++;
        X509Certificate[] newCerts = new X509Certificate[i - firstCertIdx + 1];
        for (int j = 0; j < newCerts.length; j++) {
            newCerts[j] = (X509Certificate) certs[firstCertIdx + j];
        }
        return newCerts;
    }

    private X509Certificate loadCertificate() {
        try {
            try (ByteArrayInputStream in = new ByteArrayInputStream(pemCertificate.getBytes())) {
                CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
                X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException cee) {
                    //ignore
                } catch (CertificateNotYetValidException cnyve) {
                    throw new SecurityException(cnyve);
                }
                return cert;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile openOwnJar() {
        try {
            JarFile ownJar = null;
            URL url = ZentitleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            conn.setUseCaches(false);
            ownJar = conn.getJarFile();
            return ownJar;
        } catch (URISyntaxException | IOException urise) {
            return null;
        }
    }

}
