package com.solrirel.client;

import static com.solrirel.common.security.StringDecryptor.decrypt;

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

import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;

import javafx.application.Platform;

/**
 * Verifies that this JAR was signed with the pinned certificate.
 */
class SignatureVerifier {

	// Singleton instance
    private static SignatureVerifier instance = null;
    
	/**
	 * The PEM-encoded certificate used to check that this jar was signed by the expected signer.
	 */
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

	private boolean tampered = false;
    
    // Private constructor prevents outside instantiation
	private SignatureVerifier() {
    }

    public static SignatureVerifier getInstance() {
    	
        if (instance == null) {
            instance = new SignatureVerifier();
        }
        
        return instance;
    }
    
	public void enforceIntegrity() {

		Random r = new Random();
		
		// busy work on random data; the results are not used
		int numCalculations = r.nextInt(100);
		
		Map<String, String> mapCalculations = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i<numCalculations; i++) {
			
			sb.setLength(0);
			int length = r.nextInt(20) + 5;
			for (int j=0; j<length; j++) {
				sb.append((char) (r.nextInt(94) + 33));  // 94 printable characters starting from ASCII 33
			}
			
			String key = sb.toString();

			sb.setLength(0);
			length = r.nextInt(20) + 5;
			for (int j=0; j<length; j++) {
				sb.append((char) (r.nextInt(94) + 33));  // 94 printable characters starting from ASCII 33
			}

			String value = sb.toString();
	
			mapCalculations.put(key, value);
		}

		
		List<Integer> listIntegers = new ArrayList<>();
		
		for (int i=0; i<numCalculations; i++) {					
			listIntegers.add(r.nextInt(1000));
		}
		
		listIntegers.sort(Comparator.reverseOrder());
			
		// check if we run inside JAR - not inside IDE
		URL url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		if (url != null && url.toString().contains("!") == false) {
			return;
		}
		
		if (tampered) {
			return;
		}
		
        final JarFile jar = openOwnJar();
        if (jar == null) {
			
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(decrypt("")));
					Platform.exit();
				}catch(Throwable e2) {
					ErrorReporter.report(e2);
				} finally {
					// reported to the user , so we cleanly exit this program
					System.exit(0);
				}
			});
        	
			// mark as tampered
			tampered = true;
			
            return;
        }

        final X509Certificate certificate = loadCertificate();
        if (certificate == null) {
			
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(decrypt("")));
					Platform.exit();
				}catch(Throwable e2) {
					ErrorReporter.report(e2);
				} finally {
					// reported to the user , so we cleanly exit this program
					System.exit(0);
				}
			});

			// mark as tampered
			tampered = true;
			
            return;
        }
        
        if (verifyJarSigners(certificate, jar) == false) {
			
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(decrypt("")));
					Platform.exit();
				}catch(Throwable e2) {
					ErrorReporter.report(e2);
				} finally {
					// reported to the user , so we cleanly exit this program
					System.exit(0);
				}
			});

			// mark as tampered
			tampered = true;
			
            return;
        }
	}
	
	/**
	 * Checks that every entry of the jar is signed with the given certificate.
	 * @param certificate
	 * @param jar
	 * @return
	 */
	private boolean verifyJarSigners(X509Certificate certificate, JarFile jar) {
		
		try {
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			Manifest man = jar.getManifest();
			if (man == null) {
				return false;
			}

			byte[] buffer = new byte[8192];

			Enumeration<JarEntry> entries = jar.entries();

			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();

				if(entry.isDirectory()) {
					// Skip directories.
					continue;
				}
				
				entriesVec.addElement(entry);
				InputStream is = jar.getInputStream(entry);

				// Read in each jar entry. A security provider will check that a signature is valid during this step.
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// Don't care.
				}

				is.close();
			}

			for(Enumeration<JarEntry> e = entriesVec.elements();e.hasMoreElements();) {

				JarEntry entry = e.nextElement();
				Certificate[] certs = entry.getCertificates();

				if (certs == null || certs.length == 0) {

					if(!entry.getName().startsWith(decrypt(""))) {
						// check that all entries are signed
						return false;
					}
				} else {

					// Check that all certificate chains are associated with the certificate we expect.
					// Not care about the meaning of this certificate chain. Only care about whether it leads to the certificate we are pinning to.
					boolean verified = false;
					int idx = 0;

					X509Certificate[] xcertChains;
					while ((xcertChains = extractCertChain(certs, idx)) != null) {

						X509Certificate signer = xcertChains[0];

						if (signer.equals(certificate)) {
							verified = true;
							break;
						}

						idx += xcertChains.length;
					}

					if (!verified) {
						return false;
					}
				}
			}		

		
		} catch (Throwable e) {
			return false;
		}
		
		return true;
	}

	/**
	 * Extract a certificate chain from a list of certificates.
	 * 
	 * @param certs List of certificates.
	 * @param startIdx Index in list for the start of the certificate chain.
	 * @return A certificate chain.
	 */
	private X509Certificate[] extractCertChain(Certificate[] certs, int startIdx) {
		 
		X509Certificate[] newXCerts = null;
		 
		if (startIdx > certs.length - 1) {
			return null;
		}

		int endIdx = startIdx;
		int numCerts;
		X509Certificate prevCert, currCert;
		
		while (endIdx < certs.length - 1) {
			
			prevCert = (X509Certificate) certs[endIdx + 1];
			currCert = (X509Certificate) certs[endIdx];
			
			if (prevCert.getSubjectDN().equals(currCert.getIssuerDN())) {
				endIdx++;
			} else {
				break;
			}
		}
		
		numCerts = endIdx - startIdx + 1;
		newXCerts = new X509Certificate[numCerts];
		
		for (int i = 0; i < numCerts; i++) {
			newXCerts[i] = (X509Certificate) certs[startIdx + i];
		}
		
		return newXCerts;
	}
	
	/**
	 * Parses the pinned certificate; an expired certificate is still accepted.
	 * @return the certificate, or null if it cannot be loaded or is not yet valid
	 */
	private X509Certificate loadCertificate() {
		
		try(InputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
			
			final CertificateFactory cf = CertificateFactory.getInstance(decrypt(""));
			final X509Certificate cert = (X509Certificate)cf.generateCertificate(is);
			
			try {
				cert.checkValidity();
				
			} catch (CertificateExpiredException e) {				
				// Ignore
				
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			
			return cert;
			
		} catch(Throwable e) {			
			return null;
		}
	}
	
	/**
	 * Opens the jar file this class was loaded from.
	 * @return the jar file, or null if it cannot be opened
	 */
	private JarFile openOwnJar() {
		
		try {
			
		    final URL jarLocation = SignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
		    final JarURLConnection connection = (JarURLConnection) (jarLocation.getProtocol().equalsIgnoreCase("jar") ? jarLocation : new URL("jar:" + jarLocation.toString() + "!/")).openConnection();
			
		    connection.setUseCaches(false);
		    
		    return connection.getJarFile();
		    
		} catch(URISyntaxException | IOException e) {
			
		}
		
	    return null;
	}
}
