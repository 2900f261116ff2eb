package com.solrirel.license3;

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
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javafx.application.Platform;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;

class IntegrityChecker {
	private static IntegrityChecker instance;
	
	private final String certificatePem = """
			-----BEGIN CERTIFICATE-----
			MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV
			BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu
			a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx
			MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu
			b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq
			hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb
			xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z
			tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6
			yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj
			N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv
			bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw
			HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD
			ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF
			aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i
			pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4
			vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb
			OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl
			NYJ8EG11aR0u2aAH0H82eyLdfTQ=
			-----END CERTIFICATE-----
			""";
	private boolean failed = false;
	
	private IntegrityChecker() {
		
	}
	
	public static IntegrityChecker getInstance() {
		if (instance == null) {
			instance = new IntegrityChecker();
		}
		return instance;
	}

	public void verifyIntegrity() {
		var rnd = new Random();
		var count = rnd.nextInt(100);
		final var map = new HashMap<String, String>();
		final var sb = new StringBuilder();
		for (var i = 0; i < count; i++) {
			sb.setLength(0);
			final var keySize = rnd.nextInt(20) + 5;
			for (var j = 0; j < keySize; j++) {
				sb.append((char) (rnd.nextInt(94) + 33));
			}
			final var key = sb.toString();
			
			sb.setLength(0);
			final var valueSize = rnd.nextInt(20) + 5;
			for (var j = 0; j < valueSize; j++) {
				sb.append((char) (rnd.nextInt(94) + 33));
			}
			final var value = sb.toString();
			
			map.put(key, value);
		}
		final var numbers = new ArrayList<Integer>();
		for (var i = 0; i < count; i++) {
			numbers.add(rnd.nextInt(1000));
		}
		numbers.sort(Comparator.reverseOrder());
		
		// check if running from a JAR
		final var url = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
		if (url == null || url.toString().contains("!")) {
			if (failed) return;
			
			final var runningJar = openRunningJar();
			
			// if failed to open JAR
			if (runningJar == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
				failed = true;
				return;
			}
			
			// load the embedded certificate
			final var certificate = loadCertificate();
			
			// if failed to load our certificate
			if (certificate == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
				failed = true;
				return;
			}
			
			// verify JAR against our certificate
			if (!verifyJarSignatures(certificate, runningJar)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
				failed = true;
			}
		}
	}
	
	/**
	 * Checks integrity of the given Jar file against a given digital certificate.
	 * @return true if the given JAR is verified against the given certificate
	 */
	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) {
		try {
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			// A JAR without a manifest cannot be signed.
			Manifest man = jarFile.getManifest();
			if (man == null) {
				return false;
			}

			// Ensure all the entries' signatures verify correctly
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();

			while (entries.hasMoreElements()) {
				JarEntry je = (JarEntry) entries.nextElement();

				// Skip directories.
				if (je.isDirectory())
					continue;
				entriesVec.addElement(je);
				InputStream is = jarFile.getInputStream(je);

				// Read in each jar entry. A security exception will
				// be thrown if a signature/digest check fails.
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// Don't care
				}

				is.close();
			}

			// Get the list of signer certificates
			Enumeration<JarEntry> e = entriesVec.elements();

			while (e.hasMoreElements()) {
				JarEntry je = (JarEntry) e.nextElement();

				// Unsigned entries are only allowed under the exempt prefix.
				Certificate[] certs = je.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (!je.getName().startsWith(StringDecoder.decrypt(""))) {
						return false;
					}
				} else {
					// Check that one of the signer chains starts with the embedded certificate
					boolean signedCertificate = false;
					int i = 0;
					X509Certificate[] chain;

					while ((chain = buildCertificateChain(certs, i)) != null) {
						if (chain[0].equals(certificate)) {
							signedCertificate = true;
							break;
						}

						i += chain.length;
					}

					if (!signedCertificate) {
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
	 * Builds a certificate chain, starting at the specified index to the end
	 * of the passed in certificate chain.
	 *
	 * @param certChain the original certificate chain
	 * @param startIndex the index where to start
	 *
	 * @return the new certificate chain or <code>null</code> if no certificates are left
	 */
	private X509Certificate[] buildCertificateChain(Certificate[] certChain, int startIndex) {
		if (startIndex > certChain.length - 1) {
			return null; // no certificates left
		}

		// first, find the end of the chain
		int endIndex = startIndex;

		while (endIndex < certChain.length - 1) {
			if (((X509Certificate) certChain[endIndex + 1]).getSubjectDN().equals(
					((X509Certificate) certChain[endIndex]).getIssuerDN())) {
				endIndex++;
			} else {
				break;
			}
		}

		X509Certificate[] newCertChain = new X509Certificate[endIndex - startIndex + 1];

		for (int i = 0; i < newCertChain.length; i++) {
			newCertChain[i] = (X509Certificate) certChain[startIndex + i];
		}

		return newCertChain;
	}
	
	private X509Certificate loadCertificate() {
		try {
			try (var stream = new ByteArrayInputStream(certificatePem.getBytes())) {
				final var f = CertificateFactory.getInstance(StringDecoder.decrypt(""));
				final var certificate = (X509Certificate) f.generateCertificate(stream);
				
				try {
					
					certificate.checkValidity();
					
				} catch (CertificateExpiredException x) {
					
				} catch (CertificateNotYetValidException x) { 
					
					throw new SecurityException(x);
				}
				return certificate;
			}
			
		} catch (Throwable e) {
			return null;
		}
	}
	
	private JarFile openRunningJar() {
		JarFile runningJar;
		try {
			final var protectionDomain = IntegrityChecker.class.getProtectionDomain();
			final var codeSource = protectionDomain.getCodeSource();
			final var jarLocation = codeSource.getLocation().toURI().toURL();
			final URL jarURL;
			if (jarLocation.getProtocol().equalsIgnoreCase("jar")) {
				jarURL = jarLocation;
			} else {
				jarURL = new URL("jar:" + jarLocation.toString() + "!/");
			}
			final var con = (JarURLConnection) jarURL.openConnection();
			con.setUseCaches(false);
			runningJar = con.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
		return runningJar;
	}
	
	
}
