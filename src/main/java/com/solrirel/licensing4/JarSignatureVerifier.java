package com.solrirel.licensing4;

import static com.solrirel.util.i18n.TR.UNTRANSLATED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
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
import com.solrirel.util.strings.StringDecoder;

import javafx.application.Platform;

class JarSignatureVerifier {

    // Private Singleton instance
    private static JarSignatureVerifier instance;

    // Stored certificate in PEM form (including BEGIN/END markers)
    private final String certificatePem =
            """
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

    // Private constructor to prevent instantiation
    private JarSignatureVerifier() {
        // Private constructor to enforce Singleton
    }

    // Get the singleton instance
    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    // Verify method to be called
    public void verify() {
        // Busy work whose results are never used
        Random r = new Random();
        int count = r.nextInt(100);
        Map<String, String> x = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder();

        for(int i = 0; i < count; i++){
            stringBuilder.setLength(0);
            int keyLen = r.nextInt(20) + 5;
            for(int j = 0; j < keyLen; j++){
                stringBuilder.append((char)(r.nextInt('~' - '!' + 1) + '!'));
            }
            String key = stringBuilder.toString();

            stringBuilder.setLength(0);
            int valueLen = r.nextInt(20) + 5;
            for(int j = 0; j < valueLen; j++){
                stringBuilder.append((char)(r.nextInt('~' - '!' + 1) + '!'));
            }
            String value = stringBuilder.toString();

            x.put(key, value);
        }

        List<Integer> l = new ArrayList<>();
        for(int i = 0; i < count; i++){
            l.add(r.nextInt(1000));
        }
        l.sort(Comparator.reverseOrder());

        
        URL resource = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");
        boolean isInFatJar = resource == null || resource.toString().contains("!");
        if(!isInFatJar){
            return;
        }

        if(failed){
            return;
        }

        // Attempt to open the own jar file
        JarFile jarFile = openJarFile();
        if (jarFile == null) {
            Platform.runLater(() -> {
                try{
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch(Throwable th) {
                    ErrorReporter.report(th);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }

        // Load the certificate
        X509Certificate certificate = loadCertificate();
        if (certificate == null) {
            Platform.runLater(() -> {
                try{
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch(Throwable th) {
                    ErrorReporter.report(th);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }

        // Perform verification of each JAR entry's signature
        if (!verifySignatures(certificate, jarFile)) {
            Platform.runLater(() -> {
                try{
                    Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch(Throwable th) {
                    ErrorReporter.report(th);
                } finally {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }
    }

    // Verify all entries in the jar file and their certificates
    private boolean verifySignatures(X509Certificate certificate, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest man = jarFile.getManifest();
            if (man == null) {
                return false;
            }

            // Read all entries completely so their signatures get checked
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                entriesVec.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);
                while ((is.read(buffer, 0, buffer.length)) != -1) {
                    // Just read the stream
                }
                is.close();
            }

            // Verify if each entry is signed with the expected certificate
            Enumeration<JarEntry> entryEnum = entriesVec.elements();
            while (entryEnum.hasMoreElements()) {
                JarEntry entry = entryEnum.nextElement();

                // Getting all certificates used for signing the entry
                java.security.cert.Certificate[] signerCertificates = entry.getCertificates();
                if (signerCertificates != null && signerCertificates.length != 0) {
                    boolean validCertFound = false;
                    int i = 0;
                    X509Certificate[] certChain;
                    while ((certChain = getCertificateChain(signerCertificates, i)) != null) {
                        i += certChain.length;

                        // Check if the certificate matches the expected certificate
                        if (certChain[0].equals(certificate)) {
                            validCertFound = true;
                            break;
                        }
                    }
                    if (!validCertFound) {
                        return false;  // No chain starts with the expected certificate
                    }
                } else if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                    return false;  // Unsigned entry outside the permitted prefix
                }
            }
            return true;
        } catch(Throwable th) {
            return false;
        }
    }

    // Helper to get certificate chains
    private X509Certificate[] getCertificateChain(java.security.cert.Certificate[] certificates, int offset) {
        if (offset > certificates.length - 1) {
            return null;
        }

        int i = offset;
        while ((i < certificates.length - 1) && ((X509Certificate) certificates[i + 1]).getSubjectDN().equals(
                ((X509Certificate) certificates[i]).getIssuerDN())) {
            i++;
        }

        int certChainSize = (i - offset) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certificates[offset + j];
        }
        return ret;
    }

    // Load the certificate from the stored PEM string
    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);

            // Expired certificates are accepted, not yet valid ones are rejected
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                // Certificate is expired
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }

            return cert;
        } catch(Throwable th) {
            return null;
        }
    }

    // Try to open the jar file where the class is located
    private JarFile openJarFile() {
        try {
            URL location = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL url = location.getProtocol().equalsIgnoreCase("jar") ? location
                    : new URL("jar:" + location.toString() + "!/");
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            conn.setUseCaches(false);
            return conn.getJarFile();
        } catch (URISyntaxException | IOException ignored) {
            // If the jar file cannot be opened, return null
            return null;
        }
    }
}
