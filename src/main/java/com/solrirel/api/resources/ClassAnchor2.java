/*
 * Checks, once per run, that the JAR holding this class is signed by an embedded X.509
 * certificate, and stops the JavaFX application when the check cannot be made. verify finds the
 * JAR through getOwnJarFile and parses and date-checks the certificate in loadCertificate. It then
 * has verifyJar read every entry so the JDK checks its digests, and matches each signer chain
 * built by getCertificateChain against that certificate. An expired certificate is signalled by
 * the nested ExpiredCertificateException, whose age in days decides between a warning and exiting.
 * The singleton's checked and verified flags carry the outcome to later verify calls.
 */
package com.solrirel.api.resources;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.DialogHost;

@RuntimeMarker
class ClassAnchor2 {

	// singleton
	private static ClassAnchor2 instance;

	/**
	 * Age limit in days for an expired certificate: younger than this only shows a warning, while
	 * this age or older makes the application exit.
	 */
	private final int expiryWarningDays = 14;
	/**
	 * PEM text parsed by loadCertificate; verifyJar compares each entry's signer with the
	 * resulting certificate using equals, so this must be the exact signing certificate.
	 */
	static final String CERTIFICATE_PEM = 
			"-----BEGIN CERTIFICATE-----\n" +
					"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
					+
					"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" +
					"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" +
					"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
					+
					"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
					+
					"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
					+
					"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
					+
					"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
					+
					"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
					+
					"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
					+ "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
					+ "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
					+ "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
					+ "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
					+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
					+ "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
					+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
					+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" +
					"-----END CERTIFICATE-----\n" +
					"";

	// state
	private boolean checked = false;
	/**
	 * Set only when verifyJar succeeds. checked is set in verify's finally block on every path
	 * that reaches the try, so a later call skips the work and relies on this flag.
	 */
	private boolean verified = false;

	private ClassAnchor2()
	{}

	/**
	 * Lazily creates the single instance on the first call; later calls return the same object and
	 * so share its flags.
	 */
	public static ClassAnchor2 getInstance()
	{
		if (instance == null) {
			instance = new ClassAnchor2();
		}
		return instance;
	}

	public void verify(Runnable menuInitializer)
	{
		Random random = new Random();
		
		// Generate random data
		int count = random.nextInt(14); // Generate 0-13
		Map<String, String> randomMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		// Populate map with random key-value pairs
		for (int i = 0; i < count; i++) {
			// Generate random keys
			sb.setLength(0);
			int keyLength = random.nextInt(20) + 5; // 5-24 characters
			for (int j = 0; j < keyLength; j++) {
				sb.append((char) (random.nextInt(94) + 33)); // Printable ASCII
			}
			String key = sb.toString();

			// Generate random values
			sb.setLength(0);
			int valueLength = random.nextInt(20) + 5; // 5-24 characters
			for (int j = 0; j < valueLength; j++) {
				sb.append((char) (random.nextInt(94) + 33)); // Printable ASCII
			}
			String value = sb.toString();

			randomMap.put(key, value);
		}

		// Generate random list of integers
		List<Integer> randomList = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			randomList.add(random.nextInt(1000));
		}

		// Sort in descending order
		randomList.sort(Comparator.reverseOrder());
		
		// A class loaded from a JAR has a URL containing '!', as in
		// jar:file:/app.jar!/pkg/X.class; without it the method returns before any check and
		// leaves checked false.
		URL url = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		
		// Only check if class loaded from jar
		if (url != null && !url.toString().contains("!")) {
			// class is not located in a jar, so exit here
			return;
		}
	
		
		// On repeat calls menuInitializer runs only when the earlier check failed or ended on a
		// recent expiry, since both leave verified false.
		if (checked) {
			// check already done, run only if not verified
			if (!verified) {
				menuInitializer.run();
			}
			return;
		}

		JarFile jar = getOwnJarFile();

