/*
 * Checks that the JAR holding this class is signed by the certificate embedded below as PEM text,
 * and decides whether the application may keep running. verifyAndRun is the entry point: it opens
 * the class's own JAR through openJarFile, parses and date-checks the embedded certificate in
 * loadCertificate, and then has verifySignatures require that every signed entry's signer chain
 * begins with that certificate. The single instance keeps executed and passed, so later calls
 * reuse the first outcome instead of checking again. On failure the code either runs the given
 * Runnable or shows a warning and shuts down the JavaFX platform and the JVM.
 */
package com.solrirel.ordbootstrapping.ui;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.util.StringDecoder.decode;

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
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

@RuntimeMarker
class LicenseChecker {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static LicenseChecker instance;
	/**
	 * An expired certificate only produces a warning while fewer than this many whole days have
	 * passed since expiry; from 14 days on the application exits.
	 */
	private final int expiryWarningDays = 14;

	/**
	 * Parsed by loadCertificate and compared with equals against the first certificate of each
	 * entry's signer chain.
	 */
	static final String CERTIFICATE_PEM = "-----BEGIN CERTIFICATE-----\n" + 
			"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + 
			"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + 
			"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + 
			"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + 
			"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + 
			"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + 
			"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + 
			"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + 
			"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + 
			"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + 
			"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + 
			"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + 
			"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + 
			"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + 
			"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + 
			"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + 
			"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + 
			"NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + 
			"-----END CERTIFICATE-----\n" + 
			"";

	/**
	 * Set in the finally block, so it becomes true once a check has got past opening the JAR,
	 * whether the check passed or failed.
	 */
	private boolean executed = false;
	/**
	 * True only after verifySignatures returned without throwing.
	 */
	private boolean passed = false;

	private LicenseChecker() {
	}

	public static LicenseChecker getInstance() {
		if (instance == null) {
			instance = new LicenseChecker();
		}

		return instance;
	}

	public void verifyAndRun(final Runnable runnable) {
		
		Random rnd = new Random();
		
		int n = rnd.nextInt(14);
		
		Map<String, String> map1 = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.setLength(0);
			int m = rnd.nextInt(20) + 5;
			for (int j = 0; j < m; j++) {
				sb.append((char)(rnd.nextInt(0x7e - 0x21 + 1) + 0x21));
			}
			String s1 = sb.toString();
			
			sb.setLength(0);
			m = rnd.nextInt(20) + 5;
			for (int j = 0; j < m; j++) {
				sb.append((char)(rnd.nextInt(0x7e - 0x21 + 1) + 0x21));
			}
			String s2 = sb.toString();
			
			map1.put(s1, s2);
		}
		
