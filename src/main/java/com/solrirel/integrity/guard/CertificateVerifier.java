package com.solrirel.integrity.guard;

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
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.license4.Messages;
import com.solrirel.common.guard.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing.DialogHost;

@RuntimeMarker
class CertificateVerifier {

    private static CertificateVerifier instance;
    private final int limit = 14;

    private CertificateVerifier() {
    }

    public static CertificateVerifier getInstance() {
        if (instance == null) {
            instance = new CertificateVerifier();
        }
        return instance;
    }

    private boolean checked = false;
    private boolean passed = false;

    public void verify(Runnable exitAction) {
        Random rnd = new Random();

        int size = rnd.nextInt(limit);
        Map<String, String> map = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        // Generate random strings and populate the map
        for (int i = 0; i < size; i++) {
            builder.setLength(0);
            int keyLength = rnd.nextInt(20) + 5; // Random key string length between 5 and 24
            for (int o = 0; o < keyLength; o++) {
                builder.append((char) (rnd.nextInt(94) + 33)); // ASCII printable characters
            }
            String key = builder.toString();

            builder.setLength(0);
            int valueLength = rnd.nextInt(20) + 5; // Random value string length between 5 and 24
            for (int o = 0; o < valueLength; o++) {
                builder.append((char) (rnd.nextInt(94) + 33)); // ASCII printable characters
            }
            String value = builder.toString();

            map.put(key, value);
        }

        // Generate random integers and sort them
        List<Integer> integers = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            integers.add(rnd.nextInt(1000)); // Generate random integers between 0 and 999
        }
        integers.sort(Comparator.reverseOrder());

        URL classUrl = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");

        if (classUrl != null && !classUrl.toString().contains("!")) return;

        //do the actual checks only once
        if (checked) {
            if (!passed)
                exitAction.run();
            return;
        }

        JarFile jarFile = openJarFile();

        if (jarFile == null) {
            try {
                Platform.exit();
            } catch (Throwable t) {
                com.solrirel.license5.ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
            passed = false;
            return;
        }

        try {
            X509Certificate cert = loadCertificate();

            verifyJarSigners(cert, jarFile);
            passed = true;
        } catch (CertificateExpiredException2 ex) {
            if (ex.daysSinceExpiry() < limit) {
                DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
                        StringDecoder.decode("") + limit
                                + StringDecoder.decode("")));
            } else {
                DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
                        StringDecoder.decode("")));
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    com.solrirel.license5.ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } catch (Throwable ex) {
            if (exitAction != null) {
                exitAction.run();
                return;
            }

            DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
                    StringDecoder.decode("")));
            try {
                Platform.exit();
            } catch (Throwable t) {
                com.solrirel.license5.ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
        } finally {
            checked = true;
        }
    }

    private boolean verifyJarSigners(X509Certificate signer, JarFile jarFile) throws IOException {
        // Make sure the file is signed by the provided certificate
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        byte[] buffer = new byte[8192];

        Manifest manifest = jarFile.getManifest();
        if (manifest == null) {
            return false;
        }

        // Ensure all entries in the jar are signed
        for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
            JarEntry entry = entries.nextElement();

            if (entry.isDirectory())
                continue;

            // Add each entry to the vector so we can validate it
            entriesVec.addElement(entry);
            InputStream is = jarFile.getInputStream(entry);

            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                // Must read all bytes, otherwise signatures will be incomplete.
            }
            is.close();
        }

        // go through all of the collected entries
        Enumeration<JarEntry> e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();

            Certificate[] certs = entry.getCertificates();

            if (certs == null || certs.length == 0) {
                // unsigned entries are only permitted under a fixed prefix
                if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
            } // end of if
            else {

                boolean signedAsExpected = false;

                // check if the right signer signed the jar
                X509Certificate[] certChain;
                for (int i = 0; (certChain = getCertificateChain(certs, i)) != null; i += certChain.length) {
                    //here we could verify the complete chain, but it should be enough to only check the first entry
                    if (certChain[0].equals(signer)) {
                        signedAsExpected = true;
                        break; // we got one of our certificates
                    }
                } // end of for
                if (!signedAsExpected) {
                    // entry is not signed by the expected signer
                    throw new SecurityException();
                }
            } // end of else
        }
        return true;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int idx) {
        if (idx > certs.length - 1)
            return null;

        X509Certificate x509cert;
        int last;

        // The first certificate in the chain is signed by the second;
        // the second certificate is signed by the third;
        // and so on.

        // Also, an issuer may sign more than 1 cert in the chain.
        for (last = idx; last < certs.length - 1; last += 1)
            if (!((X509Certificate) certs[last + 1]).getSubjectDN()
                    .equals(((X509Certificate) certs[last]).getIssuerDN()))
                break;

        int length = last - idx + 1;

        X509Certificate[] ret = new X509Certificate[length];

        for (int k = 0; k < length; k++) {
            x509cert = (X509Certificate) certs[idx + k];
            ret[k] = x509cert;
        } // end of for
        return ret;
    }

    private X509Certificate loadCertificate() throws CertificateExpiredException2, IOException, CertificateException {
        // parse the embedded certificate and check its validity period
        try (ByteArrayInputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate signingCertificate = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(in);
            try {
                signingCertificate.checkValidity();
                return signingCertificate;
            } catch (CertificateExpiredException ex) {
                throw new CertificateExpiredException2(signingCertificate.getNotAfter());
            } catch (CertificateNotYetValidException ex) {
                throw new SecurityException(ex);
            }
        }
    }

    private JarFile openJarFile() {
        try {
            URL jarLocation = CertificateVerifier.class.getProtectionDomain().getCodeSource().getLocation()
                    .toURI().toURL();

            URL url = jarLocation.getProtocol().equalsIgnoreCase("jar") ? jarLocation
                    : new URL("jar:" + jarLocation.toString() + "!/");
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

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

    @AllArgsConstructor
    private static class CertificateExpiredException2 extends Exception {
        private static final long serialVersionUID = 1L;
        private Date expiry;

        public long daysSinceExpiry() {
            Date expiryDate = expiry;
            LocalDate expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate currentLocalDate = LocalDate.now();
            return ChronoUnit.DAYS.between(expiryLocalDate, currentLocalDate);
        }

    }

}
