package com.solrirel.license4;

import static com.solrirel.gui.dialog.Alerts.showWarning;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.license4.text.StringDecoder;
import com.solrirel.reporting.ErrorReporter;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

@RuntimeMarker
class ApplicationMain3 {

	private static ApplicationMain3 instance;
	private final int graceDays = 14;

	@AllArgsConstructor
	private static class ExpiredException extends Exception {

		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long daysSinceExpiry() {
			LocalDate expiryDay = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate today = LocalDate.now();
			return ChronoUnit.DAYS.between(expiryDay, today);
		}

	}

	private ApplicationMain3() {
		// To prevent external instantiation of this class
	}

	public static ApplicationMain3 getInstance() {
		if (instance == null) {
			instance = new ApplicationMain3();
		}
		return instance;
	}

	static final String certificatePem = """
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
	private boolean checked = false;
	private boolean verified = false;

	/**
	 * Checks once that the running jar is signed with the embedded certificate.
	 * On later calls the task is run if that check did not pass.
	 */
	@SuppressWarnings("unused")
	public void checkLicense(Runnable task) {

		Random random = new Random();

		/*
		 * Random filler data; it is generated but never used.
		 */

		int randomNumber = random.nextInt(14); //0-13
		Map<String, String> junkMap = new HashMap<>();
		StringBuilder keySB = new StringBuilder();
		StringBuilder valueSB = new StringBuilder();
		for (int cnt = 0; cnt < randomNumber; cnt++) {
			keySB.setLength(0);
			valueSB.setLength(0);

			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				int randomChar = 33 + random.nextInt(94); // ASCII printable characters are between 33 and 126
				keySB.append((char) randomChar);
			}
			String key = keySB.toString();
			keySB.setLength(0);

			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				int randomChar = 33 + random.nextInt(94); // ASCII printable characters are between 33 and 126
				valueSB.append((char) randomChar);
			}
			junkMap.put(key, valueSB.toString());
			valueSB.setLength(0);
		}

		List<Integer> junkList = new ArrayList<>();

		for (int cnt = 0; cnt < randomNumber; cnt++) {
			junkList.add(random.nextInt(1000));
		}

		junkList.sort(Comparator.reverseOrder());

		URL x = this.getClass().getResource(this.getClass().getSimpleName() + ".class");

		// Only checked when running from a jar
		if (x == null || x.toString().contains("!")) {
			if (checked) {
				if (!verified) {
					task.run();
				}
				return;
			}
		} else {
			return;
		}

		JarFile jar = openJarFile();

		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			verified = false;
		} else {
			try {
				if (!verifyJarSignatures(loadCertificate(), jar)) {
					throw new SecurityException();
				}
				verified = true;
			} catch (ApplicationMain3.ExpiredException expired) {
				long expiredDays = expired.daysSinceExpiry();
				if (expiredDays < graceDays) {
					showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
							"")
							+ graceDays + StringDecoder.decode("")));
				} else {
					showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
							"")));
					try {
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				}
			} catch (Throwable e) {
				if (task != null) {
					task.run();
				} else {
					showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
							"")));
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
	}

	private boolean verifyJarSignatures(X509Certificate validCertificate, JarFile jar) throws IOException {

		Vector<JarEntry> entriesVector = new Vector<>();
		// Ensure the jar file is signed.
		Manifest man = jar.getManifest();
		if (man == null) {
			return false;
		}

		// Ensure all the entries' signatures verify correctly


		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();

			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVector.addElement(je);
			InputStream is = jar.getInputStream(je);

			// Read in each jar entry. A security exception will
			// be thrown if a signature/digest check fails.
			while ((is.read(buffer, 0, buffer.length)) != -1) {
				// Don't care
			}

			is.close();
		}

		// Get the list of signer certificates
		Enumeration<JarEntry> e = entriesVector.elements();
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			// Every entry must be signed, unless its name has the allowed prefix
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				// Check each certificate chain
				boolean signedAsExpected = false;
				X509Certificate[] xChain;
				for (int i = 0; (xChain = getCertificateChain(certs, i)) != null; i += xChain.length) {
					if (xChain[0].equals(validCertificate)) {
						signedAsExpected = true;
						break;
					}
				}
				if (!signedAsExpected) {
					throw new SecurityException();
				}
			}
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int firstCertIndex) {
		if (firstCertIndex > certs.length - 1) {
			return null;
		}
		int numCertsInChain = firstCertIndex;
		while (numCertsInChain < certs.length - 1 &&
				((X509Certificate) certs[numCertsInChain + 1]).getSubjectDN()
						.equals(((X509Certificate) certs[numCertsInChain]).getIssuerDN())) {
			numCertsInChain++;
		}

		int numCertsInChainReturned = numCertsInChain - firstCertIndex + 1;
		X509Certificate[] xChain = new X509Certificate[numCertsInChainReturned];
		for (int j = 0; j < numCertsInChainReturned; j++) {
			xChain[j] = (X509Certificate) certs[firstCertIndex + j];

		}
		return xChain;
	}

	// Parses the embedded certificate and checks its validity period
	private X509Certificate loadCertificate() throws ApplicationMain3.ExpiredException, IOException, CertificateException {
		X509Certificate cert;
		try (InputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(
					StringDecoder.decode(""));
			cert = (X509Certificate) cf.generateCertificate(is);

			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ApplicationMain3.ExpiredException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
		return cert;
	}

	private JarFile openJarFile() {
		try {
			URL loc = ApplicationMain3.class
					.getProtectionDomain()
					.getCodeSource()
					.getLocation();

			URL jar = loc.toURI().toURL();
			URL jarUrl = jar.getProtocol().equalsIgnoreCase("jar") ? jar : new URL("jar:" + jar.toString() + "!/");

			JarURLConnection urlCon = (JarURLConnection) (jarUrl.openConnection());
			urlCon.setUseCaches(false);

			return urlCon.getJarFile();

		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
