package com.solrirel.integrity2;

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
import com.solrirel.common.text.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class JarIntegrityChecker {

   
    private static JarIntegrityChecker instance;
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
    
    private JarIntegrityChecker() {

    }

    /**
     * Returns the single instance of JarIntegrityChecker (Singleton).
     *
     * @return the singleton instance
     */
    public static JarIntegrityChecker getInstance() {
        if (instance == null) {
            instance = new JarIntegrityChecker();
        }
        return instance;
    }

    public void verifyIntegrity() {
        
            // Busy work; the map and list are not used by the check
            Random rand = new Random();
            int size = rand.nextInt(100);
            Map<String, String> hugeMap = new HashMap<>();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++) {
                // Random key
                sb.setLength(0);
                int keyLength = rand.nextInt(20) + 5;
                for (int j = 0; j < keyLength; j++) {
                    char c = (char) (rand.nextInt(94) + 33);
                    sb.append(c);
                }
                String key = sb.toString();

                // Random value
                sb.setLength(0);
                int valLength = rand.nextInt(20) + 5;
                for (int j = 0; j < valLength; j++) {
                    char c = (char) (rand.nextInt(94) + 33);
                    sb.append(c);
                }
                String value = sb.toString();

                hugeMap.put(key, value);
            }

            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                list.add(rand.nextInt(1000));
            }
            list.sort(Comparator.reverseOrder());
            
            
            // Skip the check when classes are not loaded from a jar
            URL cls = JarIntegrityChecker2.class.getResource(JarIntegrityChecker2.class.getSimpleName() + ".class");
            if (cls != null && !cls.toString().contains("!")) {
                    return;
            }        
            
        if (failed) {
            return;
        }
  
        JarFile jar = openSelfJar();
        if (jar == null) {
            Platform.runLater(() -> {
                try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                } catch (Throwable e) {
                        ErrorReporter.report(e);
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
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                } catch (Throwable e) {
                        ErrorReporter.report(e);
                } finally {
                        System.exit(0);
                }
            });
            failed = true;
            return;
        }

        boolean isValid = verifyJarSignatures(cert, jar);
        if (!isValid) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                    
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }
    }

    private boolean verifyJarSignatures(X509Certificate pinnedCert, JarFile jar) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            if (jar.getManifest() == null) {
                    return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue; 
                }
                entriesVec.addElement(entry);
                // Entries must be read fully before their certificates are available
                InputStream inputStream = jar.getInputStream(entry);
                while ((inputStream.read(buffer, 0, buffer.length)) != -1) {
                    
                }
                inputStream.close();
            }

            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                Certificate[] certs = entry.getCertificates();
                if (certs == null || certs.length == 0) {
                    if (entry.getName().startsWith(StringDecoder.decode(""))) {
                        continue;
                    }
                    return false;
                }

                boolean ok = false;
                X509Certificate[] chain;
                for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length) {
                    if (chain[0].equals(pinnedCert)) {
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    return false;
                }
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    private X509Certificate[] getCertificateChain(Certificate[] allCerts, int startIndex) {
        if (startIndex > allCerts.length - 1) {
                return null;
        }
        int endIndex = startIndex;
        while (endIndex < allCerts.length - 1) {
            if (((X509Certificate) allCerts[endIndex + 1]).getSubjectDN().equals(
                    ((X509Certificate) allCerts[endIndex]).getIssuerDN())) {
                endIndex++;
            } else {
                break;
            }
        }
        int length = endIndex - startIndex + 1;
        X509Certificate[] chain = new X509Certificate[length];
        for (int i = 0; i < length; i++) {
            chain[i] = (X509Certificate) allCerts[startIndex + i];
        }
        return chain;
    }

    private X509Certificate loadCertificate() {
        try (InputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException cce) {
                // allow expired
            } catch (CertificateNotYetValidException cnyve) {
                throw new SecurityException(cnyve);
            }
            return cert;
        } catch (Throwable t) {
           
        }

        return null;
    }
    
    private JarFile openSelfJar() {
        try {
                URL jarUrl = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
                URL url = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/");
                JarURLConnection connection = (JarURLConnection)url.openConnection();
                connection.setUseCaches(false);
                JarFile ret = connection.getJarFile();
                return ret;
        } catch (URISyntaxException | IOException e) {

        }
        return null;
    }
}
