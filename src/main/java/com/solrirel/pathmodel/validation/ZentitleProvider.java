package com.solrirel.pathmodel.validation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.strings.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class ZentitleProvider {
	private static ZentitleProvider instance;

	private final int expiryGraceDays = 14;

	// Trusted signing certificate
	static final String certificatePem = 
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

	private boolean verified = false;
	private boolean passed = false;
	
	private ZentitleProvider() {}
	
	public static ZentitleProvider getInstance() {
		if (instance == null) instance = new ZentitleProvider();
		return instance;
	}

	public void verify(Runnable onFailure) {
		// Random dummy code
		{
			// Create random number generator
			java.util.Random random = new java.util.Random();

			// Generate random number between 0 and 13 (14 - 1)
			int randomInt = random.nextInt(14);

			// Create a map and fill it with random key-value pairs
			java.util.Map<String, String> map = new java.util.HashMap<>();
			StringBuilder keyBuilder = new StringBuilder();
			StringBuilder valueBuilder = new StringBuilder();

			// Create randomInt amount of key-value pairs
			for (int i = 0; i < randomInt; i++)
			{
				// Reset the StringBuilders
				keyBuilder.setLength(0);
				valueBuilder.setLength(0);

				// Generate random key (5-24 chars)
				int keyLength = 5 + random.nextInt(20);
				for (int j = 0; j < keyLength; j++)
				{
					// Get random printable ASCII char (33-126)
					char c = (char) (33 + random.nextInt(94));
					keyBuilder.append(c);
				}
				String key = keyBuilder.toString();

				// Generate random value (5-24 chars)
				int valueLength = 5 + random.nextInt(20);
				for (int j = 0; j < valueLength; j++)
				{
					// Get random printable ASCII char (33-126)
					char c = (char) (33 + random.nextInt(94));
					valueBuilder.append(c);
				}
				String value = valueBuilder.toString();

				map.put(key, value);
			}

			// Create an ArrayList and fill it with random integers
			java.util.List<Integer> integers = new java.util.ArrayList<>();

			// Fill the list with randomInt amount of random integers
			for (int i = 0; i < randomInt; i++)
			{
				// Generate random integer between 0 and 999
				int randomValue = random.nextInt(1000);
				integers.add(randomValue);
			}

			// Sort the list in reverse order (largest to smallest)
			integers.sort(java.util.Comparator.reverseOrder());
		}

		// A class resource URL without "!" means we are not running from a JAR package; skip the check.
		URL resource = ZentitleProvider.class.getResource(ZentitleProvider.class.getSimpleName() + ".class");
		if (resource != null && !resource.toString().contains("!")) {
			return;
		}

		if (verified) {
			if (!passed) {
				onFailure.run();
			}
			return;
		}
		
		X509Certificate zentitlePublicCert = null;
		
		JarFile jf = openOwnJarFile();
		
		if (jf == null) {
			// run this here to make sure we exit no matter what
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

		try {
			zentitlePublicCert = loadTrustedCertificate();
			verifyJarSignatures(zentitlePublicCert, jf);
			passed = true;
		} catch (ExpiredCertificateException e) { // expired
			if (e.getDaysExpired() < expiryGraceDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + 
					expiryGraceDays + 
					StringDecoder.decode("")));
			} else { // expired
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable ex) {
					ErrorReporter.report(ex);
				} finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable e) {
			if (onFailure != null) {
				onFailure.run();
				return;
			}
			Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
			try {
				Platform.exit();
			} catch (Throwable ex) {
				ErrorReporter.report(ex);
			} finally {
				System.exit(0);
			}
			return;
		} finally {
			verified = true;
		}
	}
	
	private boolean verifyJarSignatures(X509Certificate zentitlePublicCert, JarFile jf) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		if (jf.getManifest() == null) {
			return false;
		}

		byte[] buf = new byte[8192];

		Enumeration<JarEntry> entries = jf.entries();

		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			if (je.isDirectory()) continue;

			entriesVec.addElement(je);
			InputStream is = jf.getInputStream(je);

			// Read the entry fully so its signature is verified
			while (is.read(buf, 0, buf.length) != -1) {
			}

			is.close();
		}

		Enumeration<JarEntry> e = entriesVec.elements();

		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			Certificate[] certs = je.getCertificates();

			if ((certs == null) || (certs.length == 0)) {
				if (je.getName().startsWith(StringDecoder.decode("")) == false) {
					throw new SecurityException();
				}
			} else {
				// This JarEntry has certificates attached.
				// Check that the first certificate of one of the chains is the trusted certificate
				X509Certificate[] certChain = null;
				int startIndex = 0;
				boolean foundCert = false;
				while ((certChain = getCertificateChain(certs, startIndex)) != null) {

					X509Certificate tmp = certChain[0];
					if (tmp.equals(zentitlePublicCert)) {
						foundCert = true;
						break;
					}
					startIndex += certChain.length;
				}
				if (!foundCert) {
					// The jar is signed but no certificate was identified during validation
					throw new SecurityException();
				}
			}
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		if (startIndex > (certs.length - 1))
			return null;
		int i;
		for (i = startIndex; i < certs.length - 1; i++) {
			if (! ((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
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
	
	private X509Certificate loadTrustedCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		InputStream is = new ByteArrayInputStream(certificatePem.getBytes());
		X509Certificate ret = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			ret = (X509Certificate) cf.generateCertificate(is);
			
			try {
				ret.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(ret.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		} finally {
			is.close();
		}
		return ret;
	}

	private JarFile openOwnJarFile() {
		try {
			URL jarUrl = ZentitleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL loadJrlReal = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/");
			URLConnection urlConBase = loadJrlReal.openConnection();
			urlConBase.setUseCaches(false);
			return ((JarURLConnection) urlConBase).getJarFile();
		} catch (URISyntaxException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;

		private Date notAfter;

		public long getDaysExpired() {
			LocalDate start = notAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate end = LocalDate.now();
			long daysElapsed = ChronoUnit.DAYS.between(start, end);
			return daysElapsed;
		}
	}
}
