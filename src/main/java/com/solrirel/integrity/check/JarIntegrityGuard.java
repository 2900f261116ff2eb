/*
 * Checks that the running JAR is signed by one embedded certificate and that the certificate is
 * still valid, then either lets the program continue, runs a caller-supplied action, or shuts down
 * JavaFX and the JVM. verify is the entry point: openOwnJar locates and opens the JAR,
 * loadCertificate parses the PEM constant and checks its dates, and verifyJarEntries reads every
 * entry and matches each signer chain, split by buildCertChain, against that certificate. The
 * result is cached in the singleton's two flags, so only the first call does the work.
 */
package com.solrirel.integrity.check;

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

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.core.security.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;

@RuntimeMarker
class JarIntegrityGuard {

	/**
	 * Created lazily by getInstance; both flags below live on this one object, so every caller
	 * shares the cached result.
	 */
	private static JarIntegrityGuard instance;

	// also the number of days after certificate expiry before the application exits
	private final int decoyCount = 14;

	/**
	 * Pinned signer certificate in PEM form; verifyJarEntries compares each entry's leaf
	 * certificate to it with equals, not just by name.
	 */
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

	/**
	 * Set only when every entry passed; stays false after an expiry warning, so later calls run
	 * their action.
	 */
	private boolean verified = false;
	/**
	 * Set in the finally block of verify, so it is true after the first full attempt whatever its
	 * outcome.
	 */
	private boolean verificationDone = false;

	private JarIntegrityGuard() {
	}

	public static JarIntegrityGuard getInstance() {
		if (instance == null) {
			instance = new JarIntegrityGuard();
		}
		return instance;
	}

	public void verify(Runnable action) {
		Random random = new Random();
		int dummyCount = random.nextInt(decoyCount);
		Map<String, String> dummyMap = new HashMap<>();
		StringBuilder keyBuilder = new StringBuilder();
		StringBuilder valueBuilder = new StringBuilder();
		for (int i = 0; i < dummyCount; i++) {
			keyBuilder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				keyBuilder.append((char) (random.nextInt(94) + 33));
			}
			String key = keyBuilder.toString();

			valueBuilder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				valueBuilder.append((char) (random.nextInt(94) + 33));
			}
			String value = valueBuilder.toString();

