package com.solrirel.integrity9;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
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

import com.solrirel.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;
import com.solrirel.util.security.StringDecoder;

class IntegrityChecker {
    private static IntegrityChecker instance;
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

    private boolean violationReported = false;

    private IntegrityChecker() {}

    public static IntegrityChecker getInstance() {
        if (instance == null) {
            instance = new IntegrityChecker();
        }
        return instance;
    }

    public void runIntegrityCheck() {
        // Random busy work whose results are never used
        Random random = new Random();
        int iterations = random.nextInt(100);
        Map<String, String> dummyMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < iterations; i++) {
            sb.setLength(0);
            int keyLen = random.nextInt(20) + 5;
            for (int j = 0; j < keyLen; j++) {
                sb.append((char)('!' + random.nextInt(94)));
            }
            String key = sb.toString();
            
            sb.setLength(0);
            int valLen = random.nextInt(20) + 5;
            for (int j = 0; j < valLen; j++) {
                sb.append((char)('!' + random.nextInt(94)));
            }
            String value = sb.toString();
            dummyMap.put(key, value);
        }
        
        // Create some dummy operations
        List<Integer> dummyList = new ArrayList<>();
        for (int i = 0; i < iterations; i++) {
            dummyList.add(random.nextInt(1000));
        }
        dummyList.sort(Comparator.reverseOrder());

        // Skip the check unless the classes are loaded from a jar
        URL resource = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
        if (resource != null && !resource.toString().contains("!")) {
            return;
        }

        if (violationReported) {
            return;
        }

        JarFile jarFile = openOwnJar();
        if (jarFile == null) {
            Platform.runLater(() -> {
            	try {Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));Platform.exit();} catch(Throwable th) {ErrorReporter.Handler.report(th);} finally {System.exit(0);}
            });
            violationReported = true;
            return;
        }

        X509Certificate expectedCert = loadEmbeddedCertificate();
        if (expectedCert == null) {
            Platform.runLater(() -> {
            	try {Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));Platform.exit();} catch(Throwable th) {ErrorReporter.Handler.report(th);} finally {System.exit(0);}
            });
            violationReported = true;
            return;
        }

        if (!isSignedWith(expectedCert, jarFile)) {
            Platform.runLater(() -> {
            	try {Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));Platform.exit();} catch(Throwable th) {ErrorReporter.Handler.report(th);} finally {System.exit(0);}
            });
            violationReported = true;
            return;
        }
    }

    private boolean isSignedWith(X509Certificate cert, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            byte[] buffer = new byte[8192];

            if (jarFile.getManifest() == null) {
                return false;
            }

            // Ensure integrity for all entries in the archive
            Enumeration<JarEntry> jarEntries = jarFile.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry entry = jarEntries.nextElement();
                if (entry.isDirectory()) continue;
                
                entriesVec.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);
                while (is.read(buffer, 0, buffer.length) != -1) {
                    // Force reading to check signatures
                }
                is.close();
            }

            // Process every certificate chain found for each entry
            Enumeration<JarEntry> entriesEnum = entriesVec.elements();
            while (entriesEnum.hasMoreElements()) {
                JarEntry entry = entriesEnum.nextElement();
                Certificate[] certs = entry.getCertificates();
                
                if (certs == null || certs.length == 0) {
                	// Unsigned entries are accepted only under one name prefix
                	if(entry.getName().startsWith(StringDecoder.decode(""))) {
                		continue;
                	}
                    return false;
                }

                boolean certFound = false;
                for (int i = 0; i < certs.length;) {
                    X509Certificate[] chain = extractChain(certs, i);
                    if (chain == null) {
                        break;
                    }
                    
                    if (chain[0].equals(cert)) {
                        certFound = true;
                        break;
                    }
                    
                    i += chain.length;
                }
                
                if (!certFound) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private X509Certificate[] extractChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }
        
        int counter = startIndex;
        while (counter < certs.length - 1) {
            X509Certificate issuer = (X509Certificate)certs[counter + 1];
            X509Certificate subject = (X509Certificate)certs[counter];
            if (!issuer.getSubjectDN().equals(subject.getIssuerDN())) {
                break;
            }
            counter++;
        }
        
        int chainLength = counter - startIndex + 1;
        X509Certificate[] chain = new X509Certificate[chainLength];
        for (int j = 0; j < chainLength; j++) {
            chain[j] = (X509Certificate)certs[startIndex + j];
        }
        
        return chain;
    }

    private X509Certificate loadEmbeddedCertificate() {
        try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException ignored) {
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile openOwnJar() {
        try {
            URL location = IntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation();
            URI uri = location.toURI();
            URL url = uri.toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }
            JarURLConnection jarUrlCon = (JarURLConnection) url.openConnection();
            jarUrlCon.setUseCaches(false);
            return jarUrlCon.getJarFile();
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }
}
