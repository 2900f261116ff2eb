/*
 * Checks at runtime that the JAR holding this class is signed with one embedded X.509 certificate,
 * and responds to a failure with a callback, a warning dialog or a shutdown. verify is the entry
 * point: it finds the code-source JAR through getJarFile and has loadCertificate parse and
 * date-check the embedded PEM. It then has verifyJarEntries read every entry and match each signer
 * chain built by buildChain against that certificate. The single instance keeps verified and
 * passed across calls, so only the first verify from a packaged JAR does the work and later calls
 * replay its outcome. ExpiredCertificateException carries the expiry date so verify can allow a
 * short grace period.
 */
package com.solrirel.licensing4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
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

import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.license5.ErrorReporter;

/**
 * The private constructor and getInstance make this a lazily created single instance, so the
 * verified and passed flags are shared by every caller.
 */
@RuntimeMarker
class CertificateVerifier {
	private static CertificateVerifier instance;

	private final int retryLimit = 14;
	
	/**
	 * loadCertificate parses this PEM text, and each signed entry's leading chain certificate must
	 * equal the certificate it decodes to.
	 */
	static final String PEM_CERTIFICATE = 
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
	 * Set in verify's finally block once a check has run, whether it passed or failed, so later
	 * calls skip the JAR scan.
	 */
	private boolean verified = false;

	/**
	 * True only when loadCertificate and verifyJarEntries both completed without an exception, and
	 * read only after verified is set.
	 */
	private boolean passed = false;

