package com.solrirel.api.report;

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

import lombok.AllArgsConstructor;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing.DialogHost;

/**
 * This class verifies the certificate against the license JAR
 */
@RuntimeMarker
class LicenseVerifier {
	/**
	 * The single instance of the LicenseVerifier class.
	 */
	private static LicenseVerifier instance;

	/**
	 * The number of days after the certificate expiry during which only a warning is shown.
	 */
	private final int graceDays = 14;

	/**
	 * The certificate used to verify the license JAR.
	 */
	static final String pemCertificate = "-----BEGIN CERTIFICATE-----\n"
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
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
			+ "-----END CERTIFICATE-----\n";

	/**
	 * True if the verifier has already been run.
	 */
	private boolean checked = false;

	/**
	 * True if the license has been successfully verified.
	 */
	private boolean verified = false;

	/**
	 * Private constructor of the LicenseVerifier class.
	 */
	private LicenseVerifier() {
	}

	/**
	 * Return the single instance of the LicenseVerifier class.
	 * 
	 * @return the single instance of the LicenseVerifier class
	 */
	public static LicenseVerifier getInstance() {
		if (instance == null)
			instance = new LicenseVerifier();
		return instance;
	}

	public void runVerified(Runnable runnable) {
		// start noise
		Random rand = new Random();
		int noiseCount = rand.nextInt(14);

		// hashmap, string builder
		Map<String, String> hashmap = new HashMap<>();
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < noiseCount; i++) {
			// generate key
			stringBuilder.setLength(0);
			for (int j = 0, len2 = rand.nextInt(20) + 5; j < len2; j++)
				stringBuilder.append((char) (rand.nextInt(94) + 33));
			String key = stringBuilder.toString();

			// generate value
			stringBuilder.setLength(0);
			for (int j = 0, len2 = rand.nextInt(20) + 5; j < len2; j++)
				stringBuilder.append((char) (rand.nextInt(94) + 33));
			String value = stringBuilder.toString();

			// put key-value pair into hashmap
			hashmap.put(key, value);
		}

		// sorted list
		List<Integer> arrayList = new ArrayList<>();
		for (int i = 0; i < noiseCount; i++)
			arrayList.add(rand.nextInt(1000));
		arrayList.sort(Comparator.reverseOrder());

		URL clsUrl = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		if (clsUrl != null && !clsUrl.toString().contains("!")) {
			return;
		}

