/*
 * Checks at startup that the running classes come from a JAR whose every non-directory entry is
 * signed by an embedded X.509 certificate, and ends the JavaFX application otherwise. verify
 * drives the check. It skips when the class resource URL has no '!' separator. Otherwise it opens
 * the code-source JAR through openOwnJar and parses the embedded PEM in loadCertificate. It then
 * has verifyJarEntries read every entry, so the JarFile checks digests, and match each entry's
 * certificate chains against that certificate. The finished and verified flags on the single
 * shared instance decide what later calls do.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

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

import com.solrirel.license4.Messages;
import com.solrirel.common.graph.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker
/**
 * Verifies that the code is running from the signed JAR.
 */
class CertificateVerifier {
	/**
	 * Created lazily by getInstance, without synchronization.
	 */
	private static CertificateVerifier instance;
	private final int entryCount = 14;
	/**
	 * Set in verify's finally block once a check has run and the process did not exit; together
	 * with verified it decides what repeated calls do.
	 */
	private boolean finished = false;
	/**
	 * True only after loadCertificate and verifyJarEntries both returned without throwing.
	 */
	private boolean verified = false;
	
	private CertificateVerifier() {
	}

	public static CertificateVerifier getInstance() {
		if (instance == null) {
			instance = new CertificateVerifier();
		}
		return instance;
	}

	/**
	 * Verify that code is running from distribution JAR, signing certificate is valid, and all JAR entries have
	 * valid signatures.
	 * If certificate is not valid or an entry has an invalid signature, quit this application.
	 */
	public void verify(Runnable callback) {
		// Random busy work; the results are not used.
		Random rnd = new Random();
		int count = rnd.nextInt(14);
		Map<String, String> m = new HashMap<>();
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < count; k++) {
			s.setLength(0);
			int dlzka = rnd.nextInt(20) + 5;
			for (int i = 0; i < dlzka; i++) {
				// '~' - '!' + 1 is 94, so each character is drawn from the printable ASCII range
				// '!' to '~'.
				s.append((char) ('!' + rnd.nextInt('~' - '!' + 1)));
			}
			String f = s.toString();
			s.setLength(0);
			dlzka = rnd.nextInt(20) + 5;
			for (int i = 0; i < dlzka; i++) {
				s.append((char) ('!' + rnd.nextInt('~' - '!' + 1)));
			}
			m.put(f, s.toString());
		}

