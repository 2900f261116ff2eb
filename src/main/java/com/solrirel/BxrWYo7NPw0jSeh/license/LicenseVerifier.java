package com.solrirel.BxrWYo7NPw0jSeh.license;

import static com.solrirel.common.util.EncodedStrings.E;
import static com.solrirel.licensing2.Dialogs.showWarning;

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

import lombok.AllArgsConstructor;

import com.solrirel.common.annotation.Protected;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;

@Protected
class LicenseVerifier {

	private static LicenseVerifier instance;

	private final int expiryThresholdDays = 14;

	static final String certificatePem = "-----BEGIN" + " CERTIFICATE-----\n"
			+ "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" +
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
			"-----" + "END CERTIFICATE-----\n";

	private boolean checked = false;

	private boolean passed = false;

	private LicenseVerifier() {

	}

	public static LicenseVerifier getInstance() {
		if (instance == null)
			instance = new LicenseVerifier();
		return instance;
	}

	/**
	 * Verifies the signature of the own jar file; exits the application if it fails.
	 * @param onInvalid run instead of exiting when the verification failed
	 */
	public void verify(Runnable onInvalid) {
		Random random = new Random();

		// Junk code: the generated values are never used.
		int n = random.nextInt(14);

		// Generate a map with random keys and values.
		Map<String, String> map = new HashMap<>();
		StringBuilder dynamicString = new StringBuilder();

		for (int i = 0; i < n; i++) {
			dynamicString.setLength(0); // Reusing StringBuilder.

			int a = random.nextInt(20) + 5; // Random key length between 5 and 24.
			for (int j = 0; j < a; j++) {
				// Generate printable ASCII characters (from 0x21 to 0x7E).
				dynamicString.append((char) (random.nextInt(94) + 33)); // Printable range (33 to 126).
			}
			String key = dynamicString.toString();
			dynamicString.setLength(0);

			int b = random.nextInt(20) + 5; // Random value length between 5 and 24.
			for (int j = 0; j < b; j++) {
				dynamicString.append((char) (random.nextInt(94) + 33));
			}
			String value = dynamicString.toString();

			// Storing random key-value pairs in a map.
			map.put(key, value);
		}

		// Generate a list of random numbers.
		List<Integer> numberList = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// Generate random number and add to list.
			int randomNum = random.nextInt(1000); // Random number between 0 and 999.
			numberList.add(randomNum);
		}

		// Sort list in reverse order.
		numberList.sort(Comparator.reverseOrder());

		URL classResource = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName()+".class");
		if(classResource!=null && !classResource.toString().contains("!"))
		{
			// not running from a jar
			return;
		}		
		
		if (checked) {
			if (!passed) {
				onInvalid.run();
			}
			
			return;
		}

		JarFile jarFile = openOwnJarFile();
		if (jarFile == null) {
			// the own jar file could not be opened; exit immediately
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			passed = false;
			return;
		}
		try {
			X509Certificate readableCertificate = loadCertificate();

			if (!verifyJarSignatures(readableCertificate, jarFile)) {
				throw new SecurityException();
			}

			passed = true;
		} catch (ExpiredCertificateException ex) {
			if ((ex.getDaysExpired()) < expiryThresholdDays) {
				showWarning(Translation.UNTRANSLATED(E("")+expiryThresholdDays+E("")));
				return;
			} else {
				showWarning(Translation.UNTRANSLATED(
						E("")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable ex) {
			if (onInvalid != null) {
				onInvalid.run();
				return;
			}
			showWarning(Translation.UNTRANSLATED(
					E("")));
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
		} finally {
			checked = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate readableCertificate, JarFile jarFile)
			throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		if (jarFile.getManifest() == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = (JarEntry) entries.nextElement();
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			// read the entry fully so that its certificates become available
			InputStream is = jarFile.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {

			JarEntry je = (JarEntry) e.nextElement();
			Certificate[] certs = je.getCertificates();
			if (certs == null || certs.length == 0) {

				if (je.getName().startsWith(E("")))
					continue;
				throw new SecurityException();
			}
			boolean passed = false;
			X509Certificate[] certChain;
			for (int offset = 0; (certChain = getCertificateChain(certs, offset)) != null; offset += certChain.length) {
				if (certChain[0].equals(readableCertificate)) {
					passed = true;
					break;
				}
			}
			if (!passed) {
				throw new SecurityException();
			}
		}
		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] r, int offset) {
		int i;
		if (offset > r.length - 1)
			return null;
		for (i = offset; i < r.length - 1; i++) {
			if (!((X509Certificate) r[i + 1]).getSubjectDN().equals(((X509Certificate) r[i]).getIssuerDN())) {
				break;
			}
		}

		X509Certificate[] s = new X509Certificate[i - offset + 1];
		for (int j = 0; j < s.length; j++) {
			s[j] = (X509Certificate) r[offset + j];
		}
		return s;
	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate readableCertificate;
		try (ByteArrayInputStream inStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			readableCertificate = (X509Certificate) CertificateFactory.getInstance(E("")).generateCertificate(inStream);
			try {
				readableCertificate.checkValidity();
			} catch (CertificateExpiredException ex) {
				throw new ExpiredCertificateException(readableCertificate.getNotAfter());
			} catch (CertificateNotYetValidException ex) {
				throw new SecurityException(ex);
			}
		}
		return readableCertificate;
	}

	private JarFile openOwnJarFile() {
		try {
			URL location = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation()
					.toURI().toURL();

			URL url = location.getProtocol().equalsIgnoreCase("jar")?location:new URL("jar:"+location.toString()+"!/");
			JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
			jarConnection.setUseCaches(false);
			JarFile jarFile = jarConnection.getJarFile();

			return jarFile;

		} catch (java.net.URISyntaxException | java.io.IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long getDaysExpired() {
			LocalDate expiryDate2 = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate currentDate = LocalDate.now();
			long daysExpired = ChronoUnit.DAYS.between(expiryDate2, currentDate);

			return daysExpired;
		}
	}
}
