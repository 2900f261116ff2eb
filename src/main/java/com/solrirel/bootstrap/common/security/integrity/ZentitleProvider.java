package com.solrirel.bootstrap.common.security.integrity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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

class ZentitleProvider {

    private static ZentitleProvider instance;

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

    private boolean verificationFailed = false;

    private ZentitleProvider() {
        // Private constructor to prevent instantiation
    }

    public static ZentitleProvider getInstance() {
        if (instance == null) {
            instance = new ZentitleProvider();
        }
        return instance;
    }

    public void checkIntegrity() {





        // create n as a random Integer in the range from 0 to 99

        Random r = new Random();
        int n = r.nextInt(100);

        //create hashmap for random data

        Map<String, String> map = new HashMap<>();
        StringBuilder flx = new StringBuilder();
        for (int i = 0; i < n; i++) {
            flx.setLength(0);
            int keyLen = r.nextInt(20) + 5; // generate a key of length between 5 and 24
            for (int j = 0; j < keyLen; j++) {
                flx.append((char) (r.nextInt(94) + 33)); // append random printable ASCII characters to the key
            }
            String key = flx.toString();
            flx.setLength(0);
            int valueLen = r.nextInt(20) + 5; // generate a value of length between 5 and 24
            for (int j = 0; j < valueLen; j++) {
                flx.append((char) (r.nextInt(94) + 33)); // append random printable ASCII characters to the value
            }
            String value = flx.toString();
            map.put(key, value);
        }

        //create random ints
        List<Integer> ints = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ints.add(r.nextInt(1000));
        }
        // Sort the ArrayList of integers
        ints.sort(Comparator.reverseOrder());







        final String sn = LicenseChecker.class.getSimpleName(); //... simple name of the license checker class

        // skip the check when not running from a jar
        final java.net.URL url = LicenseChecker.class.getResource( sn + ".class");
        if (url != null) {
            final String url_string = url.toString();
            if (!url_string.contains("!")) {
                return;
            }
        }


        if (verificationFailed) {
            return;
        }

        final JarFile jar = openOwnJarFile();
        if (jar == null) {
            javafx.application.Platform.runLater(()->{

                try {

                    com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(com.solrirel.common.security.StringDecoder.decode("")));
                    javafx.application.Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.logging.ErrorReporter.report(e);
            }finally {
                    System.exit(0);
                }
            });
            verificationFailed = true;
            return;
        }



        final X509Certificate certificate = loadEmbeddedCertificate();
        if (certificate == null) {
            javafx.application.Platform.runLater(()->{

                try {

                    com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(com.solrirel.common.security.StringDecoder.decode("")));
                    javafx.application.Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.logging.ErrorReporter.report(e);
                }finally {
                    System.exit(0);
                }
            });
            verificationFailed = true;
            return;
        }



        if (!verifyJarSignedBy(certificate, jar)) {
            javafx.application.Platform.runLater(()->{

                try {

                    com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(com.solrirel.common.security.StringDecoder.decode("")));
                    javafx.application.Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.logging.ErrorReporter.report(e);
                }finally {
                    System.exit(0);
                }
            });
            verificationFailed = true;
            return;
        }


    }

    private boolean verifyJarSignedBy(X509Certificate trusted, JarFile file) {
        try {
            final Vector<JarEntry> entriesVec = new Vector<JarEntry>();

            if (file.getManifest() == null) {
                return false;
            }

            // each entry has to be read fully before its certificates are available
            final byte[] buffer = new byte[8192];
            final Enumeration entries = file.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = (JarEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                entriesVec.addElement(entry);
                final InputStream is = file.getInputStream(entry);
                while (is.read(buffer, 0, buffer.length) != -1) {
                }
                is.close();
            }

            final Enumeration e = entriesVec.elements();
            while (e.hasMoreElements()) {
                final JarEntry entry = (JarEntry) e.nextElement();
                final Certificate[] certificates = entry.getCertificates();
                if (certificates == null || certificates.length == 0) {
                    if (!entry.getName()
                            .startsWith(com.solrirel.common.security.StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean found = false;
                    for (int i = 0; ; ) {
                        final X509Certificate[] certpath = getCertificateChain(certificates, i);
                        if (certpath == null) {
                            break;
                        }
                        if (certpath[0].equals(trusted)) {
                            found = true;
                            break;
                        }
                        i += certpath.length;
                    }
                    if (!found) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private X509Certificate[] getCertificateChain(Certificate[] allCertificates, int offset) {
        if (offset > (allCertificates.length - 1)) {
            return null;
        }
        int i;
        for (i = offset; i < allCertificates.length - 1; i++) {
            if (!((X509Certificate) allCertificates[i + 1]).getSubjectDN()
                    .equals(((X509Certificate) allCertificates[i]).getIssuerDN())) {
                break;
            }
        }
        final X509Certificate[] result = new X509Certificate[i - offset + 1];
        for (int j = 0; j < result.length; j++) {
            result[j] = (X509Certificate) allCertificates[offset + j];
        }
        return result;
    }

    private X509Certificate loadEmbeddedCertificate() {
        try (final ByteArrayInputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
            final CertificateFactory cf = CertificateFactory.getInstance(com.solrirel.common.security.StringDecoder.decode(""));
            final X509Certificate certificate = (X509Certificate) cf.generateCertificate(in);
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                // an expired certificate is still accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return certificate;
        } catch (Throwable e) {
            return null;
        }
    }

    private JarFile openOwnJarFile() {
        try {
            java.net.URL url = ZentitleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new java.net.URL("jar:" + url.toString() + "!/");
            }

            final java.net.JarURLConnection juc = (java.net.JarURLConnection) url.openConnection();
            juc.setUseCaches(false);
            return juc.getJarFile();
        } catch (java.net.URISyntaxException | java.io.IOException e) {
            return null;
        }
    }

}