		List<Integer> c = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			c.add(rnd.nextInt(1000));
		}

		c.sort(Comparator.reverseOrder());
		
		
		// A class loaded from a JAR has a URL like jar:file:...!/path, so a missing '!' means it
		// came from a plain directory; the check then returns without touching the flags or the
		// callback.
		URL res = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");
		if (res != null && !res.toString().contains("!")) {
			// Running from IDE, can't verify
			return;
		}
		// A repeated call reuses the earlier result: the callback runs again only if the earlier
		// check did not set verified.
		if (finished) {
			if (!verified) {
				callback.run();
			}
			return;
		}
		// A null JAR means the code-source URL could not become a JarFile. Platform.exit runs
		// first, and System.exit(0) in the finally ends the process even if the JavaFX exit
		// throws.
		JarFile jar = openOwnJar();
		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		// A SecurityException thrown while reading entries, or for an unsigned or foreign-signed
		// entry, lands in the Throwable branch below.
		try {
			X509Certificate signingCert = loadCertificate();
			verifyJarEntries(signingCert, jar);
			verified = true;
		} catch (ExpiredCertificateException ex) {
			// Expiry gets a grace period: expired 10 days ago gives 10 < 14 and only a warning,
			// while 14 days or more shows a warning and exits. Either way verified stays false.
			if (ex.daysSinceExpiry() < 14) {
				// Less than 14 days after expiry only a warning is shown.
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
					StringDecoder.decode("") 
					+ 14 + StringDecoder.decode("")
				));

			} else {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
					StringDecoder.decode("")
				));
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			// With a callback, the caller handles the failure and no dialog is shown; without one,
			// the user sees a warning and the application exits.
			if (callback != null) {
				callback.run();
				return;
			}
			Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
				StringDecoder.decode("")
			));
			try {
				Platform.exit();
			} catch (Throwable ex) {
				ErrorReporter.report(ex);
			} finally {
				System.exit(0);
			}
		} finally {
			// Runs on every path that leaves the try without ending the process, so a failed check
			// is not repeated on later calls.
			finished = true;
		}
	}
	
	/**
	 * Carries the certificate's notAfter date so verify can choose between a warning and an exit;
	 * Lombok generates the constructor taking that date.
	 */
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;
		public long daysSinceExpiry() {
			// Both dates are reduced to calendar days in the system time zone, so the count is of
			// midnights crossed: expiry on the 1st and today the 15th gives 14.
			LocalDate expiryLocal = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiryLocal, LocalDate.now());
		}
	}

	/**
	 * Two passes are needed because a JarEntry reports its certificates only after its content has
	 * been read to the end. The first pass reads every file, and the second inspects certificates.
	 * It returns false only when there is no manifest. It throws SecurityException for an unsigned
	 * entry outside the allowed prefix, or for an entry none of whose chains starts with cert.
	 */
	private boolean verifyJarEntries(X509Certificate cert, JarFile jar) throws IOException {
		Vector<JarEntry> entries = new Vector<>();
		
		if (jar.getManifest() == null) {
			// The JAR has no manifest; unsigned
			return false;
		}

		byte[] buffer = new byte[8192];

		// Ensure we're checking every single entry
		Enumeration<JarEntry> e = jar.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			if (entry.isDirectory()) {
				continue;
			}
			entries.addElement(entry);
			InputStream is = jar.getInputStream(entry);
			while (is.read(buffer, 0, buffer.length) != -1) {
				// We just read. This will throw a SecurityException
				// if a signature/digest check fails.
			}
			is.close();
		}

		// Check that every file has been verified
		// and one of them was signed by our CA certificate
		e = entries.elements();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			Certificate[] certs = entry.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (entry.getName().startsWith(StringDecoder.decode(""))) {
					// unsigned entries are accepted only under this prefix
					continue;
				}
				throw new SecurityException();
			}
			// Check whether the file has been signed by the official key
			boolean signedOfficially = false;
			// certs may hold several chains back to back. Each call returns the chain starting at
			// san, and san advances by its length until null marks the end. For example, a chain
			// of 2 followed by a single certificate gives san 0, then 2, then 3, which returns
			// null.
			for (var san = 0; (getCertificateChain(certs, san)) != null; san+=getCertificateChain(certs, san).length) {
				X509Certificate[] chain = getCertificateChain(certs, san);
				// Only each chain's first certificate is compared, using equals, with the embedded
				// certificate.
				if (chain[0].equals(cert)) {
					signedOfficially = true;
					break;
				}
			}
			if (!signedOfficially) {
				throw new SecurityException();
			}
		}

		return true;
	}

	/**
	 * Helper method for verifyJarEntries. It picks a set of X509Certificate
	 * objects from the certs array, starting from the startIndex
	 * @param certs Array of candidate certificates
	 * @param startIndex where to start reading the array from
	 * @return array of the X509Certificates or null if the startIndex >
	 *         the number of elements in the array.
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		// startIndex equal to certs.length also yields null, which ends the caller's loop.
		if (startIndex > certs.length - 1) {
			return null;
		}

		int i;
		// A chain continues while the next certificate's subject equals the current one's issuer.
		// For [A, B, C] where B issued A but C did not issue B, the loop breaks at i = 1, giving
		// size 2. Every element must be an X509Certificate, or the cast throws.
		for (i = startIndex; i < certs.length - 1; i++) {
			X509Certificate issuerDN = (X509Certificate) certs[i + 1];
			X509Certificate subjectDN = (X509Certificate) certs[i];
			if (!issuerDN.getSubjectDN().equals(subjectDN.getIssuerDN())) {
				break;
			}
		}
		int certChainSize = (i - startIndex) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[startIndex + j];
		}
		return ret;
	}
	
	/**
	 * An expired certificate becomes ExpiredCertificateException so verify can grant a grace
	 * period. A not-yet-valid one becomes an unchecked SecurityException, which verify treats like
	 * any other failure.
	 */
	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream stream = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate certificate = (X509Certificate) factory.generateCertificate(stream);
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

	private JarFile openOwnJar() {
		try {
			// The location is round-tripped through a URI. A plain file URL is wrapped into
			// jar:...!/ form so that openConnection yields a JarURLConnection.
			URL codeSource = CertificateVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarFile = codeSource.getProtocol().equalsIgnoreCase("jar") ? codeSource : new URL("jar:" + codeSource.toString() + "!/");
			JarURLConnection connection = (JarURLConnection) jarFile.openConnection();
			// With caching off, a fresh JarFile is opened instead of one shared with other users
			// of the same URL.
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			// verify treats null as a reason to exit.
			return null;
		}
	}
	
	/**
	 * PEM text that loadCertificate parses and validity-checks; verifyJarEntries compares entry
	 * chains against the result.
	 */
	static final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";
}
