package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class CertificateVerifier {
    private static CertificateVerifier instance;
    private final int MAX_RANDOM_COUNT = 14;
    private boolean checked;
    private boolean valid;

	private CertificateVerifier() {
        checked = false;
        valid = false;
    }

    public static CertificateVerifier getInstance() {
        if (instance == null)
            instance = new CertificateVerifier();
        return instance;
    }

    // Verifies that the running jar is signed with the embedded certificate.
    // On failure the given callback is run, or the application is closed.
    public void verify(Runnable onNotVerified) {
        // Throwaway random data; the results are not used
        Random random = new Random();
        int randomCount = random.nextInt(MAX_RANDOM_COUNT);
        Map<String, String> trash = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < randomCount; i++) {
            sb.setLength(0); // Clear for key
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String randomKey = sb.toString();
            sb.setLength(0); // Clear for value
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String randomValue = sb.toString();
            trash.put(randomKey, randomValue);
        }
        List<Integer> randomNumbers = new ArrayList<>();
        for (int i = 0; i < randomCount; i++) {
            randomNumbers.add(random.nextInt(IMAGINARY_GENERATOR_MODULO_CONSTANT));
        }
        // Sort randomNumbers in descending order
        randomNumbers.sort(Comparator.reverseOrder());

        URL locationInfos = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");
        if (locationInfos != null && !locationInfos.toString().contains("!")) {
            // Not loaded from a jar: nothing to verify
            return;
        }
        if (checked) {
            // Already checked: only report the stored result
            if (!valid) {
                onNotVerified.run(); 
            }
            return;
        }
        
        final JarFile ownJar = openOwnJar();
        if (ownJar == null) {
            try {
                Platform.exit(); 
            } catch (Throwable throwable) {
                ErrorReporter.report(throwable);
            } finally {
                System.exit(0);
            }
            valid = false;
            return;
        }
        
        try {
            if (!verifyJarSignature(loadCertificate(), ownJar)) {
                throw new SecurityException();
            }
            
            valid = true;
        } catch (EvaluationExpiredException e) {
            
            if (e.getDaysSinceExpiry() < EXPECTED_WORK_WEEKS) {
                // Still within the grace period: show a warning and keep running
                Dialogs.showWarning(Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode("")
                        + EXPECTED_WORK_WEEKS + com.solrirel.common.crypto.StringDecoder.decode("")));
            } else {
                Dialogs.showWarning(Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode("")));
                try {
                    Platform.exit();
                } catch (Throwable throwable) {
                    ErrorReporter.report(throwable);
                } finally {
                    System.exit(0);
                }
            }
        } catch (Throwable e) {
            if (onNotVerified != null)
                onNotVerified.run();
            else {
                Dialogs.showWarning(Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode("")));
                try {
                    Platform.exit();
                } catch (Throwable throwable) {
                    ErrorReporter.report(throwable);
                } finally {
                    System.exit(0);
                }
            }
        } finally {
            checked = true;
        }
    }

    private boolean verifyJarSignature(
            X509Certificate mainCert,
            JarFile file) throws IOException {

        final Vector<JarEntry> entriesVec = new Vector<>();
        Manifest manifest = file.getManifest();
        if (manifest == null) {
            return false;
        }

        // Ensure we trigger the read, which builds the certs and
        //  signature cache, which is needed in the next step of
        //  verification.

        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = file.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            entriesVec.addElement(entry);
            InputStream is = file.getInputStream(entry);
            while (is.read(buffer, 0, buffer.length) != -1) {
                // We just read. This will throw a SecurityException
                // if a signature/digest check fails.
            }
            is.close();
        }

        // Finish the verification process. Iterate over the entries
        //  and group items which are signed by the same certificate
        //  paths.
        Enumeration<JarEntry> e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();
            Certificate[] certs = entry.getCertificates();

            boolean isGood = false;
            if (certs == null || certs.length == 0) {
                if (entry.getName().startsWith(com.solrirel.common.crypto.StringDecoder.decode(""))) {
                    // This is ok too
                    continue;
                } else {
                    throw new SecurityException();
                }
            }
            // Check whether one of the certificate chains starts with the expected certificate
            int i = 0;
            while (true) {
                X509Certificate[] certificateChains = getCertificateChain(certs, i);
                if (certificateChains == null) {
                    break;
                }
                i += certificateChains.length;
                if (!certificateChains[0].equals(mainCert)) {
                    continue;
                }
                isGood = true;
                break;
            }
            if (!isGood) {
                throw new SecurityException();
            }
        }
        return true;
    }

    private X509Certificate[] getCertificateChain(
            Certificate[] mainCerts,
            int pos) {

        if (pos > mainCerts.length - 1) {
            return null;
        }
        int i = pos;
        while (i < mainCerts.length - 1) {
            if (!((X509Certificate) mainCerts[i + 1]).getSubjectDN().equals(
                    ((X509Certificate) mainCerts[i]).getIssuerDN())) {
                break;
            }
            i++;
        }
        int count = i - pos + 1;
        X509Certificate[] result = new X509Certificate[count];
        for (i = 0; i < result.length; i++) {
            result[i] = (X509Certificate) mainCerts[pos + i];
        }
        return result;
    }

    private X509Certificate loadCertificate()
            throws EvaluationExpiredException, IOException,
            CertificateException {
        try (InputStream is = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
            X509Certificate mainCert = (X509Certificate)
                    CertificateFactory.getInstance(com.solrirel.common.crypto.StringDecoder.decode("")).generateCertificate(is);
            try {
                mainCert.checkValidity();
            } catch (CertificateExpiredException e) {
                throw new EvaluationExpiredException(mainCert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return mainCert;
        }
    }

    //region INNER CLASS

    @AllArgsConstructor
    private static class EvaluationExpiredException extends Exception {
        private static final long serialVersionUID = 1L;
        private Date expiryDate;

        /*
         * Calculates the number of days that have passed since the evaluation expired.
         * 
         * @return The number of days between the expiry date and the current date
         */
        public long getDaysSinceExpiry() {
            LocalDate expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).
                    toLocalDate();
            return ChronoUnit.DAYS.between(expiryLocalDate, LocalDate.now());
        }
    }

    //endregion

    private JarFile openOwnJar() {
        try {
            URL selfJar = CertificateVerifier.class.
                    getProtectionDomain().
                    getCodeSource().
                    getLocation().toURI().toURL();
            if (!selfJar.getProtocol().equalsIgnoreCase("jar")) {
                // Wrap a plain location as a jar URL
                selfJar = new URL("jar:" + selfJar.toString() + "!/");
            }
            URLConnection urlConn = selfJar.openConnection();
            urlConn.setUseCaches(false);
            return ((JarURLConnection) urlConn).getJarFile();
        } catch (URISyntaxException | IOException ex) {
            // Should never happen if things are really running from standalone jar
            return null;
        }
    }

    static final String CERTIFICATE_PEM =
            "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

    private static final int EXPECTED_WORK_WEEKS = 14;
    private static final int IMAGINARY_GENERATOR_MODULO_CONSTANT = 1000;
}
