package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.text.EncodedStrings.decode;
import static com.solrirel.errors.ErrorHandler.handle;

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

import com.solrirel.licensing.DialogHost;

import javafx.application.Platform;

/**
 * `JarSignatureChecker` class is used to verify the signature of the JAR file.
 */
class JarSignatureChecker {

    private static JarSignatureChecker instance = null;
    private final String pemCertificate = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";
    private boolean tampered = false;

    private JarSignatureChecker() {
    }

    public static JarSignatureChecker getInstance() {
        if (instance == null) {
            instance = new JarSignatureChecker();
        }
        return instance;
    }
/**
 * Checks that the running JAR is signed with the embedded certificate.
 * If the check fails, a warning is shown and the application is shut down.
 */
    public void checkIntegrity() {
        // Decoy code: Generate random strings and populate a map with random key-value pairs
        Random random = new Random();
        int numEntries = random.nextInt(100);
        Map<String, String> randomMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < numEntries; i++) {
            sb.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                char c = (char) (random.nextInt(94) + 33);
                sb.append(c);
            }
            String key = sb.toString();
            sb.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                char c = (char) (random.nextInt(94) + 33);
                sb.append(c);
            }
            String value = sb.toString();
            randomMap.put(key, value);
        }

        // Decoy code: Perform some random calculations and store them in a list
        List<Integer> randomNumbers = new ArrayList<>();
        for (int i = 0; i < numEntries; i++) {
            int randomNum = random.nextInt(1000);
            randomNumbers.add(randomNum);
        }
        randomNumbers.sort(Comparator.reverseOrder());

        // Skip the check when the classes are not loaded from a JAR
        URL jarResourceUrl = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        if (jarResourceUrl != null && !jarResourceUrl.toString().contains("!")) {
            return;
        }

        if (tampered)
            return;

        JarFile ownJarFile = openOwnJarFile();
        if (ownJarFile == null){
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(UNTRANSLATED(decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    handle(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }

        X509Certificate publicKeyCertificate = loadCertificate();
        if (publicKeyCertificate == null){
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(UNTRANSLATED(decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    handle(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }
        boolean verifyJarSignatures = verifyJarSignatures(publicKeyCertificate, ownJarFile);
        if(!verifyJarSignatures){
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(UNTRANSLATED(decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    handle(e);
                } finally {
                    System.exit(0);
                }
            });
            tampered = true;
            return;
        }
    }

    private boolean verifyJarSignatures(X509Certificate publicKeyCertificate, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVector = new Vector<>();
            Manifest manifest = jarFile.getManifest();
            if (manifest == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> jarEntryEnumeration = jarFile.entries();
            while (jarEntryEnumeration.hasMoreElements()){
                JarEntry jarEntry = jarEntryEnumeration.nextElement();
                if (jarEntry.isDirectory())
                    continue;
                entriesVector.addElement(jarEntry);
                // Entries must be read completely before their certificates are available
                InputStream inputStream = jarFile.getInputStream(jarEntry);
                while (inputStream.read(buffer, 0, buffer.length) != -1) {
                }
                inputStream.close();
            }
            Enumeration<JarEntry> jarEntries = entriesVector.elements();
            while (jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();
                Certificate[] certificates = jarEntry.getCertificates();
                if ((certificates == null) || certificates.length == 0) {
                    if (!jarEntry.getName().startsWith(decode(""))
                    ) {
                        return false;
                    }
                    continue;
                }

                boolean signedByTrusted = false;
                for (int i = 0, base = 0; i < certificates.length; base += i) {
                    i = 0;
                    X509Certificate[] certChain = getCertificateChain(certificates, base);
                    if (certChain == null)
                        break;
                    i = certChain.length;
                    if (certChain[0].equals(publicKeyCertificate)) {
                        signedByTrusted = true;
                        break;
                    }
                }
                if (!signedByTrusted) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
    
    private X509Certificate[] getCertificateChain(Certificate[] certificates, int base) {
        X509Certificate[] result;
        int end = base;

        if (base > certificates.length - 1)
            return null;
        for (int i = base; i < certificates.length - 1; i++, end++) {

            X509Certificate current = (X509Certificate) certificates[i];
            X509Certificate next = (X509Certificate) certificates[i + 1];

            if (!next.getSubjectDN().equals(current.getIssuerDN())) {
                break;
            }
        }
        int length = (end + 1) - base;
        result = new X509Certificate[length];
        for (int i = 0; i < length; i++) {
            result[i] = (X509Certificate) certificates[base + i];
        }

        return result;
    }

    /**
     * Parses the embedded certificate. An expired certificate is still accepted.
     * Returns `null` if the certificate cannot be loaded or is not yet valid.
     */
    private X509Certificate loadCertificate(){
        try (final ByteArrayInputStream certificateInputStream = new ByteArrayInputStream(pemCertificate.getBytes())) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(decode(""));
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(certificateInputStream);
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException ignored) {
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return certificate;
        } catch (Throwable t) {
            return null;
        }
    }
    private JarFile openOwnJarFile() {
        JarURLConnection connection = null;
        URL baseUrl = JarSignatureChecker.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            baseUrl = baseUrl.toURI().toURL();
            URL jarUrl;
            if (baseUrl.getProtocol().equalsIgnoreCase("jar"))
                jarUrl = baseUrl;
            else
                jarUrl = new URL("jar:" + baseUrl.toString() + "!/");
            connection = (JarURLConnection) jarUrl.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
