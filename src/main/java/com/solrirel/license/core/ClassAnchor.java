package com.solrirel.license.core;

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

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Integrity manager class
 */
class ClassAnchor {
    // Only ever static instance of object
    private static ClassAnchor instance;


    //Trusted signing certificate in PEM format
    private final String certificatePem =
	"-----BEGIN CERTIFICATE-----\n"+
	"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"+
	"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"+
	"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"+
	"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"+
	"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"+
	"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"+
	"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"+
	"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"+
	"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"+
	"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"+
	"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"+
	"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"+
	"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"+
	"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"+
	"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"+
	"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"+
	"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"+
	"NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"+
	"-----END CERTIFICATE-----\n";

    //Set once a check has failed. Ensures that a failure is only handled once.
    private boolean hit2 = false;

    // private constructor, called from static getter (singleton)
    private ClassAnchor() {}

    // Singleton (getter)
    public static ClassAnchor getInstance() {
        // 'Lazy initialization' -> Only ever create instance once needed
        if (instance == null) {
            instance = new ClassAnchor();
        }
        return instance;
    }


    /**
     * Method which confirms if the current file is genuine
     */
    public void checkIntegrity() {
       
        // Define number of operations; the random work below has no effect on the result
        Random random = new Random();
	int numberOfOperations = random.nextInt(100);
        
        Map<String, String> map = new HashMap<String, String>();
        StringBuilder value = new StringBuilder();
        for (int y = 0; y < numberOfOperations; y++) {
            value.setLength(0);
            int r = random.nextInt(20) + 5;
            for (int ix = 0; ix < r; ix++) {
                value.append((char) (random.nextInt(94) + 33));
            }
            String key = value.toString();
            value.setLength(0);
            r = random.nextInt(20) + 5;
            for (int ix = 0; ix < r; ix++) {
                value.append((char) (random.nextInt(94) + 33));
            }
            map.put(key, value.toString());
        }
        
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < numberOfOperations; i++) {
            l.add(random.nextInt(1000));
        }
        l.sort(Comparator.reverseOrder());
        
        
        // Only check when not loaded from a plain class directory
        URL url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class" );
	if (url == null || url.toString().contains( "!" )) {
           // Check already failed? May ever occur once.
           if (hit2) { 
              return; 
           }
           JarFile jarFile = getRunningJarFile();
           
           // Fail, jar file may not be null
            if (jarFile == null) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
                                "")));
                        Platform.exit();
                    }
                    catch(Throwable t)  {
                        ErrorReporter.report(t);
                    }
                    finally {
                        System.exit(0);
                    }
                });

               
                this.hit2 = true;
                return;
            }

            // Load the embedded certificate
            X509Certificate certificate = loadEmbeddedCertificate();
            if (certificate == null) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
                                "")));
                        Platform.exit();
                    }
                    catch(Throwable t)  {
                        ErrorReporter.report(t);
                    }
                    finally {
                        System.exit(0);
                    }
                });


                this.hit2 = true;
                return;
            }

            // Check that the jar entries are signed with the trusted certificate
            if (!verifyJarSignatures(certificate,jarFile)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED( StringDecoder.decode(
                                        "")));
                        Platform.exit();
                    }
                    catch(Throwable t)  {
                        ErrorReporter.report(t);
                    }
                    finally { 
                        System.exit(0);
                    }
                });
		this.hit2 = true;
                return;
             }
         }
   }

    private boolean verifyJarSignatures(X509Certificate trustedCertificate, JarFile jarFile) {
        try {
            // Collect all entries
            Vector<JarEntry> entriesVector = new Vector<JarEntry>();

            // Check if there is a manifest included in target jar
            if(jarFile.getManifest() == null) {
                return false;
            }

            // Iterate over all entries; each entry is read fully so that its certificates become available
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements())
            {
                JarEntry je = entries.nextElement();
                if (je.isDirectory()) {
                    continue;
                }

                entriesVector.addElement(je);
                InputStream is = jarFile.getInputStream(je);
                int bytesRead;
                while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) { }
                is.close();
            }

            // Verify certificate chain
            Enumeration<JarEntry> e = entriesVector.elements();
            while (e.hasMoreElements())
            {
                JarEntry je = e.nextElement();
                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!je.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    boolean foundMatch = false;
                    int i = 0;

                    X509Certificate[] certChain;
                    while ((certChain = getCertificateChain(certs, i)) != null) {
                        i += certChain.length;
                        if (certChain[0].equals(trustedCertificate)) {
                            foundMatch = true;
                            break;
                        }
                    }
                    if (!foundMatch) {
                        return false;
                    }
                }
            }
            return true;
        }
        catch(Throwable ignore) {
            // Any error counts as a failed verification
        }
        return false;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certArray, int startIndex) {
        if (startIndex > certArray.length - 1) {
            return null;
        }
        int i;
        for (i = startIndex; i < certArray.length - 1; i++) {
            if (!((X509Certificate) certArray[i + 1]).getSubjectDN().equals(((X509Certificate) certArray[i]).getIssuerDN())) {
                break;
            }
        }
        int certChainLength = i - startIndex + 1;
        X509Certificate[] ret = new X509Certificate[certChainLength];
        for (int j = 0; j < certChainLength; j++) {
            ret[j] = (X509Certificate) certArray[startIndex + j];
        }
        return ret;
    }

    private X509Certificate loadEmbeddedCertificate() {
        try(ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(is);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                // An expired certificate is still accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;

        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile getRunningJarFile() {
        try {
            URL myCodePath = ClassAnchor.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            JarURLConnection connection = (JarURLConnection) (myCodePath.getProtocol().equalsIgnoreCase("jar")
                    ? myCodePath : new URL("jar:" + myCodePath.toString() + "!/")).openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();

        } catch (URISyntaxException | IOException ignore) {
            return null;
        }
    }
}
