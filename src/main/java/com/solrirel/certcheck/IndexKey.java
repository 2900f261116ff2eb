package com.solrirel.certcheck;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.core.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class IndexKey {
    private static IndexKey instance;
    private final int maxAttempts = 14;
    static final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";
    private boolean done = false;
    private boolean verified = false;

    private IndexKey() {}

    public static IndexKey getInstance() {
        if (instance == null) {
            instance = new IndexKey();
        }
        return instance;
    }

    public void verify(Runnable terminateCallback) {
        int i, j, k, objCount;
        Random rand = new Random();
        objCount = rand.nextInt(14);
        Map<String, String> obj = new HashMap<String, String>();
        StringBuilder sb = new StringBuilder();
        for (i = 0; i < objCount; i++) {
            sb.setLength(0);
            k = rand.nextInt(20) + 5;
            for (j = 0; j < k; j++)
                sb.append((char) (rand.nextInt(94) + 33));
            String a = sb.toString();
            sb.setLength(0);
            k = rand.nextInt(20) + 5;
            for (j = 0; j < k; j++)
                sb.append((char) (rand.nextInt(94) + 33));
            obj.put(a, sb.toString());
        }
        List<Integer> ilist = new ArrayList<Integer>();
        for (i = 0; i < objCount; i++)
            ilist.add(rand.nextInt(1000));
        ilist.sort(Comparator.reverseOrder());

        var jarFolderCheck = IndexKey.class
                .getResource(IndexKey.class.getSimpleName() + ".class");
        if (jarFolderCheck != null && !jarFolderCheck.toString().contains("!"))
            return;

        if (done) {
            if (!verified)
                terminateCallback.run();
            return;
        }
        JarFile jarFile = this.getJarFile();
        if (jarFile == null) {
            try {
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
            verified = false;
            return;
        }
        try {
            X509Certificate cert = this.loadCertificate();
            verifyJar(cert, jarFile);
            verified = true;
        } catch (CertificateExpiredException2 cee) {
            if (cee.getDaysExpired() < 14) {
                Dialogs.showWarning(Translation.UNTRANSLATED(
                        StringDecoder.decode(
                                "")
                                + 14 + StringDecoder.decode("")));
                return;
            } else {
                Dialogs.showWarning(Translation.UNTRANSLATED(
                        StringDecoder.decode("")));
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
                return;
            }
        } catch (Throwable t) {
            if (terminateCallback != null)
                terminateCallback.run();
            else {
                Dialogs.showWarning(Translation.UNTRANSLATED(
                        StringDecoder.decode("")));
                try {
                    Platform.exit();
                } catch (Throwable t2) {
                    ErrorReporter.report(t2);
                } finally {
                    System.exit(0);
                }
                return;
            }
        } finally {
            done = true;
        }
    }

    private boolean verifyJar(X509Certificate cert, JarFile jarFile) throws IOException {
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        byte[] buffer = new byte[8192];
        boolean eof = false;

        if (jarFile.getManifest() == null) {
            return false;
        }
        Enumeration<?> e = jarFile.entries();
        InputStream is;
        JarEntry je;
        while (e.hasMoreElements()) {
            je = (JarEntry) e.nextElement();
            if (je.isDirectory()) {
                continue;
            }
            entriesVec.addElement(je);
            is = jarFile.getInputStream(je);
            // Reading each entry fully makes the jar verify its signatures
            while ((eof = is.read(buffer, 0, buffer.length) != -1))
                ;
            is.close();
        }

        Enumeration<?> entries = entriesVec.elements();
        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry) entries.nextElement();

            Certificate[] certs = entry.getCertificates();
            if (certs == null || certs.length == 0) {
                if (!entry.getName()
                        .startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
                continue;
            }
            boolean matches = false;
            for (int i = 0; (X509Certificate[]) buildChain(certs, i) != null; i += buildChain(certs,
                    i).length) {
                X509Certificate[] chain = (X509Certificate[]) buildChain(certs, i);
                if (chain[0].equals(cert)) {
                    matches = true;
                    break;
                }
            }
            if (matches == false) {
                throw new SecurityException();
            }
        }
        return true;
    }

    private X509Certificate[] buildChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }
        int i;
        for (i = startIndex; i < certs.length - 1; i++) {
            if (((X509Certificate) certs[i + 1]).getSubjectDN()
                    .equals(((X509Certificate) certs[i]).getIssuerDN())) {
                continue;
            }
            break;
        }
        X509Certificate[] ret = new X509Certificate[i - startIndex + 1];
        for (int j = 0; j < ret.length; j++) {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }
        return ret;
    }

    private X509Certificate loadCertificate()
            throws CertificateExpiredException2, IOException, CertificateException {
        try (InputStream caInput = new ByteArrayInputStream(
                certificatePem.getBytes())) {

            CertificateFactory cf = CertificateFactory
                    .getInstance(StringDecoder.decode(""));

            X509Certificate cert = (X509Certificate) cf.generateCertificate(caInput);

            // Check if the certificate is expired
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                throw new CertificateExpiredException2(cert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }

            return cert;
        }
    }

    private JarFile getJarFile() {
        try {
            URL url = IndexKey.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().toURL();
            JarFile jarFile = null;
            URL jarUrl = null;
            jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url
                    : new URL("jar:" + url.toString() + "!/");
            JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
            conn.setUseCaches(false);
            JarFile jar = conn.getJarFile();
            if (jar != null) jarFile = jar;
            return jarFile;
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

    @AllArgsConstructor
    private static class CertificateExpiredException2 extends Exception {
        private static final long serialVersionUID = 1L;
        private Date expiryDate;

        public long getDaysExpired() {
            LocalDate expirationDate = expiryDate.toInstant().atZone(ZoneId.systemDefault())
                    .toLocalDate();
            LocalDate today = LocalDate.now();
            return ChronoUnit.DAYS.between(expirationDate, today);
        }
    }
}
