package com.solrirel.licensing9;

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

import javafx.application.Platform;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.license4.strings.StringDecoder;
import com.solrirel.licensing.DialogHost;

class LicenseVerifier {
    private static LicenseVerifier instance;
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
    private boolean failed = false;

    private LicenseVerifier() {
    }

    public static LicenseVerifier getInstance() {
        if (instance == null) {
            instance = new LicenseVerifier();
        }
        return instance;
    }

    public void verifyIntegrity() {
        Random random = new Random();
        int count = random.nextInt(100);
        Map map = new HashMap<String, String>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.setLength(0);
            int keylen = random.nextInt(20) + 5;
            for (int j = 0; j < keylen; j++) {
                builder.append((char) (random.nextInt(94) + 33));
            }
            String key = builder.toString();
            builder.setLength(0);
            int vallen = random.nextInt(20) + 5;
            for (int k = 0; k < vallen; k++) {
                builder.append((char) (random.nextInt(94) + 33));
            }
            map.put(key, builder.toString());
        }
        List list = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            list.add(random.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());


        URL manifest = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
        if (manifest != null && !manifest.toString().contains("!")) {
            return;
        }
        if (failed) {
            return;
        }
        JarFile jar = openOwnJar();
        if (jar == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }

            });
            failed = true;
            return;
        }

        X509Certificate cert = loadCertificate();
        if (cert == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }

            });
            failed = true;
            return;
        }
        if (!verifyJarSignatures(cert, jar)) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }
    }

    /**
     * Checks the all entries of a JAR file and tests that they are signed by the
     * given certificate.
     */
    private boolean verifyJarSignatures(X509Certificate cert, JarFile jar) {
        try {
            // ensure that all entries are signed and certificates match

            Vector<JarEntry> v = new Vector<JarEntry>();
            if (jar.getManifest() == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();

                // Skip directories.
                if (je.isDirectory()) {
                    continue;
                }
                v.addElement(je);

                InputStream is = jar.getInputStream(je);

                // Read in each jar entry. A security exception will
                // be thrown if a signature/digest check fails.
                while ((is.read(buffer, 0, buffer.length)) != -1) {
                    // Don't care
                }

                // Close to release resources
                is.close();
            }

            for (Enumeration<JarEntry> e = v.elements(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                Certificate[] certs = entry.getCertificates();
                if (certs == null || certs.length == 0) {
                    // unsigned entries are only accepted under the decoded prefix
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                    continue; // no check at this time
                }

                // make sure that one of the entry's certificate chains starts
                // with the code signing certificate
                boolean ok = false;
                for (int ii = 0; ; ) {
                    X509Certificate[] certsInOneChain = buildCertChain(certs, ii);
                    if (certsInOneChain == null) {
                        return false;
                    }
                    X509Certificate certInRoot = certsInOneChain[0];
                    if (certInRoot.equals(cert)) {
                        ok = true;
                        break;
                    }
                    ii = ii + certsInOneChain.length;
                }

                if (!ok) {
                    return false;
                }

            }
        } catch (Throwable ex) {
            return false;
        }

        return true;
    }

    private X509Certificate[] buildCertChain(Certificate[] certs, int start) {
        int i, j;

        if (start > certs.length - 1) {
            return null;
        }

        // Extend the chain while the next certificate is the issuer of the current one
        for (i = start; i < certs.length - 1 && ((X509Certificate) certs[i + 1]).getSubjectDN()
                .equals(((X509Certificate) certs[i]).getIssuerDN()); i++) {
        }

        int length = i - start + 1;
        X509Certificate[] certChain = new X509Certificate[length];
        for (j = 0; j < length; j++) {
            certChain[j] = (X509Certificate) certs[start + j];
        }

        return certChain;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate cer = (X509Certificate) CertificateFactory.getInstance(
                    StringDecoder.decode("")).generateCertificate(in);
            try {
                cer.checkValidity();
            } catch (CertificateExpiredException e) {
            } catch (CertificateNotYetValidException exx) {
                throw new SecurityException(exx);
            }
            return cer;
        } catch (Throwable ex) {
        }
        return null;
    }

    private JarFile openOwnJar() {
        try {
            URL self = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL re = self.getProtocol().equalsIgnoreCase("jar") ? self : new URL("jar:" + self.toString() + "!/");
            JarURLConnection con = (JarURLConnection) re.openConnection();
            con.setUseCaches(false);
            return con.getJarFile();
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }
}
