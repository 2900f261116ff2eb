package com.solrirel.floatinglicense2;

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
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class CertificateVerifier2 {
    private static CertificateVerifier2 instance;
    private final int noiseCount = 14;
    static final String trustedCertPem = "-----BEGIN CERTIFICATE-----\n" +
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
    private boolean checked = false;
    private boolean valid = false;
    private CertificateVerifier2() {
    }

    public static CertificateVerifier2 getInstance() {
        if (instance == null)
            instance = new CertificateVerifier2();
        return instance;
    }

    public void verify(Runnable errorHandler) {
        Random r = new Random();
        int amount = r.nextInt(noiseCount);
        Map<String, String> randomValues = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<amount; i++) {
            sb.setLength(0);
            int len = r.nextInt(20) + 5;
            for (int j=0;j<len;j++) sb.append((char)(r.nextInt(94)+33));
            String key = sb.toString();
            sb.setLength(0);
            len = r.nextInt(20) + 5;
            for (int j=0;j<len;j++) sb.append((char)(r.nextInt(94)+33));
            randomValues.put(key, sb.toString());
        }
        List<Integer> list = new ArrayList<>();
        for (int i=0;i<amount;i++) list.add(r.nextInt(1000));
        list.sort(Comparator.reverseOrder());
        URL url = CertificateVerifier2.class.getResource(CertificateVerifier2.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!")) return; // Not running from a Jar
        if (checked) {
            if (!valid) {
                errorHandler.run();
            }
            return; //Already checked
        }
        JarFile mJarFile = openSelfJar();
        if (mJarFile == null) {
            try {
                Platform.exit();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            } finally {
                System.exit(0);
            }
            valid = false;
            return;
        }
        try {
            X509Certificate trusted = loadTrustedCertificate();
            verifyJarSignatures(trusted, mJarFile);
            valid = true;
        } catch (ExpiredCertificateException e) {
            if (e.getDaysExpired() < 14) {
                Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + "14" + StringDecoder.decode("")));
            } else {
                Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                try {
                    Platform.exit();
                } catch (Throwable err) {
                    ErrorReporter.report(err);
                } finally {
                    System.exit(0);
                }
            }
        } catch (Throwable err) {
            if (errorHandler != null) {
                errorHandler.run();
            } else {
                Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            }
        } finally {
            checked = true;
        }
    }

    private boolean verifyJarSignatures(X509Certificate trusted, JarFile jarFile) throws IOException {
        Vector<JarEntry> mEntriesVector = new Vector<>();
        boolean signatureOk = true;
        if (jarFile.getManifest() == null) {
            return false;
        }
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory())
                continue;

            mEntriesVector.addElement(entry);

            // Reading an entry completely makes the JarFile verify its signature
            InputStream is = jarFile.getInputStream(entry);
            while ((is.read(buffer, 0, buffer.length)) != -1) {

            }
            is.close();

        }

        Enumeration<JarEntry> e = mEntriesVector.elements();
        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();
            Certificate[] certs = entry.getCertificates();
            if (certs == null || certs.length == 0) {
                // Unsigned entries are only allowed below a specific prefix
                if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
            } else {
                int startIndex = 0;
                boolean cLoaded = false;
                X509Certificate[] certChain;
                while ((certChain = getCertificateChain(certs, startIndex)) != null) {
                    startIndex += certChain.length;

                    if (certChain[0].equals(trusted)) {
                        cLoaded = true;
                        break;
                    }
                }
                if (!cLoaded) {
                    throw new SecurityException();
                }
            }
        }
        return signatureOk;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }

        int endIndex = startIndex;
        while (endIndex < certs.length - 1
                && ((X509Certificate) certs[endIndex + 1]).getSubjectDN().equals(
                ((X509Certificate) certs[endIndex]).getIssuerDN())) {
            endIndex++;
        }
        X509Certificate[] certChain = new X509Certificate[endIndex
                - startIndex + 1];
        for (int i = 0; i < certChain.length; i++) {
            certChain[i] = (X509Certificate) certs[startIndex + i];
        }
        return certChain;
    }
    private X509Certificate loadTrustedCertificate() throws ExpiredCertificateException, IOException, CertificateException {
        try (InputStream in = new ByteArrayInputStream(trustedCertPem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate crt = (X509Certificate) cf.generateCertificate(in);
            try {
                crt.checkValidity();
                return crt;
            } catch (CertificateExpiredException e) {
                throw new ExpiredCertificateException(crt.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
        }
    }



    private JarFile openSelfJar() {
        JarFile jar;
        try {
            URL url = CertificateVerifier2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            JarURLConnection conn = (JarURLConnection) (url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/")).openConnection();
            conn.setUseCaches(false);
            jar = conn.getJarFile();
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
        return jar;
    }

    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {
        private static final long serialVersionUID = 1L;
        private Date expiry;
        public long getDaysExpired() {
            LocalDate endDate = expiry.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            return ChronoUnit.DAYS.between(endDate, LocalDate.now());
        }
    }
}
