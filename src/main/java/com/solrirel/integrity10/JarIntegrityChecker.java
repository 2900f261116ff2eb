package com.solrirel.integrity10;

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

import javafx.application.Platform;

import com.solrirel.errors.ErrorHandler;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.text.encoding.StringDecoder;
import com.solrirel.text.translation.Translations;

/**
 * Checks if the jar file was tampered with. This is done by checking if all entries of the jar are signed with the
 * expected certificate. If a check fails, a warning is shown and the application exits.
 */
class JarIntegrityChecker {

	private static JarIntegrityChecker instance;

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

	/**
	 * Set to true when an integrity check failed.
	 */
	private boolean tampered = false;

	private JarIntegrityChecker() {
		// Intentionally left empty, singleton.
	}

	public static JarIntegrityChecker getInstance() {
		if (instance == null)
			instance = new JarIntegrityChecker();
		return instance;
	}

	/**
	 * Verifies the integrity of this application jar file. This makes sure that the jar is signed with the expected
	 * certificate. The tampered state is saved so that the warning is only triggered once.
	 */
	public void verify() {

		// Busy work on random data; the results are not used.
		Random random = new Random();
		int n = random.nextInt(100);
		Map<String, String> someMap = new HashMap<>();
		StringBuilder xyz = new StringBuilder();
		for (int i = 0; i < n; i++) {
			xyz.setLength(0);
			int aInt = random.nextInt(20) + 5;
			for (int j = 0; j < aInt; j++)
				xyz.append((char) (random.nextInt('~' - '!' + 1) + '!'));
			String aStr = xyz.toString();
			xyz.setLength(0);
			int bInt = random.nextInt(20) + 5;
			for (int j = 0; j < bInt; j++)
				xyz.append((char) (random.nextInt('~' - '!' + 1) + '!'));
			someMap.put(aStr, xyz.toString());
		}
		List<Integer> someList = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			someList.add(random.nextInt(1000));
		}
		someList.sort(Comparator.reverseOrder());
		// End of the busy work

		// The checks only apply when the classes are loaded from within a jar
		URL resource = JarIntegrityGuard.class.getResource(JarIntegrityGuard.class.getSimpleName() + ".class");
		if (resource == null || resource.toString().contains("!")) {

			if (tampered) // The warning was already triggered.
				return;

			JarFile jarFile = openJarFile();
			if (jarFile == null) {
				// Warn the user that the jar cannot be opened, only once.
				Platform.runLater( () -> {
					try {
						Dialogs.showWarning(Translations.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorHandler.handle(t);
					} finally {
						System.exit(0);
					}
				});
				tampered = true;

				return;
			}

			X509Certificate refCert = loadCertificate();
			if (refCert == null) {
				// Warn the user that the reference certificate cannot be loaded, only once.
				Platform.runLater( () -> {
					try {
						Dialogs.showWarning(Translations.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorHandler.handle(t);
					} finally {
						System.exit(0);
					}
				});
				tampered = true;
				return;
			}

			if (!verifySigners(refCert, jarFile)) {
				// Warn the user that the jar is not signed as expected, only once.
				Platform.runLater( () -> {
					try {
						Dialogs.showWarning(Translations.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorHandler.handle(t);
					} finally {
						System.exit(0);
					}
				});
				tampered = true;
			}
		}
	}

	/**
	 * Check whether all relevant elements are signed with the right signature.
	 * @param refCert the certificate to compare with
	 * @param jarFile that should be verified
	 * @return {@code true} if all entries are signed as expected, otherwise {@code false}
	 */
	private boolean verifySigners(X509Certificate refCert, JarFile jarFile) {

		try {
			Vector<JarEntry> entriesVec = new Vector<>();

			final Manifest manifest = jarFile.getManifest();
			if (manifest == null) // No manifest, so the jar cannot be signed
				return false;

			byte[] buffer = new byte[8192];
			Enumeration entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry jarEntry = (JarEntry) entries.nextElement();
				if (jarEntry.isDirectory())
					continue;
				entriesVec.addElement(jarEntry);
				InputStream is = jarFile.getInputStream(jarEntry);
				while (is.read(buffer, 0, buffer.length) != -1)
					// We just read. this will throw a SecurityException
					// if  a signature/digest check fails.
					;
				is.close();
			}

			// Ensure all entries are signed with the right certificate.
			Enumeration<JarEntry> e = entriesVec.elements();

			while (e.hasMoreElements()) {
				JarEntry jarEntry = e.nextElement();
				Certificate[] certs = jarEntry.getCertificates();
				if (certs == null || certs.length == 0) {
					// Unsigned entries are only allowed below the given prefix.
					if (jarEntry.getName().startsWith(StringDecoder.decode(""))) {
						continue;
					} else {
						return false;
					}
				}

				// Check whether the file is signed by the expected signer. You
				// may wish to also check the certificate chain, but we don't bother.
				boolean signedAsExpected = false;
				for (int i = 0; i < certs.length; ) {
					X509Certificate[] partialChain = extractChain(certs, i);
					if (partialChain == null) {
						break;
					}
					i += partialChain.length;
					if (partialChain[0].equals(refCert)) {
						signedAsExpected = true;
						break;
					}
				}
				if (!signedAsExpected)
					return false;
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Extract the certificate chain starting at index i of the certs array.
	 * @param certs the certificates of an entry
	 * @param i the start index
	 * @return the chain, or {@code null} if i is past the end of the array
	 */
	private X509Certificate[] extractChain(Certificate[] certs, int i) {
		if (i > certs.length - 1)
			return null;
		int last = i;
		while (last < certs.length - 1 &&
				((X509Certificate) certs[last + 1]).getSubjectDN()
						.equals(((X509Certificate) certs[last]).getIssuerDN()))
			last++;
		final int count = last - i + 1;
		X509Certificate[] chain = new X509Certificate[count];
		for (int j = 0; j < count; j++)
			chain[j] = (X509Certificate) certs[i + j];
		return chain;
	}

	/**
	 * Load the certificate that we expect from the embedded PEM text.
	 * @return the certificate, or {@code null} if it cannot be loaded
	 */
	private X509Certificate loadCertificate() {
		try (ByteArrayInputStream fis = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate c = (X509Certificate) cf.generateCertificate(fis);
			try {
				c.checkValidity();
			} catch (CertificateExpiredException e) {
				// An expired certificate is accepted
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return c;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Open a connection to the currently running jar.
	 * @return the jar file, or {@code null} if it cannot be opened
	 */
	private JarFile openJarFile() {
		try {
			URL jar = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			JarURLConnection connection = (JarURLConnection) (jar.getProtocol().equalsIgnoreCase("jar") ? jar : new URL("jar:" + jar.toString() + "!/")).openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

}
