package com.solrirel.graphics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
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

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

class LicenseChecker {
	private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";
	private static LicenseChecker instance;
	private boolean checkFailed = false;

	private LicenseChecker() {
		super();
	}

	public static LicenseChecker getInstance() {
		if (instance == null) {
			instance = new LicenseChecker();
		}
		return instance;
	}

	public void verifyIntegrity() {
		Random random = new Random();
		int numElements = random.nextInt(100); 
		Map<String, String> data = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		// Generate random string key-value pairs
		for (int i = 0; i < numElements; i++) {
			// Generate a random key
			sb.setLength(0);
			int keyLength = 5 + random.nextInt(20);
			for (int j = 0; j < keyLength; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}
			String key = sb.toString();

			// Generate a random value
			sb.setLength(0);
			int valueLength = 5 + random.nextInt(20);
			for (int j = 0; j < valueLength; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}
			String value = sb.toString();

			// Store in map
			data.put(key, value);
		}

		// Generate some arbitrary data
		List<Integer> randomNumbers = new ArrayList<>();
		for (int i = 0; i < numElements; i++) {
			randomNumbers.add(random.nextInt(1000));
		}

		// Sort the numbers in descending order
		randomNumbers.sort(Comparator.reverseOrder());

		URL url = IntegrityGuard.class.getResource(IntegrityGuard.class.getSimpleName() + ".class");
		if (url == null || url.toString().contains("!")) {
			// the check only runs when the classes are not loaded from a plain directory
			if (checkFailed) return;
			JarFile jarFile = openOwnJar();
			if (jarFile == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
				checkFailed = true;
				return;
			}
			X509Certificate cert = loadCertificate();
			if (cert == null) {
				// certificate could not be loaded
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
						return;
					} finally {
						System.exit(0);
					}
				});
				checkFailed = true;
				return;
			}
			boolean result = verifySignature(cert, jarFile);
			if (!result) {
				// signature comparison failed
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
						return;
					} finally {
						System.exit(0);
					}
				});
				checkFailed = true;
				return;
			}
		}
	}

	/**
	 * Verify class signatures.
	 */
	private boolean verifySignature(X509Certificate cert, JarFile jarFile) {
		try {
			// Ensure the jar file is signed.
			Vector<JarEntry> everythingButJarMetadata = new Vector<JarEntry>();
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				return false;
			}
			byte[] buffer = new byte[8192];
			int count;
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// Ignore directories
				if (entry.isDirectory())
					continue;
				everythingButJarMetadata.addElement(entry);
				InputStream is = jarFile.getInputStream(entry);
				// Read in each jar entry. A security provider will check
				// that each entry is verified as we go
				while ((count = is.read(buffer, 0, buffer.length)) != -1)
					;
				is.close();
			}
			// Get the list of signer certificates
			Enumeration<JarEntry> e = everythingButJarMetadata.elements();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				String name = entry.getName();
				// Every file must be signed except those under the excluded prefix.
				Certificate[] certs = entry.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (name.startsWith(StringDecoder.decode(""))) {
						continue;
					}
					return false;
				}
				boolean match = false;
				// found at least one match?
				// Parse each certificate chain
				int i = 0;
				X509Certificate[] xChain;
				while ((xChain = buildCertChain(certs, i)) != null) { // while we have another certificate
					if (xChain[0].equals(cert)) {
						match = true;
						break; // exit this loop...
					}
					i += xChain.length; // move the idx to the next cert in the certs[] array
				}
				if (match == false) { // neither of the chains matched
					return false;
				}
			}
		} catch (Throwable exc) {
			return false;
		}
		return true;
	}

	/**
	 * Generates an X.509 certificate chain from certs[] starting from index
	 * <code>start</code> and returns it as a certificate chain array (<code>X509Certificate[]</code>).
	 * 
	 * @param certs Array of Certificate objects, presumably originating from
	 *              <code>JarEntry getCertificates()</code>
	 * @return The certificate chain array starting from certs[start]. A chain ends
	 *         when one cert is not signed by its following cert.
	 */
	private X509Certificate[] buildCertChain(Certificate[] certs, int start) {
		if (start > (certs.length - 1)) {
			return null;
		}
		X509Certificate cert;
		int i;
		int j = start;
		while (j < (certs.length - 1) && // not beyond next to last cert
				((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN())) {
			j++;
		}
		// cert[j] is the last one, so return the chain from start to j
		X509Certificate[] rv = new X509Certificate[j - start + 1];
		for (i = 0, j = start; i < rv.length; i++) {
			cert = (X509Certificate) certs[i + j];
			rv[i] = cert;
		}
		return rv;
	}

	private X509Certificate loadCertificate() {
		try (InputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes());) {
			CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) factory.generateCertificate(inputStream);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				// expired certificates are accepted
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile openOwnJar() {
		try {
			CodeSource codeSource = LicenseChecker.class.getProtectionDomain().getCodeSource();
			URL url = codeSource.getLocation().toURI().toURL();
			URL jarURL;
			if (url.getProtocol().equalsIgnoreCase("jar")) {
				jarURL = url;
			} else {
				jarURL = new URL("jar:" + url.toString() + "!/"); // jar:URL!/
			}
			JarURLConnection juc = (JarURLConnection) jarURL.openConnection();
			juc.setUseCaches(false); // do not allow caching resources between calls
			return juc.getJarFile();
		} catch (URISyntaxException ex) {
		} catch (IOException ex) {
		}
		return null;
	}
}