		if (!checked) {
			JarFile jarFile = getJarFile();
			if (jarFile != null) {
				try {
					X509Certificate certificate = loadCertificate();
					verifyJarSignatures(certificate, jarFile);
					verified = true;
				} catch (CertExpiryException e) {
					if (e.getDaysSinceExpiry() < graceDays)
						DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
								"")
										+ graceDays + StringDecoder.decode("")));
					else {
						DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
								"")));
						try {
							Platform.exit();
						} catch (Throwable exc) {
							ErrorReporter.report(exc);
						} finally {
							System.exit(0);
						}
					}
				} catch (Throwable exc) {
					if (runnable != null)
						runnable.run();
					else {
						DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
								"")));
						try {
							Platform.exit();
						} catch (Throwable exitExc) {
							ErrorReporter.report(exitExc);
						} finally {
							System.exit(0);
						}
					}
				} finally {
					checked = true;
				}
			} else {
				try {
					Platform.exit();
				} catch (Throwable exc) {
					ErrorReporter.report(exc);
				} finally {
					System.exit(0);
				}
				verified = false;
			}
		} else if (!verified) {
			runnable.run();
		}
	}

	/**
	 * Verify the signatures in the jar file with the certificate.
	 * 
	 * @param certificate
	 *            The certificate to verify the signatures against
	 * @param jarFile
	 *            The jar file containing the signatures to verify
	 * @return True if the verification was successful
	 * @throws IOException
	 *             If an error occurred
	 */
	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) throws IOException {
		Enumeration<?> e;
		Vector<JarEntry> jarEntries = new Vector<>(); // to hold the jar entries
		byte[] buffer = new byte[8192];
		InputStream verifystream;
		int n;

		// Ensure the jar file is signed.
		Manifest man = jarFile.getManifest();

		if (man == null)
			return false;

		// Ensure all the entries' signatures verify correctly.
		// Keep a list of all entries for second pass.
		JarEntry je;
		for (e = jarFile.entries(); e.hasMoreElements();) {
			je = (JarEntry) e.nextElement();

			// Skip directories.
			if (je.isDirectory())
				continue;
			jarEntries.addElement(je);

			// Read in each jar entry. A security exception will be thrown if a
			// signature/digest check fails.
			verifystream = jarFile.getInputStream(je);
			while ((n = verifystream.read(buffer, 0, buffer.length)) != -1) {
			}
			verifystream.close();
		}

		// Get the list of signer certificates
		Enumeration<?> entriesvec = jarEntries.elements();

		while (entriesvec.hasMoreElements()) {
			JarEntry entre = (JarEntry) entriesvec.nextElement();

			// Unsigned entries are only allowed under one prefix
			java.security.cert.Certificate[] certs = entre.getCertificates();

			if ((certs == null) || (certs.length == 0)) {
				if (!entre.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();
			} else {
				// Look for a chain whose first certificate is the expected one.
				boolean signedAsExpected = false;
				X509Certificate[] certChain;

				for (int i = 0; (certChain = getCertificateChain(certs, i)) != null; i += certChain.length) {
					if (certChain[0].equals(certificate)) {
						signedAsExpected = true;
						break;
					}
				}

				// The entry is signed by a different certificate.
				if (!signedAsExpected)
					throw new SecurityException();
			}
		}
		return true;
	}

	/**
	 * Returns the first certificate chain from the array of certificates, starting at the
	 * given index
	 * 
	 * @param certs
	 *            The array of certificates to return a chain from
	 * @param index
	 *            The index to start at
	 * @return The first certificate chain starting at the given index
	 */
	private X509Certificate[] getCertificateChain(java.security.cert.Certificate[] certs, int index) {
		if (index > certs.length - 1)
			return null;

		// Count the number of certs in this chain
		int i = index;
		int keysize = 1;

		while ((i < certs.length - 1) && ((X509Certificate) certs[i + 1]).getSubjectDN()
				.equals(((X509Certificate) certs[i]).getIssuerDN())) {
			keysize++;
			i++;
		}

		// Construct and return the found chain
		X509Certificate[] ret = new X509Certificate[keysize];

		for (int j = 0; j < keysize; j++)
			ret[j] = (X509Certificate) certs[index + j];
		return ret;
	}

	/**
	 * Load the X509 certificate of this project. A CertExpiryException will be thrown
	 * if the certificate has expired.
	 * 
	 * @return The X509 certificate of this project
	 * @throws CertExpiryException
	 *             The certificate is no longer valid
	 * @throws IOException
	 *             An error occurred loading the certificate
	 * @throws CertificateException
	 *             An error occurred loading the certificate
	 */
	private X509Certificate loadCertificate() throws CertExpiryException, IOException, CertificateException {
		try (InputStream inputStream = new ByteArrayInputStream(pemCertificate.getBytes())) {
			X509Certificate certificate = (X509Certificate) CertificateFactory
					.getInstance(StringDecoder.decode(""))
					.generateCertificate(inputStream);

			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new CertExpiryException(certificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return certificate;
		}
	}

	/**
	 * Return the jar file where this function is called from.
	 * 
	 * @return The jar file where this function is called from
	 */
	private JarFile getJarFile() {
		try {
			URL url = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			JarURLConnection jarConnection = (JarURLConnection) (url.getProtocol().equalsIgnoreCase("jar") ? url
					: new URL("jar:" + url.toString() + "!/")).openConnection();

			jarConnection.setUseCaches(false);
			return jarConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	/**
	 * This exception is thrown if a certificate is out of its validity period.
	 */
	@AllArgsConstructor
	private static class CertExpiryException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * The date when the certificate expired.
		 */
		private Date expiryDate;

		/**
		 * Returns the number of days since the certificate expired.
		 * 
		 * @return the number of days since the certificate expired
		 */
		public long getDaysSinceExpiry() {
			LocalDate certExpiryDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(certExpiryDate, LocalDate.now());
		}
	}
}