			dummyMap.put(key, value);
		}
		List<Integer> dummyList = new ArrayList<>();
		for (int i = 0; i < dummyCount; i++) {
			dummyList.add(random.nextInt(1000));
		}
		dummyList.sort(Comparator.reverseOrder());

		// skip the check when the class is not loaded from a JAR
		URL classURL = JarIntegrityGuard.class.getResource(JarIntegrityGuard.class.getSimpleName() + ".class");
		// A URL containing "!" (the jar: form), or no URL at all, lets the check proceed; any
		// other location returns at once without running the action.
		boolean inJAR = (classURL == null) || classURL.toString().contains("!");
		if (!inJAR) {
			return;
		}

		// Later calls skip the JAR scan: they run the action only if the first attempt did not end
		// verified, including the in-grace expiry case.
		if (verificationDone) {
			if (!verified) {
				action.run();
			}
			return;
		}

		// A null result means the JAR could not be opened, and the application exits.
		JarFile jarfile = openOwnJar();
		if (jarfile == null) {
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}

		try {
			// Certificate loading runs first, so an expired certificate reaches the handler below
			// before any entry is read.
			if (!verifyJarEntries(loadCertificate(), jarfile)) {
				throw new SecurityException();
			}
			verified = true;
		} catch (LicenseExpiredException t) {
			// Grace rule: an expiry 3 days ago gives 3 < 14, so a warning is shown and the program
			// continues unverified; at 14 or more days it warns and exits.
			if (t.getDaysExpired() < decoyCount) {
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + decoyCount
						+ StringDecoder.decode("")));
			} else {
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
						"")));
				try {
					Platform.exit();
				} catch (java.lang.Throwable tt) {
					ErrorReporter.report(tt);
				} finally {
					System.exit(0);
				}
				return;
			}

		} catch (java.lang.Throwable t) {
			// Any other failure, including SecurityException from a bad signature or a
			// not-yet-valid certificate, runs the action when one is given and otherwise warns and
			// exits.
			if (action != null) {
				action.run();
			} else {
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
						"")));
				try {
					Platform.exit();
				} catch (java.lang.Throwable tt) {
					ErrorReporter.report(tt);
				} finally {
					System.exit(0);
				}
				return;
			}
		} finally {
			verificationDone = true;
		}
	}

	/**
	 * Verifies all entries inside of the JAR file against the code signing
	 * certificates and signatures inside of the JAR's manifest.
	 *
	 * @return whether all entries inside of the JAR file were verified against
	 *         the code signing certificates and signatures inside of the JAR's
	 *         manifest
	 */
	private boolean verifyJarEntries(X509Certificate x509cert, JarFile jarfile) throws IOException {

		// Entries are collected in a first pass because JarEntry.getCertificates only returns
		// signers once the entry's data has been read to the end.
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		// Ensure the JAR file is signed.
		if (jarfile.getManifest() == null)
			return false;

		// Ensure all the entries' signatures verify correctly
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jarfile.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			// Reading the whole stream makes JarFile check the entry's digest against the manifest
			// signature; a mismatch surfaces as a SecurityException out of verify.
			InputStream is = jarfile.getInputStream(je);
			// Read in each jar entry. A security exception will
			// be thrown if a signature/digest check fails.
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// Don't care
			}
			is.close();
		}

		for (JarEntry ej : entriesVec) {
			Certificate[] certs = ej.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				// Unsigned entries are accepted only under the decoded name prefix; any other
				// unsigned file fails the whole check.
				if (!ej.getName().startsWith(StringDecoder.decode(""))) {
					// not a signed entry
					throw new SecurityException();
				}
			} else {
				boolean signedByCert = false;
				int i = 0;
				X509Certificate[] tempCertChain;
				// getCertificates may return several signer chains back to back; each pass takes
				// one chain, compares its leaf to the pinned certificate, and advances past it
				// until buildCertChain returns null.
				while ((tempCertChain = buildCertChain(certs, i)) != null) {
					// first, did the chain sign the entry?
					if (tempCertChain[0].equals(x509cert)) {
						signedByCert = true;
						break;
					}
					i += tempCertChain.length;
				}

				if (!signedByCert) {
					throw new SecurityException();
				}
			}
		}

		return true;
	}

	/**
	 * Returns the chain starting at startIndex, or null once startIndex is past the end. The chain
	 * keeps growing while the next certificate's subject equals the current one's issuer. Example
	 * with certs [A, B, C], where B issued A and C is unrelated: start 0 gives [A, B], start 2
	 * gives [C], and start 3 gives null.
	 */
	private X509Certificate[] buildCertChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1) {
			return null;
		}
		int i;
		// first, extract the entire cert stack from the JAR entry.
		for (i = startIndex; i < certs.length - 1; i++) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}

		// now create a certificate array comprising all the certs.
		X509Certificate[] ret = new X509Certificate[i - startIndex + 1];
		for (int k = 0; k < ret.length; k++) {
			ret[k] = (X509Certificate) certs[startIndex + k];
		}

		return ret;
	}

	private X509Certificate loadCertificate() throws LicenseExpiredException, IOException, CertificateException {
		// The certificate is parsed fresh on every verification attempt, and checkValidity uses
		// the current clock.
		InputStream is = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes());

		CertificateFactory certFactory = CertificateFactory.getInstance(StringDecoder.decode(""));

		X509Certificate cert = (X509Certificate) certFactory.generateCertificate(is);
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			// Carries the notAfter date so verify can measure how long ago the certificate
			// expired.
			throw new LicenseExpiredException(cert.getNotAfter());
		} catch (CertificateNotYetValidException e) {
			throw new SecurityException(e);
		}

		return cert;
	}

	@AllArgsConstructor
	private static class LicenseExpiredException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		/**
		 * Counts calendar days in the system time zone from the expiry date to today: for an
		 * expiry on the 10th, checked on the 13th, this returns 3, and it is negative before
		 * expiry.
		 */
		public long getDaysExpired() {
			LocalDate expiry = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiry, LocalDate.now());
		}

	}

	/**
	 * Opens this JAR
	 *
	 * @return A JarFile instance, or <code>null</code> if it cannot be opened
	 */
	private JarFile openOwnJar() {
		JarFile rv = null;
		try {
			URL jar = JarIntegrityGuard.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			// A plain file location is wrapped as jar:<location>!/ so that openConnection yields a
			// JarURLConnection.
			URL jarFileURL = jar.getProtocol().equalsIgnoreCase("jar") ? jar : new URL("jar:" + jar.toString() + "!/");
			JarURLConnection conn = (JarURLConnection) jarFileURL.openConnection();
			// Caching is turned off so a JarFile shared through the URL cache is not handed out
			// here.
			conn.setUseCaches(false);
			rv = conn.getJarFile();

		} catch (URISyntaxException e) {
		} catch (IOException e) {
		}
		// URI or I/O failures leave rv null, which verify treats as fatal.
		return rv;
	}

}
