/*
 * Checks that the running jar is signed by one embedded certificate and, if it is not, shows a
 * warning on the JavaFX thread and ends the process. checkIntegrity drives the flow: getJarFile
 * opens the jar, loadCertificate parses the embedded PEM text, and verifySignatures reads every
 * entry and matches each signer chain, split out by getCertChain, against that certificate. Every
 * failure queues the same dialog-then-exit task and sets exitScheduled, so later calls do no
 * further work. The one instance is shared through getInstance.
 */
package com.solrirel.licensing7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

/**
 * Class to verify the integrity of the app by checking the valid certificate of
 * the signed digest of the jar-file entries.
 */
class IntegrityChecker2 {
	
	private static IntegrityChecker2 instance = null;
	
	/**
	 * PEM text parsed by loadCertificate on every check; the parsed certificate is compared with
	 * equals against the first certificate of each entry's signer chain.
	 */
	private final String signingCertificatePem = "-----BEGIN CERTIFICATE-----\n"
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
	 * Set once any failure path has queued the exit task; while it is true, checkIntegrity skips
	 * the whole check, so repeated calls queue at most one exit.
	 */
	private boolean exitScheduled = false;

	private IntegrityChecker2() {
	}
	
	/**
	 * Returns the same object on every call after the first, so exitScheduled is shared by all
	 * callers.
	 */
	public static IntegrityChecker2 getInstance() {
		if (instance == null) {
			instance = new IntegrityChecker2();
		}
		return instance;
	}

