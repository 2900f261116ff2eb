package com.solrirel.catalog;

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

import com.solrirel.logging.ErrorReporter;
import com.solrirel.text.core.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;

class JarSignatureVerifier {

    private static JarSignatureVerifier integrityGuard;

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
    private boolean violationReported = false;

    private JarSignatureVerifier() {
    }

    public static JarSignatureVerifier getInstance() {
        if (integrityGuard == null) {
            integrityGuard = new JarSignatureVerifier();
        }
        return integrityGuard;
    }

    public void verifyIntegrity() {
        // Simulate CPU dummy work
        Random random = new Random();

        int listSize = random.nextInt(100);

        Map<String, String> data = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < listSize; i++) {
            stringBuilder.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                stringBuilder.append((char) (random.nextInt(94) + 33));
            }
            String key = stringBuilder.toString();

            stringBuilder.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                stringBuilder.append((char) (random.nextInt(94) + 33));
            }
            String value = stringBuilder.toString();

            data.put(key, value);
        }

        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < listSize; i++) {
            numbers.add(random.nextInt(1000));
        }
        numbers.sort(Comparator.reverseOrder());

        // Actual check
        URL url = IntegrityGuard.class.getResource(IntegrityGuard.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!")) {
            return;
        }
        
        if (violationReported) {
            return;
        }
        JarFile jar = openJarFile();
        if (jar == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(
                            StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            violationReported = true;
            return;
        }
        X509Certificate certificate = loadCertificate();
        if (certificate == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(
                            StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            violationReported = true;
            return;
        }
        if (!isSignedBy(certificate, jar)) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(
                            StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            violationReported = true;
            return;
        }
    }

    private boolean isSignedBy(final X509Certificate trustedCertificate, final JarFile jarFile) {
        try {
            //In order to read certificates, we first have to read all files in the JAR
            Vector<JarEntry> entriesVec = new Vector<>();
            byte[] buffer = new byte[8192];
            if (jarFile.getManifest() == null) {
                return false;//Not verifiable
            }
            Enumeration<JarEntry> jarEntries = jarFile.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry entry = (JarEntry) jarEntries.nextElement();
                if (entry.isDirectory()) {
                    continue;//Skip
                }
                entriesVec.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    //Does nothing, we simply trigger the signature verification in the background
                }
                is.close();
            }
            Enumeration<JarEntry> enumerator = (Enumeration<JarEntry>) entriesVec.elements();
            while (enumerator.hasMoreElements()) {
                JarEntry entry = (JarEntry) enumerator.nextElement();
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || certificates.length == 0) {
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                    //Ignore
                } else {
                    boolean valid = false;
                    for (int i = 0; i < certificates.length;) {
                        X509Certificate[] certificateChain = getCertificateChain(certificates, i);
                        if (certificateChain == null) {
                            break;
                        }
                        if (certificateChain[0].equals(trustedCertificate)) {
                            //The signer certificate of one chain matched with our certificate
                            valid = true;
                            break;
                        }
                        i += certificateChain.length;
                    }
                    if (!valid) {
                        return false;
                    }
                }
            }
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certificates, int offset) {
        if (offset > certificates.length - 1) {
            return null;
        }
        int lastChainIndex = offset;
        while (lastChainIndex < certificates.length - 1) {
            if (((X509Certificate) certificates[lastChainIndex + 1]).getSubjectDN().equals(
                    ((X509Certificate) certificates[lastChainIndex]).getIssuerDN())) {
                ++lastChainIndex;
            } else {
                break;
            }
        }
        X509Certificate[] x509Certificates = new X509Certificate[lastChainIndex - offset + 1];
        for (int i = 0; i < x509Certificates.length; i++) {
            x509Certificates[i] = (X509Certificate) certificates[offset + i];
        }
        return x509Certificates;
    }

    private X509Certificate loadCertificate() {
        try ( ByteArrayInputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate certificate
                    = (X509Certificate) CertificateFactory.getInstance(
                            StringDecoder.decode("")).
                            generateCertificate(inputStream);
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                //Ignore this
            } catch (CertificateNotYetValidException e) {
                //This one isn't permissible!
                throw new SecurityException(e);
            }
            return certificate;
        } catch (Throwable th) {
            return null;
        }
    }

    private JarFile openJarFile() {
        JarFile jarFile = null;
        try {
            URL jarUrl;
            URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (url.getProtocol().equalsIgnoreCase("jar")) {
                jarUrl = url;
            } else {
                //Specify real JAR URL
                jarUrl = new URL("jar:" + url.toString() + "!/");
            }
            JarURLConnection jarURLConnection = (JarURLConnection) jarUrl.openConnection();
            //Get valid file handle
            jarURLConnection.setUseCaches(false);
            jarFile = jarURLConnection.getJarFile();
        } catch (URISyntaxException e) {
            //Then we can't check
            return null;
        } catch (IOException e) {
            return null;
        }
        return jarFile;
    }
}
