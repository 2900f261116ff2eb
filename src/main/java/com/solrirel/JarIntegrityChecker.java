package com.solrirel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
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
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class JarIntegrityChecker {
	private static JarIntegrityChecker instance;
	private final int retryLimit = 14;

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

	private boolean executed = false;
	private boolean succeeded = false;

	private JarIntegrityChecker() {
	}

	public static JarIntegrityChecker getInstance() {
		if (instance == null)
			instance = new JarIntegrityChecker();
		return instance;
	}

	public void verifyThenRun(Runnable whenVerificationFailed) {

		// Leerer Code
		Random random = new Random();
		int mapSize = random.nextInt(retryLimit);
		Map<String, String> randomMap = new HashMap<>();

		// Zufällige Strings in die HashMap einfügen
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < mapSize; i++) {
			stringBuilder.setLength(0); // Zurücksetzen des StringBuilders
			int keyLength = random.nextInt(20) + 5; // Zufällige Länge für den Schlüssel
			for (int j = 0; j < keyLength; j++) {
				stringBuilder.append((char) (random.nextInt(94) + 33)); // ASCII-Zeichen von 33 bis 126
			}
			String key = stringBuilder.toString();
			stringBuilder.setLength(0); // Zurücksetzen des StringBuilders für den Wert
			int valueLength = random.nextInt(20) + 5; // Zufällige Länge für den Wert
			for (int j = 0; j < valueLength; j++) {
				stringBuilder.append((char) (random.nextInt(94) + 33)); // ASCII-Zeichen von 33 bis 126
			}
			String value = stringBuilder.toString();
			randomMap.put(key, value);
		}

		// Leere ArrayList erstellen und absteigend sortieren
		List<Integer> numberList = new ArrayList<>();
		for (int i = 0; i < mapSize; i++) {
			numberList.add(random.nextInt(1000)); // Hinzufügen von zufälligen Zahlen
		}
		numberList.sort(Comparator.reverseOrder()); // Absteigend sortieren

		// return, wenn die Klasse nicht aus einem JAR geladen wurde
		URL url = getClass().getResource(getClass().getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			return;
		}

		try {
			if (executed) {
				if (!succeeded)
					whenVerificationFailed.run();

				return;
			}

			final JarFile file = openSelfJar();
			if (file == null) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
				succeeded = false;
				return;
			}

			try {
				verifyJarSignatures(loadCertificate(), file);

				succeeded = true;
				return;
			} catch (CertificateExpiredException2 e) {
				if (e.getDaysSinceExpiry() < 14) {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")
							+ 14 + StringDecoder.decode("")));
					return;
				} else {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
							"")));

					try {
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
					return;
				}
			} catch (Throwable e) {
				if (whenVerificationFailed != null) {
					whenVerificationFailed.run();
					return;
				}
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
						"")));

				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
				return;
			}
		} finally {
			executed = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate brokerCertificate, JarFile file) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		// Ensure there is a manifest file
		Manifest man = file.getManifest();
		if (man == null)
			return false;

		// Ensure all the entries' signatures verify correctly
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = file.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = (JarEntry) entries.nextElement();

			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			InputStream is = file.getInputStream(je);

			// Read in each jar entry. A security exception will
			// be thrown if a signature/digest check fails.
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// Don't care
			}
			is.close();
		}

		// Check whether any entry did not get signed
		// Ebenfalls prüfen, ob das eigene Zertifikat verwendet wurde!
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();
			Certificate[] certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				// Check whether one of the certificate chains of the entry
				// starts with the expected certificate. The Certificate[]
				// array that je.getCertificates() returns may contain
				// multiple certificate chains.
				X509Certificate[] certChain;
				boolean matches = false;
				int i = 0;
				while ((certChain = extractCertChain(certs, i)) != null) {
					if (certChain[0].equals(brokerCertificate)) {
						matches = true;
						break;
					}
					i += certChain.length;
				}
				if (!matches) {
					throw new SecurityException();
				}
			}
		}
		return true; // all entries verified
	}

	/**
	 * Returns the certificate chain starting at index i in the 'certs' array.
	 * Normally, there is only one, but the loop is needed in case there are
	 * several certificates belonging to different entities...
	 * 
	 * @param certs The certificates array.
	 * @param i     Index with which to start looking for cert chain in certs[] array.
	 * 
	 * @return The sub-array containing the certificate chain, or null if
	 *         there is no chain.
	 */
	private X509Certificate[] extractCertChain(Certificate[] certs, int i) {

		// sanity check
		if (i > certs.length - 1)
			return null;

		int j;
		for (j = i; j < certs.length - 1; j++) {
			if (!((X509Certificate) certs[j + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[j]).getIssuerDN()))
				break;
		}

		// extract the chain
		int chainLength = j - i + 1;
		X509Certificate[] chain = new X509Certificate[chainLength];
		for (int k = 0; k < chainLength; k++) {
			chain[k] = (X509Certificate) certs[i + k];
		}
		return chain;
	}

	private X509Certificate loadCertificate() throws CertificateExpiredException2, IOException, CertificateException {

		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			final CertificateFactory certFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
			final X509Certificate ourCertificate = (X509Certificate) certFactory.generateCertificate(inputStream);

			try {
				ourCertificate.checkValidity();
				return ourCertificate;
			} catch (CertificateExpiredException e) {
				throw new CertificateExpiredException2(ourCertificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
	}

	private JarFile openSelfJar() {
		try {
			final ProtectionDomain pD = JarIntegrityChecker.class.getProtectionDomain();
			final CodeSource cS = pD.getCodeSource();
			final URL sourceUrl = cS.getLocation().toURI().toURL();
			URL url = sourceUrl.getProtocol().equalsIgnoreCase("jar") ? sourceUrl
					: new URL("jar:" + sourceUrl.toString() + "!/");

			final JarURLConnection jcon = (JarURLConnection) url.openConnection();
			jcon.setUseCaches(false);
			return jcon.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class CertificateExpiredException2 extends Exception {
		private static final long serialVersionUID = 1L;

		private Date notAfter;

		public long getDaysSinceExpiry() {
			final LocalDate notAfter = this.notAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(notAfter, LocalDate.now());
		}
	}
}
