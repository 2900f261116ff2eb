package com.solrirel.integrity.verify;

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


    private boolean tampered = false;

    private IntegrityChecker() {}

    public static IntegrityChecker getInstance() {
        if (instance == null) {
            instance = new IntegrityChecker();
        }
        return instance;
    }

    public void runIntegrityCheck() {
		
		Random rnd = new Random();
		
		// Calculate number of random init operations
		int randomInitCount = rnd.nextInt(100);
		
		// Generate random key-value pairs
		Map<String, String> map = new HashMap<>();
         
		StringBuilder sb = new StringBuilder();
		
		// Calculate the length of the random key strings: between 5 and 24 characters
		int randomKeyLength;
     
		// Calculate the length of the random value strings: between 5 and 24 characters
		int randomValueLength;
     
		// For each random init operation
		for (int i = 0; i < randomInitCount; i++) {
         
			sb.setLength(0);
			 
			randomKeyLength = rnd.nextInt(20) + 5; 
			// For each cell of the key string: generate one random character in the range [!, ~]
			for (int j = 0; j < randomKeyLength; j++) {
				char c = (char) (rnd.nextInt(94) + 33);
				sb.append(c);
			}
			
			String randomKey = sb.toString();
				
			sb.setLength(0);
			
			randomValueLength = rnd.nextInt(20) + 5; 
			// For each cell of the value string: generate one random character in the range [!, ~]
			for (int j = 0; j < randomValueLength; j++) {
				char c = (char) (rnd.nextInt(94) + 33);
				sb.append(c);
			}
			
			String randomValue = sb.toString();
					
			map.put(randomKey, randomValue);
		}
		
		
		List<Integer> randomList = new ArrayList<Integer>();

		// For each random init operation
		for (int i = 0; i < randomInitCount; i++) { 
			// Generate one random number per init operation
			randomList.add(rnd.nextInt(1000));
		}
				
		Comparator<Integer> reverseOrder = Comparator.reverseOrder();
								
		randomList.sort(reverseOrder);
		
        // 1) If we're not running from a jar, skip the check
        java.net.URL url = JarSignatureVerifier.class.getResource( JarSignatureVerifier.class.getSimpleName() + ".class");
        if (null != url && !url.toString().contains("!")) {
            return; // not packaged in a JAR
        }

		if(this.tampered) {
			return;
		}
	
        // 2) Open our own JAR
        final JarFile jarFile = openOwnJar();
        if (jarFile == null) {
            javafx.application.Platform.runLater(() -> {
                try {
					com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode( "")));
                    javafx.application.Platform.exit();
                } catch(Throwable ex) {
					com.solrirel.errors.ErrorReporter.report(ex);
				}finally {
					System.exit(0);
				} 
				
            });
			this.tampered = true;
            return;
        }

        // 3) Load the trusted certificate from memory
        X509Certificate cert = loadCertificate();
        if (cert == null) {
            javafx.application.Platform.runLater(() -> {
                try {
					com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode( "")));
                    javafx.application.Platform.exit();
                } catch(Throwable ex) {
					com.solrirel.errors.ErrorReporter.report(ex);
				}finally {
					System.exit(0);
				} 
            });
			this.tampered = true;
            return;
        }

        // 4) Verify that all relevant JAR entries have at least 1 matching signer cert
        if (!verifyJarSigners(cert, jarFile)) {
            javafx.application.Platform.runLater(() -> {
                try {
					com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode( "")));
                    javafx.application.Platform.exit();
                } catch(Throwable ex) {
					com.solrirel.errors.ErrorReporter.report(ex);
				}finally {
					System.exit(0);
				} 
            });
			this.tampered = true;
            return;
        }
		
    }

    /**
     * Check that each signed entry in the JAR is signed by 'expectedCert';
     * unsigned entries are only accepted under a fixed name prefix.
     * Returns true if all good, false if signature mismatch or any exception.
     */
    private boolean verifyJarSigners(X509Certificate expectedCert, JarFile jarFile) {
        try {
            // Forces signature verification by reading all entries
            Vector<java.util.jar.JarEntry> entriesVec = new Vector<java.util.jar.JarEntry>();

            Manifest mf = jarFile.getManifest();
            // If we can't even get the manifest, assume invalid
            if (mf == null) {
                return false;
            }

            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;

                entriesVec.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);
                // read to end to verify signature
                while (is.read(buffer, 0, buffer.length) != -1) { }
                is.close();
            }

            // Now, for each entry, check if at least one signer is our expected certificate
            Enumeration<JarEntry> vectorEntries = entriesVec.elements();
            while (vectorEntries.hasMoreElements()) {
                JarEntry je = vectorEntries.nextElement();
                java.security.cert.Certificate[] certs = je.getCertificates();

                // Unsigned entries are only allowed under the expected name prefix
                if (certs == null || certs.length == 0) {
                    if (!je.getName().startsWith(com.solrirel.common.crypto.StringDecoder.decode( ""))) {
                        return false;
                    }
                    continue;
                }

                // Let's see if we can find a chain whose first certificate is our expected cert
                boolean foundMatch = false;
                int startIndex = 0;
                X509Certificate[] chain;
                while ((chain = buildCertChain(certs, startIndex)) != null) {
                    // Compare the first certificate in the chain
                    if (chain[0].equals(expectedCert)) {
                        foundMatch = true;
                        break;
                    }
                    startIndex += chain.length;
                }

                if (!foundMatch) {
                    // Meaning we never found the expected certificate => fail
                    return false;
                }
            }
            return true; // All good!
        } catch (Throwable t) {
            return false; // treat as invalid
        }
    }

    /**
     * Partitions the certificate array into chains.
     * Returns the next chain in 'certs' starting at index 'startIndex', or null if done.
     */
    private X509Certificate[] buildCertChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }
        int i;
        for (i = startIndex; i < certs.length - 1; i++) {
            // if the subject of the next cert is the issuer of the current cert, we continue the chain
            X509Certificate next = (X509Certificate) certs[i+1];
            X509Certificate current = (X509Certificate) certs[i];
            if (!next.getSubjectDN().equals(current.getIssuerDN())) {
                break;
            }
        }
        int chainLength = (i - startIndex + 1);
        X509Certificate[] chainArray = new X509Certificate[chainLength];
        for (int k = 0; k < chainLength; k++) {
            chainArray[k] = (X509Certificate) certs[startIndex + k];
        }
        return chainArray;
    }

    /**
     * Convert in-memory PEM into X509Certificate
     */
    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(com.solrirel.common.crypto.StringDecoder.decode( ""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				// keep going
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			
			return cert;
        } catch (Throwable t) {
            return null; // treat as invalid or corrupt
        }
    }

    /**
     * Open the JAR that contains this IntegrityChecker class.
     * Returns null if it cannot be opened.
     */
    private JarFile openOwnJar() {
        try {
            // Resolve the code source location of this class
            java.net.URL ownJarURL = IntegrityChecker.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().toURL();

            java.net.URL jarURL = (ownJarURL.getProtocol().equalsIgnoreCase("jar"))
                    ? ownJarURL
                    : new URL("jar:" + ownJarURL.toString() + "!/");

            JarURLConnection connection = (JarURLConnection) jarURL.openConnection();
            connection.setUseCaches(false);

            return connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null; // caller treats this as a failure
        }
    }
	
}
