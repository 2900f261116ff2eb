package com.solrirel.diagnostics;

import static com.solrirel.license4.Messages.UNTRANSLATED;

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
import java.util.jar.Manifest;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

import lombok.Generated;

@RuntimeMarker
class LicenseVerifier {
	private static LicenseVerifier instance;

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
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

	private boolean verified = false;
	private boolean passed = false;

	public static LicenseVerifier getInstance() {
		if (instance == null) {
			instance = new LicenseVerifier();
		}

		return instance;
	}

	private final int retryLimit = 14;

	private LicenseVerifier() {
	}

	public void verifyAndRun(Runnable retry) {
		// Random length between zero and 13 entries
		Random r = new Random();
		int maxSize = r.nextInt(retryLimit);
		// Random content
		Map<String, String> m = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < maxSize; i++) {
			sb.setLength(0);

			// Build input element
			int inputLength = r.nextInt(20) + 5;
			for (int j = 0; j < inputLength; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}

			String input = sb.toString();

			// Build output element
			sb.setLength(0);
			inputLength = r.nextInt(20) + 5;
			for (int j = 0; j < inputLength; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			m.put(input, sb.toString());
		}
		// Random numbers in descending order
		List<Integer> integers = new ArrayList<>();
		for (int i = 0; i < maxSize; i++) {
			integers.add(r.nextInt(1000));
		}

		integers.sort(Comparator.reverseOrder());

		URL url = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			// Allow development mode
			return;
		}

		// Do not verify each time when this combinations of methods is called.
		if (verified) {
			if (!passed) {
				retry.run();
			}
			return;
		}

		JarFile jarFile = openJarFile();
		// Failed to open the application jar?
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				// Always halt the VM.
				System.exit(0);
			}
			passed = false;
			return;
		}

		try {
			X509Certificate cert = loadCertificate();
			verifyJarSignatures(cert, jarFile);
			passed = true;
		} catch (CertificateExpiredException2 e) {
			if (e.getDaysExpired() < retryLimit) {
				Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
						"")
						+ retryLimit + StringDecoder.decode("")));
			} else {
				Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
						"")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					// Always halt the VM.
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			if (retry != null) {
				retry.run();
			} else {
				Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
						"")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					// Always halt the VM.
					System.exit(0);
				}
			}
		} finally {
			verified = true;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean verifyJarSignatures(X509Certificate cert, JarFile jar) throws IOException {
		JarEntry entry;
		byte[] buffer = new byte[8192];
		Vector entriesVec = new Vector();

		Manifest mf = jar.getManifest();
		if (mf == null) {
			return false;
		}

		// Ensure the jar file is signed.

		Enumeration entries = jar.entries();
		while (entries.hasMoreElements()) {
			entry = (JarEntry) entries.nextElement();
			if (entry.isDirectory()) {
				continue;
			}
			entriesVec.addElement(entry);
			InputStream is = jar.getInputStream(entry);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// we just read. this will throw a SecurityException
				// if a signature/digest check fails.
			}
			is.close();
		}

		// Ensure all the entries' signers match the signers used to sign
		// the loader.

		Enumeration e = entriesVec.elements();
		while (e.hasMoreElements()) {
			entry = (JarEntry) e.nextElement();

			Certificate[] certificates = entry.getCertificates();

			if (certificates == null || certificates.length == 0) {
				if (entry.getName().startsWith(StringDecoder.decode(""))) {
					continue;
				}
				throw new SecurityException();
			}

			// Check whether the file is signed by the expected signer.
			boolean signedAsExpected = false;
			X509Certificate[] chain;
			for (int i = 0; (chain = getCertificateChain(certificates, i)) != null; i += chain.length) {
				if (chain[0].equals(cert)) {
					signedAsExpected = true;
					break;
				}
			}
			if (!signedAsExpected) {
				throw new SecurityException();
			}

		}
		return true;
	}

	/**
	 * Extracts an ordered array of certificates from the given array of
	 * certificates.
	 *
	 * @param certificates an array of certificates, appropriately ordered for the
	 *                     entry to which they correspond.
	 * @param beginIndex   the index of the first element of
	 *                     <code>certificates</code> to be used.
	 * @return an ordered array of certificates, where the 0'th element is the
	 *         certificate that was used to sign the corresponding signature file
	 *         element, a 1'th element (if any) is a certificate that certified the
	 *         0'th certificate, etc.
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certificates, int beginIndex) {

		if (beginIndex > certificates.length - 1) {
			return null;
		}
		int i;
		for (i = beginIndex; i < certificates.length - 1; i++) {
			if (!((X509Certificate) certificates[i + 1]).getSubjectDN()
					.equals(((X509Certificate) certificates[i]).getIssuerDN())) {
				break;
			}
		}

		X509Certificate[] ret = new X509Certificate[i - beginIndex + 1];
		for (int j = 0; j < ret.length; j++) {
			ret[j] = (X509Certificate) certificates[beginIndex + j];
		}
		return ret;
	}

	private X509Certificate loadCertificate() throws CertificateExpiredException2, IOException, CertificateException {
		InputStream fin = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes());
		X509Certificate ret;

		CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
		ret = (X509Certificate) cf.generateCertificate(fin);
		try {
			ret.checkValidity();
		} catch (CertificateExpiredException e) {
			// An expired certificate is tolerated with a warning for the first 14 days
			throw new CertificateExpiredException2(ret.getNotAfter());
		} catch (CertificateNotYetValidException e) {
			// If the certificate is not yet valid we always break
			throw new SecurityException(e);

		} finally {
			fin.close();
		}

		return ret;
	}

	private static class CertificateExpiredException2 extends Exception {
		private static final long serialVersionUID = 1L;

		public long getDaysExpired() {
			Date date = expiryDate;
			LocalDate ldate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(ldate, LocalDate.now());

		}

		@Generated
		public CertificateExpiredException2(final Date expiryDate) {
			super();
			this.expiryDate = expiryDate;
		}

		private Date expiryDate;

	}

	private JarFile openJarFile() {
		try {
			URL url = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			JarURLConnection conn;
			if (url.getProtocol().equalsIgnoreCase("jar")) {
				conn = (JarURLConnection) url.openConnection();
			} else {
				URL url2 = new URL("jar:" + url.toString() + "!/");
				conn = (JarURLConnection) url2.openConnection();
			}
			conn.setUseCaches(false);
			return conn.getJarFile();

		} catch (URISyntaxException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

	}
}
