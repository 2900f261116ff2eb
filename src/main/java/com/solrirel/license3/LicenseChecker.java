package com.solrirel.license3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Verifies that the application jar is signed with the embedded certificate.
 */
@RuntimeMarker
class LicenseChecker {
	private static LicenseChecker instance;

	private final int expiryWarningDays = 14;

	/**
	 * The signer certificate that the jar entries are expected to carry.
	 */
	final static String CERTIFICATE_PEM =
			"""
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

	private boolean executed = false;
	private boolean verified = false;

	private LicenseChecker() {
	}

	public static LicenseChecker getInstance() {
		if (instance==null) {
			instance = new LicenseChecker();
		}
		return instance;
	}

	/**
	 * Checks the signature of the jar this class was loaded from.
	 *
	 * The check runs only once; later calls run {@code runnable} if it did not succeed.
	 * {@code runnable} is also run when the check fails with an unexpected error.
	 */
	public void checkLicense(Runnable runnable) {
		// Filler work that does not affect the check
		Random random = new Random();

		int count = random.nextInt(14);

		Map<String,String> map = new HashMap<String,String>();

		StringBuilder builder = new StringBuilder();

		for (int i=0; i<count; i++) {
			builder.setLength(0);
			int len = random.nextInt(20) + 5;
			for (int k=0; k<len; k++) {
				builder.append((char)(random.nextInt(94) + 33));
			}
			String key = builder.toString();
			builder.setLength(0);
			len = random.nextInt(20) + 5;
			for (int k=0; k<len; k++) {
				builder.append((char)(random.nextInt(94) + 33));
			}
			String value = builder.toString();
			map.put(key, value);
		}

		List<Integer> list = new ArrayList<Integer>();
		for (int i=0; i<count; i++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());

		URL url = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");

		/*
		 * Only check when the class was loaded from inside a jar
		 */
		if (url==null || url.toString().contains("!")) {
			if (executed) {
				if (!verified) {
					runnable.run();
				}
				return;
			}

			JarFile jar = getJarFile();
			if (jar==null) {
				try { Platform.exit(); } catch (Throwable t) { ErrorReporter.report(t); } finally { System.exit(0); }
				verified = false;
				return;
			}
			try {
				X509Certificate certificate = loadCertificate();
				if (!verifyJarSignatures(certificate, jar)) {
					throw new SecurityException();
				}
				verified = true;
			} catch (ExpiredCertificateException ex) {
				if (ex.getDaysSinceExpiry()<expiryWarningDays) {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + expiryWarningDays + StringDecoder.decode("")));
					return;
				} else {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					try { Platform.exit(); } catch (Throwable t) { ErrorReporter.report(t); return; } finally { System.exit(0); }
					return;
				}
			} catch (Throwable t) {
				if (runnable!=null) {
					runnable.run();
				} else {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					try { Platform.exit(); } catch (Throwable e) { ErrorReporter.report(e); } finally { System.exit(0); }
				}
			} finally {
				executed = true;
			}
		}
	}

	private boolean verifyJarSignatures(X509Certificate reference, JarFile jarFile) throws IOException {
		Vector<JarEntry> vec = new Vector<JarEntry>();

		// Ensure there is a manifest file
		Manifest man = jarFile.getManifest();
		if (man == null) {
			return false;
		}

		// Ensure all the entries' signatures verify correctly
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();

			// Skip directories
			if (entry.isDirectory()) {
				continue;
			}

			// Record the entry for later
			vec.addElement(entry);

			// Read in each jar entry. A security exception will
			// be thrown if a signature/digest check fails.
			InputStream is = jarFile.getInputStream(entry);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) { }
			is.close();

		}

		// Check the signer certificates of every recorded entry
		Enumeration<JarEntry> e = vec.elements();

		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();

			// Every file must be signed, except files under the permitted prefix.
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				// Check whether the file is signed by the expected
				// signer. The jar may be signed by multiple signers.
				// See if one of the signers is 'reference'.
				int startIndex = 0;
				X509Certificate[] certChain;
				boolean signedAsExpected = false;

				while ((certChain = getCertificateChain(certs, startIndex)) != null) {
					if (certChain[0].equals(reference)) {
						signedAsExpected = true;
						break;
					}
					startIndex += certChain.length;
				}

				if (!signedAsExpected) {
					throw new SecurityException();
				}
			}
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		if ((startIndex) > (certs.length - 1)) {
			return null;
		}

		// A certificate chain (for a particular signer) looks
		// like: <endEntityCert> <intermediateCA> <rootCA>.
		// It is possible to have multiple chains (ie multiple
		// signers) per jar file.

		int i;
		for (i = startIndex;
			 i < certs.length - 1
					 && ((X509Certificate)certs[i + 1]).getSubjectDN().
					 equals(((X509Certificate)certs[i]).getIssuerDN());
			 i++) {
			// search for the end of the chain
		}

		int certChainSize = (i - startIndex) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];

		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate)certs[startIndex + j];
		}

		return ret;
	}

	/**
	 * Parses the embedded certificate and checks its validity period
	 *
	 * @return X509Certificate certificate
	 */
	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes());) {
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(bais);
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException ex) {
				throw new ExpiredCertificateException(certificate.getNotAfter());
			} catch (CertificateNotYetValidException ex) {
				throw new SecurityException(ex);
			}

			return certificate;
		}
	}

	/**
	 * Opens the jar file this class was loaded from
	 *
	 * @return JarFile jar file, or null if it cannot be opened
	 */
	private JarFile getJarFile() {
		try {
			final URI location = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			URL locationUrl = location.toURL();
			if (!locationUrl.getProtocol().equalsIgnoreCase("jar")) {
				locationUrl = new URL("jar:" + locationUrl.toString() + "!/");
			}
			final JarURLConnection connection = (JarURLConnection) locationUrl.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;
		private Date notAfter;

		/**
		 * @return days since certificate expiry
		 */
		public long getDaysSinceExpiry() {
			LocalDate expiredDate = this.notAfter.toInstant()
					.atZone(ZoneId.systemDefault())
					.toLocalDate();
			long daysBetween = ChronoUnit.DAYS.between(expiredDate, LocalDate.now());
			return daysBetween;
		}
	}
}
