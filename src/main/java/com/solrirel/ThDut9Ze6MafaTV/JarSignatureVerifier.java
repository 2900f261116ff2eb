package com.solrirel.ThDut9Ze6MafaTV;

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
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.DialogHost;

import static com.solrirel.license4.Messages.UNTRANSLATED;

/**
 * Verifies the signatures of entries in a JAR file against a pre‑defined
 * certificate to ensure the code has not been tampered with. A 14‑day grace
 * period allows minor expirations of the trusted certificate.
 */
@RuntimeMarker
class JarSignatureVerifier {

    private static JarSignatureVerifier instance;

    private final int graceDays = 14;
    static final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
            + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
            + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
            + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
            + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
            + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
            + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
            + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
            + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
            + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
            + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
            + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
            + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
            + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
            + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
            + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
            + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
            + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
            + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";
    private boolean alreadyRun = false;
    private boolean verified = false;

    private JarSignatureVerifier() {
    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null)
            instance = new JarSignatureVerifier();
        return instance;
    }

    public void verifyAndRun(Runnable onFailure) {
        // Random filler data; the result is never used.
        Random random = new Random();
        int items = random.nextInt(14);
        Map<String, String> entries = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items; i++) {
            sb.setLength(0);
            int keyLen = random.nextInt(20) + 5;
            for (int j = 0; j < keyLen; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valLen = random.nextInt(20) + 5;
            for (int j = 0; j < valLen; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            entries.put(key, sb.toString());
        }
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < items; i++) {
            values.add(random.nextInt(1000));
        }
        values.sort(Comparator.reverseOrder());
        // Not running from a JAR: nothing to verify.
        URL resource = JarSignatureVerifier.class
                .getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        if (resource != null) {
            if (!resource.toString().contains("!"))
                return;
        }
        if (alreadyRun) {
            if (!verified)
                onFailure.run();
            return;
        }
        JarFile jar = openOwnJar();
        if (jar == null) {
            try {
                Platform.exit();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            } finally {
                System.exit(0);
            }
            verified = false;
            return;
        }
        try {
            X509Certificate trustedCert = loadTrustedCertificate();
            verifyJarEntries(trustedCert, jar);
            verified = true;

        } catch (LicenseExpiredException e) {
            if (e.getDaysSinceExpiry() < graceDays) {
                DialogHost.Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
                        "")
                        + graceDays + StringDecoder.decode("")));
                return;
            } else {
                DialogHost.Dialogs
                        .showWarning(UNTRANSLATED(StringDecoder.decode(
                                "")));
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
                return;
            }
        } catch (Throwable e) {

            if (onFailure != null) {
                onFailure.run();
                return;
            } else {
                DialogHost.Dialogs
                        .showWarning(UNTRANSLATED(StringDecoder.decode(
                                "")));
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
                return;
            }
        } finally {
            alreadyRun = true;
        }
    }

    /**
     * Checks that every file entry of the JAR is signed by the trusted
     * certificate. Unsigned entries are only allowed under one fixed prefix.
     *
     * @param trustedCert certificate the signer has to match
     * @param jar         the JAR to validate
     * @return false if the JAR has no manifest, true otherwise
     * @throws SecurityException if an entry is unsigned or signed by another certificate
     */
    private boolean verifyJarEntries(X509Certificate trustedCert, JarFile jar) throws IOException {

        Vector<JarEntry> entriesVec = new Vector<>();
        if (jar.getManifest() == null) {
            return false;
        }
        byte[] buffer = new byte[8192];
        Enumeration<?> e = jar.entries();
        while (e.hasMoreElements()) {
            JarEntry entry = (JarEntry) e.nextElement();
            if (entry.isDirectory())
                continue;
            entriesVec.addElement(entry);
            // Entries must be read completely before their certificates are available.
            InputStream is = jar.getInputStream(entry);
            int len;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {

            }
            is.close();
        }
        e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry je = (JarEntry) e.nextElement();
            Certificate[] certs = je.getCertificates();
            if ((certs == null) || (certs.length == 0)) {
                if (!je.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
            } else {
                boolean signedAsExpected = false;
                int base = 0;
                X509Certificate[] chain = null;
                while ((chain = buildChainAt(certs, base)) != null) {
                    base += chain.length;
                    if (chain[0].equals(trustedCert)) {
                        signedAsExpected = true;
                        break;
                    }
                }
                if (!signedAsExpected) {
                    throw new SecurityException();
                }
            }
        }
        return true;
    }

    private X509Certificate[] buildChainAt(Certificate[] chain, int start) {
        if (start > chain.length - 1)
            return null;
        int end = start;
        for (; end < chain.length - 1; end++) {
            if (((X509Certificate) chain[end + 1]).getSubjectDN()
                    .equals(((X509Certificate) chain[end]).getIssuerDN())) {
                continue;
            }
            break;
        }
        int len = end - start + 1;
        X509Certificate[] validSubchain = new X509Certificate[len];
        for (int i = 0; i < len; i++) {
            validSubchain[i] = (X509Certificate) chain[start + i];
        }
        return validSubchain;
    }

    private X509Certificate loadTrustedCertificate() throws LicenseExpiredException, IOException, CertificateException {
        try (ByteArrayInputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate trustedCert = (X509Certificate) CertificateFactory
                    .getInstance(StringDecoder.decode("")).generateCertificate(in);
            try {
                trustedCert.checkValidity();
            } catch (CertificateExpiredException e) {
                throw new LicenseExpiredException(trustedCert.getNotAfter());
            } catch (CertificateNotYetValidException ex) {
                throw new SecurityException(ex);
            }
            return trustedCert;
        }
    }

    private JarFile openOwnJar() {
        try {
            URL jarUrl = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI()
                    .toURL();

            URL path = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl
                    : new URL("jar:" + jarUrl.toString() + "!/");

            JarURLConnection uc = (JarURLConnection) path.openConnection();
            uc.setUseCaches(false);
            return uc.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

    @AllArgsConstructor
    private static class LicenseExpiredException extends Exception {

        private static final long serialVersionUID = 1L;
        private Date expiryDate;

        public long getDaysSinceExpiry() {
            LocalDate expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return ChronoUnit.DAYS.between(expiryLocalDate, LocalDate.now());
        }
    }
}
