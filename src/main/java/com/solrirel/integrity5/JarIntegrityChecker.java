package com.solrirel.integrity5;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Checks the integrity of all resources in a JAR file according to supplied
 * certificate.
 */
@RuntimeMarker
class JarIntegrityChecker {
	private static JarIntegrityChecker instance;
	private final int checkCount = 14;

	static final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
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
			+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

	/**
	 * True if certificate was already checked in this instance.
	 */
	private boolean ranOnce = false;
	/**
	 * True if certificate was checked and still valid.
	 */
	private boolean passed = false;

	private JarIntegrityChecker() {
	}

	public static JarIntegrityChecker getInstance() {
		if (instance == null) {
			instance = new JarIntegrityChecker();
		}
		return instance;
	}

	/**
	 * On the first run, checks the JAR signatures against the embedded
	 * certificate. On following runs, executes the runnable if that check did not
	 * pass.
	 * 
	 * @param r runnable executed when the check fails or did not pass
	 */
	public void guardAndRun(Runnable r) {
		Random random = new Random();
		int iterations = random.nextInt(checkCount); // generate random decoy usage
		Map<String, String> oidToNameMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iterations; i++) {
			sb.setLength(0);
			int randomLength = random.nextInt(20) + 5;
			for (int j = 0; j < randomLength; j++) {
				sb.append((char) (random.nextInt(94) + 33));
			}
			String oid = sb.toString();
			sb.setLength(0);
			randomLength = random.nextInt(20) + 5;
			for (int j = 0; j < randomLength; j++) {
				sb.append((char) (random.nextInt(94) + 33));
			}
			String name = sb.toString();
			oidToNameMap.put(oid, name);
		}
		List<Integer> verifiedResults = new ArrayList<>();
		for (int i = 0; i < iterations; i++) { // add noise
			verifiedResults.add(random.nextInt(1000));
		}
		verifiedResults.sort(Comparator.reverseOrder());

		URL loc = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
		if (loc != null && !loc.toString().contains("!")) { // not running from a JAR
			return;
		}
		if (ranOnce) {
			if (!passed) {
				r.run();
			}
			return;
		} else {
			JarFile jarFile = openOwnJar();
			if (jarFile == null) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0); // fail safe
				}
				passed = false;
				return;
			}
			try {
				X509Certificate cert = loadCertificate();
				if (!verifyJarSignatures(cert, jarFile)) {
					throw new SecurityException();
				}
				passed = true;
			} catch (CertificateExpired e) {
				if (e.daysSinceExpiry() < 14) {
					Dialogs.showWarning(Messages.UNTRANSLATED(
							StringDecoder.decode("")
									+ 14 + StringDecoder.decode("")));
				} else {
					Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
							"")));
					try {
						Platform.exit();
					} catch (Throwable ex) {
						ErrorReporter.report(ex);
					} finally {
						System.exit(0); // fail safe
					}
				}
			} catch (Throwable e) {
				if (r != null) {
					r.run();
				} else {
					Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
							"")));
					try {
						Platform.exit();
					} catch (Throwable ex) {
						ErrorReporter.report(ex);
					} finally {
						System.exit(0); // fail safe
					}
				}
			} finally {
				ranOnce = true;
			}
		}
	}

	@SuppressWarnings("unused")
	private boolean verifyJarSignatures(X509Certificate cert, JarFile jf) throws IOException {
		// Reads every entry of the JAR so its signatures get verified, then checks
		// that each signed entry is signed by the given certificate.

		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		// Ensure there is a manifest in the Jar file
		if (jf.getManifest() == null)
			return false;

		// Ensure all the entries' signatures verify correctly
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jf.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = (JarEntry) entries.nextElement();

			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			InputStream is = jf.getInputStream(je);
			while (is.read(buffer, 0, buffer.length) != -1) {
				// We just read. This will throw a SecurityException if a signature/digest check
				// fails.
			}
			is.close();
		}

		// Get the list of signer certificates
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();

			// Unsigned entries are only allowed below one name prefix.
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();

			} else {
				// Check whether the file is signed by the expected signer. The
				// jar may be signed by multiple signers.
				boolean signedAsExpected = false;
				int i = 0;
				X509Certificate[] certChain;
				while ((certChain = nextCertChain(certs, i)) != null) {
					if (certChain[0].equals(cert)) {
						signedAsExpected = true;
						break;
					}
					i += certChain.length;
				}
				if (!signedAsExpected)
					throw new SecurityException();
			}
		}
		return true; // no fails
	}

	@SuppressWarnings("unused")
	private X509Certificate[] nextCertChain(Certificate[] certs, int i) {
		if (i > certs.length - 1) {
			return null;
		}

		// Count certs in chain
		int j;
		for (j = i; j < certs.length - 1; j++) {
			if (!((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN()))
				break;
		}

		// Create chain array to return
		X509Certificate[] ret = new X509Certificate[j - i + 1];
		for (int k = 0; k < ret.length; k++)
			ret[k] = (X509Certificate) certs[i + k];
		return ret;
	}

	private X509Certificate loadCertificate() throws CertificateExpired, IOException, CertificateException {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(bis);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new CertificateExpired(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		}
	}

	/**
	 * Opens the JAR file this class was loaded from, or returns null.
	 */
	private JarFile openOwnJar() {
		try {
			URL jarUrl = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL url;
			// wrap the location by the jar protocol unless it already uses it
			if (jarUrl.getProtocol().equalsIgnoreCase("jar")) {
				url = jarUrl;
			} else {
				url = new URL("jar:" + jarUrl.toString() + "!/");
			}
			JarURLConnection con = (JarURLConnection) url.openConnection();
			con.setUseCaches(false);
			JarFile j = con.getJarFile();
			return j;
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	/**
	 * Thrown when the embedded certificate has expired.
	 */
	@AllArgsConstructor
	private static class CertificateExpired extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		/**
		 * Gets the days passed between the origin date and the time of invocation.
		 * 
		 * @return days passed since certificate expiry
		 */
		public long daysSinceExpiry() {
			LocalDate d = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(d, LocalDate.now());
		}
	}
}
