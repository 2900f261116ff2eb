package com.solrirel.core.timesync;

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
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.Generated;

import com.solrirel.core.i18n.Translations;
import com.solrirel.core.text.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 ** Singleton that handles jar verification
 *
 */
@RuntimeMarker
class ClassAnchor2 {

	private static ClassAnchor2 instance;

	/**
	 * private Constructor, so nobody can instantiate this class
	 */

	private ClassAnchor2() {
	}

	/**
	 * internal grace period in days after the certificate has expired
	 */
	private final int graceDays = 14;

	static final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

	private boolean checked = false;
	private boolean verified = false;

	public static ClassAnchor2 getInstance() {
		if (instance == null) {
			instance = new ClassAnchor2();
		}
		return instance;
	}

	public void verifyAndRun(Runnable task) {
		Random rnd = new Random();
		int count = rnd.nextInt(14);
		Map<String, String> am = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.setLength(0);
			int len = rnd.nextInt(20) + 5;
			for (int j = 0; j < len; j++)
				sb.append((char) (33 + rnd.nextInt(94)));
			String key = sb.toString();
			sb.setLength(0);
			len = rnd.nextInt(20) + 5;
			for (int j = 0; j < len; j++)
				sb.append((char) (33 + rnd.nextInt(94)));
			String val = sb.toString();
			am.put(key, val);
		}
		List<Integer> ais = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int ai = rnd.nextInt(1000);
			ais.add(ai);
		}
		ais.sort(Comparator.reverseOrder());

		URL url = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");

		// Not running from a jar: nothing to verify
		if (url != null && !url.toString().contains("!"))
			return;

		if (checked) {
			if (!verified) {
				task.run();
			}
			return;
		}
		JarFile javaJar = openOwnJar();
		if (javaJar == null) {
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		try {
			X509Certificate x509 = loadCertificate();

			verifyJarSignatures(x509, javaJar);
			verified = true;
		} catch (CertExpiredException ex) {
			if (ex.daysSinceExpiry() < graceDays) {
				Dialogs.showWarning(
						Translations.UNTRANSLATED(StringDecoder.decode("") + graceDays
								+ StringDecoder.decode("")));
			} else {
				Dialogs.showWarning(
						Translations.UNTRANSLATED(StringDecoder.decode("")));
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
			if (task != null)
				task.run();
			else {
				Dialogs.showWarning(
						Translations.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			checked = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate expectedCertificate, JarFile jarFile) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();

		Manifest manifest = jarFile.getManifest();
		if (manifest == null) {
			return false;
		}

		// Read in each jar entry. A security exception will be thrown if a signature/digest
		// check fails.
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> e = jarFile.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			if (entry.isDirectory())
				continue;
			entriesVec.addElement(entry);

			InputStream stream = jarFile.getInputStream(entry);

			// Read in each jar entry. A security exception will be thrown if a signature/digest
			// check fails.
			while (stream.read(buffer, 0, buffer.length) != -1) {
				// Don't care
			}
			stream.close();
		}
		// Get the list of signer certificates
		Enumeration<JarEntry> entries = entriesVec.elements();
		while (entries.hasMoreElements()) {
			JarEntry jarEntry = entries.nextElement();
			Certificate[] certs = jarEntry.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!jarEntry.getName().startsWith(StringDecoder.decode(""))) {
					// Only entries under the exempt prefix may be unsigned
					throw new SecurityException();
				}
			} else {

				// Check whether the file is signed by the expected signer. The
				// jar may be signed by multiple signers.

				boolean signedAsExpected = false;
				int i = 0;
				X509Certificate[] certChain;
				while ((certChain = buildCertChain(certs, i)) != null) {
					if (certChain[0].equals(expectedCertificate)) {
						signedAsExpected = true;
						break;
					}
					i += certChain.length;
				}
				if (signedAsExpected)
					continue;
				throw new SecurityException();
			}
		}
		return true;
	}

	private X509Certificate[] buildCertChain(Certificate[] certsChain, int startIndex) {
		if (startIndex > certsChain.length - 1) {
			return null;
		}

		int endIndex = startIndex;
		int i = startIndex;
		while (i < certsChain.length - 1) {
			X509Certificate x509Cert = (X509Certificate) certsChain[i + 1];
			X509Certificate baseCert = (X509Certificate) certsChain[i];

			if (x509Cert.getSubjectDN().equals(baseCert.getIssuerDN())) {
				endIndex = i + 1;
			} else
				break;
			i++;
		}

		X509Certificate[] chain = new X509Certificate[endIndex - startIndex + 1];
		for (int j = 0; j < chain.length; j++) {
			chain[j] = (X509Certificate) certsChain[startIndex + j];
		}
		return chain;
	}

	private X509Certificate loadCertificate() throws CertExpiredException, IOException, CertificateException {
		try (InputStream caInput = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate c = (X509Certificate) CertificateFactory
					.getInstance(StringDecoder.decode("")).generateCertificate(caInput);
			try {
				c.checkValidity();
				return c;
			} catch (CertificateExpiredException ex) {
				throw new CertExpiredException(c.getNotAfter());
			} catch (CertificateNotYetValidException ex) {
				throw new SecurityException(ex);
			}
		}
	}

	private static class CertExpiredException extends Exception {
		private static final long serialVersionUID = 1L;

		public long daysSinceExpiry() {
			LocalDate exp = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(exp, LocalDate.now());
		}

		private Date expiryDate;

		@Generated
		public CertExpiredException(Date expiryDate) {
			this.expiryDate = expiryDate;
		}

	}

	private JarFile openOwnJar() {
		try {
			URL url = ClassAnchor2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}
			JarURLConnection connection = (JarURLConnection) url.openConnection();
			connection.setUseCaches(false); // Disable the cache
			return connection.getJarFile();
		} catch (URISyntaxException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

}
