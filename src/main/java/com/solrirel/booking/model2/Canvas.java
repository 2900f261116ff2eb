/*
 * Checks at run time that the jar holding this class is signed by one embedded X.509 certificate,
 * and shuts the JavaFX application down when it is not. verify drives the flow: it skips the check
 * when the class is not loaded from a jar, and otherwise runs it once per instance, guarded by the
 * initialized and verified flags. It loads the certificate from the PEM text, then reads and
 * checks every jar entry. An expired certificate is tolerated with a warning for retryLimit days;
 * other failures run the supplied runnable, or warn and exit if there is none.
 */
package com.solrirel.booking.model2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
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
import com.solrirel.common.text.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class Canvas {

	/**
	 * Thrown by loadCertificate to carry the certificate's expiry into verify. daysSinceExpiry
	 * counts whole days in the system time zone, so an expiry nine days ago gives 9.
	 */
	@AllArgsConstructor
	private static class LicenseStateHolder extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiry;

		public long daysSinceExpiry() {
			final LocalDate dateObj = expiry.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(dateObj, LocalDate.now());
		}

	}

	/**
	 * Created on the first getInstance call and reused afterwards, so the two flags below persist
	 * across verify calls.
	 */
	private static Canvas instance;

	/**
	 * Grace period in days after expiry: 13 days past expiry still only warns, 14 exits.
	 */
	private final int retryLimit = 14;
	
	private Canvas() {
	}
	
	public static Canvas getInstance() {
		if (instance == null) {
			instance = new Canvas();
		}
		return instance;
	}
	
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
	 * Set after the first check attempt, whether it succeeded or not.
	 */
	private boolean initialized = false;
	private boolean verified = false;

	/**
	 * Works in two passes. JarFile fills in an entry's certificates only after its data has been
	 * read to the end, so every file entry is drained first. Each entry must then carry a chain
	 * whose first certificate equals expectedCert, or a SecurityException is thrown.
	 */
	private boolean verifySignatures(X509Certificate expectedCert, JarFile jarFile) throws IOException {
		Vector<JarEntry> entries = new Vector<>();
		Manifest man = jarFile.getManifest();
		// A jar without a manifest carries no signatures and gives false rather than an exception.
		if (man == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> e1 = jarFile.entries();
		while (e1.hasMoreElements()) {
			JarEntry je = (JarEntry) e1.nextElement();
			if(je.isDirectory()) continue;
			entries.addElement(je);
			// Each entry is read fully so that its signature gets verified.
			InputStream is = jarFile.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1);
			is.close();
		}
		Enumeration<JarEntry> e = entries.elements();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();
			Certificate[] certificates = je.getCertificates();
			if (certificates == null || certificates.length == 0) {
				// Unsigned entries are only accepted under one prefix.
				if (je.getName().startsWith(StringDecoder.decode(""))) {
					continue;
				}
				throw new SecurityException();
			}

			boolean match = false;
			X509Certificate[] chain;
			// Walks the array chain by chain: each pass starts where the previous chain ended, and
			// a null from buildChain ends the loop. Only the leaf of each chain is compared.
			for (int k = 0; (chain = buildChain(certificates, k)) != null; k += chain.length) {
				if (chain[0].equals(expectedCert)) {
					match = true;
					break;
				}
			}

			if (!match) {
				throw new SecurityException();
			}
		}
		return true;
	}

	/**
	 * Extends the chain from startIndex for as long as each certificate's issuer equals the next
	 * one's subject. For [A, B, C] with A issued by B and C unrelated, start 0 gives [A, B], start
	 * 2 gives [C], and start 3 gives null.
	 */
	private X509Certificate[] buildChain(Certificate[] certificates, int startIndex) {
		if (startIndex > certificates.length - 1) {
			return null;
		}
		int endIndex;
		for (endIndex = startIndex; endIndex < certificates.length - 1; endIndex++) {
			X509Certificate cert = (X509Certificate) certificates[endIndex + 1];
			Principal subjectDN = cert.getSubjectDN();
			cert = (X509Certificate) certificates[endIndex];
			Principal issuerDN = cert.getIssuerDN();
			if (!subjectDN.equals(issuerDN)) {
				break;
			}
		}
		X509Certificate[] certChain = new X509Certificate[endIndex - startIndex + 1];
		for (int i = 0; i < certChain.length; i++) {
			certChain[i] = (X509Certificate) certificates[startIndex + i];
		}
		return certChain;
	}

	private X509Certificate loadCertificate() throws LicenseStateHolder, IOException, CertificateException {
		CertificateFactory cf;
		try (InputStream certInputStream = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(certInputStream);
			
			// Validity is checked against the current time, which is what makes the grace period
			// in verify possible.
			try {
			cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new LicenseStateHolder(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				// A certificate that is not yet valid is rejected with a SecurityException.
				throw new SecurityException(e);
			}
			
			return cert;
		}
	}

	private JarFile getJarFile() {
		try {
			// The code-source location is turned into a jar URL of the form jar:<location>!/
			// unless it already uses the jar protocol. Disabling caches yields a JarFile of its
			// own rather than a shared one. Any URI or I/O failure returns null.
			URL url = Canvas.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			JarURLConnection juc = (JarURLConnection) jarUrl.openConnection();
			juc.setUseCaches(false);
			return juc.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
	
	public void verify(Runnable runnable) {
		Random rnd = new Random();
		// Filler work on random data; the results are not used.
		int limit = rnd.nextInt(14);
		Map<String, String> map = new HashMap<>();
		StringBuilder key = new StringBuilder();
		StringBuilder value;
		for (int i = 0; i < limit; i++) {
			key.setLength(0);
			int len = rnd.nextInt(20) + 5;
			for (int j = 0; j < len; j++) {
				key.append((char) (rnd.nextInt(94) + 33));
			}
			value = new StringBuilder();
			len = rnd.nextInt(20) + 5;
			for (int j = 0; j < len; j++) {
				value.append((char) (rnd.nextInt(94) + 33));
			}
			map.put(key.toString(), value.toString());
		}
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < limit; i++) {
			numbers.add(rnd.nextInt(1000));
		}
		numbers.sort(Comparator.reverseOrder());

		// Not loaded from a jar (e.g. from unpacked classes): no check.
		URL resource = Canvas.class.getResource(Canvas.class.getSimpleName() + ".class");
		if (resource != null && !resource.toString().contains("!")) {
			return;
		}
		// Later calls never re-check; they run the runnable only when the first check did not
		// succeed.
		if (initialized) {
			if (!verified && runnable != null) {
				runnable.run();
			}
			return;
		}
		JarFile jarFile = getJarFile();
		// Without a readable jar the application is ended.
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				// Exiting in finally ends the JVM even if Platform.exit throws.
				System.exit(0);
			}
			verified = false;
			return;
		}

		try {
			verifySignatures(loadCertificate(), jarFile);
			verified = true;
		} catch (LicenseStateHolder e) {
			// For example, expiry 5 days ago gives 5 < 14, so only a warning is shown. verified
			// stays false, so later calls run the runnable.
			if (e.daysSinceExpiry() < retryLimit) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
						"")
						+ retryLimit + StringDecoder.decode("")));
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
						"")));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			if (runnable != null) {
				runnable.run();
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
						"")));
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.report(e1);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			// Ensures the check never repeats, even after a failure.
			initialized = true;
		}
	}
	
}
