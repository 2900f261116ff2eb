package com.solrirel.licensing5;

import static com.solrirel.license4.Messages.UNTRANSLATED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.solrirel.core.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class LicenseVerifier {
	
	/* singleton */
	private static LicenseVerifier instance;
	
	public static LicenseVerifier getInstance() {
		if(instance == null)
			instance = new LicenseVerifier();
		return instance;
	}

	private LicenseVerifier(){}
	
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
	
	/* set once a failed check has triggered shutdown */
	private boolean terminated = false;
	
	public void runIntegrityChecks() {
		/* filler work; the results are not used */
		Random prng = new Random();
		int iterations = prng.nextInt(100);
		{
			StringBuilder sb = new StringBuilder();
			Map<String, String> hashMap = new HashMap<String, String>(); 
			for(int i=0; i<iterations; i++) {
				sb.setLength(0);
				int keyLength = prng.nextInt(20) + 5;
				for (int j=0; j<keyLength;j++) {
					sb.append((char)(prng.nextInt(94) + 33));
				}
				String key = sb.toString();
				sb.setLength(0);
				int valueLength = prng.nextInt(20) +5;
				for (int j=0; j<valueLength;j++) {
					sb.append((char)(prng.nextInt(94) + 33));
				}
				String value = sb.toString();
				hashMap.put(key,value);
			}
		}
		ArrayList<Integer> genericResults = new ArrayList<Integer>();
		for(int i=0; i<iterations; i++)
			genericResults.add(prng.nextInt(1000));
		genericResults.sort(Comparator.reverseOrder());
		
		/* Checks only run when the classes are loaded from a JAR */
		URL classUrl = ApplicationEntry.class.getResource(ApplicationEntry.class.getSimpleName() + ".class");
		if ((classUrl == null) || classUrl.toString().contains("!")) {
			if(terminated)
				return; // already reported
			
			/* Check core JAR */
			JarFile jarFile = openCurrentJar();
			if(jarFile == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch(Throwable t) {
						ErrorReporter.reportError(t);
					} finally {
						System.exit(0);
					}
				});
				terminated = true;
				return;
			}
			
			X509Certificate scriptInterfaceCert = loadCertificate();
			if(scriptInterfaceCert == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch(Throwable t) {
						ErrorReporter.reportError(t);
					} finally {
						System.exit(0);
					}
				});
				terminated = true;
				return;
			}
			
			if(!verifyJarSignatures(scriptInterfaceCert, jarFile)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));				
						Platform.exit();
					} catch(Throwable t) {
						ErrorReporter.reportError(t);
					} finally {
						System.exit(0);
					}
				});
				terminated = true;
				return;
			}
		}		
	}
	
	private boolean verifyJarSignatures(X509Certificate certificatePem, JarFile jarFile) {
		try {
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			/* a signed JAR must have a manifest */
			Manifest manifest = jarFile.getManifest();
			if(manifest == null)
				return false;
				
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry) entries.nextElement();

				// Skip directories.
				if (entry.isDirectory()) {
					continue;
				}
				entriesVec.addElement(entry);
				InputStream is = jarFile.getInputStream(entry);
				while (is.read(buffer, 0, buffer.length) != -1) {
					// we just read. this will throw a SecurityException
					// if a signature/digest check fails.
				}
				is.close();
			}

			// Get the list of signers for each entry
			for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
				JarEntry entry = (JarEntry) e.nextElement();
				Certificate[] certs = entry.getCertificates();
				if (certs == null || certs.length == 0) {
					if (!entry.getName().startsWith(StringDecoder.decode("")))
						return false;
				} else { // Check whether the file is signed by the expected signer. The
							// jar may be signed by multiple signers.
					boolean signedAsExpected = false;
					for (int i = 0; i < certs.length; i += getCertificateChain(certs, i).length) {
						X509Certificate[] currCertChain = getCertificateChain(certs, i);
						X509Certificate currCert = currCertChain[0];
						if (currCert.equals(certificatePem)) {
							signedAsExpected = true;
							break;
						}
					}

					if (!signedAsExpected) {
						return false; 
					}
				}
			}
		} catch(Throwable t) {
			return false;
		}
			
		return true;
	}
	
	private X509Certificate[] getCertificateChain(Certificate[] certificates, int startIndex) {
		if(startIndex > certificates.length-1)
			return null;
		
		int i;
		for (i=startIndex; i<certificates.length-1; i++) {
			if (!((X509Certificate)certificates[i+1]).getSubjectDN().equals(((X509Certificate)certificates[i]).getIssuerDN())) {
		        break;
			}
		}
		int certChainSize = (i-startIndex)+1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j=0; j<certChainSize; j++) {
			 ret[j] = (X509Certificate)certificates[startIndex+j];
		}
		return ret;
	}
	
	private X509Certificate loadCertificate() {
		try (ByteArrayInputStream pubCertStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate pubCert = (X509Certificate) cf.generateCertificate(pubCertStream);
			try {
				pubCert.checkValidity();
			} catch(CertificateExpiredException e) {
				// an expired certificate is still accepted
			} catch(CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return pubCert;
		} catch(Throwable t) {
			return null;
		}
	}
	
	private JarFile openCurrentJar() {
		JarFile jarFile = null;
		try {
			URL url = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			URL jar;
			if (url.getProtocol().equalsIgnoreCase("jar")) {
				jar = url;
			} else {
				jar = new URL("jar:" + url.toString() + "!/");
			}

			URLConnection jarConn = jar.openConnection();

			JarURLConnection jconn = (JarURLConnection) jarConn;
			jconn.setUseCaches(false);
			
			jarFile = jconn.getJarFile();
		} catch(URISyntaxException | IOException e) {
			return null;
		}
		return jarFile;
	}
	
	
}
