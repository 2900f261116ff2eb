package com.solrirel.desktop.licensing.security.ui;

import static com.solrirel.common.i18n.Translator.UNTRANSLATED;
import static com.solrirel.licensing.ui.LicenseVerifier.decode;
import static com.solrirel.licensing2.Dialogs.showWarning;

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

import com.solrirel.licensing.ui.LicenseVerifier;
import com.solrirel.logging.ErrorHandler;

import javafx.application.Platform;

class ApiException3 {
    private static ApiException3 instance;
    private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" +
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

    private boolean done = false;

    private ApiException3() {
    }

    public static ApiException3 getInstance() {
        if (instance == null)
            instance = new ApiException3();
        return instance;
    }

    public void runCheck() {

        Random random = new Random();

        int size = random.nextInt(100);

        Map<String, String> map = new HashMap<>();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < size; i++) {
            sb.setLength(0);

            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++)
                sb.append((char) (33 + random.nextInt(94)));

            String key = sb.toString();

            sb.setLength(0);

            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++)
                sb.append((char) (33 + random.nextInt(94)));

            map.put(key, sb.toString());
        }

        List<Integer> numbers = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            numbers.add(random.nextInt(1000));
        }

        numbers.sort(Comparator.reverseOrder());

        // The check only runs when the classes are loaded from a jar
        URL classResource = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
        if ((classResource == null) || classResource.toString().contains("!"))
            if(!done) {
                JarFile jarFile = openOwnJarFile();
                if (jarFile == null) {
                    Platform.runLater(() -> {
                        try {
                            showWarning(UNTRANSLATED(decode("")));
                            Platform.exit();
                        } catch (Throwable e) {
                            ErrorHandler.handle(e);
                        } finally {
                            System.exit(0);
                        }
                    });
                    done = true;
                    return;
                }

                X509Certificate cert = loadCertificate();
                if (cert == null) {
                    Platform.runLater(() -> {
                        try {
                            showWarning(UNTRANSLATED(decode("")));
                            Platform.exit();
                        } catch (Throwable e) {
                            ErrorHandler.handle(e);
                        } finally {
                            System.exit(0);
                        }
                    });
                    done = true;
                    return;
                }

                if (!verifyJarSignatures(cert, jarFile)) {
                    Platform.runLater(() -> {
                        try {
                            showWarning(UNTRANSLATED(decode("")));
                            Platform.exit();
                        } catch (Throwable e) {
                            ErrorHandler.handle(e);
                        } finally {
                            System.exit(0);
                        }
                    });
                    done = true;
                }
            }
    }

    private boolean verifyJarSignatures(X509Certificate cert, JarFile certFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest man = certFile.getManifest();
            if (man == null)
                return false;
            final byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = certFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if (je.isDirectory())
                    continue;
                entriesVec.addElement(je);
                InputStream is = certFile.getInputStream(je);

                // Entries must be read completely before their certificates are available
                while (is.read(buffer, 0, buffer.length) != -1) {
                }
                is.close();
            }

            entries = entriesVec.elements();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();

                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if ((!je.getName().startsWith(decode(""))))
                        return false;
                } else {
                    boolean signerMatches = false;
                    int i = 0;

                    X509Certificate[] chain;
                    while ((chain = getCertificateChain(certs, i)) != null) {
                        X509Certificate signerCertificate = chain[0];
                        if (signerCertificate.equals(cert)) {
                            signerMatches = true;
                            break;
                        }
                        i += chain.length;
                    }

                    if (!signerMatches) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable ex) {
        }
        return false;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1)
            return null;


        int i;
        for (i = startIndex; i < certs.length - 1; i++) {

            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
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

    private X509Certificate loadCertificate() {

        try (ByteArrayInputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(decode(""));

            X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);

            try {
                cert.checkValidity();
            } catch (CertificateExpiredException ignored) {
                // An expired certificate is accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable e) {
        }
        return null;
    }

    private JarFile openOwnJarFile() {
        try {
            URL jarUrl = ApiException3.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarFileUrl = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/");

            JarURLConnection jarConnection = (JarURLConnection) jarFileUrl.openConnection();
            jarConnection.setUseCaches(false);
            return jarConnection.getJarFile();
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }
}
