package com.solrirel.U7pDh4gn4SwUebk.licensing;

import static com.solrirel.license4.Messages.UNTRANSLATED;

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

import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class JarIntegrityChecker2 {
	private static JarIntegrityChecker2 instance;

	private final String pemCertificate = """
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

	private boolean violated = false;

	private JarIntegrityChecker2() {

	}

	public static JarIntegrityChecker2 getInstance() {
		if (instance == null) {
			instance = new JarIntegrityChecker2();
		}
		return instance;
	}

	public void verify() {
		Random random = new Random();

		// 1. Zufällige Anzahl an Schlüssel-Wert-Paaren, die in einer Map gespeichert
		// wird
		int pairCount = random.nextInt(100); // Anzahl der Paare
		Map<String, String> map = new HashMap<>();

		StringBuilder str = new StringBuilder();

		// Füge zufällige Paare in die Map ein
		for (int i = 0; i < pairCount; i++) {
			str.setLength(0);
			int keyLength = random.nextInt(20) + 5; // Schlüssel mit mindestens 5 Zeichen
			for (int j = 0; j < keyLength; j++) {
				str.append((char) (random.nextInt(94) + 33)); // Ascii-Zeichen von '!' bis '~'
			}
			String key = str.toString();

			str.setLength(0);
			int valueLength = random.nextInt(20) + 5; // Wert mit mindestens 5 Zeichen
			for (int j = 0; j < valueLength; j++) {
				str.append((char) (random.nextInt(94) + 33)); // Ascii-Zeichen von '!' bis '~'
			}
			String value = str.toString();

			map.put(key, value);
		}

		// 2. Gleiche Anzahl an Integer-Werten in einer Liste (ohne Verwendung der
		// Map)
		int listSize = pairCount; // Liste hat gleiche Anzahl wie erzeugte Paare
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < listSize; i++) {
			list.add(random.nextInt(1000)); // Zufällige Integer-Werte
		}

		// Liste absteigend sortieren
		list.sort(Comparator.reverseOrder());

		URL url = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			// Entwicklungsmodus
			return;
		}

		// Wurde ein Verstoß bereits gemeldet?
		if (violated) {
			return;
		}

		JarFile jar = openJarFile();

		// Produktiverbetrieb
		if (jar == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			});
			violated = true;
			return;
		}

		var trustedCert = loadCertificate();
		if (trustedCert == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			});
			violated = true;
			return;
		}

		if (!verifyJarSignatures(trustedCert, jar)) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			});
			violated = true;
			return;
		}
	}

	/**
	 * Verifies that all entries in the application jar are signed with a 
	 * specified certificate.
	 *
	 * @return true if all entries are signed with the specified certificate, 
	 * return false otherwise.
	 */
	private boolean verifyJarSignatures(X509Certificate trustedCert, JarFile jar) {
		try {
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();
			if (jar.getManifest() == null) {
				return false;
			}

			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				// Skip directories.
				if (je.isDirectory()) {
					continue;
				}
				entriesVec.addElement(je);
				InputStream is = jar.getInputStream(je);
				// Read in each jar entry. A security exception will
				// be thrown if a signature/digest check fails.
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// Don't care
				}
				is.close();
			}

			Enumeration<JarEntry> e = entriesVec.elements();

			while (e.hasMoreElements()) {
				JarEntry je = e.nextElement();
				
				Certificate[] certs = je.getCertificates();
				if (certs == null || certs.length == 0) {
					if (!je.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {
					boolean ok = false;

					for (int i = 0; (getCertificateChain(certs, i)) != null; i += getCertificateChain(certs, i).length) {
						if (getCertificateChain(certs, i)[0].equals(trustedCert)){
							ok = true;
							break;
						}
					}
					if (!ok){
						return false;
					}
				}
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Returns an array of X509Certificate objects containing the cert chain
	 * starting from position <code>index</code> in <code>certs</code>.
	 *
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certs, int index) {
		if (index> certs.length - 1) {
			return null;
		}
		// First, count how long the chain is starting from index.
		int i;
		for (i = index; i < certs.length - 1; i++) {
			if (!((((X509Certificate) certs[i + 1]).getSubjectDN()).equals((((X509Certificate) certs[i]).getIssuerDN())))) {
				break;
			}
		}

		int certChainSize = (i - index) + 1;
		// Now create a chain.
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++){
			ret[j] = (X509Certificate) certs[index + j];
		}
		return ret;
	}
	
	private X509Certificate loadCertificate() {
		try (InputStream certInput = new ByteArrayInputStream(pemCertificate.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate trustedCert = (X509Certificate) cf.generateCertificate(certInput);
			
			try {
	            trustedCert.checkValidity();
	        } catch (CertificateExpiredException e) {
	        	// Abgelaufene Zertifikate werden akzeptiert
	        } catch (CertificateNotYetValidException e) {
	            throw new SecurityException(e);
	        }

			return trustedCert;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile openJarFile() {
		try {
			URL url = JarIntegrityChecker2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}
			JarURLConnection jarConn = (JarURLConnection) url.openConnection();
			jarConn.setUseCaches(false);
			return jarConn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