	public void checkIntegrity() {
		// Decoy work; the results are not used.
		java.util.Random random = new java.util.Random();
		int count = random.nextInt(100);
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; ++i) {
			sb.setLength(0);
			int length = random.nextInt(20) + 5;
			for (int x = 0; x < length; ++x) {
				sb.append((char)(random.nextInt(94) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			length = random.nextInt(20) + 5;
			for (int x = 0; x < length; ++x) {
				sb.append((char)(random.nextInt(94) + 33));
			}
			map.put(key, sb.toString());
		}
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < count; ++i) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());


		// Locates LicenseVerifier's class file; a URL containing '!' is the jar-entry form,
		// meaning the class was loaded from inside an archive.
		final URL url = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		// The check runs only when this URL is null or in jar-entry form; this if has no braces,
		// so its body is the exitScheduled test that follows.
		if (url == null || url.toString().contains("!"))
		// When not running from a jar (e.g. from an IDE) there is nothing to check.
			if (! exitScheduled) {
				final JarFile jarFile = getJarFile();
				if (jarFile == null) {
					// Dialog and exit run on the JavaFX application thread; System.exit in finally
					// ends the process even when the dialog or Platform.exit throws, after the
					// throwable is reported.
					Platform.runLater(() -> {
						try {
							com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode("")));
							Platform.exit();
						} catch (final Throwable _exc) {
							com.solrirel.logging.ErrorReporter.report(_exc);
						} finally {
							System.exit(0);
						}
					});
					// Set right after queuing, before the task runs, so a call made in the
					// meantime skips the check.
					exitScheduled = true;
					return;
				}
				X509Certificate certificate = loadCertificate();
				if (certificate == null) {
					// No valid certificate was found. 
					Platform.runLater(() -> {
						try {
							com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode("")));
							Platform.exit();
						} catch (final Throwable _exc) {
							com.solrirel.logging.ErrorReporter.report(_exc);
						} finally {
							System.exit(0);
						}
					});
					exitScheduled = true;
					return;
				}
				// Runs last because it needs both the opened jar and the parsed certificate.
				if (!verifySignatures(certificate, jarFile)) {
					// Signature verification failed. Exit.
					Platform.runLater(() -> {
						try {
							com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode("")));
							Platform.exit();
						} catch (final Throwable _exc) {
							com.solrirel.logging.ErrorReporter.report(_exc);
						} finally {
							System.exit(0);
						}
					});
					exitScheduled = true;
					return;
				}
			}
	}

	/**
	 * verify all entries' signature by the provided certificate.
	 * @param certificate the expected signing certificate
	 * @param jarFile the jar to check
	 * @return true if every signed entry is signed by the certificate and every unsigned entry is allowed
	 */
	private boolean verifySignatures(X509Certificate certificate, JarFile jarFile) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();
			// A null manifest means the jar carries no signature data at all, so it is rejected
			// before any entry is read.
			if (jarFile.getManifest() == null) {
				// Reject unsigned jar (do not start).
				return false;
			}
			byte[] buffer = new byte[8192];
			Enumeration<?> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = ((JarEntry) entries.nextElement());
				if (entry.isDirectory()) {
					continue;
				}
				// Kept for the second pass because JarEntry.getCertificates only reports signers
				// after the entry's data has been read to the end.
				entriesVec.addElement(entry);
				InputStream inputStream = jarFile.getInputStream(entry);
				// Read in each jar entry. A security exception will
				// be thrown if a signature/digest check fails.
				int n;
				// The bytes are discarded; reading to the end of the stream is what makes JarFile
				// check the digest and fill in the entry's certificates.
				while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
					// don't care
				}
				// Close the input stream.
				inputStream.close();
			}
			// Check that all files in the JAR are signed.
			entries = entriesVec.elements();
			while (entries.hasMoreElements()) {
				JarEntry e = ((JarEntry) entries.nextElement());
				Certificate[] certs = e.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					// Unsigned entries pass only when their name starts with the decoded prefix;
					// any other unsigned entry fails the whole jar.
					if (!e.getName()
							.startsWith(
									com.solrirel.common.crypto.StringDecoder.decode(""))) {
						// Not signed. Fail and exit.
						return false;
					}
				} else {
					// Check whether the file is signed by the expected signer.
					int i = 0;
					boolean signatureOK = false;
					X509Certificate[] chain;
					// Walks the entry's certificates one chain at a time: with chains [A,B] and
					// [C], i goes 0, 2, then 3, where getCertChain returns null; a match needs a
					// chain's first certificate to equal the expected one.
					while ((chain = getCertChain(certs, i)) != null) {
						if (chain[0].equals(certificate)) {
							signatureOK = true;
							break;
						}
						i = i + chain.length;
					}
					if (!signatureOK) {
						return false;
					}
				}
			}
			return true;
		} catch (final Throwable _exc) {
			// Any error, including a security exception from a bad digest while reading, counts as
			// a failed verification.
			return false; // fail...
		}
	}

	/**
	 * returns the certificate chain that starts at index i.
	 * @param certs all certificates of an entry
	 * @param i start index of the chain
	 * @return the chain, or null if i is past the end
	 */
	private X509Certificate[] getCertChain(Certificate[] certs, int i) {
		// Also returns null for an empty array, since i=0 is then greater than -1.
		if (i > certs.length - 1) {
			return null;
		}
		// Iterate through the chain until the next one is not issued by this one
		int j;
		// Extends the chain while the next certificate's subject equals the current one's issuer;
		// for [A,B,C] where A is issued by B but B not by C, starting at i=0 the loop stops at
		// j=1, giving n=2 and the chain [A,B].
		for (j = i; j < certs.length - 1; j++) {
			if (((X509Certificate) certs[j + 1]).getSubjectDN().equals(
					((X509Certificate) certs[j]).getIssuerDN())) {
				// this cert is issued by the next one in the chain
			} else {
				break;
			}
		}
		int n = j - i + 1;
		X509Certificate[] newChain = new X509Certificate[n];
		for (int count = 0; count < n; count++) {
			newChain[count] = (X509Certificate) certs[i + count];
		}
		return newChain;
	}
	
	/**
	 * loads the signing certificate from the embedded PEM text.
	 * @return the certificate, or null if it cannot be loaded or is not yet valid
	 */
	private X509Certificate loadCertificate() {
		// getBytes uses the platform charset, which serves here because PEM text is ASCII.
		try (ByteArrayInputStream bais = new ByteArrayInputStream(signingCertificatePem.getBytes())) {
			CertificateFactory cFact = CertificateFactory.getInstance(com.solrirel.common.crypto.StringDecoder.decode(""));
			X509Certificate validSigningCertificate = (X509Certificate) cFact.generateCertificate(bais);
			try {
				validSigningCertificate.checkValidity(); // may throw CertificateExpiredException...
			} catch (CertificateExpiredException exc) {
				// An expired certificate is still accepted.
			} catch (CertificateNotYetValidException exc) {
				// A not-yet-valid certificate becomes a SecurityException, which the outer catch
				// turns into null, so checkIntegrity treats it like a missing certificate.
				throw new SecurityException(exc);
			}
			return validSigningCertificate;
		} catch (final Throwable _exc) {
			return null;
		}
	}

	/**
	 * returns the jar file for the current execution environment.
	 * returns null if not executed from a JAR file
	 * @return jar file or null
	 */
	private JarFile getJarFile() {
		try {
			// The code source location of this class is the jar or directory it was loaded from.
			URL url = IntegrityChecker2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			// A plain location URL is wrapped as jar:<url>!/ so openConnection yields a
			// JarURLConnection for the archive root.
			url = (url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/"));
			JarURLConnection conn = (JarURLConnection)url.openConnection();
			// With caching off, getJarFile opens a separate JarFile rather than a shared cached
			// one.
			conn.setUseCaches(false);
			return conn.getJarFile();
		} catch (URISyntaxException | IOException exc) {
			// Only these two exceptions become null; others, such as a failed cast, propagate to
			// the caller.
			return null;
		}
	}
}