	private CertificateVerifier() {

	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static CertificateVerifier getInstance() {
		if (instance == null) {
			instance = new CertificateVerifier();
		}
		return instance;
	}

	/*
	 * Verifies that the running JAR is signed with the embedded certificate.
	 */
	public void verify(Runnable runnable) {
		
		// Generate throwaway random data
		Random random = new Random();
		int count = random.nextInt(retryLimit);
		Map<String, String> map = new HashMap<>();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			builder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				builder.append((char) (random.nextInt(94) + 33));
			}
			String key = builder.toString();
			builder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				builder.append((char) (random.nextInt(94) + 33));
			}
			String value = builder.toString();
			map.put(key, value);
		}
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());
		
		// Only check when running from a packaged JAR
		var resource = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");
		// A class loaded from a JAR has a jar: URL with "!" between the archive path and the entry
		// name, while a file: URL from a classes directory has none, so unpackaged runs skip every
		// check and never run the callback.
		if (resource != null && !resource.toString().contains("!")) {
			return;
		}
		
		// On a repeat call the callback runs whenever the first check did not fully succeed,
		// including the short-expiry case, because passed is set true only on full success.
		if (verified) {
			// Already verified: run the callback if verification did not pass
			if (!passed) {
				runnable.run();
			}
			return;
		}

		// With no readable JAR there is nothing to verify. Platform.exit asks JavaFX to shut down,
		// any error from it is reported, and System.exit(0) in finally ends the JVM either way.
		JarFile jarFile = getJarFile();
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			passed = false;
			return;
		}
		try {
			// The certificate's dates are checked before any entry is read, so an expired or
			// not-yet-valid certificate never reaches the entry scan.
			X509Certificate certificate = loadCertificate();
			// A false result, meaning no manifest, is turned into an exception so it takes the
			// same failure path as a signer mismatch.
			if (!verifyJarEntries(certificate, jarFile)) {
				throw new SecurityException();
			}
			// No exception has been thrown at this point
			// everything passed
			passed = true;
		} catch (ExpiredCertificateException e) {
			// getDaysExpired counts whole days since expiry. At 13 days the code only warns and
			// returns, leaving passed false; at 14 or more it shows another warning and ends the
			// JVM.
			if (e.getDaysExpired() < 14) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
						"")
						+ retryLimit
						+ StringDecoder.decode("")));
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
		} catch (Throwable t) {
			// Delegate to the callback if one was given
			if (runnable != null) {
				runnable.run();
				return;
			}
			// Without a callback, any other failure, such as a signer mismatch, a missing manifest
			// or a not-yet-valid certificate, shows a warning and ends the JVM.
			Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
					"")));
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			return;
		} finally {
			// Runs on every return from the try and catch blocks, including the expiry-warning
			// return, so a second verify call never rescans the JAR.
			verified = true;
		}
	}

	/**
	 * Verify that this JarFile is signed by the certificate associated with this
	 * object.
	 * 
	 * Notice that we are not verifying another JAR file against a given JAR file,
	 * but we just simply check if the signatures on the JAR file is the kind we
	 * want. This can be accomplished by traversing the JAR file main entries and
	 * comparing the known signer with the certificate associated with this
	 * verifying object.
	 * 
	 * @return true if JAR file is signed, false if it is not signed.
	 * @throws IOException thrown if there is an error reading the JarFile
	 */
	@SuppressWarnings("resource")
	private boolean verifyJarEntries(X509Certificate trustedCertificate, JarFile jarFile)
			throws IOException {
		InputStream inputStream;
		byte buffer[] = new byte[8192];
		// Holds the non-directory entries from the read pass, so the second pass checks only
		// entries whose certificates are now filled in.
		Vector<JarEntry> entries = new Vector<JarEntry>();

		/**
		 * Ensure the jar file is signed.
		 */
		Manifest manifest = jarFile.getManifest();
		// A signed JAR always carries a manifest, so an archive without one fails at once.
		if (manifest == null) {
			return false;
		}

		// Ensure all the entries' signers match the provided certificate
		Enumeration<JarEntry> entriesEnum = jarFile.entries();
		while (entriesEnum.hasMoreElements()) {
			JarEntry entry = entriesEnum.nextElement();

			if (entry.isDirectory())
				continue;

			// Read the entire entry to initialize the certificates associated with it
			entries.addElement(entry);
			inputStream = jarFile.getInputStream(entry);
			// Reading each entry to -1 also makes JarFile check the entry's digest against the
			// signature files, and a modified entry throws SecurityException here.
			while ((inputStream.read(buffer, 0, buffer.length)) != -1) {
				// Don't do anything here - this just reads the entry
			}
			inputStream.close();
		}

		/**
		 * Check for the provided certificate
		 */
		Enumeration<?> e = entries.elements();
		while (e.hasMoreElements()) {
			JarEntry entry = (JarEntry) e.nextElement();

			boolean trusted = false;
			// The array can hold several signers' chains back to back, each leaf followed by its
			// issuers.
			Certificate[] certs = entry.getCertificates();
			if ((certs != null) && (certs.length != 0)) {
				int i = 0;
				X509Certificate chain[];

				// Only each chain's leaf is compared, and i then skips past that chain. For
				// example, with [A, CA1, B] where CA1 issued A, the first chain is [A, CA1], i
				// becomes 2, the next chain is [B], and null ends the loop.
				while ((chain = buildChain(certs, i)) != null) {
					if (chain[0].equals(trustedCertificate)) {
						trusted = true;
						break;
					} else {
						i += chain.length;
					}
				}
				// An entry signed only by other certificates rejects the whole JAR.
				if (!trusted) {
					throw new SecurityException();
				}
			} else {
				// Unsigned entries must match the allowed name prefix
				if (!entry.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();
			}
		}

		// Reached only when every non-directory entry passed, because every failure throws instead
		// of returning false.
		return true;
	}

	// Build a certificate chain starting at the i'th entry in the certs[]
	// array and return the chain in an X509Certificate[]. Return null
	// if no chain could be built.
	private X509Certificate[] buildChain(Certificate[] certs, int i) {
		int curr;

		// An index past the end means every chain has been consumed.
		if (i > (certs.length - 1)) {
			return null;
		}

		// Find the subset of the certificate chain
		curr = i;
		// The chain grows while each next certificate's subject equals the current certificate's
		// issuer, so a break marks the start of another signer's chain.
		while (curr < certs.length - 1) {
			if (!((X509Certificate) certs[curr + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[curr]).getIssuerDN())) {
				break;
			}
			curr++;
		}
		// For i = 0 with three certificates where only the first link matches, curr stops at 1 and
		// len is 2.
		int len = curr - i + 1;

		// Build and return the certificate chain
		X509Certificate[] chain = new X509Certificate[len];
		for (int j = 0; j < len; j++) {
			chain[j] = (X509Certificate) certs[i + j];
		}
		return chain;
	}
	
	/**
	 * An expired certificate becomes ExpiredCertificateException carrying getNotAfter, while a
	 * not-yet-valid one is wrapped in SecurityException, which verify handles like any other
	 * failure.
	 */
	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream certificateInputStream = new ByteArrayInputStream(PEM_CERTIFICATE.getBytes())) {
			CertificateFactory certificateFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(certificateInputStream);
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(certificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return certificate;
		}
	}
	
	/**
	 * Returns the archive this class was loaded from, or null when the location cannot be made
	 * into a URL or opened.
	 */
	private JarFile getJarFile() {
		try {
			URL url = CertificateVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			// A file location is wrapped as jar:<url>!/ so that openConnection yields a
			// JarURLConnection, while a location already using the jar protocol is opened as it
			// is.
			URLConnection c = (url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url + "!/")).openConnection();
			// With caches off, the returned JarFile is opened for this connection rather than
			// taken from the shared cache.
			c.setUseCaches(false);
			return ((JarURLConnection) c).getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
	
	/**
	 * Its only state is the certificate's notAfter date, and Lombok generates the one-argument
	 * constructor that loadCertificate uses.
	 */
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long SERIAL_VERSION = 1L;

		private Date expiryDate;

		public long getDaysExpired() {
			// Converts the expiry to a local date in the system zone and counts calendar days to
			// today. For example, expiry on the 1st and today the 15th gives 14, which verify
			// treats as past the grace period.
			LocalDate expiry = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiry, LocalDate.now());
		}
	}
}
