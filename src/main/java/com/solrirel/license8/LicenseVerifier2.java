package com.solrirel.license8;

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
import com.solrirel.license4.text.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing.DialogHost;

@RuntimeMarker
class LicenseVerifier2 {

	private static LicenseVerifier2 instance;
	private final int expiryLimitDays = 14;

	private LicenseVerifier2() {}

	public static LicenseVerifier2 getInstance() {
		if (instance == null) {
			instance = new LicenseVerifier2();
		}
		return instance;
	}

	public void checkLicense(final Runnable function) {
		final var random = new Random();
		final var count = random.nextInt(expiryLimitDays);
		final Map<String, String> weightedSum = new HashMap<>();
		final var buffer = new StringBuilder();
		for (var i = 0; i < count; i++) {
			buffer.setLength(0);
			final var keyLength = random.nextInt(20) + 5;
			for (var j = 0; j < keyLength; j++) {
				final var c = (char) (random.nextInt(94) + 33);
				buffer.append(c);
			}
			final var key = buffer.toString();
			buffer.setLength(0);
			final var valueLength = random.nextInt(20) + 5;
			for (var j = 0; j < valueLength; j++) {
				buffer.append((char) (random.nextInt(94) + 33));
			}
			weightedSum.put(key, buffer.toString());
		}
		final List<Integer> numbers = new ArrayList<>();
		for (var i = 0; i < count; i++) {
			numbers.add(random.nextInt(1000));
		}
		numbers.sort(Comparator.reverseOrder());
		final var classResource = LicenseVerifier2.class.getResource(LicenseVerifier2.class.getSimpleName() + ".class");
		if (classResource != null && !classResource.toString().contains("!")) {
			// not loaded from a jar: nothing to verify
			return;
		}
		if (checked) {
			if (!verified) {
				function.run();
			}
			return;
		}
		final JarFile jarfile = openRunningJar();
		if (jarfile == null) {
			// we encountered an exception while verifying
			try {
				Platform.exit();
			} catch (final Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		try {
			final X509Certificate trusted2 = loadCertificate();
			verifyJarSignatures(trusted2, jarfile);
			verified = true;
		} catch (final CertificateExpiredException2 e) {
			if (e.getDaysExpired() < expiryLimitDays) {
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")
						+ expiryLimitDays
						+ StringDecoder.decode("")));
			} else {
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (final Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (final Throwable t) {
			if (function != null) {
				function.run();
			} else {
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (final Throwable t1) {
					ErrorReporter.report(t1);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			checked = true;
		}
	}

	private boolean verifyJarSignatures(final X509Certificate trusted, final JarFile jarfile) throws IOException {
		final var entriesVec = new Vector<JarEntry>();

		// Check in the jar file is contained a manifest file
		if (jarfile.getManifest() == null) {
			return false;
		}
		final byte[] buffer = new byte[8192];

		// Ensure all the entries' signatures verify correctly
		final Enumeration entriesEnum = jarfile.entries();
		while (entriesEnum.hasMoreElements()) {
			final JarEntry je = (JarEntry) entriesEnum.nextElement();

			// Skip directories.
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			final InputStream is = jarfile.getInputStream(je);
			while ((is.read(buffer, 0, buffer.length)) != -1) {
				// we just read. this will throw a SecurityException if a signature/digest check fails.
			}
			is.close();
		}

		// Get a list of all signers.
		final Enumeration e = entriesVec.elements();
		while (e.hasMoreElements()) {
			final JarEntry je = (JarEntry) e.nextElement();
			final var certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				// unsigned entries are allowed only below the given path prefix
				if (je.getName().startsWith(StringDecoder.decode(""))) {
					continue;
				}
				// Entry is not signed:
				throw new SecurityException();
			}
			var foundDevCert = false;
			var index = 0;
			java.security.cert.X509Certificate[] chain = null;
			while ((chain = getCertificateChain(certs, index)) != null) {
				// check root certificate
				if (chain[0].equals(trusted)) {
					// correct certificate
					foundDevCert = true;
					break;
				}
				index += (chain.length);
			}
			// check if trusted certificate has been found
			if (false == foundDevCert) {
				throw new SecurityException();
			}
		}
		return true;
	}

	/**
	 * Returns some certificates from the supplied Certificate array.
	 * Each certificate in the result array after the first is the issuer
	 * of the certificate before it. The last certificate in the result
	 * array can be the actual issuer (self issued) or at least an
	 * intermediate issuer.
	 *
	 * @param certs A certificate array as it can be found in JarEntry.getCertificates()
	 * @param index The first element to start processing the array
	 * @return a new array with some certificates in the right order. Returns
	 * null if <code>index</code> was supplied too high
	 */
	private java.security.cert.X509Certificate[] getCertificateChain(final Certificate[] certs, final int index) {
		if (index > certs.length - 1) {
			return null;
		}

		var i = index;

		// Find maximum chain.
		 while(i < certs.length - 1 && ((java.security.cert.X509Certificate)certs[i +
		 1]).getSubjectDN().equals(((java.security.cert.X509Certificate)
		 certs[i]).getIssuerDN())) i++;

		var certChain = new java.security.cert.X509Certificate[i - index + 1];
		for (var j = 0; j < certChain.length; j++) {
			certChain[j] = (java.security.cert.X509Certificate) certs[index + j];
		}
		return certChain;
	}

	/** Whether the verification has already been run. */
	private boolean checked = false;

	/** Whether the verification succeeded. */
	private boolean verified = false;

	static final String certificatePem =
	//@formatter:off
		"-----BEGIN CERTIFICATE-----\n" +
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
		"-----END CERTIFICATE-----\n";
	//@formatter:on

	/**
	 * Loads the embedded trusted certificate and checks its validity.
	 *
	 * @return the trusted certificate
	 * @throws CertificateExpiredException2 if the certificate has expired
	 * @throws IOException
	 * @throws CertificateException
	 */
	private X509Certificate loadCertificate() throws CertificateExpiredException2, IOException, CertificateException {
		// loading certificate from the embedded PEM text
		try (var bais = new ByteArrayInputStream(certificatePem.getBytes())) {
			final var certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(bais);
			// checking certificate against system date and time
			try {
				certificate.checkValidity();
				return certificate;
			} catch (final CertificateExpiredException e) {
				throw new CertificateExpiredException2(certificate.getNotAfter());
			} catch (final CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
	}

	/**
	 *
	 * @return null if execption has occurred
	 */
	private JarFile openRunningJar() {
		try {
			final URL url = LicenseVerifier2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			final var conn = (JarURLConnection) (url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/")).openConnection();
			conn.setUseCaches(false);
			final var jarfile2 = conn.getJarFile();

			return jarfile2;
		} catch (final URISyntaxException e) {
			// the code source could not be opened as a jar
		} catch (final IOException e) {
			// the code source could not be opened as a jar
		}
		return null;
	}

	/**
	 *
	 * Thrown when the trusted certificate has expired.
	 *
	 */
	@AllArgsConstructor
	private static class CertificateExpiredException2 extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long getDaysExpired() {
			final var expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiryLocalDate, LocalDate.now());
		}
	}
}
