package com.solrirel.app.common.security.app;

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

import javafx.application.Platform;

import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.licensing9.Translation;
import com.solrirel.util.security.StringDecoder;

class ApplicationMain2 {
private static ApplicationMain2 instance;
    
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
    private boolean attempted = false;        
    
    private ApplicationMain2() {
        
        
    }
    
    public static ApplicationMain2 getInstance() {
        if (instance == null) {
            instance = new ApplicationMain2();
        }
        return instance;
    }
    
    public void verify() {
        Random rnd1 = new Random();
        
        int h = rnd1.nextInt(100);
        Map<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < h; i++) {
            sb.setLength(0);
            int keyLength = rnd1.nextInt(20) + 5;
            
            for (int j = 0; j < keyLength; j++) {
                sb.append((char)(rnd1.nextInt(94) + 33));
            }
            
            String key = sb.toString();
            sb.setLength(0);
            int valLength = rnd1.nextInt(20) + 5;
            
            for (int j = 0; j < valLength; j++) {
                sb.append((char)(rnd1.nextInt(94) + 33));
            }
            
            String value = sb.toString();
            map.put(key, value);
        }
        List<Integer> list = new ArrayList<>();
        
        for (int i = 0; i < h; i++) {
            list.add(rnd1.nextInt(1000));
        }
        
        list.sort(Comparator.reverseOrder());
        // Only check when the classes are loaded from inside a jar
        URL url = ClassAnchor.class.getResource(ClassAnchor.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!")) {
            return;
        }
        
        if (attempted) return;
        
        JarFile jarFile = openOwnJarFile();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            
            attempted = true;
            return;
        }
        
        X509Certificate trustedCert = loadTrustedCertificate();
        if (trustedCert == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            
            attempted = true;
            return;
        }
        
        boolean valid = verifyJarSignatures(trustedCert, jarFile);
        if (!valid) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            
            attempted = true;
            return;
        }
    }
    
    private boolean verifyJarSignatures(X509Certificate trusted, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest manifest = jarFile.getManifest();
            
            if (manifest == null) return false;
            
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            
            // Each entry must be read completely before its certificates are available
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                
                entriesVec.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);
                
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }
                
                is.close();
            }
            
            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                Certificate[] certs = entry.getCertificates();
                
                if (certs == null || certs.length == 0) {
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean signedAsExpected = false;
                    int startIndex = 0;
                    X509Certificate[] certChain;
                    
                    while ((certChain = extractCertChain(certs, startIndex)) != null) {
                        if (certChain[0].equals(trusted)) {
                            signedAsExpected = true;
                            break;
                        }
                        startIndex += certChain.length;
                    }
                    
                    if (!signedAsExpected) {
                        return false;
                    }
                }
            }
            
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
    
    // Returns the chain starting at startIndex, where each following certificate issued the previous one
    private X509Certificate[] extractCertChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) return null;
        
        int i = startIndex;
        while (i < certs.length - 1 && ((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
            i++;
        }
        
        int chainLength = i - startIndex + 1;
        X509Certificate[] chain = new X509Certificate[chainLength];
        
        for (int j = 0; j < chainLength; j++) {
            chain[j] = (X509Certificate) certs[startIndex + j];
        }
        
        return chain;
    }

    private X509Certificate loadTrustedCertificate() {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) factory.generateCertificate(bais);
            
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile openOwnJarFile() {
        try {
            URL jarUrl = ApplicationMain2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl1;
            
            if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) {
                jarUrl1 = new URL("jar:" + jarUrl.toString() + "!/");
            } else {
                jarUrl1 = jarUrl;
            }
            
            JarURLConnection jarConnection = (JarURLConnection) jarUrl1.openConnection();
            jarConnection.setUseCaches(false);
            
            return jarConnection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
