package com.solrirel.app.core.core.util;

import static com.solrirel.util.i18n.Translations.UNTRANSLATED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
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
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.core.StringDecoder;

import javafx.application.Platform;

class ZentitleProvider {

    /** Singleton instance */
    private static ZentitleProvider instance = null;
    /** Our Certificate in PEM format */
    private final String certificatePem = """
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
    /** Flag keeping track of if we already alerted */
    private boolean done = false;

    /** Forbid outside instantiations */
    private ZentitleProvider() {
        super();
    }

    /**
     * Returns the singleton instance
     * 
     * @return the singleton instance
     */
    public static ZentitleProvider getInstance() {
        if (instance == null) {
            instance = new ZentitleProvider();
        }
        return instance;
    }

    /**
     * Checks if our signing certificate is contained in the own jar and that
     * none of the entries are edited
     */
    public void check() {
        // Creates random dummy data that is not used further
        Random r = new Random();
        int length = r.nextInt(100);
        Map<String, String> dummyValues = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.setLength(0);
            int keyLength = r.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valueLength = r.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String value = sb.toString();
            dummyValues.put(key, value);
        }
        List<Integer> sorted = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            sorted.add(r.nextInt(1000));
        }
        sorted.sort(Comparator.reverseOrder());

        // Lookup the class location of the guard
        URL url = JarSignatureGuard.class
                .getResource(JarSignatureGuard.class.getSimpleName() + ".class");

        // Check we are running in a jar or if we were already done
        if (url != null && url.toString().contains("!") == false) {
            return;
        }
        if (done) {
            return;
        }

        // Open own jar
        JarFile jarFile = openSelfJar();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
                            "")));
                    // Shutdown
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            done = true;
            return;
        }

        // Load certificate
        X509Certificate certificate = loadCertificate();
        if (certificate == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
                            "")));
                    // Shutdown
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            done = true;
            return;
        }

        // Verify jar contents
        if (verifyJar(certificate, jarFile) == false) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
                            "")));
                    // Shutdown
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            done = true;
        }
    }

    /**
     * Verifies the jar for valid entries
     * 
     * @param certificate The pre-packaged certificate
     * @param jarFile the jar to verify
     * @return the result of the verification (<code>true</code> if valid)
     */
    private boolean verifyJar(X509Certificate certificate, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest man = jarFile.getManifest();

            // Check manifest
            if (man == null) {
                return false;
            }

            byte[] buffer = new byte[8192];

            // Ensure all the entries' signatures validate
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);

                while (is.read(buffer, 0, buffer.length) != -1) {
                }

                is.close();
            }

            // Check each entry has a match
            for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                Certificate[] certChains = entry.getCertificates();

                // Check that each entry has an associated certificate
                if (certChains == null || certChains.length == 0) {
                    // Unsigned entries are only allowed below the given prefix
                    if (entry.getName().startsWith(
                            StringDecoder.decode(""))) {
                        continue;
                    } else {
                        return false;
                    }
                }

                boolean found = false;
                X509Certificate[] chains;
                for (int i = 0; (chains = extractChain(certChains, i)) != null; i += chains.length) {
                    if (chains[0].equals(certificate)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Extracts a chain of certificates
     * 
     * @param certs a list of certificates
     * @param startIndex Where to start searching
     * @return the list of X509 certificates
     */
    private X509Certificate[] extractChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }
        int i;
        for (i = startIndex; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN()
                    .equals(((X509Certificate) certs[i]).getIssuerDN())) {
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

    /**
     * Loads the certificate in PEM format
     * 
     * @return the x509 certificate
     */
    private X509Certificate loadCertificate() {
        try (InputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory x509CertificateFactory = CertificateFactory
                    .getInstance(StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) x509CertificateFactory
                    .generateCertificate(certStream);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                // Expired certificates are accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Opens the jar this class resides in
     * 
     * @return the opened jar
     */
    private JarFile openSelfJar() {
        try {
            URL jarLocation = ZentitleProvider.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI().toURL();
            JarURLConnection connection =
                    (JarURLConnection) (jarLocation.getProtocol().equalsIgnoreCase("jar")
                            ? jarLocation
                            : new URL("jar:" + jarLocation.toString() + "!/")).openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

}
