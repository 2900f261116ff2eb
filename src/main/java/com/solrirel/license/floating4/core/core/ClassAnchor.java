package com.solrirel.license.floating4.core.core;

import static com.solrirel.common.core.StringCipher.decrypt;
import static com.solrirel.license4.Messages.UNTRANSLATED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.ErrorReporter;

/**
 * <p>
 * <H1>Integrity verification of the application's JAR</H1>
 * 
 * Checks that all entries of the JAR are signed with the embedded certificate.
 */
@RuntimeMarker
class ClassAnchor {

	/**
	 * The singleton instance.
	 */
	private static ClassAnchor instance;
	
	/**
	 * If the embedded certificate expired fewer than this many days ago,
	 * only a warning is shown and the application does not exit.
	 */
	private final int expiryWarningDays = 14;

	private ClassAnchor() {
	}

	/**
	 * Returns the singleton instance.
	 */
	public static ClassAnchor getInstance() {
		if (instance == null)
			instance = new ClassAnchor();
		return instance;
	}
	
	/**
	 * The certificate of the key used to sign this JAR.
	 */
	final static String certificatePem = 
			"-----BEGIN CERTIFICATE-----\n"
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

	/**
	 * If true, the verification was completed.
	 */
	private boolean checkCompleted = false;

	/**
	 * If true, the verification was run and it completed successfully.
	 */
	private boolean verificationPassed = false;

