package com.solrirel.diagram.core;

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
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.solrirel.diagram.i18n.MESSAGE;
import com.solrirel.diagram.strings.StringDecoder;

import javafx.application.Platform;

class ZentitleProvider {
	private static ZentitleProvider instance;
	private final String pemCertificate = """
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
	private boolean tampered = false;

	private ZentitleProvider() {}

	public static ZentitleProvider getInstance() {
		if (instance == null) {
			instance = new ZentitleProvider();
		}
		return instance;
	}
	
	public void verifyIntegrity() {
		Random random = new Random();
		int randomLoopCount = random.nextInt(100);
		
		Map<String, String> randomMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < randomLoopCount; i++) {
			sb.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				char randomChar = (char) (random.nextInt(94) + 33); // Random printable ASCII characters
				sb.append(randomChar);
			}
			String key = sb.toString();
			sb.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				char randomChar = (char) (random.nextInt(94) + 33); // Random printable ASCII characters
				sb.append(randomChar);
			}
			String value = sb.toString();
			randomMap.put(key, value);
		}
		
		List<Integer> randomList = new ArrayList<>();
		for (int i = 0; i < randomLoopCount; i++) {
			randomList.add(random.nextInt(1000));
		}

		randomList.sort(Comparator.reverseOrder());
		
		URL classFileLocation = null;
		classFileLocation = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
		// Only check when running from a jar (or when the class location is unknown)
		if (classFileLocation == null || classFileLocation.toString().contains("!")) {
			if (tampered) return;
			JarFile jar = openJarFile();
			if (jar == null) {
				Platform.runLater(() -> {
					try
					{
						com.solrirel.licensing2.Dialogs.showWarning(MESSAGE.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					}
					catch (Throwable t)
					{
						com.solrirel.errors.ErrorReporter.report(t);
					}
					finally
					{
						System.exit(0);
					}
				});
				tampered = true;
				return;
			}

			X509Certificate cert = loadCertificate();
			if (cert == null) {
				Platform.runLater(() -> {
					try
					{
						com.solrirel.licensing2.Dialogs.showWarning(MESSAGE.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					}
					catch (Throwable t)
					{
						com.solrirel.errors.ErrorReporter.report(t);
					}
					finally
					{
						System.exit(0);
					}
				});
				tampered = true;
				return;
			}
			
			if (!verifyJarSignedBy(cert, jar)) {
				Platform.runLater(() -> {
					try
					{
						com.solrirel.licensing2.Dialogs.showWarning(MESSAGE.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					}
					catch (Throwable t)
					{
						com.solrirel.errors.ErrorReporter.report(t);
					}
					finally
					{
						System.exit(0);
					}
				});
				tampered = true;
				return;
			}
		}
	}

	private boolean verifyJarSignedBy(X509Certificate cert, JarFile jar) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();
			if (jar.getManifest() == null) {
				return false;
			}
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = (JarEntry) entries.nextElement();
				if (je.isDirectory()) {
					continue;
				}
				entriesVec.addElement(je);
				// Entries must be read fully before their certificates are available
				InputStream is = jar.getInputStream(je);
				@SuppressWarnings("unused")
				int n = 0;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {}
				is.close();
			}
			Enumeration<?> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry je = (JarEntry) e.nextElement();
				Certificate[] certs = je.getCertificates();
				if (certs == null || certs.length == 0) {
					if (!je.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {
					X509Certificate[] chain;
					int i = 0;
					boolean hasSignerCert = false;
					while ((chain = extractCertChain(certs, i)) != null) {
						if (chain[0].equals(cert)) {
							hasSignerCert = true;
							break;
						}
						i += chain.length;
					}
					if (hasSignerCert == false) {
						return false;
					}
				}
			}
			return true;
		}
		catch (Throwable t) {
			return false;
		}
	}

	private X509Certificate[] extractCertChain(Certificate[] certs, int i) {
		if (i > certs.length - 1) {
			return null;
		}
		int n = i;
		do {
			if (n >= certs.length - 1) {
				break;
			}
			if (!((X509Certificate) certs[n + 1]).getSubjectDN().equals(((X509Certificate) certs[n]).getIssuerDN())) {
				break;
			}
		} while (++n != 0);
		int chainSize = n - i + 1;
		X509Certificate[] ret = new X509Certificate[chainSize];
		for (int m = 0; m < chainSize; m++) {
			ret[m] = (X509Certificate) certs[m + i];
		}
		return ret;
	}

	private X509Certificate loadCertificate() {
		try {
			try (ByteArrayInputStream is = new ByteArrayInputStream(pemCertificate.getBytes())) {
				CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
				X509Certificate certificate = (X509Certificate) cf.generateCertificate(is);
				try {
					certificate.checkValidity();
				}
				catch (CertificateExpiredException cee) {
					// Ignore this
				}
				catch (CertificateNotYetValidException cne) {
					throw new SecurityException(cne);
				}
				return certificate;
			}
		}
		catch (Throwable t) {
			return null;
		}
	}

	private JarFile openJarFile() {
		try {
			JarFile jar = null;
			URL urlThis = ZentitleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL urlJarFile = null;
			if (urlThis.getProtocol().equalsIgnoreCase("jar")) {
				urlJarFile = urlThis;
			} else {
				urlJarFile = new URL("jar:" + urlThis.toString() + "!/");
			}
			JarURLConnection urlConnection = (JarURLConnection) (urlJarFile.openConnection());
			urlConnection.setUseCaches(false);
			jar = urlConnection.getJarFile();
			return jar;
		}
		catch (URISyntaxException ex) {
			return null;
		}
		catch (IOException ex) {
			return null;
		}
	}
}
