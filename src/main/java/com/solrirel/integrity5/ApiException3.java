package com.solrirel.integrity5;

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

import com.solrirel.errors.ErrorHandler;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.crypto.StringCipher;
import com.solrirel.license4.i18n.Translator;

import javafx.application.Platform;

class ApiException3 {
	
	private static ApiException3 instance;
	
	private boolean failed = false;
	
	private ApiException3() { }
	
	public static ApiException3 getInstance() {
		if (instance == null)
			instance = new ApiException3();
		return instance;
	}
	
	/**
	 * Verifies that every entry of the application jar is signed with the
	 * embedded certificate. On failure a warning is shown and the
	 * application exits.
	 */
	public void verifyLicense() {
		// Generate and sort dummy data
		Random rng = new Random();
		int len = rng.nextInt(100);
		Map<String, String> map = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.setLength(0);
			int l = rng.nextInt(20) + 5;
			for (int j=0; j < l; j++)
				sb.append((char)(rng.nextInt((int)'~' - (int)'!' + 1) + (int)'!'));
			String key = sb.toString();

			sb.setLength(0);
			l = rng.nextInt(20) + 5;
			for (int j=0; j < l; j++)
				sb.append((char)(rng.nextInt((int)'~' - (int)'!' + 1) + (int)'!'));
			String value = sb.toString();
			map.put(key, value);
		}

		List<Integer> q = new ArrayList<>();
		for (int i = 0; i < len; i++)
			q.add(rng.nextInt(1000));
		q.sort(Comparator.reverseOrder());
		
		// Inside a jar the class URL contains "!".
		// Otherwise this is an independent class file and the check is skipped.
		URL clurl = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
		if (clurl != null && !clurl.toString().contains("!"))
			return;

		// Failed computations return quickly
		if (failed)
			return;
		
		// Application must be within a jar
		JarFile jf = getOwnJarFile();
		if (jf == null) {
			Platform.runLater(() -> { 
				try {
					Dialogs.showWarning(Translator.UNTRANSLATED(StringCipher.decrypt("")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorHandler.handle(t);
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
					Dialogs.showWarning(Translator.UNTRANSLATED(StringCipher.decrypt("")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorHandler.handle(t);
				} finally {
					System.exit(0);
				}
			});
			failed = true;
			return;
		}
		
		// Every entry encountered must be signed with the certificate
		if (!isSignedBy(cert, jf)) {
			Platform.runLater(() -> { 
				try {
					Dialogs.showWarning(Translator.UNTRANSLATED(StringCipher.decrypt("")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorHandler.handle(t);
				} finally {
					System.exit(0);
				}
			});
			failed = true;
			return;
		}
	}

	/**
	 * Checks whether all entries of the jar are signed with the given certificate.
	 * Unsigned entries are only accepted below a fixed name prefix.
	 * @param cert
	 * @param jarfile
	 * @return
	 */
	private boolean isSignedBy(X509Certificate cert, JarFile jarfile) {
		try {
			Vector<JarEntry> signedEntries = new Vector<JarEntry>();
		
			if (jarfile.getManifest() == null) {
				// The package is not signed.
				return false;
			}
	
			byte[] buffer = new byte[8192];
			JarEntry je;
			Enumeration<JarEntry> entries = jarfile.entries();
			while (entries.hasMoreElements()) {
				je = entries.nextElement();
				
				// Skip directory entries
				if (je.isDirectory()) {
					continue;
				}
				
				signedEntries.addElement(je);
				
				/*
				 * Reading the entry completely makes the JarFile verify
				 * its data against the signatures.
				 */
				try (InputStream is = jarfile.getInputStream(je)) {
					for (int n; (n = is.read(buffer, 0, buffer.length)) != -1;) {
					}
				}
			}
			
			// At this point all entries in the jar file have been read.
			for(Enumeration<JarEntry> e = signedEntries.elements(); e.hasMoreElements(); ) {
				je = (JarEntry) e.nextElement();
				Certificate[] certs = je.getCertificates();
			
				if (certs == null || certs.length == 0) {
					// Unsigned entries are allowed only below a fixed prefix
					if (!je.getName().startsWith(StringCipher.decrypt(""))) {	
						return false;
					}
				} else {
					boolean signedAsExpected = false;
					int i = 0;
					X509Certificate[] chain;
                    while ((chain = getCertChain(certs, i)) != null) {
                        // only the first certificate of each chain is compared
                        if (chain[0].equals(cert)) {
							signedAsExpected = true;
							break;
                        }
                        i += chain.length;
                    }

                    if (!signedAsExpected) {
						return false;
                    }
				}
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Returns the certificate chain that begins at start, or null past the end.
	 * @param certs
	 * @param start
	 * @return
	 */
	private X509Certificate[] getCertChain(Certificate[] certs, int start) {
        if (start > certs.length-1)
            return null;
        
        int i;
        for (i=start; i<certs.length-1; i++) {
        	X509Certificate current = (X509Certificate)certs[i+1];
        	if (!current.getSubjectDN().equals(((X509Certificate)certs[i]).getIssuerDN())) {
        		break;
        	}
        }
        
        int length = i-start+1;
        X509Certificate[] chain = new X509Certificate[length];
        for (int j = 0; j < length; j++) {
        	chain[j] = (X509Certificate)certs[start+j];
        }
        return chain;
	}

	private X509Certificate loadCertificate() {
		try (InputStream inStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringCipher.decrypt(""));
			X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				// an expired certificate is still accepted
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		} catch (Throwable t) {
			return null;
		}
	}
	
	private JarFile getOwnJarFile() {
	    try {
	    	URL zip_url = ApiException3.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
	        URL jar_url = (zip_url.getProtocol().equalsIgnoreCase("jar")) ? zip_url : new URL("jar:"+zip_url.toString()+"!/");
	        JarURLConnection con = (JarURLConnection) jar_url.openConnection();
	        con.setUseCaches(false);
	        return con.getJarFile();
	    } catch (URISyntaxException | IOException e) {
	        return null;
	    }
	}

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
}
