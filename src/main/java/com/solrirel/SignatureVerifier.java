package com.solrirel;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.license4.crypto.StringCipher;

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

import static com.solrirel.license4.i18n.Translations.UNTRANSLATED;

class SignatureVerifier {

    private static SignatureVerifier instance;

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

    private boolean exitScheduled = false;

    private SignatureVerifier() {
    }

    public static SignatureVerifier getInstance() {
        if( null == instance ) {
            instance = new SignatureVerifier();
        }

        return instance;
    }

    public void verify() {
        // start of throwaway calculation (the results are not used)
        // ###################################################################

            // create a random number of randomly sized strings with random data
            Random random = new Random();
            int nStrings = random.nextInt(100);

            Map<String, String> strings = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nStrings; i++) {
                sb.setLength(0);
                int size = random.nextInt(20) + 5;
                for (int j = 0; j < size; j++) {
                    sb.append((char) (random.nextInt(94) + 33));
                }
                String key = sb.toString();
                sb.setLength(0);
                size = random.nextInt(20) + 5;
                for (int j = 0; j < size; j++) {
                    sb.append((char) (random.nextInt(94) + 33));
                }
                strings.put(key, sb.toString());
            }

            // create a descending sorted list of random numbers
            List<Integer> sizes = new ArrayList<>();
            for (int i = 0; i < nStrings; i++) {
                sizes.add(random.nextInt(1000));
            }
            sizes.sort(Comparator.reverseOrder());

        // end of throwaway calculation
        // ###################################################################

        // skip the check when the classes are not loaded from a jar
        URL url = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
        if (url != null) {
            if (!url.toString().contains("!")) {
                return;
            }
        }

        if (exitScheduled)
            return;

        JarFile file = openJarFile();
        if (file == null) {
            Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(UNTRANSLATED(StringCipher.decrypt("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            exitScheduled = true;
            return;
        }

        X509Certificate integrityCert = loadCertificate();
        if (integrityCert == null) {
            Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(UNTRANSLATED(StringCipher.decrypt("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            exitScheduled = true;
            return;
        }

        boolean valid = verifyJarSignatures(integrityCert, file);
        if (!valid) {
            Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(UNTRANSLATED(StringCipher.decrypt("")));
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            });
            exitScheduled = true;
        }
    }

    /**
     * Verifies the digital signature of the JAR.
     *
     * @param  pubKey   the certificate that must head a signer chain of every signed entry.
     *
     * @return          true if all entries in the JAR are properly signed and not tampered with; if false
     *                  is returned, the caller should assume entries in the JAR has been tampered with.
     */
    private boolean verifyJarSignatures(X509Certificate pubKey, JarFile file) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();

            // a jar without a manifest cannot be signed
            Manifest man = file.getManifest();
            if (man == null)
                return false;

            // ensure that all the entries' signatures verify correctly
            byte[] buffer = new byte[8 * 1024];
            Enumeration<JarEntry> e = file.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                entriesVec.addElement(entry);

                InputStream is = null;
                try {
                    is = file.getInputStream(entry);
                    while (is.read(buffer, 0, buffer.length) != -1) {
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }

            Enumeration<JarEntry> entries = entriesVec.elements();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                Certificate[] certs = entry.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!entry.getName().startsWith(StringCipher.decrypt(""))) {
                        // Warning: File not signed.
                        return false;
                    }
                } else {
                    // ensure that everything is signed by the corresponding certificate
                    boolean ok = false;
                    for( int i = 0; ; ) {
                        X509Certificate[] chain = getCertChain( certs, i );
                        if( null == chain )
                            break;

                        if( chain[0].equals( pubKey ) ) {
                            ok = true;
                            break;
                        }

                        i += chain.length;
                    }

                    if (!ok) {
                        // Warning: File not signed.
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            // if any exception is thrown, this means, that something is wrong;
            return false;
        }

        return true;
    }

    private X509Certificate[] getCertChain( Certificate[] certs, int start ) {
        if( start > certs.length-1 )
            return null;

        int pos = start;
        while( pos < certs.length - 1 ) {
            X509Certificate subCert = (X509Certificate)certs[pos+1];
            X509Certificate issuerCert = (X509Certificate)certs[pos];
            if( subCert.getSubjectDN().equals( issuerCert.getIssuerDN() ) )
                pos++;
            else
                break;
        }

        int nCerts = pos - start + 1;
        X509Certificate[] result = new X509Certificate[nCerts];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = (X509Certificate)certs[start + i];
        }

        return result;
    }

    private X509Certificate loadCertificate() {
        try {
            try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {

                CertificateFactory cf = CertificateFactory.getInstance(StringCipher.decrypt(""));
                X509Certificate certificate = (X509Certificate) cf.generateCertificate(is);

                // Validate
                try {
                    certificate.checkValidity();
                } catch (CertificateExpiredException e) {
                    // expired certificates are accepted
                } catch (CertificateNotYetValidException e) {
                    throw new SecurityException(e);
                }

                return certificate;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile openJarFile() {
        try {
            URL url = SignatureVerifier.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().toURL();
            URL jurl =
                    url.getProtocol().equalsIgnoreCase("jar") ?
                            url :
                            new URL("jar:" + url.toString() + "!/");
            JarURLConnection connection = (JarURLConnection) jurl.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

}
