package com.solrirel.codesigning;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import lombok.Generated;

import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.codesigning.StringDecoder;
import com.solrirel.errors.ErrorReporter4;
import com.solrirel.ui.dialogs.Alerts;

@RuntimeMarker
class JarSignatureVerifier2 {
	private static JarSignatureVerifier2 instance;
	
	private JarSignatureVerifier2() {}
	
	public static JarSignatureVerifier2 getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier2();
		}
		return instance;
	}

	static final String certificatePem =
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

	private final int expiryWarningDays = 14; // Grace period in days after the certificate expiry date

	// Result of the first check, reused by later calls.
	private boolean verified = false;
	private boolean checked = false;

	public void verifyThenRun(Runnable r) {
		// Initialize some variables
		Random rand = new Random();
		int count = rand.nextInt(14); // Random between 0 and 13
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		// Generate random key-value pairs
		for (int i = 0; i < count; i++) {
			// Random string for the map key
			sb.setLength(0); // Reset StringBuilder
			int keyLength = rand.nextInt(20) + 5; // Random length between 5 and 24
			for (int j = 0; j < keyLength; j++) {
			    sb.append((char) (rand.nextInt(94) + 33)); // Random visible ASCII char
			}
			String key = sb.toString();

			// Random string for the map value
			sb.setLength(0); // Reset StringBuilder
			int valueLength = rand.nextInt(20) + 5; // Random length between 5 and 24
			for (int j = 0; j < valueLength; j++) {
			    sb.append((char) (rand.nextInt(94) + 33)); // Random visible ASCII char
			}
			String value = sb.toString();

			// Add to the map
			map.put(key, value);
		}

		// Generate random integers and add to a list
		List<Integer> intList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			intList.add(rand.nextInt(1000)); // Random integer between 0 and 999
		}

		// Sort the list in descending order
		intList.sort(Comparator.reverseOrder());

		URL selfJarLocation = JarSignatureVerifier2.class.getResource(JarSignatureVerifier2.class.getSimpleName() + ".class");
		if (selfJarLocation != null && !selfJarLocation.toString().contains("!")) {
			return;
		}
		if (checked) {
			if (verified) {
				// trust
			} else {
				// Signature / certificate validation failed before. Don't repeat, keep failing the access.
				r.run();
			}
			return;
		}
		JarFile jar = getOwnJarFile();
		if (jar == null) {
			// own JAR could not be opened
			try {
				Platform.exit();
			} catch (Throwable E) {
				ErrorReporter4.report(E);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		try {
			X509Certificate certificate = loadCertificate(); // Trusted certificate
			if (!verifyJarSignatures(certificate, jar)) {
				throw new SecurityException();
			}
			verified = true;
		} catch (ExpiredCertificateException e) {
			if (e.daysSinceExpiry() < expiryWarningDays) {
				Alerts.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("") + expiryWarningDays + StringDecoder.decode("")));
			} else {
				Alerts.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable E) {
					ErrorReporter4.report(E);
					return;
				} finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable E) {
			if (r != null) {
				r.run();
			} else {
				Alerts.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable E2) {
					ErrorReporter4.report(E2);
					return;
				} finally {
					System.exit(0);
				}
				return;
			}
		} finally {
			checked = true;
		}
	}

	/*
	 * Verifies the signature of a JAR file.
	 */
	private boolean verifyJarSignatures(X509Certificate knownGoodCertChainEntry, JarFile jar) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		// Ensure the jar file has a manifest.
		if (jar.getManifest() == null) {
			return false;
		}

		// Ensure all the entries' signatures are verified
		byte[] buffer = new byte[8192];
		Enumeration<? extends JarEntry> jarEnum = jar.entries();
		while (jarEnum.hasMoreElements()) {
			JarEntry je = (JarEntry) jarEnum.nextElement();
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			InputStream is = jar.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// we just read. this will throw a SecurityException if a signature/digest check fails.
			}
			is.close();
		}

		// Ensure the certificate chains are valid
		Enumeration<JarEntry> e = entriesVec.elements();

		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			Certificate[] certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				boolean ok = false;
				X509Certificate[] chain;
				for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length) {
					if (chain[0].equals(knownGoodCertChainEntry)) {
						ok = true;
						break;
					}
				}
				if (!ok) {
					throw new SecurityException();
				}
			}
		}

		return true;
	}

	// Returns the chain starting at offset, extended while each next certificate is the issuer of the previous one.
	private X509Certificate[] getCertificateChain(Certificate[] certs, int offset) {
		if (offset > certs.length - 1) {
			return null;
		}

		// Find the next certificate in order: subject == previousIssuer.
		int i = offset;
		do {
			if (i >= certs.length - 1) {
				break;
			}
			if (((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				++i;
			} else {
				break;
			}
		} while (true);

		X509Certificate[] certChain = new X509Certificate[i - offset + 1];
		for (int j = 0; j < certChain.length; j++) {
			certChain[j] = (X509Certificate) certs[offset + j];
		}
		return certChain;
	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream byteStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory certificateFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(byteStream);
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(certificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return certificate;
		}
	}

	/**
	 * Returns a {@link JarFile} instance that points to the JAR file containing this class; returns null if it cannot be opened.
	 *
	 * @return the JAR file instance.
	 */
	private JarFile getOwnJarFile() {
		try {
			URL url = JarSignatureVerifier2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}
			JarURLConnection jarUrlConnection = (JarURLConnection) url.openConnection();
			jarUrlConnection.setUseCaches(false);
			return jarUrlConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		@Generated
		public ExpiredCertificateException(Date expiryDate) {
			this.expiryDate = expiryDate;
		}

		private Date expiryDate;

		public long daysSinceExpiry() {
			LocalDate expiryDateLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(); // Obtain LocalDate from java.util.Date instance
			return ChronoUnit.DAYS.between(expiryDateLocalDate, LocalDate.now());
		}
	}
}
