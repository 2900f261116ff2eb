package com.fenvovik;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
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
import com.solrirel.common.security.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Checks that every entry of the running jar is signed with the embedded certificate
 * and shuts the application down if it is not.
 */
class JarIntegrityChecker {

    private static JarIntegrityChecker instance;

    // certificate the jar entries must be signed with
    private final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n"; 
    private boolean tampered;

    public static JarIntegrityChecker getInstance() {
        if (instance == null) {
            instance = new JarIntegrityChecker();
        }
        return instance;
    }

    private JarIntegrityChecker() {
        tampered = false;
    }

    /**
     * Runs the signature check when started from a jar; on failure shows a message and exits.
     * The random map and list built first are decoys and are never used.
     */
    public void runIntegrityCheck() {
        Random r = new Random();
        int i = r.nextInt(100);

        //######### meaningless security stuff ########################################################
        Map<String, String> map = new HashMap<>();
        {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < i; x++) {
                sb.setLength(0);
                int j = r.nextInt(20) + 5;
                for (int h = 0; h < j; h++) {
                    int k = r.nextInt(0x5e) + 0x21;
                    sb.append((char) (k));
                }

                String key = sb.toString();
                sb.setLength(0);
                j = r.nextInt(20) + 5;
                for (int h = 0; h < j; h++) {
                    int k = r.nextInt(0x5e) + 0x21;
                    sb.append((char) (k));
                }
                String value = sb.toString();
                map.put(key, value);
            }
        }
        List<Integer> l = new ArrayList<>();
        for (int x = 0; x < i; x++) {
            l.add(r.nextInt(1000));
        }
        l.sort(Comparator.reverseOrder());

        //########### Security stuff #####################################################################
        URL resource = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        if (resource == null || resource.toString().contains("!")) {
            if (!tampered) {
                JarFile jarFile = openOwnJar();
                if (jarFile == null) {
                    Platform.runLater(() -> {
                        try {
                            Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                            Platform.exit();
                        } catch (Throwable e) {
                            ErrorReporter.report(e);
                        } finally {
                            System.exit(0);
                        }
                    });
                    tampered = true;
                } else {
                    X509Certificate certificate = loadCertificate();
                    if (certificate == null) {
                        Platform.runLater(() -> {
                            try {
                                Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                                Platform.exit();
                            } catch (Throwable e) {
                                ErrorReporter.report(e);
                            } finally {
                                System.exit(0);
                            }
                        });
                        tampered = true;
                    } else {
                        if (!verifySignatures(certificate, jarFile)) {
                            Platform.runLater(() -> {
                                try {
                                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                                    Platform.exit();
                                } catch (Throwable e) {
                                    ErrorReporter.report(e);
                                } finally {
                                    System.exit(0);
                                }
                            });
                            tampered = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Verifies that all jar entries are signed with the given certificate.
     */
    private boolean verifySignatures(X509Certificate certificate, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest mf = jarFile.getManifest();
            if (mf == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if (je.isDirectory()) continue;
                entriesVec.addElement(je);
                InputStream is = jarFile.getInputStream(je);

                // read in each jar entry. A security exception will
                // be thrown if a signature/digest check fails.
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) ;
                is.close();
            }

            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                Certificate[] certs = je.getCertificates();
                if ((certs != null) && (certs.length != 0)) {
                    boolean foundCert = false;
                    X509Certificate[] chain;
                    X509Certificate cert;
                    for (int ii = 0; (chain = this.getCertificateChain(certs, ii)) != null; ii += chain.length) {
                        cert = chain[0];
                        // VERY IMPORTANT: we compare with the certificate we use only, not with the ones "in the jar"
                        if (cert.equals(certificate)) {
                            foundCert = true;
                            break;
                        }
                    }
                    if (!foundCert) {
                        return false;
                    }
                } else {
                    if (!je.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
        if (i > (certs.length - 1)) {
            return null;
        }

        int firstCertLen = i;
        for (; firstCertLen < (certs.length - 1); firstCertLen++) {
            X509Certificate cert = (X509Certificate) certs[firstCertLen + 1];
            Principal subject = cert.getSubjectDN();
            Principal issuer = ((X509Certificate) certs[firstCertLen]).getIssuerDN();
            if (!subject.equals(issuer)) {
                break;
            }
        }

        X509Certificate[] chain = new X509Certificate[firstCertLen - i + 1];
        for (int j = 0; j < (firstCertLen - i + 1); j++) {
            chain[j] = (X509Certificate) certs[i + j];
        }
        return chain;
    }

    private X509Certificate loadCertificate() {
        try {
            try (InputStream resource = new ByteArrayInputStream(certificatePem.getBytes())) { //warning but is ok
                CertificateFactory fact = CertificateFactory.getInstance(StringDecoder.decode(""));
                X509Certificate cargo = (X509Certificate) fact.generateCertificate(resource);
                try {
                    cargo.checkValidity();
                } catch (CertificateExpiredException e) {
                    //certificate expired
                    //an expired certificate is still accepted
                } catch (CertificateNotYetValidException e) {
                    throw new SecurityException(e);
                }
                return cargo;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    private JarFile openOwnJar() {
        try {
            Class clazz = JarIntegrityChecker.class;
            URL url = clazz.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl;
            if (url.getProtocol().equalsIgnoreCase("jar")) {
                jarUrl = url;
            } else {
                jarUrl = new URL("jar:" + url.toString() + "!/");
            }

            JarURLConnection jarConnection = (JarURLConnection) jarUrl.openConnection();
            jarConnection.setUseCaches(false);
            return jarConnection.getJarFile();
        } catch (URISyntaxException ue) {
            return null;
        } catch (IOException ie) {
            return null;
        }
    }

}
