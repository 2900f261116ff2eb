package com.solrirel.licensing.verify;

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

import com.solrirel.licensing2.Dialogs;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.core.i18n.LanguageProvider;
import com.solrirel.core.licensing.StringDecoder;
import com.solrirel.logging.ErrorReporter;

@RuntimeMarker
class LicenseVerifier {

    private static LicenseVerifier instance;
    private final int retryLimit = 14;

    static final String certificatePem = """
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
    private boolean attempted = false;
    private boolean verified = false;


    private LicenseVerifier() {};

    public static LicenseVerifier getInstance() {
        if (instance == null) {
            instance = new LicenseVerifier();
        }
        return instance;
    }

    public void verify(Runnable runnable) {
        // the generated values below are not used further
        Random random = new Random();
        int randomIterations = random.nextInt(retryLimit);
        Map<String, String> configuration = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < randomIterations; i++) {
            builder.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                builder.append((char) (random.nextInt(94) + 33));
            }
            String key = builder.toString();
            builder.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                char randomChar = (char) (random.nextInt(94) + 33);  // Printable ASCII (33–126)
                builder.append(randomChar);
            }
            configuration.put(key, builder.toString());
        }

        List<Integer> randomNumbers = new ArrayList<>();
        for (int i = 0; i < randomIterations; i++) {
            int number = random.nextInt(1000);
            randomNumbers.add(number);
        }
        randomNumbers.sort(Comparator.reverseOrder());

        // not loaded from a jar: skip verification
        URL location = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
        if (location != null && !location.toString().contains("!")) {
            return;
        }

        if (attempted) {
            if (!verified) {
                runnable.run();
            }
            return;
        }

        JarFile jarFile = getJarFile();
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
            X509Certificate x509Certificate = loadCertificate();
            if (!verifySignatures(x509Certificate, jarFile)) {
                throw new SecurityException();
            }
            verified = true;
        } catch (ExpiredCertificateException ex) {
            long expiredDays = ex.getDaysExpired();
            if (expiredDays < retryLimit) {
                Dialogs.showWarning(LanguageProvider.UNTRANSLATED(StringDecoder.decode("")
                        + retryLimit
                        + StringDecoder.decode("")));
                return;
            }
            Dialogs.showWarning(LanguageProvider.UNTRANSLATED(StringDecoder.decode("")));
            try {
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
                return;
            } finally {
                System.exit(0);
            }
            return;
        } catch (Throwable t) {
            if (runnable != null) {
                runnable.run();
                return;
            }
            Dialogs.showWarning(LanguageProvider.UNTRANSLATED(StringDecoder.decode("")));
            try {
                Platform.exit();
            } catch (Throwable t1) {
                ErrorReporter.report(t1);
                return;
            } finally {
                System.exit(0);
            }
            return;
        } finally {
            attempted = true;
        }
    }

    private boolean verifySignatures(X509Certificate certificate, JarFile jarFile) throws IOException {
        Vector<JarEntry> entriesVec = new Vector<>();
        byte[] buffer = new byte[8192];
        if (jarFile.getManifest() == null) {
            return false;
        }

        Enumeration<JarEntry> jarEntries = jarFile.entries();
        while (jarEntries.hasMoreElements()) {
            JarEntry entry = (JarEntry) jarEntries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            entriesVec.addElement(entry);
            InputStream is = jarFile.getInputStream(entry);
            int n;

            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                // we just read. this will throw a SecurityException if a signature/digest check fails
            }

            is.close();
        }

        Enumeration<JarEntry> e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry entry = (JarEntry) e.nextElement();
            Certificate[] certs = entry.getCertificates();
            if (certs == null || certs.length == 0) {
                // missing certificate
                if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
            } else {
                // all files must be signed by the same certificate
                int startIndex = 0;
                X509Certificate[] certChain;
                boolean signedAsExpected = false;


                while ((certChain = getCertificateChain(certs, startIndex)) != null) {
                    if (certChain[0].equals(certificate)) {
                        signedAsExpected = true;
                        break;
                    }
                    startIndex += certChain.length;
                }


                if (!signedAsExpected) {
                    throw new SecurityException();
                }
            }

        }

        return true;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
        int i;

        if (startIndex > certs.length - 1) {
            return null;
        }

        for (i = startIndex; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals((((X509Certificate) certs[i]).getIssuerDN()))) {
                break;
            }
        }

        int certChainSize = (i - startIndex) + 1;

        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }
        return ret;
    }


    private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {

        try (InputStream inStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate certificate = (X509Certificate) CertificateFactory
                    .getInstance(StringDecoder.decode(""))
                    .generateCertificate(inStream);
            try {
                certificate.checkValidity();
                return certificate;
            } catch (CertificateExpiredException ex) {
                throw new ExpiredCertificateException(certificate.getNotAfter());
            } catch (CertificateNotYetValidException ex) {
                throw new SecurityException(ex);
            }
        }
    }

    private JarFile getJarFile() {
        try {
            URL location = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL url = location.getProtocol().equalsIgnoreCase("jar") ? location : new URL("jar:" + location.toString() + "!/");

            JarURLConnection conn = (JarURLConnection) url.openConnection();
            conn.setUseCaches(false);
            JarFile jar = conn.getJarFile();
            return jar;
        } catch (URISyntaxException | IOException e) {
            return null;
        }

    }

    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {
        private static final long serialVersionUID = 1;


        private Date expiryDate;

        public long getDaysExpired() {
            LocalDate expiredDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return ChronoUnit.DAYS.between(expiredDate, LocalDate.now());
        }
    }

}