		// Without the JAR nothing can be checked, so the JavaFX platform is shut down, and
		// System.exit runs in finally even if Platform.exit throws.
		if (jar == null) {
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
			// Verify JAR against certificate
			X509Certificate certificate = loadCertificate();

			// A failed check is turned into SecurityException so that the catch-all below handles
			// it like any other error.
			if (!verifyJar(certificate, jar)) {
				throw new SecurityException();
			}

			verified = true;
		} catch (ExpiredCertificateException t) {
			// show warning, but continue
			if (t.getDaysExpired() < expiryWarningDays) {
				// Example: a certificate that expired 5 days ago gives 5 < 14, so only a warning
				// is shown. verified stays false and the method returns normally. At 20 days the
				// else branch exits instead.
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")
								+ expiryWarningDays
								+ StringDecoder.decode("")));
			} else {
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")));

				try {
					Platform.exit();
				} catch (Throwable t2) {
					ErrorReporter.report(t2);
				} finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable t) {
			// Every other error, including SecurityException from verifyJar or a certificate that
			// is not yet valid, runs menuInitializer if one was given; with null, a warning is
			// shown and the application exits.
			if (menuInitializer != null) {
				menuInitializer.run();
			} else {
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable t2) {
					ErrorReporter.report(t2);
				} finally {
					System.exit(0);
				}
				return;

			}
		} finally {
			checked = true;
		}
	}

	private boolean verifyJar(X509Certificate certificate, JarFile jar) throws IOException
	{

		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		// Ensure there is a manifest file
		Manifest man = jar.getManifest();
		// A JAR without a manifest is rejected before any entry is read.
		if (man == null) {
			return false;
		}

		// Ensure all the entries' signatures verify correctly
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jar.entries();

		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();

			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			// Reading each entry to its end makes JarFile check the entry's digest against the
			// signature and fill in getCertificates. The entries are kept in entriesVec for the
			// second pass.
			InputStream is = jar.getInputStream(je);

			// Read in each jar entry. A security exception will
			// be thrown if a signature/digest check fails.
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// Don't care
			}

			// Close the input stream
			is.close();
		}

		// Get an iterator of the jar entries
		Enumeration<JarEntry> e = entriesVec.elements();

		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();

			// Every file outside the exempt prefix must be signed.
			// if not, we stop here.
			Certificate[] certs = je.getCertificates();
			// Entries without a signer are tolerated only under the decoded name prefix; any other
			// unsigned file fails the whole JAR.
			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();

			} else {
				boolean verified = false;
				// Check whether the file was signed by the correct key
				X509Certificate[] cchain = null;
				// Walks the signer list one chain at a time, advancing by each chain's length, and
				// accepts the entry as soon as some chain's leaf certificate equals the embedded
				// one.
				for (int i = 0;; i += cchain.length) {
					cchain = getCertificateChain(certs, i);
					if (cchain == null) {
						break;
					}
					if (cchain[0].equals(certificate)) {
						verified = true;
						break;
					}
				}
				if (!verified)
					throw new SecurityException();
			}
		}
		
		// everything checked
		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex)
	{
		if (startIndex > certs.length - 1) {
			return null;
		}
		int endIndex = startIndex;
		// Example: for [A, B, C] where A's issuer matches B's subject but B's issuer does not
		// match C's subject, start 0 yields [A, B], start 2 yields [C], and start 3 returns null
		// to end the caller's loop.
		while (endIndex < certs.length - 1) {
			Principal subject = ((X509Certificate) certs[endIndex + 1]).getSubjectDN();

			Principal issuer = ((X509Certificate) certs[endIndex]).getIssuerDN();
			if (!subject.equals(issuer)) {
				break;
			}
			endIndex++;
		}

		X509Certificate[] cchain = new X509Certificate[endIndex - startIndex + 1];
		for (int i = 0; i < cchain.length; i++) {
			cchain[i] = (X509Certificate) certs[startIndex + i];
		}
		return cchain;
	}

	/**
	 * Load the embedded certificate and check its validity.
	 */
	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException
	{
		// read certificate from the embedded PEM text
		try (ByteArrayInputStream in = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory
					.getInstance(StringDecoder.decode(""));

			java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) cf.generateCertificate(in);

			try {
				// checkValidity compares against the current time. Expiry becomes
				// ExpiredCertificateException carrying notAfter, while a not-yet-valid certificate
				// becomes a SecurityException handled by verify's catch-all.
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return cert;
		}
	}

	/**
	 * Get the JAR this class was loaded from as {@link JarFile}. Will return
	 * <code>null</code>, if it cannot be retrieved.
	 */
	private JarFile getOwnJarFile()
	{
		try {
			URL codeSourceUrl = ClassAnchor2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			// A code source that is already a jar: URL is used as is; a plain file location is
			// wrapped as jar:<location>!/ so that it opens as a JarURLConnection.
			URL jarUrl = codeSourceUrl.getProtocol().equalsIgnoreCase("jar") ? codeSourceUrl
					: new URL("jar:" + codeSourceUrl.toString() + "!/");

			JarURLConnection ourJarFile = (JarURLConnection) jarUrl.openConnection();
			// Disabling caches makes the connection open its own JarFile instead of a shared
			// cached one.
			ourJarFile.setUseCaches(false);

			return ourJarFile.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	/**
	 * Lombok generates the constructor that takes expiryDate.
	 */
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long getDaysExpired()
		{
			var date = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

			// Counts days from the expiry date to today in the system time zone; for example,
			// notAfter on the 1st and today the 6th give 5, which verify compares with
			// expiryWarningDays.
			long days = ChronoUnit.DAYS.between(date, LocalDate.now());
			return days;
		}
	}
}
