package com.solrirel.license.integrity;

import static com.solrirel.core.integrity.StringDecoder.decode;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import lombok.AllArgsConstructor;

/**
 * Verifies that the running jar is signed with the certificate embedded in this class.
 */
@RuntimeMarker
class ClassAnchor2 {

	private static ClassAnchor2 _classAnchor = null;
	private final int warningDays = 14;

	public static ClassAnchor2 getInstance() {
		if (_classAnchor == null) {
			_classAnchor = new ClassAnchor2();
		}
		return _classAnchor;
	}

	private ClassAnchor2() {
		// Nothing to do
	}

	static final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

	private boolean alreadyChecked = false;
	private boolean verified = false;

	public void checkLicense(Runnable runner) {

		// Filler work whose results are not used.
		Random r = new Random();
		int cuts = r.nextInt(14);
		Map<String, String> hash = new HashMap<String, String>();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < cuts; i++) {
			builder.setLength(0);
			int keyLength = r.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				builder.append((char) (33 + r.nextInt(94)));
			}
			String keyS = builder.toString();

			builder.setLength(0);
			int valLength = r.nextInt(20) + 5;
			for (int j = 0; j < valLength; j++)
				builder.append((char) (33 + r.nextInt(94)));
			String valueS = builder.toString();

			hash.put(keyS, valueS);
		}
		List<Integer> sortedIntList = new ArrayList<>();
		for (int i = 0; i < cuts; i++) {
			sortedIntList.add(r.nextInt(1000));
		}
		sortedIntList.sort(Comparator.reverseOrder());

		// Skip the check when the class is not loaded from a jar
		URL source = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		if (source != null) {
			String s = source.toString();
			if (!s.contains("!")) {
				return;
			}
		}

		if (alreadyChecked) {
			// There was checked and not verified
			if (!verified) {
				runner.run();
			}
			return;
		}

		// Now there should be the found jar
		JarFile jar = getCurrentJarFile();
		if (jar == null) {
			try {
				javafx.application.Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		// There can be throwed an expiredException
		try {

			X509Certificate cert = loadCertificate();

			if (!verifyJarSignatures(cert, jar)) {
				throw new SecurityException();
			}

			verified = true;
		} catch (ExpiredCertificateException e) {
			if (e.getDaysSinceExpiry() < warningDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(decode(
						"")
						+ warningDays + decode("")));
				return;
			}
			Dialogs.showWarning(Translation.UNTRANSLATED(decode(
					"")));

			try {
				javafx.application.Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}

			return;
		} catch (Throwable e) {
			if (runner != null) {
				runner.run();
				return;
			}
			Dialogs.showWarning(Translation.UNTRANSLATED(decode(
					"")));

			try {
				javafx.application.Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
		} finally {
			alreadyChecked = true;
		}


	}

	private boolean verifyJarSignatures(X509Certificate cert, JarFile jf) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();

		Manifest man = jf.getManifest();
		if (man == null) {
			// Not signed completely
			return false;
		}
		// Ensure, all the entries' signatures are verified
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> enumij = jf.entries();
		while (enumij.hasMoreElements()) {
			JarEntry je = (JarEntry) enumij.nextElement();
			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			InputStream is = jf.getInputStream(je);
			// Read input stream fully in order to check the integrity of the data
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}

		// Check also, that the signer is the same certificate as in
		// this class here!
		Enumeration<JarEntry> e = entriesVec.elements();

		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			Certificate[] certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				// The entry has no signature
				if (!je.getName().startsWith(decode(""))) {
					throw new SecurityException();
				}
				// Entry is not signed. This is ok...
				continue;
			}
			// Splitte die Kette in einzelnen Heads
			boolean wasLastVerified = false;
			for (int i = 0; true; i += getCertificateChain(certs, i).length) {
				X509Certificate[] certificateChain = getCertificateChain(certs, i);
				// Check, if the signing certificate is the same as in this class
				if (certificateChain != null) {
					// The first certificate of a chain is the signing party.
					X509Certificate signingCertificateFromJar = (X509Certificate) certificateChain[0];
					wasLastVerified = signingCertificateFromJar.equals(cert);
					if (wasLastVerified) {
						break;
					}
				} else {
					break;
				}
			}

			if (!wasLastVerified) {
				throw new SecurityException();
			}
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int iFrom) {
		if (iFrom > certs.length - 1) {
			return null;
		}
		int iTo = iFrom;
		for (; iTo < certs.length - 1; iTo++) {
			if (!((X509Certificate) certs[iTo + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[iTo]).getIssuerDN())) {
				break;
			}
		}

		X509Certificate aktCertificateChain[] = new X509Certificate[iTo - iFrom + 1];
		for (int i = 0; i < aktCertificateChain.length; i++) {
			aktCertificateChain[i] = (X509Certificate) certs[iFrom + i];
		}

		return aktCertificateChain;
	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate signCert;
		try (ByteArrayInputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			signCert = (X509Certificate) CertificateFactory.getInstance(decode(""))
					.generateCertificate(certStream);
		}

		// Check the certificate
		try {
			signCert.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new ExpiredCertificateException(signCert.getNotAfter());
		} catch (CertificateNotYetValidException e) {
			throw new SecurityException(e);
		}
		return signCert;

	}

	private JarFile getCurrentJarFile() {
		try {
			URL jarUrl = ClassAnchor2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL url = jarUrl;
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + jarUrl.toString() + "!/");
			}
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			conn.setUseCaches(false);
			return conn.getJarFile();

		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long getDaysSinceExpiry() {
			LocalDate validUntil = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(validUntil, LocalDate.now());
		}
	}

}
