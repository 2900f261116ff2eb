/*
 * Checks, once per process, that the running JAR was signed with the embedded certificate and acts
 * on the result. verifyOrRun finds the JAR holding this class and loads and date-checks the PEM
 * certificate. It then reads every entry so the JarFile exposes the signer certificates, and
 * requires each entry's signer chain to start with that certificate. The checked and verified
 * flags keep the first result, so later calls only run the callback when verification did not
 * succeed. Most failures end the JavaFX platform and the JVM unless a callback is given, while a
 * certificate that expired recently only triggers a warning.
 */
package com.solrirel.licensing2;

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

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;

@RuntimeMarker
class ZentitleProvider {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ZentitleProvider instance;

	/**
	 * Exclusive upper bound for the number of random filler entries built at the start of
	 * verifyOrRun.
	 */
	private final int maxRetries = 14;
	/**
	 * Parsed by loadTrustedCertificate; each signed entry needs a signer chain whose first
	 * certificate equals this one.
	 */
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

	/**
	 * Set in the finally block after the first full attempt, including the attempt that returns
	 * early with the expiry warning.
	 */
	private boolean checked = false;

	/**
	 * True only after verifyJarSignatures completes without throwing.
	 */
	private boolean verified = false;


	private ZentitleProvider() {
	}

	public static ZentitleProvider getInstance() {
		if (instance == null) {
			instance = new ZentitleProvider();
		}
		return instance;
	}

	public void verifyOrRun(Runnable runnable) {
		Random random = new Random();

		// Filler work whose results are not used
		int randomInt = random.nextInt(maxRetries);
		Map<String, String> randomMap = new HashMap<>();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < randomInt; i++) {
			builder.setLength(0);
			int keyLength = random.nextInt(20) + 5; // Random length for the key (5-24)
			for (int j = 0; j < keyLength; j++) {
				builder.append((char) (random.nextInt(94) + 33));
			}
			String key = builder.toString();

			builder.setLength(0);
			int valueLength = random.nextInt(20) + 5; // Random length for the value (5-24)
			for (int j = 0; j < valueLength; j++) {
				builder.append((char) (random.nextInt(94) + 33));
			}
			String value = builder.toString();

			randomMap.put(key, value);
		}

		List<Integer> randomList = new ArrayList<>();
		for (int i = 0; i < randomInt; i++) {
			randomList.add(random.nextInt(1000));
		}
		randomList.sort(Comparator.reverseOrder());

		// A resource URL without "!" means the class was loaded from outside a JAR, for example a
		// class directory, so no check is made and the callback never runs. A jar: URL such as
		// "jar:file:/app.jar!/…" continues, as does a null location.
		URL location = ZentitleProvider.class.getResource(ZentitleProvider.class.getSimpleName() + ".class");
		if (location != null && !location.toString().contains("!")) {
			return;
		}

		// Later calls reuse the first result and run the callback again on each call while
		// verified is false.
		if (checked) {
			if (!verified) {
				runnable.run();
			}
			return;
		}
		JarFile jar = openOwnJar();
		if (jar == null) {
			try {
				// Platform.exit errors are reported, and System.exit runs in finally either way.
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
			X509Certificate root = loadTrustedCertificate();
			verifyJarSignatures(root, jar);
			verified = true;
		} catch (CertificateExpiredException2 e) {
			if (e.getDaysExpired() < 14) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + 14
						+ StringDecoder.decode("")));
				return;
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable e) {
			if (runnable != null) {
				runnable.run();
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
				return;
			}
		} finally {
			checked = true;
		}
	}

	/**
	 * Returns false only when there is no manifest. Otherwise it returns true or throws
	 * SecurityException, and the caller treats a throw as a failed check.
	 */
	private boolean verifyJarSignatures(X509Certificate root, JarFile jar)
			throws IOException {

		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		Manifest manifest = jar.getManifest();
		if (manifest == null) {
			return false;
		}

		byte[] buffer = new byte[8192];

		// Read every entry fully so that its certificates become available
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();

			// Directories are excluded from both the reading pass and the signer check.
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			InputStream is = jar.getInputStream(je);

			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}

		for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
			JarEntry je = (JarEntry) e.nextElement();

			Certificate[] certs = je.getCertificates();
			// Unsigned entries are allowed only when their name starts with the decoded prefix;
			// any other unsigned entry fails the whole check.
			if ((certs == null) || (certs.length == 0)) {
				if (je.getName().startsWith(StringDecoder.decode(""))) {
					continue;
				} else {
					throw new SecurityException();
				}
			} else {
				boolean oursignedthis = false;
				int i = 0;
				X509Certificate[] chain;
				// getCertificates returns the chains of all signers one after another. Each pass
				// takes one chain and moves i past it. For [A, CA1, B], where CA1 issued A, the
				// chains are [A, CA1] and then [B], and the entry is accepted if either chain
				// starts with the embedded certificate.
				while ((chain = buildCertificateChain(certs, i)) != null) {
					if (chain[0].equals(root)) {
						oursignedthis = true;
						break;
					}
					i += chain.length;
				}
				if (oursignedthis) {
					continue;
				} else {
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	private X509Certificate[] buildCertificateChain(Certificate[] certs, int i) {
		// Returning null once i passes the end stops the caller's loop.
		if (i > certs.length - 1)
			return null;
		int start = i;
		// The chain grows while the next certificate's subject equals the current one's issuer,
		// meaning the next certificate issued the current one.
		while (start < certs.length - 1
				&& ((X509Certificate) certs[start + 1]).getSubjectDN().equals(((X509Certificate) certs[start]).getIssuerDN())) {
			start++;
		}
		X509Certificate[] chain = new X509Certificate[start - i + 1];
		for (int j = 0; j < chain.length; j++) {
			chain[j] = (X509Certificate) certs[j + i];
		}
		return chain;
	}

	private X509Certificate loadTrustedCertificate()
			throws CertificateExpiredException2, IOException, CertificateException {
		try (ByteArrayInputStream input = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode(""))
					.generateCertificate(input);
			try {
				// A certificate that is not yet valid becomes a SecurityException, which reaches
				// verifyOrRun's general handler. An expired certificate is wrapped with its end
				// date so the caller can count the days.
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new CertificateExpiredException2(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		}
	}

	private JarFile openOwnJar() {
		try {
			// The code-source location is usually a file: URL to the JAR, so it is wrapped as
			// "jar:<url>!/" for a JarURLConnection. Disabling caches gives a JarFile that is not
			// shared through the URL cache. Both exceptions fall through to null, which makes the
			// caller exit.
			URL jarUrl = ZentitleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) { //$NON-NLS-1$
				jarUrl = new URL("jar:" + jarUrl.toString() + "!/"); //$NON-NLS-1$//$NON-NLS-2$
			}
			JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
			conn.setUseCaches(false);
			return conn.getJarFile();
		} catch (URISyntaxException e) {
		} catch (IOException e) {
		}
		return null;
	}

	@AllArgsConstructor
	private static class CertificateExpiredException2 extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		/**
		 * Counts whole days from the expiry day, taken in the system time zone, to today: an
		 * expiry ten days ago gives 10, and an expiry today gives 0.
		 */
		public long getDaysExpired() {
			LocalDate expiry = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate now = java.time.LocalDate.now();
			return ChronoUnit.DAYS.between(expiry, now);
		}
	}

}