		List<Integer> l1 = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			l1.add(rnd.nextInt(1000));
		}
		l1.sort(Comparator.reverseOrder());
		
		
		// A class URL containing "!" was loaded from inside an archive. The check runs only then,
		// or when the resource cannot be found; a class loaded from a directory skips the whole
		// method.
		URL resource = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
		if (resource == null || resource.toString().contains("!")) {
		// On repeat calls the stored result decides what happens: the runnable runs again only if
		// the first check did not pass.
		if (executed) {
			if (!passed) {
				runnable.run();
			}
			return;
		}
		
		final JarFile jar = openJarFile();
		
		// Without a JAR the platform and the JVM shut down; System.exit sits in finally so it runs
		// even when Platform.exit throws.
		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			
			passed = false;
			return;
		}
		
		final X509Certificate certificate;
		
		try {
			certificate = loadCertificate();
			
			verifySignatures(certificate, jar);
			passed = true;
		} catch (ExpiredCertificateException e) {
			// For example, 3 days past expiry gives 3 < 14, so only a warning is shown; 20 days
			// gives the warning and then exit.
			if (e.daysSinceExpiry() < expiryWarningDays) {
				Dialogs.showWarning(UNTRANSLATED(decode("") + expiryWarningDays + decode("")));
			} else {
				Dialogs.showWarning(UNTRANSLATED(decode("")));
				
				try {
					Platform.exit();
				} catch (Throwable e1) {
					ErrorReporter.report(e1);
					return;
				} finally {
					System.exit(0);
				}

				return;
			}
		} catch (Throwable e2) {
			if (runnable != null) {
				runnable.run();
				return; 
			}
			Dialogs.showWarning(UNTRANSLATED(decode("")));
			
			try {
				Platform.exit();
			} catch (Throwable e1) {
				ErrorReporter.report(e1);
				return;
			} finally {
				System.exit(0);
			}

			return;
		} finally {
			// Runs on every path out of the try, so a failed check is never repeated.
			executed = true;
		}
		}

	}

	private boolean verifySignatures(final X509Certificate certificate, final JarFile jar) throws IOException {
		final Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		if (jar.getManifest() == null) {
			return false;
		}

		// JarEntry.getCertificates only reports signers once the entry has been read to the end,
		// so this first pass reads every non-directory entry before any certificates are
		// inspected.
		final byte[] buffer = new byte[8192];
		for (final Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
			final JarEntry je = (JarEntry) entries.nextElement();
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			final InputStream is = jar.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// reading the entry fully lets the JarFile verify its signature
			}
			is.close();
		}

		// In the second pass, an unsigned entry is accepted only when its name starts with the
		// decoded prefix; any other unsigned entry throws SecurityException.
		for (final Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
			final JarEntry je = (JarEntry) e.nextElement();

			final Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (je.getName().startsWith(decode(""))) {
					continue;
				} else {
					throw new SecurityException();
				}
			}

			boolean validCertificate = false;

			int i = 0;
			X509Certificate[] cc = null;
			// certs can hold several signers' chains one after another. i moves forward by each
			// chain's length, so the next call starts at the following chain, and the loop stops
			// when null signals the end.
			while ((cc = getCertificateChain(certs, i)) != null) {
				i = i + cc.length;

				// the end-entity certificate of a chain must be the embedded one
				if (cc[0].equals(certificate)) {
					validCertificate = true;
					break;
				}
			}
			if (validCertificate == false) {
				throw new SecurityException();
			}
		}

		return true;
	}

	/**
	 * Returns the longest run from index i in which each next certificate's subject equals the
	 * previous one's issuer, or null when i is past the end. Example: for [A, B, C] where B issued
	 * A but C did not issue B, i=0 gives [A, B] and i=2 gives [C].
	 */
	private X509Certificate[] getCertificateChain(final Certificate[] certs, int i) {
		if (i > certs.length - 1) {
			return null;
		}
		int j;
		for (j = i; j < (certs.length - 1)
				&& ((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN()); j++) {
			;
		}

		final X509Certificate[] cc = new X509Certificate[j - i + 1];
		for (int k = 0; k < cc.length; k++) {
			cc[k] = (X509Certificate) certs[i + k];
		}
		return cc;
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		/**
		 * Whole days from the expiry date, in the system time zone, to today.
		 */
		public long daysSinceExpiry() {
			LocalDate expiryDate = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiryDate, LocalDate.now());
		}

	}

	/**
	 * An expired certificate becomes an ExpiredCertificateException that carries its notAfter
	 * date; a not-yet-valid one becomes a SecurityException, which verifyAndRun's general catch
	 * handles.
	 */
	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate certificate;
		try (final ByteArrayInputStream caInput = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			final CertificateFactory cf = CertificateFactory.getInstance(decode(""));
			certificate = (X509Certificate) cf.generateCertificate(caInput);

			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException ce) {
				throw new ExpiredCertificateException(certificate.getNotAfter());
			} catch (CertificateNotYetValidException cny) {
				throw new SecurityException(cny);
			}
		}
		return certificate;
	}

	private JarFile openJarFile() {
		try {
			URL url;
			JarFile jar;
			URL fileUrl = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			// A plain file location is wrapped as jar:<location>!/ so that openConnection returns
			// a JarURLConnection.
			url = fileUrl.getProtocol().equalsIgnoreCase("jar") ? fileUrl
					: new URL("jar:" + fileUrl.toString() + "!/");
			
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			// Turning caching off makes the returned JarFile a new instance rather than one shared
			// through the connection cache.
			conn.setUseCaches(false);
			jar = conn.getJarFile();
			return jar;
		} catch (URISyntaxException | IOException e) {
			// ignore
		}
		// Reached on URI or I/O errors, which makes verifyAndRun shut down.
		return null;
	}
}
