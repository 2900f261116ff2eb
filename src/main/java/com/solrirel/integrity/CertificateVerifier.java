package com.solrirel.integrity;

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

import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;

class CertificateVerifier
{
    private static CertificateVerifier instance;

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
    private boolean tampered = false;

    private CertificateVerifier()
    {
    }

    public static CertificateVerifier getInstance()
    {
        if (CertificateVerifier.instance == null)
        {
            CertificateVerifier.instance = new CertificateVerifier();
        }
        return CertificateVerifier.instance;
    }

    public void checkIntegrity()
    {
        // builds random data that is not used any further
        Random random = new Random();
        int size1 = random.nextInt(100);
        Map map1 = new HashMap();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < size1; i++) {
            stringBuilder.setLength(0);
            int length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                stringBuilder.append((char) (random.nextInt(94) + 33));
            }
            String key = stringBuilder.toString();
            stringBuilder.setLength(0);
            length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                stringBuilder.append((char) (random.nextInt(94) + 33));
            }
            String value = stringBuilder.toString();
            map1.put(key, value);
        }
        List list1 = new ArrayList();
        for (int i = 0; i < size1; i++) {
            list1.add(random.nextInt(1000));
        }

        list1.sort(Comparator.reverseOrder());

        // skip the check when the classes are not loaded from a jar
        var code = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
        if(code != null && !code.toString().contains("!")) {
            return;
        }
        if(this.tampered) return;
        JarFile jarFile = getJarFile();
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
            this.tampered = true;
            return;
        }

        X509Certificate cert = loadCertificate();
        if (cert == null) {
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
            this.tampered = true;
            return;
        }
        if (!verifyJarSignatures(cert, jarFile)) {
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
            this.tampered = true;
        }
    }

    private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile) {
        try {
            Vector entriesVec = new Vector();
            Manifest mf = jarFile.getManifest();
            if (mf == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry) entries.nextElement();
                if (!entry.isDirectory()) {
                    entriesVec.addElement(entry);
                    // an entry's certificates are only available once it has been read fully
                    InputStream is = jarFile.getInputStream(entry);
                    int n;
                    while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    }
                    is.close();
                }
            }
            Enumeration e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = (JarEntry) e.nextElement();
                Certificate[] certs = entry.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean signOk = false;
                    int i = 0;
                    X509Certificate[] chain;
                    while ((chain = buildCertChain(certs, i)) != null) {
                        if (chain[0].equals(cert)) {
                            signOk = true;
                            break;
                        }
                        i += chain.length;
                    }
                    if (!signOk) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    private X509Certificate[] buildCertChain(Certificate[] certs, int start) {
        if (start > certs.length - 1) {
            return null;
        }
        int i = start;
        while (i < certs.length - 1) {
            if (((X509Certificate) certs[i + 1]).getSubjectDN().equals(
                    ((X509Certificate) certs[i]).getIssuerDN())) {
                i++;
            } else {
                break;
            }
        }
        int certChainSize = i - start + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[start + j];
        }
        return ret;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate cert = (X509Certificate)
                    CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(is);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException ignored) {
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable t) {
        }
        return null;
    }

    private JarFile getJarFile() {
        try {
            URL jarUrl = CertificateVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL url = (jarUrl.getProtocol().equalsIgnoreCase("jar")) ?
                    jarUrl : new URL("jar:" + jarUrl.toString() + "!/");
            JarURLConnection jarConn = (JarURLConnection) url.openConnection();
            jarConn.setUseCaches(false);
            return jarConn.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
