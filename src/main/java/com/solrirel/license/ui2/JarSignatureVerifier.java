package com.solrirel.license.ui2;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.ui2.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

@RuntimeMarker
class JarSignatureVerifier {

	private static JarSignatureVerifier instance;
	private final int maxRetries = 14;
	static final String certificatePem = //
			"-----BEGIN CERTIFICATE-----\n" + //
					"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + //
					"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + //
					"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + //
					"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + //
					"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + //
					"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + //
					"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + //
					"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + //
					"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + //
					"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + //
					"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + //
					"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + //
					"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + //
					"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + //
					"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + //
					"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + //
					"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + //
					"NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + //
					"-----END CERTIFICATE-----\n";
	private boolean checked = false;
	private boolean verified = false;

	private JarSignatureVerifier() {
	}

	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}

	public void verify(Runnable callback) {

		Random random = new Random();
		int count = random.nextInt(maxRetries);

		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < count; i++) {
			sb.setLength(0);
			int keyLength = random.nextInt(20) + 5;

			// Generate key
			for (int j = 0; j < keyLength; j++) {
				// Random char between 33 and 126
				char randomChar = (char) (random.nextInt(94) + 33);
				sb.append(randomChar);
			}
			String key = sb.toString();

			sb.setLength(0);
			int valueLength = random.nextInt(20) + 5;

			// Generate value
			for (int j = 0; j < valueLength; j++) {
				char randomChar = (char) (random.nextInt(94) + 33);
				sb.append(randomChar);
			}
			String value = sb.toString();

			// Add random entry
			map.put(key, value);
		}

		List<Integer> list = new ArrayList<>();

		for (int i = 0; i < count; i++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());

		final var jarURL = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class"); //$NON-NLS-1$
		if (jarURL != null && !jarURL.toString().contains("!")) { //$NON-NLS-1$
			return;
		}
		if (checked) {
			if (!verified) {
				callback.run();
			}
			return;
		}
		final var jarFile = openOwnJar();
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		try {
			if (!verifyJarSignatures(loadEmbeddedCertificate(), jarFile)) {
				throw new SecurityException();
			}
			verified = true;
		} catch (CertificateExpiredSignal e) {
			if (e.getDaysExpired() < maxRetries) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") //$NON-NLS-1$
						+ maxRetries
						+ StringDecoder.decode("") //$NON-NLS-1$
				));
			} else {
				// Alert
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") //$NON-NLS-1$
				));
				// Quit platform
				try {
					Platform.exit();
				} catch (Throwable g) {
					ErrorReporter.report(g);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			if (callback != null)
				callback.run();
			else {
				// Alert
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") //$NON-NLS-1$
				));
				// Quit platform
				try {
					Platform.exit();
				} catch (Throwable g) {
					ErrorReporter.report(g);
				} finally {
					System.exit(0);
				}
				return;
			}
		} finally {
			checked = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) throws IOException {
		// Ensure, that the JAR-file contains a manifest file.
		// It might be the case, that the JAR-file is not signed and thus contains no
		// manifest file.
		if (jarFile.getManifest() == null) {
			return false;
		}

		// Ensure, that all the entries' signatures are verified.
		var entriesVec = new Vector<JarEntry>();
		var buffer = new byte[8192];
		var entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			var je = entries.nextElement();

			// We ignore directories.
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			var is = jarFile.getInputStream(je);

			// Read in each jar entry. A security exception will be thrown if a signature/digest check fails.
			while (is.read(buffer, 0, buffer.length) != -1) {
				// Don't care
			}
			is.close();
		}
		var e = entriesVec.elements();
		while (e.hasMoreElements()) {
			var je = e.nextElement();
			var certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				if (je.getName().startsWith(StringDecoder.decode(""))) {
					continue;
				}
				throw new SecurityException();
			}
			var idx = 0;
			X509Certificate[] clts = null;
			var found = false;
			while ((clts = extractCertificateChain(certs, idx)) != null) {
				if (clts[0].equals(certificate)) {
					found = true;
					break;
				}
				idx += clts.length;
			}
			if (!found) {
				throw new SecurityException();
			}
		}
		return true;
	}

	private X509Certificate[] extractCertificateChain(Certificate[] even, int startIndex) {

		if (startIndex > even.length - 1) {
			return null;
		}

		int endIndex = startIndex;
		while (endIndex < even.length - 1 && ((X509Certificate) even[endIndex + 1]).getSubjectDN()
				.equals(((X509Certificate) even[endIndex]).getIssuerDN()))
			endIndex++;

		int size = endIndex - startIndex + 1;
		X509Certificate[] ret = new X509Certificate[size];
		for (int i = 0; i < size; i++) {
			ret[i] = (X509Certificate) even[startIndex + i];
		}
		return ret;
	}

	private X509Certificate loadEmbeddedCertificate() throws CertificateExpiredSignal, IOException, CertificateException {
		try (
				ByteArrayInputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			var cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			var x509Certificate = (X509Certificate) cf.generateCertificate(inputStream);
			try {
				x509Certificate.checkValidity();
				return x509Certificate;
			} catch (CertificateExpiredException ceee) {
				throw new CertificateExpiredSignal(x509Certificate.getNotAfter());
			} catch (CertificateNotYetValidException ceee) {
				throw new SecurityException(ceee);
			}
		}
	}

	private JarFile openOwnJar() {
		var thisClass = JarSignatureVerifier.class.getProtectionDomain();
		var filePath = thisClass.getCodeSource().getLocation();
		try {
			var codeSource = filePath.toURI().toURL();
			// A "jar" URL can be accessed directly
			var urlConnection = (JarURLConnection) (codeSource.getProtocol().equalsIgnoreCase("jar") ? codeSource //$NON-NLS-1$
					: new URL("jar:" //$NON-NLS-1$
							+ codeSource.toString() + "!/")) //$NON-NLS-1$
					.openConnection();
			urlConnection.setUseCaches(false);
			return urlConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	private static class CertificateExpiredSignal extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		@Generated
		public CertificateExpiredSignal(Date expiryDate) {
			this.expiryDate = expiryDate;
		}

		public long getDaysExpired() {
			LocalDate expiryDateDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate currentDate = LocalDate.now();
			return ChronoUnit.DAYS.between(expiryDateDate, currentDate);
		}
	}
}
