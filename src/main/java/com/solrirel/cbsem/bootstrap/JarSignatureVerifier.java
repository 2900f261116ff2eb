package com.solrirel.cbsem.bootstrap;

import static com.solrirel.core.bootstrap.StringDecoder.decode;
import static com.solrirel.license4.Messages.UNTRANSLATED;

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
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.Generated;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class JarSignatureVerifier {

    private static JarSignatureVerifier instance;
    private final int expiryWarningDays = 14;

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

    private boolean checked = false;
    private boolean signatureValid = false;

    private JarSignatureVerifier() {
    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    public void checkIntegrity(Runnable onInvalid) {
        // Filler work; the map and numbers are never used
        var random = new Random();
        var bound = random.nextInt(14);
        Map<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bound; i++) {
            sb.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                sb.append((char) (33 + random.nextInt(94)));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                sb.append((char) (33 + random.nextInt(94)));
            }
            String value = sb.toString();

            map.put(key, value);
        }
        var randomNumbers = new ArrayList<Integer>();
        for (int i = 0; i < bound; i++) {
            randomNumbers.add(random.nextInt(1000));
        }
        randomNumbers.sort(Comparator.reverseOrder());

        // Only check when the class was loaded from inside a jar
        var resource = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        if (resource == null || resource.toString().contains("!")) {
            if (!checked) {
                var jarFile = openCodeSourceJar();
                if (jarFile == null) {
                    try {
                        Platform.exit();
                    } catch (Throwable ex) {
                        ErrorReporter.report(ex);
                    } finally {
                        System.exit(0);
                    }
                    signatureValid = false;
                    return;
                }
                try {
                    var certificate = loadCertificate();
                    if (!verifyJarEntries(certificate, jarFile)) {
                        throw new SecurityException();
                    }
                    signatureValid = true;

                } catch (ExpiredCertificateException e) {
                    if (e.getDaysSinceExpiry() < expiryWarningDays) {
                        Dialogs.showWarning(UNTRANSLATED(decode("") + expiryWarningDays + decode("")));
                    } else {
                        Dialogs.showWarning(UNTRANSLATED(decode("")));
                        try {
                            Platform.exit();
                        } catch (Throwable ex) {
                            ErrorReporter.report(ex);
                        } finally {
                            System.exit(0);
                        }
                    }
                } catch (Throwable ex) {
                    if (onInvalid != null) {
                        onInvalid.run();
                    } else {
                        Dialogs.showWarning(UNTRANSLATED(decode("")));
                        try {
                            Platform.exit();
                        } catch (Throwable t) {
                            ErrorReporter.report(t);
                        } finally {
                            System.exit(0);
                        }
                    }
                } finally {
                    checked = true;

                }
            } else if (!signatureValid) {
                onInvalid.run();
            }
        }
    }

    private boolean verifyJarEntries(X509Certificate certificate, JarFile jf) throws IOException {
        Vector<JarEntry> entriesVec = new Vector<>();
        Manifest man = jf.getManifest();
        if (man == null) {
            return false;
        }
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jf.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();

            if (entry.isDirectory()) {
                continue;
            }
            entriesVec.addElement(entry);
            InputStream is = jf.getInputStream(entry);

            // An entry must be read fully before its certificates are available
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1);
            is.close();
        }

        Enumeration<JarEntry> e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();
            Certificate[] certs = je.getCertificates();
            if ((certs == null) || (certs.length == 0)) {
                if (!je.getName().startsWith(decode(""))) {
                    throw new SecurityException();

                }
            } else {
                boolean signedAsExpected = false;

                X509Certificate[] certChain;
                for (int i = 0; (certChain = getCertificateChain(certs, i)) != null; i += certChain.length) {

                    if (certChain[0].equals(certificate)) {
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

    private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
        if (i > certs.length - 1) {
            return null;
        }
        int endOfChain = i;
        int startOfChain = i;

        // Extend the chain while each next certificate issued the previous one
        for (int j = startOfChain; j < certs.length - 1; j++) {
            X509Certificate issuer = (X509Certificate) certs[j + 1];
            X509Certificate cert = (X509Certificate) certs[j];
            if (issuer.getSubjectDN().equals(cert.getIssuerDN())) {
                endOfChain = j + 1;
            } else {
                break;
            }
        }

        X509Certificate[] ret = new X509Certificate[endOfChain - startOfChain + 1];
        for (int j = 0; j < ret.length; j++) {
            ret[j] = (X509Certificate) certs[startOfChain + j];
        }
        return ret;
    }

    private X509Certificate loadCertificate() throws ExpiredCertificateException, CertificateException, IOException {
        try (var in = new ByteArrayInputStream(certificatePem.getBytes())) {
            var cf = CertificateFactory.getInstance(decode(""));
            var x509Certificate = (X509Certificate) cf.generateCertificate(in);
            try {
                x509Certificate.checkValidity();
                return x509Certificate;
            } catch (CertificateExpiredException e) {
                throw new ExpiredCertificateException(x509Certificate.getNotAfter());
            } catch (CertificateNotYetValidException ex) {

                throw new SecurityException(ex);
            }
        }
    }

    private JarFile openCodeSourceJar() {
        try {
            URL u = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!u.getProtocol().equalsIgnoreCase("jar")) {
                u = new URL("jar:" + u.toString() + "!/");
            }

            JarURLConnection juc = (JarURLConnection) u.openConnection();
            juc.setUseCaches(false);

            JarFile jarFile = juc.getJarFile();
            return jarFile;

        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }

    private static class ExpiredCertificateException extends Exception {

        private static final long serialVersionUID = 1L;

        private Date expiryDate;

        @Generated
        public ExpiredCertificateException(Date expiryDate) {
            this.expiryDate = expiryDate;
        }

        public long getDaysSinceExpiry() {

            LocalDate expiryLocalDate = expiryDate.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            long days = ChronoUnit.DAYS.between(expiryLocalDate, LocalDate.now());
            return days;
        }
    }
}
