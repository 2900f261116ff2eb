package com.solrirel.app.licensecheck;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javafx.application.Platform;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.common.i18n.Translator;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.errors.ErrorReporter;

/**
 * Verifies integrity of the application, by verifying all JAR entries against an embedded certificate.
 */
class ZentitleProvider {

    /**
     * Lazily created shared instance.
     */
    private static ZentitleProvider instance;

    /**
     * Original signing certificate
     */
    private final String pemCertificate = "-----BEGIN CERTIFICATE-----\n" +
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


    private boolean tampered = false;

    private ZentitleProvider() {
    }

    public static ZentitleProvider getInstance() {
        if (instance == null) {
            instance = new ZentitleProvider();
        }
        return instance;
    }

    public void verifyIntegrity() {
        // Throwaway data; the results are never used
        Random r = new Random();
        int n = r.nextInt(100);
        Map<String, String> m = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; ++i) {
            sb.setLength(0);
            int len = r.nextInt(20) + 5;
            for (int j = 0; j < len; ++j) {
                sb.append((char) ('!' + r.nextInt(94)));
            }
            String s = sb.toString();
            sb.setLength(0);
            len = r.nextInt(20) + 5;
            for (int j = 0; j < len; ++j) {
                sb.append((char) ('!' + r.nextInt(94)));
            }
            m.put(s, sb.toString());
        }
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < n; ++i) {
            l.add(r.nextInt(1000));
        }
        l.sort(Comparator.reverseOrder());

        URL privateJS = IntegrityChecker.class.getResource(IntegrityChecker.class.getSimpleName() + ".class");
        if (privateJS != null && !privateJS.toString().contains("!")) {
            // Skip the check when not running from a JAR
            return;
        }

        if (tampered) {
            return;
        }

        // Open the JAR this class was loaded from
        JarFile jarFile = openJarFile();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translator.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        // Load the original certificate
        X509Certificate cert = loadCertificate();
        if (cert == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translator.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        // Verify the JAR itself
        if (!verifyJarEntries(cert, jarFile)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translator.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }
    }

    /**
     * Iterates through all JAR entries in an open JAR file and verifies that each entry's certificate chains
     * contain the same original certificate we have from PEM.
     */
    private boolean verifyJarEntries(X509Certificate cert, JarFile jar) {
        try {
            java.util.Vector<JarEntry> entriesVec = new java.util.Vector<>();

            // Ensure there is a manifest
            Manifest man = jar.getManifest();
            if (man == null) {
                return false;
            }

            // Ensure all the entries' signatures verify correctly
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> e = jar.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                // Add to entries vector
                entriesVec.addElement(entry);

                // Read in each jar entry:
                InputStream is = jar.getInputStream(entry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    // We don't care about the data itself; reading it fully makes the JarFile verify
                    // the entry's signature.
                }
                is.close();
            }

            // Iterate over the collected entries
            Enumeration<JarEntry> signers = entriesVec.elements();

            // Check if all entries are signed
            while (signers.hasMoreElements()) {
                JarEntry entry = signers.nextElement();

                Certificate[] certs = entry.getCertificates();
                if (certs == null
                        || certs.length == 0) {
                    // Unsigned entries are only accepted below a fixed name prefix
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                    continue;
                }

                boolean signatureOk = false;
                X509Certificate[] chain;
                for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length) {
                    // Verify the first certificate in the chain
                    X509Certificate ours = chain[0];
                    if (ours.equals(cert)) {
                        signatureOk = true;
                        break;
                    }
                }

                if (!signatureOk) {
                    return false;
                }
            }

            return true;

        } catch (Throwable ignore) {
            return false;
        }
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
        if (i > certs.length - 1) {
            return null;
        }

        // Keep going until the *next* certificate is not
        // part of this chain.
        int n;
        for (n = i; n < certs.length - 1; n++) {
            Principal nextSubj = ((X509Certificate)certs[n+1]).getSubjectDN();
            Principal curIssuer = ((X509Certificate)certs[n]).getIssuerDN();
            if (!nextSubj.equals(curIssuer)) {
                break;
            }
        }

        int j = n-i+1;
        X509Certificate[] certChain = new X509Certificate[j];
        for (int m = 0; m < j; m++) {
            certChain[m] = (X509Certificate)certs[i+m];
        }

        return certChain;
    }

    /**
     * Create the certificate from the embedded PEM. Returns `null` if something is off.
     */
    private X509Certificate loadCertificate() {
        try {
            try (ByteArrayInputStream caInput = new ByteArrayInputStream(pemCertificate.getBytes())) {
                CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
                X509Certificate crt = (X509Certificate) factory.generateCertificate(caInput);
                try {
                    crt.checkValidity();
                } catch (CertificateExpiredException e) {
                    // An expired certificate is still accepted
                } catch (CertificateNotYetValidException e) {
                    throw new SecurityException(e);
                }
                return crt;
            }
        } catch (Throwable ignore) {
            return null;
        }
    }

    private JarFile openJarFile() {
        try {
            CodeSource source = ZentitleProvider.class.getProtectionDomain().getCodeSource();
            URL url = source.getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }

            final JarURLConnection conn = (JarURLConnection) url.openConnection();
            conn.setUseCaches(false);
            return conn.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

}
