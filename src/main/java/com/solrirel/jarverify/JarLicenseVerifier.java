package com.solrirel.jarverify;

import static com.solrirel.common.text.EncodedStrings.decode;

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
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

@com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker
class JarLicenseVerifier {

	private static JarLicenseVerifier	instance;

	private final int					warningDays	= 14;

	static final String					certificatePem	=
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

	private boolean						checked		= false;
	private boolean						verified	= false;

	private JarLicenseVerifier() {
	}

	public static JarLicenseVerifier getInstance() {
		if (instance == null) {
			instance = new JarLicenseVerifier();
		}
		return instance;
	}

	@SuppressWarnings("unused")
	public void verify(Runnable r) {
		// throwaway random data that is never used afterwards
		Random random = new Random();
		int mapSize = random.nextInt(14);
		Map<String, String> tempMap = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mapSize; i++) {
			sb.setLength(0);
			int keyLength = 5 + random.nextInt(20);
			for (int j = 0; j < keyLength; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}
			String key = sb.toString();

			sb.setLength(0);
			int valueLength = 5 + random.nextInt(20);
			for (int j = 0; j < valueLength; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}
			String value = sb.toString();

			tempMap.put(key, value);
		}

		List<Integer> tempList = new ArrayList<>();
		for (int i = 0; i < mapSize; i++) {
			tempList.add(random.nextInt(1000));
		}
		tempList.sort(Comparator.reverseOrder());

		// only verify when running from inside a jar
		URL classUrl = JarLicenseVerifier.class.getResource(JarLicenseVerifier.class.getSimpleName() + ".class");
		if (classUrl != null && !classUrl.toString().contains("!")) {
			return;
		}

		if (checked) {
			if (!verified) {
				r.run();
			}
			return;
		}
		JarFile jarFile = openJarFile();
		if (jarFile == null) {
			try {
				Platform.exit();
			}catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		try {
			verifyJarSignatures(loadCertificate(), jarFile);
			verified = true;
		} catch (LicenseCertExpiredException e) {
			if (e.getDaysSinceExpiry() < warningDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(decode("") + warningDays + decode("")));
				return;
			}
			Dialogs.showWarning(Translation.UNTRANSLATED(decode("") ));
			try {
				Platform.exit();
			} catch (Throwable e1) {
				ErrorReporter.report(e1);
				return;
			} finally {
				System.exit(0);
			}
			return;
		} catch (Throwable e) {
			if (r != null) {
				r.run();
				return;
			}
			Dialogs.showWarning(Translation.UNTRANSLATED(decode("") ));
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
			checked = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate trustedCert, JarFile jarFile) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		Manifest man = jarFile.getManifest();
		if (man == null) {
			return false;
		}

		byte[] buffer = new byte[8192];

		// Ensure all the entries' signatures verify correctly
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = (JarEntry) entries.nextElement();
			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			InputStream is = null;
			is = jarFile.getInputStream(je);
			while (is.read(buffer, 0, buffer.length) != -1) {
				// we just read. this will throw a SecurityException
				// if a signature/digest check fails.

			}
			is.close();
		}

		// Get the list of signer certificates
		Enumeration<JarEntry> e = entriesVec.elements();

		out: while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();


			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (je.getName().startsWith(decode("")) ) {
					continue;
				}
				throw new SecurityException();
			}

			// Check whether the cert chain of any signer matches the licence
			// certificate
			int i = 0;
			for (;;) {
				// construct the chain from the i'th certificate
				X509Certificate[] chain = buildCertificateChain(certs, i);
				if (chain == null)
					// we are done with this certificate
					break;

				// Chain found, now compare its first certificate with the
				// licence certificate
				if (chain[0].equals(trustedCert)) {
					// Got a match
					break out;
				}

				// Skip to next possible cert chain
				i += chain.length;

			}
			throw new SecurityException();
		}
		return true;
	}

	private X509Certificate[] buildCertificateChain(Certificate[] certs, int i) {
		// do we have enough certificates left to build a certificate chain?
		if (i > certs.length - 1)
			return null;

		int j;
		// Starting with the i'th certificate, try to build a cert chain as long as
		// possible
		for (j = i; j < certs.length - 1; j++) {
			// check whether the next certificate is the issuer of the current
			// one
			if (!((X509Certificate) certs[j + 1]).getSubjectDN().equals((((X509Certificate) certs[j]).getIssuerDN()))) {
				break;
			}
		}

		int chainLength = j - i + 1;
		X509Certificate[] certChain = new X509Certificate[chainLength];
		for (j = 0; j < chainLength; j++) {
			certChain[j] = (X509Certificate) certs[i + j];
		}

		return certChain;
	}

	private X509Certificate loadCertificate()
			throws LicenseCertExpiredException, IOException, CertificateException {

		try (InputStream certBytes = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(decode("")).generateCertificate(certBytes);

			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				// The embedded certificate is expired
				throw new LicenseCertExpiredException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return cert;
		}
	}

	private JarFile openJarFile() {
		JarFile jarFile = null;
		try {
			URL url;
			url = JarLicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			url = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");

			JarURLConnection conn = (JarURLConnection) url.openConnection();

			conn.setUseCaches(false);
			jarFile = conn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
		return jarFile;
	}
	
	
	@AllArgsConstructor
	private static class LicenseCertExpiredException extends Exception {

		private static final long	serialVersionUID	= 1L;

		private Date expiryDate;
		
		public long getDaysSinceExpiry() {
			LocalDate expiryDate = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiryDate, LocalDate.now());
		}
	}
}