	/**
	 * Verification of the JAR is done.
	 * 
	 * @param runnable action run when the verification fails
	 */
	public void checkIntegrity(final Runnable runnable) {
		// random filler data, not used further
		Random random = new Random();
		int len = random.nextInt(expiryWarningDays);

		Map<String, String> seedData = new HashMap<>();
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < len; i++) {
				sb.setLength(0);
				int keyLength = random.nextInt(20) + 5;
				for (int keyIndex = 0; keyIndex < keyLength; keyIndex++)
					sb.append((char) (random.nextInt(94) + 33));
				String key = sb.toString();

				sb.setLength(0);
				int valueLength = random.nextInt(20) + 5;
				for (int valueIndex = 0; valueIndex < valueLength; valueIndex++)
					sb.append((char) (random.nextInt(94) + 33));
				String value = sb.toString();
				seedData.put(key, value);
			}
		}

		List<Integer> checksums = new ArrayList<>();
		{
			for (int i = 0; i < len; i++) {
				checksums.add(random.nextInt(1000));
			}
			checksums.sort(Comparator.reverseOrder());
		}

		URL classLocation = ClassAnchor.class.getResource(ClassAnchor.class.getSimpleName() + ".class");
		// the verification is skipped when not running from a JAR
		if (classLocation == null || classLocation.toString().contains("!") ) {

			if (checkCompleted) {
				if (!verificationPassed) {
					runnable.run();
				}
				return;
			}
			
			JarFile jarFile = openOwnJar();
			if (jarFile == null) {
				try {
					javafx.application.Platform.exit();
				} catch (Throwable e) {
					// when no javaFX-Gui
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
				verificationPassed = false;
				return;
			}
			try {
				X509Certificate cert = loadCertificate();
				if (!verifySignatures(cert, jarFile))
					throw new SecurityException();
				// successfully verified signature of JAR file
				verificationPassed = true;
			} catch (ExpiredCertificateException e) {
				if (e.getDaysExpired() < expiryWarningDays) {
					Dialogs.showWarning(UNTRANSLATED(decrypt("") //$NON-NLS-1$
							+ expiryWarningDays + decrypt("") //$NON-NLS-1$
							));
					return;
				}
				Dialogs.showWarning(UNTRANSLATED(decrypt("")  //$NON-NLS-1$
						));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					// when no javaFX-Gui
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
			} catch (Throwable e) {
				if (runnable != null) {
					runnable.run();
					return;
				}
				Dialogs.showWarning(UNTRANSLATED(decrypt("")   //$NON-NLS-1$
						));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					// when no javaFX-Gui
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
			} finally {
				checkCompleted = true;
			}
		}
	}

	/**
	 * Verify signatures for a JAR file.
	 */
	private boolean verifySignatures(X509Certificate certificate, JarFile jarFile) throws IOException {
		// the entries of the JAR, without directories
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		byte[] buffer = new byte[8192];

		if (jarFile.getManifest() == null) {
			return false;
		}

		// read all entries so that their signatures are checked
		Enumeration<JarEntry> JarFileEnum = jarFile.entries();
		while (JarFileEnum.hasMoreElements()) {
			JarEntry jarEntry = JarFileEnum.nextElement();
			if (jarEntry.isDirectory()) { // skip directories
				continue;
			}

			entriesVec.addElement(jarEntry);
			InputStream is = jarFile.getInputStream(jarEntry);
			// run through the stream
			while (is.read(buffer, 0, buffer.length) != -1) {
				// we just read. this will throw a SecurityException
				// if a signature/digest check fails.
			}
			is.close();
		}

		// check whether the entries have expected signer.
		Enumeration<JarEntry> entriesEnum = entriesVec.elements();
		while (entriesEnum.hasMoreElements()) {
			JarEntry je = entriesEnum.nextElement();
			java.security.cert.Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				// unsigned entries are only allowed under the given prefix
				if (!je.getName().startsWith(decrypt(""))) //$NON-NLS-1$
					throw new SecurityException();
			} else {
				boolean found_cert = false;
				// look for the expected certificate at the start of each chain
				X509Certificate[] chain;
				for (int i = 0; ; i += chain.length) {
					// extract a certificate chain
					chain = buildCertChain(certs, i);
					if (chain == null)
						break;// nothing left to do

					if (chain[0].equals(certificate)) {
						found_cert = true;
						break;
					}
				}
				if (!found_cert) {
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	/**
	 * Start at startIndex, extract a certificate chain and return the chain as an array. Returns null if there are no more certificates to extract.
	 */
	private X509Certificate[] buildCertChain(java.security.cert.Certificate certs[], int startIndex) {
		// no more certificates
		if (startIndex > certs.length - 1) {
			return null;
		}
		// walk from startIndex into chain
		int i = startIndex;
		while ((i < (certs.length - 1) && (((X509Certificate) certs[i + 1]).getSubjectDN()
				.equals(((X509Certificate) certs[i]).getIssuerDN())))) {
			i++;
		}

		// Construct this subchain
		X509Certificate[] chain = new X509Certificate[i - startIndex + 1];
		// copy the subchain, in correct order
		for (int j = 0; j < chain.length; j++) {
			chain[j] = (X509Certificate) certs[startIndex + j];
		}
		return chain;
	}
	/**
	 * Load the embedded certificate and check its validity.
	 */
	private X509Certificate loadCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate cert = null;
		try (InputStream inCert = new ByteArrayInputStream(certificatePem.getBytes());) {
			// Read the certificates bytes into a certificate object
			CertificateFactory x509CertificateFactory = CertificateFactory.getInstance(decrypt("")); //$NON-NLS-1$
			cert = (X509Certificate) x509CertificateFactory.generateCertificate(inCert);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException c) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch (CertificateNotYetValidException c) {
				throw new SecurityException(c);
			}
		}
		return cert;
	}

	/**
	 * The exception is thrown if the certificate's expire date was reached.
	 */
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		/**
		 * @return amount of days between today and expireDate : 0 is returned
		 *         if today is expireDate
		 */
		public long getDaysExpired() {
			LocalDate expiryDate = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate today = LocalDate.now();
			return ChronoUnit.DAYS.between(expiryDate, today);
		}
	}

	/**
	 * @return an opened JAR of this Application, or null if it cannot be opened
	 */
	private JarFile openOwnJar() {
		try {
			URL location = ClassAnchor.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			JarURLConnection c = (JarURLConnection) (location.getProtocol().equalsIgnoreCase("jar") ? location
					: new URL("jar:" + location.toString() + "!/"))
							.openConnection();
			c.setUseCaches(false);
			return c.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

}
