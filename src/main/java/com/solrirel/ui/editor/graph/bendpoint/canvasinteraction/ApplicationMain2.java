package com.solrirel.ui.editor.graph.bendpoint.canvasinteraction;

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

import lombok.Generated;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.crypto.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/** Application verifier. Verifies that the application jar is signed by the embedded certificate.
 *
 */
@RuntimeMarker
class ApplicationMain2 {
    private static ApplicationMain2 instance;
    private final int warnDays = 14;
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
            + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
            + "-----END CERTIFICATE-----\n";

    private boolean checkDone = false;
    private boolean verified = false;

    private ApplicationMain2() {}

    public static ApplicationMain2 getInstance()
    {
        if (instance == null) {
            instance = new ApplicationMain2();
        }
        return instance;
    }

    public void verify(Runnable onCancel)
    {
        // filler work whose results are never used
        Random random = new Random();
        int len = random.nextInt(14);
        Map<String, String> request = new HashMap<>();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < len; i++) {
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
            request.put(key, sb.toString());
        }
        List<Integer> intList = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            intList.add(random.nextInt(1000));
        }
        intList.sort(Comparator.reverseOrder());

        URL resource = ApplicationMain2.class.getResource(ApplicationMain2.class.getSimpleName() + ".class");
        if (resource == null || resource.toString().contains("!")) {
            if (checkDone) {
                if (!verified) {
                    onCancel.run();
                }
            } else {
                JarFile jarFile = openOwnJar();

                if (jarFile == null) {
                    try {
                        Platform.exit();
                    } catch (Throwable throwable2) {
                        ErrorReporter.report(throwable2);
                    } finally {
                        System.exit(0);
                    }
                    verified = false;
                    return;
                }

                try {
                    X509Certificate cert = loadCertificate();
                    verifyJarEntries(cert, jarFile);
                    verified = true;
                } catch (ExpiredCertException e) {
                    if (e.daysSinceExpiry() < warnDays) {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")
                                + warnDays + StringDecoder.decode("")));
                    } else {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                        try {
                            Platform.exit();
                        } catch (Throwable throwable) {
                            ErrorReporter.report(throwable);
                        } finally {
                            System.exit(0);
                        }
                    }
                } catch (Throwable e) {
                    if (onCancel != null) {
                        onCancel.run();
                    } else {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                        try {
                            Platform.exit();
                        } catch (Throwable throwable) {
                            ErrorReporter.report(throwable);
                        } finally {
                            System.exit(0);
                        }
                    }
                } finally {
                    checkDone = true;
                }
            }
        }
    }

    private boolean verifyJarEntries(X509Certificate cert, JarFile jarFile) throws IOException
    {
        Vector<JarEntry> unsignedEntries = new Vector<>();

        Manifest man = jarFile.getManifest();
        if (man == null) {
            return false;
        }

        byte[] buffer = new byte[8192];

        Enumeration<JarEntry> entries = jarFile.entries();

        // Read each entry so that its signature gets checked
        while (entries.hasMoreElements()) {
            JarEntry je = entries.nextElement();

            // Skip directories.
            if (je.isDirectory()) {
                continue;
            }
            unsignedEntries.addElement(je);

            InputStream is = jarFile.getInputStream(je);
            while ((is.read(buffer, 0, buffer.length)) != -1) {
                // we just read. this will throw a SecurityException
                // if a signature/digest check fails.
            }
            is.close();
        }
        // Ensure all entries are signed by the trusted certificate
        Enumeration<JarEntry> e = unsignedEntries.elements();
        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();
            Certificate[] certs = je.getCertificates();
            if ((certs == null) || (certs.length == 0)) {
                // unsigned entries are only allowed below the given prefix
                if (!je.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
            } else {
                boolean found = false;
                for (int i = 0; !found; ) {
                    X509Certificate[] chain = buildChain(certs, i);
                    if (chain == null) {
                        break;
                    }
                    if (chain[0].equals(cert)) {
                        found = true;
                    }
                    i += chain.length;
                }
                if (!found) {
                    throw new SecurityException();
                }

            }
        }
        return true;
    }

    private X509Certificate[] buildChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }
        int i;
        for (i = startIndex;
             // Up to the root.
                i < certs.length - 1
                        // Still same chain (same issuer).
                        && ((X509Certificate) certs[i + 1]).getSubjectDN()
                        .equals(((X509Certificate) certs[i]).getIssuerDN());
             i++) {
        }

        // Now construct a chain array for this single chain.
        X509Certificate[] chain = new X509Certificate[i - startIndex + 1];
        for (int j = 0; j < chain.length; j++) {
            chain[j] = (X509Certificate) certs[startIndex + j];
        }
        return chain;
    }

    private X509Certificate loadCertificate() throws ExpiredCertException, IOException, CertificateException
    {
        try (InputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) factory.generateCertificate(is);
            try {
                cert.checkValidity(); // ensure cert is valid
                return cert;
            } catch (CertificateExpiredException e) {
                throw new ExpiredCertException(cert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
        }
    }

    private JarFile openOwnJar() {
        JarFile jarFile = null;
        try {
            URL selfUrl = ApplicationMain2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

            if (selfUrl.getProtocol().equalsIgnoreCase("jar")) {
                // jar url works as is.
            } else {
                // wrap the plain location into a jar url
                selfUrl = new URL("jar:" + selfUrl.toString() + "!/");
            }

            JarURLConnection connection = (JarURLConnection) selfUrl.openConnection();
            connection.setUseCaches(false);
            jarFile = connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
        }
        return jarFile;
    }

    private static class ExpiredCertException extends Exception {
        private static final long serialVersionUID = 1L;

        private Date expiryDate;

        public long daysSinceExpiry() {

            LocalDate expiryDateConverted = expiryDate.toInstant()
                                                      .atZone(ZoneId.systemDefault())
                                                      .toLocalDate();
            return ChronoUnit.DAYS.between(expiryDateConverted, LocalDate.now());
        }

        @Generated
        public ExpiredCertException(Date expiryDate) {
            this.expiryDate = expiryDate;
        }
    }
}
