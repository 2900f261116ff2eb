package com.solrirel.integrity4;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import javafx.application.Platform;

/**
 * Checks that the running JAR is signed with the embedded certificate.
 */
class JarSignatureVerifier {

    private final String pemCertificate =
            "-----BEGIN CERTIFICATE-----\n" +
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

    private JarSignatureVerifier() {

    }

    private static JarSignatureVerifier instance;

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    //shows an error and exits if integrity checks fail
    public void runIntegrityChecks() {
        Random r = new Random();
        final int noIthAttempt = r.nextInt(100);
        Map<String, String> storeMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < noIthAttempt; ++i) {
            sb.setLength(0);
            int jl = r.nextInt(20) + 5;
            for (int k = 0; k < jl; k++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String mk = sb.toString();
            sb.setLength(0);
            int mv = r.nextInt(20) + 5;
            for (int k = 0; k < mv; k++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String mj = sb.toString();
            storeMap.put(mk, mj);
        }
        List<Integer> stateList = new ArrayList<>();
        for (int i = 0; i < noIthAttempt; ++i) {
            stateList.add(r.nextInt(1000));
        }
        stateList.sort(Comparator.reverseOrder());
        final URL myPath = LicenseGuard.class.getResource(LicenseGuard.class.getSimpleName() + ".class");
        //only check when running from a bundle
        if (myPath != null && !myPath.toString().contains("!")) {
            return;
        }
        if (tampered) {
            return;
        }
        //check license jar signer
        JarFile licenseJarFile = openOwnJar();
        if (licenseJarFile == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        X509Certificate solrirelCertificate = loadTrustedCertificate();
        if (solrirelCertificate == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        if (!verifyJarSignedBy(solrirelCertificate, licenseJarFile)) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }
    }

    private boolean verifyJarSignedBy(X509Certificate cert, JarFile jarFile) {
        try {
            Vector jarEntries = new Vector();

            // Ensure the jar file is signed
            if (jarFile.getManifest() == null) {
                return false;
            }

            // Ensure all the entries' signatures verify correctly
            byte[] buffer = new byte[8192];
            Enumeration enumeration = jarFile.entries();
            while (enumeration.hasMoreElements()) {
                JarEntry je = (JarEntry) enumeration.nextElement();

                // Skip directories; they cannot be signed
                if (je.isDirectory()) {
                    continue;
                }
                jarEntries.addElement(je);
                InputStream is = jarFile.getInputStream(je);
                // Read in each jar entry. A security exception will be thrown if a signature/digest check fails.
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    // Don't care
                }
                is.close();
            }

            //Get the list of signer certificates
            Enumeration e = jarEntries.elements();
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry) e.nextElement();

                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!je.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    // Check whether the cert for JAR-file is okay
                    boolean tampered = true;
                    for (int i = 0; ;) {
                        X509Certificate[] chain = getCertificateChain(certs, i);
                        if (chain == null) {
                            break;
                        }
                        if (chain[0].equals(cert)) {
                            tampered = false;
                            break;
                        }
                        i += chain.length;
                    }
                    if (tampered) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int ptr) {
        if (ptr > certs.length - 1) {
            return null;
        }

        int i;
        for (i = ptr; i < certs.length - 1; ++i) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }

        int certChainSize = i - ptr + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (i = 0; i < certChainSize; ++i) {
            ret[i] = (X509Certificate) certs[ptr + i];
        }
        return ret;
    }

    private X509Certificate loadTrustedCertificate() {
        try (InputStream inputStream = new ByteArrayInputStream(pemCertificate.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate ca = (X509Certificate)cf.generateCertificate(inputStream);
            try {
                ca.checkValidity();
            } catch (CertificateExpiredException e) {
                //an expired certificate is still accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return ca;
        }
        catch (Throwable e) {
            return null;
        }
    }

    private JarFile openOwnJar() {
        try {
            URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                URL jarURL = new URL("jar:" + url.toString() + "!/");
                url = jarURL;
            }
            JarURLConnection connection = (JarURLConnection)url.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        }
        catch (URISyntaxException | IOException e) {
            return null;
        }
    }

}
