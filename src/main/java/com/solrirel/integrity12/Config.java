package com.solrirel.integrity12;

import static com.solrirel.logging.ErrorReporter.reportException;
import static com.solrirel.shared.i18n.I18n.UNTRANSLATED;
import static com.solrirel.shared.internal.StringDecoder.cryptB64;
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
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;

@RuntimeMarker
class Config {
	private static Config instance;
	private final int retryLimit = 14;
	static final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

	private boolean checkDone = false;
	private boolean verified = false;

	private Config() {
	}

	public static Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	public void verify(Runnable outcome) {
		// Throwaway random data; the results are never used.
		Random rand = new Random();

		int mapSize = rand.nextInt(retryLimit);
		Map<String, String> hashmap = new HashMap<>();

		StringBuilder gibberish = new StringBuilder();

		for (int i = 0; i < mapSize; i++) {
			gibberish.setLength(0);
			int keyLength = rand.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				char c = (char) (rand.nextInt(126 - 33 + 1) + 33);
				gibberish.append(c);
			}
			String key = gibberish.toString();

			gibberish.setLength(0);
			int valueLength = rand.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				char c = (char) (rand.nextInt(126 - 33 + 1) + 33);
				gibberish.append(c);
			}
			String value = gibberish.toString();

			hashmap.put(key, value);
		}

		List<Integer> sillyList = new ArrayList<>();
		for (int i = 0; i < mapSize; i++) {
			int randomNum = rand.nextInt(1000);
			sillyList.add(randomNum);
		}
		sillyList.sort(Comparator.reverseOrder());

		// Skip the check when the class is not loaded from a jar.
		URL classFile = Config.class.getResource(Config.class.getSimpleName() + ".class");
		if (classFile != null && !classFile.toString().contains("!")) {
			return;
		}

		if (checkDone) {
			if (!verified) {
				outcome.run();
			}

			return;
		}

		JarFile jar = openSelfJar();
		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable t) {
				reportException(t);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}

		try {
			X509Certificate cert = loadCertificate();
			if (!verifyJar(cert, jar)) {
				throw new SecurityException();
			}
			verified = true;
		} catch (ExpiredCertificateException e) {
			if (e.daysSinceExpiry() < 14) {
				showWarning(
						UNTRANSLATED(cryptB64("")
								+ retryLimit + cryptB64("")));
				return;
			}

			showWarning(UNTRANSLATED(
					cryptB64("")));
			try {
				Platform.exit();
			} catch (Throwable t) {
				reportException(t);
				return;
			} finally {
				System.exit(0);
			}
			return;
		} catch (Throwable e) {
			if (outcome != null) {
				outcome.run();
				return;
			}

			showWarning(UNTRANSLATED(
					cryptB64("")));
			try {
				Platform.exit();
			} catch (Throwable t) {
				reportException(t);
				return;
			} finally {
				System.exit(0);
			}
			return;
		} finally {
			checkDone = true;
		}
	}

	private boolean verifyJar(X509Certificate singerCertificate, JarFile jar) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();
		Manifest man = jar.getManifest();

		if (man == null) {
			return false;
		}

		// Entries must be read completely before their certificates are available.
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> jarEntriesEnum = jar.entries();
		while (jarEntriesEnum.hasMoreElements()) {
			JarEntry jarEntry = jarEntriesEnum.nextElement();
			if (jarEntry.isDirectory()) {
				continue;
			}

			entriesVec.addElement(jarEntry);
			InputStream inputStream = jar.getInputStream(jarEntry);
			while (inputStream.read(buffer, 0, buffer.length) != -1) {
			}
			inputStream.close();
		}

		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();
			Certificate[] certs = je.getCertificates();

			if (certs == null || certs.length == 0) {
				if (!je.getName().startsWith(cryptB64(""))) {
					throw new SecurityException();
				}

				continue;
			}

			boolean signedByOurKey = false;
			int i = 0;
			X509Certificate[] chain;
			while ((chain = extractChain(certs, i)) != null) {
				if (chain[0].equals(singerCertificate)) {
					signedByOurKey = true;
					break;
				}

				i += chain.length;
			}

			if (!signedByOurKey) {
				throw new SecurityException();
			}
		}

		return true;
	}

	private X509Certificate[] extractChain(Certificate[] certs, int fromPos) {
		if (fromPos > certs.length - 1) {
			return null;
		}

		int toPos = fromPos;
		while (toPos < certs.length - 1) {
			if (!((X509Certificate) certs[toPos + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[toPos]).getIssuerDN())) {
				break;
			}

			toPos++;
		}

		int certChainLength = toPos - fromPos + 1;
		X509Certificate[] chain = new X509Certificate[certChainLength];
		for (int i = 0; i < certChainLength; i++) {
			chain[i] = (X509Certificate) certs[fromPos + i];
		}

		return chain;
	}

	private X509Certificate loadCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		try (InputStream inStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(cryptB64(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);

			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return cert;
		}
	}

	private JarFile openSelfJar() {
		try {
			URL jarUrl = Config.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			URL url = null;
			if (jarUrl.getProtocol().equalsIgnoreCase("jar")) {
				url = jarUrl;
			} else {
				url = new URL("jar:" + jarUrl.toString() + "!/");
			}

			JarURLConnection uc = null;
			JarFile jar = null;
			uc = (JarURLConnection) url.openConnection();
			uc.setUseCaches(false);

			jar = uc.getJarFile();
			return jar;
		} catch (URISyntaxException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long daysSinceExpiry() {
			LocalDate convertedDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			long days = ChronoUnit.DAYS.between(convertedDate, LocalDate.now());

			return days;
		}
	}
}
