package com.solrirel.BxrWYo7NPw0jSeh.license;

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

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.util.strings.StringDecoder;

class LicenseSignature {
    private static LicenseSignature instance;

    private final String certificatePem =
                              "-----BEGIN CERTIFICATE-----\n"
            +                 "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
            +                 "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
            +                 "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
            +                 "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
            +                 "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
            +                 "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
            +                 "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
            +                 "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
            +                 "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
            +                 "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
            +                 "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
            +                 "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
            +                 "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
            +                 "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
            +                 "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
            +                 "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
            +                 "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
            +                 "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
            +                 "-----END CERTIFICATE-----\n";

    private boolean reported = false;

    private LicenseSignature() {

    }

    public static LicenseSignature getInstance() {
        if (instance == null) {
            instance = new LicenseSignature();
        }
        return instance;
    }

    public void verify() {
        // filler work whose result is not used
        Random r = new Random();
        StringBuilder sb = new StringBuilder();

        int runs = r.nextInt(100);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < runs; i++) {
            sb.setLength(0);
            int keyLength = r.nextInt(20) + 5;
            for (int k = 0; k < keyLength; k++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valueLength = r.nextInt(20) + 5;
            for (int v = 0; v < valueLength; v++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String value = sb.toString();
            map.put(key, value);
        }

        List<Integer> integers = new ArrayList<>();
        for (int i = 0; i < runs; i++) {
            integers.add(r.nextInt(1000));
        }
        integers.sort(Comparator.reverseOrder());

        URL url = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!")) {
            // skip _not_ in jar
            return;
        }
        if (reported) {
            return;
        }
        JarFile jarFile = openOwnJar();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            reported = true;
            return;
        }
        X509Certificate certificate = loadCertificate();
        if (certificate == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            reported = true;
            return;
        }
        if (!verifyJarSignatures(certificate, jarFile)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            reported = true;
            return;
        }

    }

    private boolean verifyJarSignatures(X509Certificate certificate, JarFile jar) {
        boolean certFound = false;
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            if (jar.getManifest() == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> e = jar.entries();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(je);
                // an entry's certificates are only available after it has been read completely
                InputStream is = jar.getInputStream(je);
                while ((is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }
            Enumeration<JarEntry> entriesEnum = entriesVec.elements();
            while (entriesEnum.hasMoreElements()) {
                JarEntry je = entriesEnum.nextElement();
                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!je.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean found = false;
                    for (int i = 0; !found && i < certs.length; ) {
                        X509Certificate[] cc = getCertificateChain(certs, i);
                        if (cc == null) {
                            break;
                        }
                        found = (cc[0].equals(certificate));
                        i += cc.length;
                    }
                    if (!found) {
                        return false;
                    }
                }
            }
            certFound = true;
        } catch (Throwable t) {
            certFound = false;
        }
        return certFound;
    }

    // returns the chain starting at index i, in which each certificate is issued by the following one
    private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
        if (i > certs.length - 1) {
            return null;
        }
        int j;
        for (j = i; j < certs.length - 1; j++) {
            X509Certificate subject = (X509Certificate) certs[j + 1];
            X509Certificate issuer = (X509Certificate) certs[j];
            if (!subject.getSubjectDN().equals(issuer.getIssuerDN())) {
                break;
            }
        }
        X509Certificate[] cc = new X509Certificate[j - i + 1];
        for (int k = 0; k < cc.length; k++) {
            cc[k] = (X509Certificate) certs[i + k];
        }
        return cc;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream certIn = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(certIn);
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                // an expired certificate is still accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return certificate;
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile openOwnJar() {
        try {
            URL jarUrl = LicenseSignature.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (jarUrl.getProtocol().equalsIgnoreCase("jar")) {
                return openJarLocation(jarUrl);
            }
            // wrap with jar
            jarUrl = new URL("jar" + ":" + jarUrl.toString() + "!/");
            return openJarLocation(jarUrl);
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

    private JarFile openJarLocation(URL url) throws IOException {
        JarURLConnection jarUrl = (JarURLConnection) url.openConnection();
        jarUrl.setUseCaches(false);
        JarFile jarFile = jarUrl.getJarFile();
        return jarFile;
    }
}
