package com.solrirel.account.session;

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

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;

/**
 * Checks that the application JAR is signed with the embedded certificate.
 */
class CertificateVerifier {
    
    private static CertificateVerifier instance;
    
    private final String certificatePem = 
        "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";
    
    private boolean checked = false;

    /**
     * Private constructor for singleton pattern.
     */
    private CertificateVerifier() {
    }

    /**
     * Gets the singleton instance of CertificateVerifier.
     * 
     * @return The singleton instance
     */
    public static CertificateVerifier getInstance() {
        if (instance == null) {
            instance = new CertificateVerifier();
        }
        return instance;
    }

    /**
     * Performs the certificate verification check.
     */
    public void performCheck() {
        {
            // Random filler data; the result is not used
            Random rnd = new Random();
            int iterations = rnd.nextInt(100);
            
            Map<String, String> data = new HashMap<>();
            StringBuilder builder = new StringBuilder();
            
            for (int i = 0; i < iterations; i++) {
                builder.setLength(0);
                
                int keyLength = rnd.nextInt(20) + 5;
                for (int j = 0; j < keyLength; j++) {
                    builder.append((char) (rnd.nextInt(94) + 33));
                }
                
                String key = builder.toString();
                builder.setLength(0);
                
                int valueLength = rnd.nextInt(20) + 5;
                for (int j = 0; j < valueLength; j++) {
                    builder.append((char) (rnd.nextInt(94) + 33));
                }
                
                data.put(key, builder.toString());
            }
            
            List<Integer> numbers = new ArrayList<>();
            for (int i = 0; i < iterations; i++) {
                numbers.add(rnd.nextInt(1000));
            }
            
            numbers.sort(Comparator.reverseOrder());
        }
        
        // Skip the check when the classes are not loaded from a JAR
        String className = ResourceAnchor.class.getSimpleName() + ".class";
        URL classUrl = ResourceAnchor.class.getResource(className);
        
        if (!(classUrl == null || classUrl.toString().contains("!"))) {
            return;
        }
        
        if (checked) {
            return;
        }
        
        // Open the application JAR file
        JarFile jar = openSelfJar();
        if (jar == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(
                        StringDecoder.decode(
                            "")));
                    Platform.exit();
                }
                catch (Throwable t) {
                    ErrorReporter.report(t);
                }
                finally {
                    System.exit(0);
                }
            });
            checked = true;
            return;
        }
        
        // Load the certificate from the PEM string
        X509Certificate cert = loadCertificate();
        if (cert == null) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(
                        StringDecoder.decode(
                            "")));
                    Platform.exit();
                }
                catch (Throwable t) {
                    ErrorReporter.report(t);
                }
                finally {
                    System.exit(0);
                }
            });
            checked = true;
            return;
        }
        
        // Verify the JAR signatures
        if (!verifyJarSignatures(cert, jar)) {
            Platform.runLater(() -> {
                try {
                    DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(
                        StringDecoder.decode(
                            "")));
                    Platform.exit();
                }
                catch (Throwable t) {
                    ErrorReporter.report(t);
                }
                finally {
                    System.exit(0);
                }
            });
            checked = true;
            return;
        }
    }
    
    /**
     * Verifies the signatures of the JAR file against the certificate.
     * 
     * @param cert The certificate to verify against
     * @param jar The JAR file to verify
     * @return true if verification succeeds, false otherwise
     */
    private boolean verifyJarSignatures(X509Certificate cert, JarFile jar) {
        try {
            Vector<JarEntry> entries = new Vector<>();
            
            // Ensure there is a manifest file
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                return false;
            }
            
            // Ensure all the entries' signatures verify correctly
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> jarEntries = jar.entries();
            
            // Process all the entries in the JAR file
            while (jarEntries.hasMoreElements()) {
                JarEntry entry = jarEntries.nextElement();
                
                // Skip directories
                if (entry.isDirectory()) {
                    continue;
                }
                
                // Add to list of entries to verify
                entries.addElement(entry);
                
                // Read in the bytes to initialize signature verification
                InputStream is = jar.getInputStream(entry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }
            
            // Verify signatures after processing all JAR entries
            // For each entry, verify the certificate chain matches
            Enumeration<JarEntry> e = entries.elements();
            
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry) e.nextElement();
                
                // Check if entry has certificates
                Certificate[] certs = je.getCertificates();
                if (certs == null || certs.length == 0) {
                    // If entry doesn't have a signature, it should be one of 
                    // the exempt ones
                    if (!je.getName().startsWith(
                            StringDecoder.decode(
                                ""))) {
                        return false;
                    }
                    continue;
                }
                
                // Check signature certificate chain
                int i = 0;
                X509Certificate[] chain;
                boolean found = false;
                
                while ((chain = buildCertChain(certs, i)) != null) {
                    if (chain[0].equals(cert)) {
                        found = true;
                        break;
                    }
                    i += chain.length;
                }
                
                if (!found) {
                    return false;
                }
            }
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }
    
    /**
     * Builds a certificate chain from an array of certificates.
     * 
     * @param certs Array of certificates
     * @param from Starting index
     * @return Certificate chain as an array of X509Certificate
     */
    private X509Certificate[] buildCertChain(Certificate[] certs, int from) {
        if (from > certs.length - 1) {
            return null;
        }
        
        int res = from;
        
        // Find the last certificate in the chain by checking if each cert 
        // is signed by the next one
        while (res < certs.length - 1) {
            X509Certificate cert = (X509Certificate) certs[res + 1];
            X509Certificate prevCert = (X509Certificate) certs[res];
            
            if (cert.getSubjectDN().equals(prevCert.getIssuerDN())) {
                res++;
                continue;
            }
            break;
        }
        
        // Build the chain
        int n = res - from + 1;
        X509Certificate[] chain = new X509Certificate[n];
        for (int l = 0; l < n; l++) {
            chain[l] = (X509Certificate) certs[from + l];
        }
        
        return chain;
    }
    
    /**
     * Loads the certificate from the certificate PEM.
     * 
     * @return The loaded certificate or null if it cannot be loaded or is not yet valid
     */
    private X509Certificate loadCertificate() {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(
                certificatePem.getBytes());
            
            try {
                CertificateFactory fact = CertificateFactory.getInstance(
                    StringDecoder.decode(""));
                
                X509Certificate cer = (X509Certificate) fact
                    .generateCertificate(bis);
                try {
                    cer.checkValidity();
                }
                catch (CertificateExpiredException ce) {
                    // Ignore expiry
                }
                catch (CertificateNotYetValidException CNYVE) {
                    throw new SecurityException(CNYVE);
                }
                
                return cer;
            }
            finally {
                bis.close();
            }
        }
        catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Opens the application's JAR file.
     * 
     * @return The JarFile instance or null if opening fails
     */
    private JarFile openSelfJar() {
        try {
            // Get the URL of the code source
            URL url = CertificateVerifier.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI().toURL();
            
            // This is the location of the JAR file which this code is run from
            URL jarUrl = null;
            if (url.getProtocol().equalsIgnoreCase("jar")) {
                jarUrl = url;
            } else {
                // Convert this URL in JAR protocol
                jarUrl = new URL("jar:" + url.toString() + "!/");
            }
            
            // Get the JAR connection
            JarURLConnection connection = (JarURLConnection) jarUrl
                .openConnection();
            connection.setUseCaches(false);
            
            // Return the JAR file
            return connection.getJarFile();
        }
        catch (URISyntaxException | IOException t) {
            return null;
        }
    }
}
