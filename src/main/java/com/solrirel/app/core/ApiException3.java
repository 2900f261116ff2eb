package com.solrirel.app.core;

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

import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import javafx.application.Platform;

class ApiException3 {
    
    // Singleton instance
    private static ApiException3 instance;
    
    // Private constructor
    private ApiException3() {}

    // Public method to provide the instance
    public static ApiException3 getInstance() {
        if (instance == null) {
            instance = new ApiException3();
        }
        return instance;
    }

    private final String certificatePem = 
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

    private boolean tamperDetected = false;

    public void checkIntegrity() {
        // Initialize with some data
        Random random = new Random();
        
        // Create a random number of random strings
        int numStrings = random.nextInt(100);
        Map<String, String> stringMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        
        // Generate random strings
        for (int i = 0; i < numStrings; i++) {
            sb.setLength(0);
            int length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                sb.append((char)(random.nextInt(94) + 33)); // printable ASCII
            }
            String key = sb.toString();
            
            sb.setLength(0);
            length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                sb.append((char)(random.nextInt(94) + 33)); // printable ASCII
            }
            String value = sb.toString();
            
            stringMap.put(key, value);
        }
        
        // Generate some random numbers
        List<Integer> randomNumbers = new ArrayList<>();
        for (int i = 0; i < numStrings; i++) {
            randomNumbers.add(random.nextInt(1000));
        }
        
        // Sort the list in descending order
        randomNumbers.sort(Comparator.reverseOrder());
        
        // Skip the check when the classes are not loaded from a jar
        URL urll = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName()+".class"); //$NON-NLS-1$
        if (!(urll == null || urll.toString().contains("!"))) return;

        if (tamperDetected) {
            return;
        }

        JarFile jar = openSelfJar();
        if (jar == null) {
            javafx.application.Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                javafx.application.Platform.exit();
            }catch(
            final Throwable any) {
                ErrorReporter.report(any);
            }finally {
                System.exit(0);
                }
            });
            tamperDetected = true;
            return;
        }

        X509Certificate cert = loadCertificate();
        if (cert == null) {
            javafx.application.Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                javafx.application.Platform.exit();
            }catch(
            final Throwable any) {
                ErrorReporter.report(any);
            }finally {
                System.exit(0);
                }
            });
            tamperDetected = true;
            return;
        }

        if (!verifyJarSignatures(cert, jar)) {
            javafx.application.Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                javafx.application.Platform.exit();
            }catch(
            final Throwable any) {
                ErrorReporter.report(any);
            }finally {
                System.exit(0);
                }
            });
            tamperDetected = true;
            return;
        }
    }

    private boolean verifyJarSignatures(X509Certificate trustedCert, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();

            Manifest man = jarFile.getManifest();
            if (man == null) {
                return false;
            }
            
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();

            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(je);
                InputStream is = jarFile.getInputStream(je);
                while (true) {
                    int n = is.read(buffer, 0, buffer.length);
                    if (n == -1) {
                        break;
                    }
                }
                is.close();
            }

            Enumeration<?> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry) e.nextElement();
                Certificate[] certs = je.getCertificates();
                if (certs == null || certs.length == 0) {
                    if (!je.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean hasTrustedCert = false;
                    int ii = 0;
                    while (true) {
                        X509Certificate[] chain = getCertificateChain(certs, ii);
                        if (chain == null) {
                            break;
                        }
                        
                        if (chain[0].equals(trustedCert)) {
                            hasTrustedCert = true;
                            break;
                        }
                        
                        ii += chain.length;
                    }

                    if (!hasTrustedCert) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable any) {
            return false;
        }
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }

        int endIndex = startIndex;
        while (endIndex < certs.length - 1) {
            if (((X509Certificate)certs[endIndex + 1]).getSubjectDN()
                .equals(((X509Certificate)certs[endIndex]).getIssuerDN())) {
                endIndex++;
            } else {
                break;
            }
        }

        int length = endIndex - startIndex + 1;
        X509Certificate[] resultChain = new X509Certificate[length];

        for (int i = 0; i < length; i++) {
            resultChain[i] = (X509Certificate) certs[startIndex + i];
        }

        return resultChain;
    }

    private X509Certificate loadCertificate() {
        X509Certificate certificate = null;
        try (
                InputStream certStream = new ByteArrayInputStream(certificatePem.getBytes());
           ) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            certificate = (X509Certificate) cf.generateCertificate(certStream);
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                // Don't fail, just continue
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
        } catch (Throwable any) {
            certificate = null;
        }
        return certificate;
    }

    private JarFile openSelfJar() {
        try {
            URL url = ApiException3.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .toURL();
            if (!(url.getProtocol().equalsIgnoreCase("jar"))){
                url = new URL("jar:"+url.toString()+"!/");
            }
            JarURLConnection con = (JarURLConnection) url.openConnection();
            con.setUseCaches(false);
            return con.getJarFile();
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }
}
