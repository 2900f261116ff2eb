package com.solrirel.license.floating;

import static com.solrirel.base.i18n.Translations.UNTRANSLATED;
import static com.solrirel.base.strings.StringDecoder.decode;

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

import lombok.Generated;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.base.strings.StringDecoder;
import com.solrirel.common.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class JarSignatureVerifier {

    private static JarSignatureVerifier instance;

    // Days after certificate expiry during which only a warning is shown
    private final int warningDays = 14;

    final static String certificatePem = "-----BEGIN CERTIFICATE-----\n" +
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

    private boolean verificationDone = false;
    private boolean verified = false;

    private JarSignatureVerifier() {
    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    public void verify(Runnable onFailure) {

        Random rand = new Random();
        int waitSplits = rand.nextInt(14);

        Map<String, String> imitation = new HashMap<>();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < waitSplits; i++) {
            sb.setLength(0);
            int random5to24 = rand.nextInt(20) + 5;
            for (int j = 0; j < random5to24; j++) {
                // next random printable ascii symbol
                int ascii = rand.nextInt(94) + 33;
                sb.append((char) ascii);
            }
            var randomKey = sb.toString();

            sb.setLength(0);
            random5to24 = rand.nextInt(20) + 5;
            for (int j = 0; j < random5to24; j++) {
                // next random printable ascii symbol
                int ascii = rand.nextInt(94) + 33;
                sb.append((char) ascii);
            }
            var randomValue = sb.toString();

            imitation.put(randomKey, randomValue);
        }

        List<Integer> iteration = new ArrayList<>();
        for (int i = 0; i < waitSplits; i++) {
            iteration.add(rand.nextInt(1000));
        }

        iteration.sort(Comparator.reverseOrder());

        var p = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        if (p == null || p.toString().contains("!")) {
            // Only verify when the class was loaded from a jar

            if (verificationDone) {
                if (!verified) {
                    onFailure.run();
                }
                return;
            }

            JarFile jf = openOwnJar();
            if (jf != null) {
                try {
                    verifyJarSignatures(loadCertificate(), jf);
                    verified = true;
                } catch (LicenseExpiredException ex) {
                    if (ex.getDaysSinceExpiry() < warningDays) {
                        Dialogs.showWarning(UNTRANSLATED(decode("dhtgRNyiZVinVhd-ZMuwlVL7bMpKFt1l_P38iuRGSHxF5Vcm2yTkZM02OEQw2t04xE0MgSxodiB4MRa7i2_elFI8DZQCx1u12Bi_Bq8IPg61dkS1bs76ggzk5B4OYew4NWupeQ51y78dKSKa00IXbA==") + warningDays + decode("OagvMCoK0rnodybVvEuG7Q==")));
                        return;
                    } else {
                        Dialogs.showWarning(UNTRANSLATED(decode("mQK1RrS7LE8gDUUMc-PD8GoVVOdrmK8NsucUxvFB5PgJDtVBdMwsJWbi-PyRXokW463WoNSQl-6CD2CN7z5uQ3Iog498h26dZ8_cwCNYbEf6LZ2sJmtw7yCOm4hlKydehgCbVFUwjEUSYMC45pWiRQ==")));
                    }
                    try {
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.report(t);
                    } finally {
                        System.exit(0);
                    }
                } catch (Throwable tr) {
                    if (onFailure != null) {
                        onFailure.run();
                    } else {
                        Dialogs.showWarning(UNTRANSLATED(decode("mQK1RrS7LE8gDUUMc-PD8GoVVOdrmK8NsucUxvFB5PgJDtVBdMwsJWbi-PyRXokW463WoNSQl-6CD2CN7z5uQ3Iog498h26dZ8_cwCNYbEf6LZ2sJmtw7yCOm4hlKydehgCbVFUwjEUSYMC45pWiRQ==")));
                        try {
                            Platform.exit();
                        } catch (Throwable t) {
                            ErrorReporter.report(t);
                        } finally {
                            System.exit(0);
                        }
                    }
                } finally {
                    verificationDone = true;
                }
            } else {
                // The own jar cannot be opened, so exit
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
                verified = false;
            }
        }
    }

    /**
     * Verify that signed entries are signed by the expected certificate
     * and that unsigned entries start with the allowed prefix.
     */
    private boolean verifyJarSignatures(X509Certificate saneJarCertificate, JarFile jf) throws IOException {
        boolean everythingIsAwesome = false;
        Vector<JarEntry> entriesVec = new Vector<>();

        if (jf.getManifest() == null) {
            return false;
        }

        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jf.entries();
        while (entries.hasMoreElements()) {
            JarEntry je = (JarEntry) entries.nextElement();
            if (je.isDirectory()) {
                continue;
            }
            entriesVec.addElement(je);
            InputStream is = jf.getInputStream(je);

            // An entry must be read completely before its certificates are available
            while ((is.read(buffer, 0, buffer.length)) != -1) {
            }
            is.close();
        }

        Enumeration e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry je = (JarEntry) e.nextElement();

            Certificate[] certs = je.getCertificates();
            if ((certs == null) || (certs.length == 0)) {
                if (!je.getName().startsWith(StringDecoder.decode("tjZZ6jb5CC5V5mVuEkD55A=="))) {
                    throw new SecurityException();
                }
            } else {
                // One of the signer chains must start with the expected certificate

                boolean signedAsExpected = false;

                for (int i = 0; (i < certs.length); i += 1) {
                    X509Certificate[] certChain = buildCertificateChain(certs, i);
                    if (certChain == null) {
                        // Reached end of chain
                        break;
                    }
                    // Only X509Certificates are returned
                    if (certChain[0].equals(saneJarCertificate)) {
                        signedAsExpected = true;
                        break;
                    }
                    i += certChain.length - 1;
                }

                if (signedAsExpected == false) {
                    throw new SecurityException();
                }
            }
        }

        everythingIsAwesome = true;
        return everythingIsAwesome;

    }

    /**
     * Build certificate chain
     * @param start Index of first element in certificate chain
     */
    private X509Certificate[] buildCertificateChain(Certificate[] certs, int start) {

        if (start > certs.length - 1) {
            return null;
        }
        int i;
        for (i = start; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }

        int certChainSize = (i - start) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[start + j];
        }

        return ret;
    }

    private static class LicenseExpiredException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Expiry date
         */
        private Date expiryDate;

        /**
         * Get days that that had overflown after expiration.
         * @return Days since expiration.
         */
        public long getDaysSinceExpiry() {
            LocalDate expDate = expiryDate.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            return ChronoUnit.DAYS.between(expDate, LocalDate.now());
        }

        @Generated
        public LicenseExpiredException(Date expiryDate) {
            this.expiryDate = expiryDate;
        }
    }

    private X509Certificate loadCertificate() throws LicenseExpiredException, IOException, CertificateException {
        X509Certificate validCertificate = null;

        try (InputStream caInput = new ByteArrayInputStream(JarSignatureVerifier.certificatePem.getBytes())) {

            // Create the certificate factory
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode("GfGr7vt-xUmgnTrrtCPu2g=="));

            // Generate the certificate
            Certificate certificate = cf.generateCertificate(caInput);

            // Check the certificate validity period
            try {
                ((X509Certificate) certificate).checkValidity();
                validCertificate = (X509Certificate) certificate;
            } catch (CertificateExpiredException cee) {
                throw new LicenseExpiredException(((X509Certificate) certificate).getNotAfter());
            } catch (CertificateNotYetValidException cnyve) {
                throw new SecurityException(cnyve);
            }
        }

        return validCertificate;
    }

    /**
     * Open jar the class is loaded from
     * @return jar file or null
     */
    private JarFile openOwnJar() {
        try {
            URL ownJarUrl = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

            ownJarUrl = (ownJarUrl.getProtocol().equalsIgnoreCase("jar") ? ownJarUrl : new URL("jar:" + ownJarUrl.toString() + "!/"));
            JarURLConnection urlConnection = (JarURLConnection) ownJarUrl.openConnection();
            // Do not use a cached jar file
            urlConnection.setUseCaches(false);
            return urlConnection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

}
