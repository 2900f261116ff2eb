package com.solrirel.integrity4;

import static com.solrirel.license4.crypto.StringDecoder.decode;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class LicenseGuard {

    /** Number of days expiration can be ignored */
    private final int graceDays = 14;

    private boolean checked = false, verified = false;

    /**
     * Creates a new LicenseGuard instance.
     */
    private LicenseGuard() {

    }

    /**
     * Gets the LicenseGuard instance.
     *
     * @return returns the LicenseGuard instance
     */
    public static LicenseGuard getInstance() {
        if (instance == null) {
            instance = new LicenseGuard();
        }
        return instance;
    }

    /**
     * Checks that the application's JAR is signed with the embedded certificate.
     *
     * @param joker run instead of the failure handling when verification fails
     */
    public void verify(Runnable joker) {
        // builds throwaway random data; the results are not used
        Random r = new Random();
        final int limit = r.nextInt(14);
        Map<String, String> session = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < limit; i++) {
            sb.setLength(0);
            int max = r.nextInt(20) + 5;
            for (int j = 0; j < max; j++) {
                sb.append((char) (r.nextInt('~' - '!' + 1) + '!'));
            }
            String key = sb.toString();
            sb.setLength(0);
            max = r.nextInt(20) + 5;
            for (int j = 0; j < max; j++) {
                sb.append((char) (r.nextInt('~' - '!' + 1) + '!'));
            }
            String value = sb.toString();
            session.put(key, value);
        }
        List<Integer> sorted = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            sorted.add(r.nextInt(1000));
        }
        sorted.sort(Comparator.reverseOrder());
        URL url = LicenseGuard.class.getResource(LicenseGuard.class.getSimpleName() + ".class");
        // skip the check when the class was not loaded from a JAR
        if (url != null && !url.toString().contains("!")) {
            return;
        }
        if (checked) {
            if (!verified) {
                joker.run();
            }
            return;
        }
        JarFile jar = openOwnJar();
        if (jar == null) {
            try {
                Platform.exit();
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
            } finally {
                System.exit(0);
            }
            verified = false;
            return;
        }
        try {
            if (!verifyEntries(loadCertificate(), jar)) {
                throw new SecurityException();
            }
            verified = true;
        } catch (ExpiredLicenseException e) {
            if (e.daysExpired() < graceDays) {
                Dialogs.showWarning(Translation.UNTRANSLATED(decode("")
                        + graceDays + decode("")));
                return;
            }
            Dialogs.showWarning(Translation.UNTRANSLATED(decode(
                    "")));
            try {
                Platform.exit();
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
                return;
            } finally {
                System.exit(0);
            }
            return;
        } catch (Throwable e) {
            if (joker != null) {
                joker.run();
                return;
            }
            Dialogs.showWarning(Translation.UNTRANSLATED(decode(
                    "")));
            try {
                Platform.exit();
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
                return;
            } finally {
                System.exit(0);
            }
            return;
        } finally {
            checked = true;
        }
    }

    /**
     * Check if all those entries are signed with the same certificate as we are.
     */
    private boolean verifyEntries(X509Certificate certificate, JarFile jar) throws IOException {

        // Ensure the jar file is signed.
        Manifest man = jar.getManifest();

        if (man == null) {
            return false;
        }

        // Ensure all the entries' signatures verify correctly
        byte[] buffer = new byte[8192];
        Vector<JarEntry> entriesVec = new Vector<>();

        // Check each entry
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {

            JarEntry entry = entries.nextElement();

            if (entry.isDirectory()) {
                continue;
            }

            entriesVec.addElement(entry);
            InputStream is = jar.getInputStream(entry);

            // read in each byte and ignore it
            while ((is.read(buffer, 0, buffer.length)) != -1) {
                // Don't care
            }
            is.close();
        }

        for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {

            JarEntry entry = e.nextElement();
            Certificate[] certs = entry.getCertificates();

            if ((certs == null) || (certs.length == 0)) {
                if (!entry.getName().startsWith(decode(""))) {
                    // Unsigned entries are only allowed under the exempt prefix
                    throw new SecurityException();
                }
            } else {

                boolean signedAsExpected = false;

                X509Certificate[] chain = null;

                int i = 0;
                while ((chain = extractChain(certs, i)) != null) {

                    if (chain[0].equals(certificate)) {
                        // Ok, we have a matching certificate
                        signedAsExpected = true;
                        break;
                    }

                    i += chain.length;
                }

                if (!signedAsExpected) {
                    // No matching certificate
                    throw new SecurityException();
                }
            }
        }

        return true;
    }

    /**
     * Get certificate chain from certificates.
     */
    private X509Certificate[] extractChain(Certificate[] certs, int off) {

        if (off > (certs.length - 1)) {
            return null;
        }

        int i = off;

        while (i < (certs.length - 1)
                && ((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {

            i++;
        }

        X509Certificate[] ret = new X509Certificate[(i - off) + 1];

        for (int j = 0; j < ret.length; j++) {
            ret[j] = (X509Certificate) certs[j + off];
        }
        return ret;
    }

    /**
     * Load the certificate
     * @return the embedded certificate, if it is currently valid
     */
    private X509Certificate loadCertificate() throws ExpiredLicenseException, IOException, CertificateException {

        try (InputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {

            CertificateFactory cf = CertificateFactory.getInstance(decode(""));
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(in);

            try {
                certificate.checkValidity();
                return certificate;
            } catch (CertificateExpiredException e) {
                throw new ExpiredLicenseException(certificate.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
        }
    }

    /**
     * Opens the JAR file this class was loaded from
     */
    private JarFile openOwnJar() {

        // Get jar URL
        try {

            URL url = LicenseGuard.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }

            JarURLConnection con = (JarURLConnection) url.openConnection();
            con.setUseCaches(false);

            return con.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

    /** {@link LicenseGuard} instance */
    private static LicenseGuard instance;

    /**
     * The certificate file as String
     */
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
    private static class ExpiredLicenseException extends Exception {

        /** Serial Version ID */
        private static final long serialVersionUID = 1L;

        private Date expiryDate;

        public long daysExpired() {
            return ChronoUnit.DAYS.between(expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                    LocalDate.now());
        }
    }

}
