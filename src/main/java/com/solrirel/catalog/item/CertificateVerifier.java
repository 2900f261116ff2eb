package com.solrirel.catalog.item;

import static com.solrirel.common.core.StringDecoder.decode;
import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.logging.ErrorReporter.report;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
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

import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

/**
 * Checks the app integrity.
 */
class CertificateVerifier {
    private static CertificateVerifier instance;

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

    private boolean exitTriggered = false;

    private CertificateVerifier() {
    }

    public static CertificateVerifier getInstance() {
        if (instance == null) {
            instance = new CertificateVerifier();
        }

        return instance;
    }

    public void checkIntegrity() {
        final Random random = new Random();

        final int count = random.nextInt(100);
        Map<String, String> decoys = new HashMap<>();
        StringBuilder builder = new StringBuilder();

        for (int index = 0; index < count; index++) {
            builder.setLength(0);
            final int keyLength = random.nextInt(20) + 5;

            for (int j = 0; j < keyLength; j++) {
                builder.append((char) (random.nextInt('~' - '!' + 1) + '!'));
            }

            final String key = builder.toString();
            builder.setLength(0);
            final int valueLength = random.nextInt(20) + 5;

            for (int k = 0; k < valueLength; k++) {
                builder.append((char) (random.nextInt('~' - '!' + 1) + '!'));
            }

            decoys.put(key, builder.toString());
        }

        List<Integer> numbers = new ArrayList<>();

        for (int index = 0; index < count; index++) {
            numbers.add(random.nextInt(1000));
        }

        numbers.sort(Comparator.reverseOrder());
        final URL resource = ZentitleProvider.class.getResource(ZentitleProvider.class.getSimpleName() + ".class");

        // if not running in jar then return
        if (resource != null && !resource.toString().contains("!")) {
            return;
        }

        if (exitTriggered) {
            return;
        }

        JarFile jar = openOwnJar();

        if (jar == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(decode("")));
                    Platform.exit();
                } catch (Throwable error) {
                    report(error);
                } finally {
                    System.exit(0);
                }
            });
            exitTriggered = true;
            return;
        }

        X509Certificate certificate = loadCertificate();

        if (certificate == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(decode("")));
                    Platform.exit();
                } catch (Throwable error) {
                    report(error);
                } finally {
                    System.exit(0);
                }
            });
            exitTriggered = true;
            return;
        }

        if (!verifyJarSignatures(certificate, jar)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(decode("")));
                    Platform.exit();
                } catch (Throwable error) {
                    report(error);
                } finally {
                    System.exit(0);
                }
            });
            exitTriggered = true;
        }
    }

    private boolean verifyJarSignatures(X509Certificate certificate, JarFile _file) {
        try {
            // Ensure all the entries' signatures verify correctly
            final Vector<JarEntry> entries = new Vector<>();
            final Manifest manifest = _file.getManifest();

            if (manifest == null)
                return false;

            byte[] buf = new byte[8192];
            final Enumeration<JarEntry> jarEntryEnumeration = _file.entries();

            while (jarEntryEnumeration.hasMoreElements()) { // Enum through the entries
                final JarEntry entry = jarEntryEnumeration.nextElement();

                if (!entry.isDirectory()) {
                    entries.addElement(entry);
                    final InputStream inputStream = _file.getInputStream(entry);
                    int n;

                    while ((n = inputStream.read(buf, 0, buf.length)) != -1) {
                    }

                    inputStream.close();
                }
            }

            Enumeration<JarEntry> es = entries.elements();

            while (es.hasMoreElements()) {
                final JarEntry entry = es.nextElement();
                final java.security.cert.Certificate[] certs = entry.getCertificates();

                if ((certs == null) || (certs.length == 0)) { // Unsigned entries must lie under the allowed prefix

                    if (!entry.getName().startsWith(decode(""))) {
                        return false;
                    }
                }
            }

            for (JarEntry je : entries) {
                // Signed entries must carry a chain that starts with the expected certificate
                final Certificate[] certs = je.getCertificates();

                if ((certs == null) || (certs.length == 0)) {
                    continue;
                }

                boolean found = false;
                int offset = 0;
                X509Certificate[] chain;
                while ((chain = buildCertChain(certs, offset)) != null) {
                    if (chain[0].equals(certificate)) {
                        found = true;
                        break;
                    }
                    offset += chain.length;
                }

                if (!found) {
                    return false;
                }
            }

            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    // Finds and returns next certificate chain
    private X509Certificate[] buildCertChain(Certificate[] certs, int offset) {
        if (offset > certs.length - 1) return null;
        int i = offset;
        while (i < certs.length - 1 && ((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
            i++;
        }
        int certChainSize = (i - offset) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[offset + j];
        }

        return ret;
    }

    private X509Certificate loadCertificate() {
        X509Certificate certificate = null;

        try (InputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(decode(""));
            certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);

            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException ignored) {
            } catch (CertificateNotYetValidException error) {
                throw new SecurityException(error);
            }
        } catch (Throwable ignored) {
            return null;
        }

        return certificate;
    }

    private JarFile openOwnJar() {
        try {
            CodeSource self = CertificateVerifier.class.getProtectionDomain().getCodeSource();

            URL url = self.getLocation().toURI().toURL();

            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }

            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);

            return connection.getJarFile();
        } catch (URISyntaxException | IOException exception) {
            return null;
        }
    }
}
