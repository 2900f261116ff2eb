/*
 * Checks at run time that the jar holding this class is signed by the certificate in
 * CERTIFICATE_PEM, and that this certificate is still within its validity window. checkLicense
 * drives the flow: it skips the check when the class is not loaded from a jar, opens the jar
 * through openOwnJar, and loads and validates the certificate. It then has verifyJarSignatures
 * walk every entry, using getCertificateChain to split each entry's signer list into chains. The
 * singleton keeps the first outcome in checked and verified, so later calls repeat that outcome
 * without reopening the jar. A failure either runs the caller's callback or shows a warning and
 * ends the JVM.
 */
package com.solrirel.license5;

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

import com.solrirel.license4.crypto.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class LicenseChecker {
	private static LicenseChecker instance;
	/**
	 * Grace period in days. A certificate expired 3 days warns only, since 3 < 14; one expired 20
	 * days ends the process.
	 */
	private final int expiryDays = 14;

	private LicenseChecker() {
	}

	public static LicenseChecker getInstance() {
		if (instance == null) {
			instance = new LicenseChecker();
		}
		return instance;
	}

	/**
	 * Reference signer certificate. loadCertificate parses it on the first full check, and
	 * verifyJarSignatures compares the first certificate of each signed entry's chain against it.
	 */
	static final String CERTIFICATE_PEM = "-----BEGIN CERTIFICATE-----\n"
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
	 * checked becomes true after the first full attempt whatever its result, and verified records
	 * whether that attempt passed.
	 */
	private boolean checked = false;
	private boolean verified = false;

	public void checkLicense(Runnable errorCallback) {

		// The values generated here are never used
		Random random = new Random();
		int nn = random.nextInt(14);
		Map<String, String> noise = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nn; i++) {
			sb.setLength(0);
			int kl = random.nextInt(20) + 5;
			for (int j = 0; j < kl; j++) {
				char a = (char) (33 + random.nextInt(94));
				sb.append(a);
			}
			String key = sb.toString();

			sb.setLength(0);
			kl = random.nextInt(20) + 5;
			for (int j = 0; j < kl; j++) {
				char a = (char) (33 + random.nextInt(94));
				sb.append(a);
			}
			noise.put(key, sb.toString());
		}

		List<Integer> fake = new ArrayList<>();
		for (int i = 0; i < nn; i++) {
			fake.add(random.nextInt(1000));
		}
		fake.sort(Comparator.reverseOrder());

		// The class URL contains "!" only when it is served from inside a jar (jar:...!/...). A
		// directory URL, as when running from unpacked classes, returns here without setting
		// checked; a null URL falls through to the jar check.
		URL cs = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
		if (cs != null && !cs.toString().contains("!")) {
			return;
		}

		// Repeat calls never reopen the jar; a first check that did not pass re-runs errorCallback
		// on each call.
		if (checked) {
			if (!verified) {
				errorCallback.run();
			}
			return;
		}
		// Without a readable jar the application is shut down: Platform.exit is attempted, and
		// System.exit(0) follows in finally whether or not it throws.
		JarFile jar = openOwnJar();
		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorHandler.handle(e);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		// The certificate is loaded first, so an expired certificate is reported before any entry
		// is read; verified becomes true only if both steps finish without throwing.
		try {
			X509Certificate cert = loadCertificate();
			verifyJarSignatures(cert, jar);
			verified = true;
		} catch (LicenseExpiredException e) {
			// getDaysExpired counts whole days from the certificate's end date to today. For
			// example, 5 gives only a warning, while 14 takes the shutdown branch.
			if (e.getDaysExpired() < expiryDays) {
				Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
						"")
						+ expiryDays + StringDecoder.decode("")));
			} else {
				Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
						"")));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorHandler.handle(e1);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			// Any other failure, including a SecurityException from a signature mismatch, goes to
			// the callback when one is given; with no callback, a warning is shown and the process
			// exits.
			if (errorCallback != null) {
				errorCallback.run();
			} else {
				Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
						"")));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorHandler.handle(e1);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			// Set in finally so no outcome is ever rechecked. On the expiry-warning path verified
			// stays false, so later calls run the callback.
			checked = true;
		}
	}

	/**
	 * Returns false without checking anything when the jar has no manifest. Otherwise the second
	 * pass requires each entry either to be unsigned and under the accepted prefix, or to be
	 * signed by a chain whose first certificate equals cert.
	 */
	private boolean verifyJarSignatures(X509Certificate cert, JarFile jf)
			throws java.io.IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		Manifest man = jf.getManifest();
		if (man == null) {
			return false;
		}
		byte[] buffer = new byte[8192];

		Enumeration<JarEntry> entries = jf.entries();

		while (entries.hasMoreElements()) {
			JarEntry je = (JarEntry) entries.nextElement();

			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			InputStream is = jf.getInputStream(je);

			int n;
			// JarFile fills in an entry's getCertificates only after its data is fully read and
			// matched against the manifest digests, so the bytes are discarded and the read exists
			// only to trigger that check. A digest mismatch throws SecurityException here.
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}

		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				// Unsigned entries are only accepted below a fixed prefix
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				boolean signedAsExpected = false;
				int i = 0;
				X509Certificate[] tmp;
				// certs can hold several signers' chains back to back. Each call returns the chain
				// that starts at i, and i advances by its length until null marks the end; for
				// example, [A, CA1, B] with CA1 the issuer of A gives [A, CA1] and then [B].
				while ((tmp = getCertificateChain(certs, i)) != null) {
					if (tmp[0].equals(cert)) {
						signedAsExpected = true;
						break;
					}
					i += tmp.length;
				}
				if (!signedAsExpected) {
					// Ensure, that all files are signed by the developer
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	/**
	 * The chain grows while the next certificate's subject equals the current one's issuer. The
	 * result always holds at least one certificate, and the method returns null once startIndex is
	 * past the end.
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1) {
			return null;
		}
		int i = startIndex;
		int certChainSize = 0;
		while ((i < certs.length - 1) && ((X509Certificate) certs[i + 1]).getSubjectDN()
				.equals(((X509Certificate) certs[i]).getIssuerDN())) {
			certChainSize++;
			i++;
		}
		X509Certificate[] ret = new X509Certificate[certChainSize + 1];
		for (int j = 0; j < certChainSize + 1; j++) {
			ret[j] = (X509Certificate) certs[startIndex + j];
		}
		return ret;
	}

	/**
	 * An expired certificate becomes a LicenseExpiredException that carries its end date. A
	 * certificate that is not yet valid becomes an unchecked SecurityException, which checkLicense
	 * handles like any other failure.
	 */
	private X509Certificate loadCertificate() throws LicenseExpiredException, IOException, CertificateException {
		try (InputStream certStream = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new LicenseExpiredException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		}
	}

	/**
	 * A non-jar location URL is wrapped as jar:<url>!/ so that a JarURLConnection can open it, and
	 * caching is off so a fresh JarFile comes back. Any URI or I/O failure yields null, which
	 * checkLicense treats as fatal.
	 */
	private JarFile openOwnJar() {
		JarFile jar = null;

		try {
			URL url = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarFileURL = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url + "!/");
			JarURLConnection jc = (JarURLConnection) jarFileURL.openConnection();
			jc.setUseCaches(false);
			jar = jc.getJarFile();
		} catch (URISyntaxException e) {
		} catch (IOException e) {
		}
		return jar;
	}

	/**
	 * A checked exception that carries the certificate's end date; Lombok generates the
	 * constructor that takes it.
	 */
	@AllArgsConstructor
	private static class LicenseExpiredException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long getDaysExpired() {
			// The end instant becomes a date in the system zone, and calendar days are counted to
			// today, so an expiry late yesterday counts as 1 whatever the hour.
			LocalDate ld = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(ld, LocalDate.now());
		}
	}
}
