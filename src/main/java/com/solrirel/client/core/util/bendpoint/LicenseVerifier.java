package com.solrirel.client.core.util.bendpoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 *
 * jar verification bendpoint, to check whether the jarsigner info of the running
 * jar matches the embedded certificate <br/>
 *
 */

@RuntimeMarker
class LicenseVerifier {

	private static LicenseVerifier instance;

	private final int expiryThresholdDays = 14;

	public static LicenseVerifier getInstance() {
		if (instance == null) {
			instance = new LicenseVerifier();
		}
		return instance;
	}

	private LicenseVerifier() {
	}

	static final String CERTIFICATE_PEM = "-----BEGIN CERTIFICATE-----\n" + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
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
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

	private boolean completed = false;
	private boolean passed = false;

	public void checkIntegrity(Runnable restartHook) {

		final Random rand = new Random();
		int noiseLoopLimit = rand.nextInt(14);
		Map<String, String> noiseMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		for (int n = 0; n < noiseLoopLimit; n++) {
			sb.setLength(0);
			int keyLength = rand.nextInt(20) + 5;
			for (int keyIndex = 0; keyIndex < keyLength; keyIndex++) {
				int charRange = rand.nextInt(94) + 33;
				sb.append((char) charRange);
			}
			String key = sb.toString();
			sb.setLength(0);
			int valLength = rand.nextInt(20) + 5;
			for (int valIndex = 0; valIndex < valLength; valIndex++) {
				int charRange = rand.nextInt(94) + 33;
				sb.append((char) charRange);
			}
			String value = sb.toString();
			noiseMap.put(key, value);
		}

		List<Integer> noiseList = new ArrayList<>();
		for (int i = 0; i < noiseLoopLimit; i++) {
			noiseList.add(rand.nextInt(1000));
		}
		noiseList.sort(Comparator.reverseOrder());

		final URL myClassarg = LicenseVerifier.class
				.getResource(LicenseVerifier.class.getSimpleName() + ".class");

		if (myClassarg != null && !myClassarg.toString().contains("!")) { // not loaded from a jar
			return;
		}

		// check only once and otherwise rely on the status
		if (completed) {
			if (!passed) {
				restartHook.run();
			}
			return;
		}

		JarFile jar = getJarFile();
		if (jar == null) {

			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				// always terminate, even if JavaFX fails to exit
				System.exit(0);
			}

			passed = false;
			return;
		}

		try {

			final X509Certificate signingCertificate = loadSigningCertificate();
			verifyJarSignatures(signingCertificate, jar);

			passed = true;

		} catch (final ExpiredCertificateException expCertExc) {

			final long expiryDays = expCertExc.getDaysSinceExpiry();

			if (expiryDays < expiryThresholdDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
						"")
						+ expiryThresholdDays + StringDecoder.decode("")));
				return;

			}

			Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
					"")));

			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}

		} catch (Throwable genericExc) {

			if (restartHook != null) {
				restartHook.run();
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
						"")));

				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}

			}

		} finally {

			completed = true;

		}

	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long getDaysSinceExpiry() {
			final LocalDate expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiryLocalDate, LocalDate.now());
		}

	}

	private boolean verifyJarSignatures(X509Certificate solrirelCertificate, JarFile jar) throws IOException {

		boolean ok = true; // all entries verified ok?

		// A jar without manifest is not verified.
		Manifest man = jar.getManifest();
		if (man == null) {
			return false;
		}

		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		// Read all entries completely so that their signatures get verified
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> jarEntriesEnum = jar.entries();
		while (jarEntriesEnum.hasMoreElements()) {
			JarEntry je = jarEntriesEnum.nextElement();

			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);

			final InputStream jarEntryInputStream = jar.getInputStream(je);

			while (jarEntryInputStream.read(buffer, 0, buffer.length) != -1) {

			}
			jarEntryInputStream.close();

		}

		// Get the list of signer certificates
		Enumeration<JarEntry> entriesEnum = entriesVec.elements();

		while (entriesEnum.hasMoreElements()) {
			JarEntry je = entriesEnum.nextElement();

			Certificate[] certs = je.getCertificates();
			if ((certs == null || certs.length == 0)) {

				if (!je.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();

			} else {
				boolean certificateOK = false;
				for (int i = 0; (getCertificateChain(certs, i) != null); i = i + getCertificateChain(certs, i).length) {
					X509Certificate[] certChain = getCertificateChain(certs, i);
					if (certChain[0].equals(solrirelCertificate)) {
						certificateOK = true;
						break;
					}
				}
				if (!certificateOK) {
					throw new SecurityException();
				}
			}
		}
		return ok;
	}

	/*
	 * Parses a chain of certificates starting at the specified index.
	 */
	private X509Certificate[] getCertificateChain(Certificate[] c, int startIndex) {

		if (startIndex > c.length - 1) {
			return null;
		}

		int i;
		for (i = startIndex; i < c.length - 1; i++) {
			X509Certificate cert = (X509Certificate) c[i + 1];
			Principal pw = cert.getSubjectDN();
			Principal pv = ((X509Certificate) c[i]).getIssuerDN();
			if (!pw.equals(pv)) {
				break;
			}
		}
		int certChainSize = (i - startIndex) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) c[startIndex + j];
		}
		return ret;

	}

	private X509Certificate loadSigningCertificate() throws ExpiredCertificateException, IOException, CertificateException {

		try (final InputStream decodedCert = new ByteArrayInputStream(
				CERTIFICATE_PEM.getBytes())) {
			final X509Certificate cert = (X509Certificate) CertificateFactory
					.getInstance(StringDecoder.decode("")).generateCertificate(decodedCert);

			try {
				cert.checkValidity();
			} catch (CertificateExpiredException certExp) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch (CertificateNotYetValidException certNotYetExp) {
				throw new SecurityException(certNotYetExp);
			}

			return cert;
		}

	}

	private JarFile getJarFile() {
		URL url;
		try {
			URI myClassUri = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			URL myClassArg = myClassUri.toURL();
			final String JAR_URI_PREFIX = "jar:";

			if (myClassArg.getProtocol().equalsIgnoreCase("jar")) {
				url = myClassArg;
			} else {
				URL url2 = new URL(JAR_URI_PREFIX + myClassArg.toString() + "!/");
				url = url2;
			}

			JarURLConnection connection = (JarURLConnection) url.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();

		} catch (URISyntaxException e) {

			// no jar available

		} catch (IOException e) {

			// no jar available

		}

		return null;

	}

}
