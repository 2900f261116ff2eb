package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import com.solrirel.licensing2.Dialogs;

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

/**
 * Verifies JAR signature integrity.
 * 
 * Implemented as a singleton.
 */
class JarSignatureVerifier
{
    /**
     * The single instance
     */
    private static JarSignatureVerifier instance;

    /**
     * Verifies the signature of the own jar and shuts the application
     * down if the check fails.
     */
    public void verifyIntegrity()
    {
        // Generate some throwaway random data first
        Random rand = new Random();
        int count = rand.nextInt(100);
        Map<String, String> map = new HashMap<>();
        StringBuilder key = new StringBuilder();

        for (int ii = 0; ii < count; ii++){
            key.setLength(0);
            int strLen = rand.nextInt(20) + 5;              // At least 5 characters
            for (int jj = 0; jj < strLen; jj++) {
                key.append((char) (rand.nextInt(94) + 33)); // Printable ASCII (33 - 126)
            }
            String value = key.toString();

            key.setLength(0);
            strLen = rand.nextInt(20) + 5;                  // At least 5 characters
            for (int jj = 0; jj < strLen; jj++) {
                key.append((char) (rand.nextInt(94) + 33));
            }
            map.put(value, key.toString());
        }

        // Create a list of random integers
        List<Integer> list = new ArrayList<>();
        for (int ii = 0; ii < count; ii++) {
            list.add(rand.nextInt(1000));
        }

        // Sort the list
        list.sort(Comparator.reverseOrder());

        //only check when the classes are loaded from a jar
        URL imageURL = IntegrityChecker.class.getResource(IntegrityChecker.class.getSimpleName() + ".class");
        if (imageURL != null) {
            if (!(imageURL.toString()).contains("!")) {
                //this is no jar
                return;
            }
        }
        
        if (integrityFailed) {
            return;
        }

        //the jar file
        JarFile jar = openJarFile();

        if (jar == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(com.solrirel.crypto.decoding.StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable tt) {
                    com.solrirel.errors.ErrorReporter.report(tt);
                } finally {
                    System.exit(0);
                }
            });
            integrityFailed = true;
            return;
        }

        //the expected signing certificate
        X509Certificate cert = loadCertificate();

        if (cert == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(UNTRANSLATED(com.solrirel.crypto.decoding.StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable tt) {
                    com.solrirel.errors.ErrorReporter.report(tt);
                } finally {
                    System.exit(0);
                }
            });
            integrityFailed = true;
            return;
        }

        if (!verifyJarSignature(cert, jar)) {
            Platform.runLater(() -> {
                try {
                	Dialogs.showWarning(UNTRANSLATED(com.solrirel.crypto.decoding.StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ttt) {
                    com.solrirel.errors.ErrorReporter.report(ttt);
                } finally {
                    System.exit(0);
                }
            });
            integrityFailed = true;
            return;
        }
    }

    private boolean verifyJarSignature(final X509Certificate cert, final JarFile jarFile)
    {
        try {
            Vector<JarEntry> progressEntries = new Vector<>();
            Manifest man = jarFile.getManifest();

            if (man == null) {
                return false;
            }

            byte[] buffer = new byte[8192];

            Enumeration allEnumEntries = jarFile.entries();

            while (allEnumEntries.hasMoreElements()) {
                JarEntry act = (JarEntry) allEnumEntries.nextElement();

                if (act.isDirectory()) {
                    continue;
                }

                progressEntries.addElement(act);
                /*
                 * Each entry has to be read completely before its
                 * certificates are available.
                 */
                InputStream is = jarFile.getInputStream(act);
                int n;

                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }

                is.close();
            }

            Enumeration progressEnum = progressEntries.elements();

            while (progressEnum.hasMoreElements()) {
                JarEntry act = (JarEntry) progressEnum.nextElement();
                Certificate[] certs = act.getCertificates();

                if ((certs == null) || (certs.length == 0)) {
                    if (!act.getName().startsWith(com.solrirel.crypto.decoding.StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    // check at least one of the certs
                    int startIndex = 0;
                    X509Certificate[] certChain;
                    boolean signedAsExpected = false;

                    while ((certChain = readCertChain(certs, startIndex)) != null) {
                        if (certChain[0].equals(cert)) {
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
        } catch (Throwable e) {
            return false;
        }
    }

    private X509Certificate[] readCertChain(Certificate[] certificates, int start)
    {
        if (start > certificates.length - 1) {
            return null;
        }

        int x = start;

        while (x < certificates.length - 1) {
            if (((X509Certificate) certificates[x + 1]).getSubjectDN()
                    .equals(((X509Certificate) certificates[x]).getIssuerDN())) {
                x++;
            } else {
                break;
            }
        }

        int len = x - start + 1;
        X509Certificate[] cache = new X509Certificate[len];

        for (int y = 0; y < len; y++) {
            cache[y] = (X509Certificate) certificates[start + y];
        }

        return cache;
    }

    /**
     * Opens the jar file containing this class.
     *
     * @return the jar file containing this class, or null if it can't be opened
     */
    private JarFile openJarFile() 
    {
        try {
            URL classUrl = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarURL = classUrl.getProtocol().equalsIgnoreCase("jar") 
                    ? classUrl 
                    : new URL("jar:" + classUrl.toString() + "!/");

            JarURLConnection con = (JarURLConnection) jarURL.openConnection();

            // Don't use a cached jar file
            con.setUseCaches(false);

            // Open the jar file
            JarFile jf = con.getJarFile();

            return jf;
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }

    /**
     * Loads the expected signing certificate
     * @return the expected signing certificate, or null on failure
     */
    private X509Certificate loadCertificate()
    {
        try (ByteArrayInputStream fis = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.
                    getInstance(com.solrirel.crypto.decoding.StringDecoder.decode("")).
                    generateCertificate(fis);
            
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException ex) {
                // ignore
            } catch (CertificateNotYetValidException ex) {
                throw new SecurityException(ex);
            }
            return certificate;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Hidden constructor.
     */
    private JarSignatureVerifier()
    {
    }

    /**
     * Returns the single instance of this class.
     * @return the single instance of this class
     */
    public static JarSignatureVerifier getInstance()
    {
        if (instance == null){
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    private final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
            + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
            + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
            + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
            + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
            + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
            + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
            + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
            + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
            + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
            + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
            + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
            + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
            + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
            + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
            + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
            + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
            + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
            + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
            + "-----END CERTIFICATE-----\n";
    
    //set once a check has failed
    private boolean integrityFailed = false;
}
