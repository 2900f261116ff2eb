package com.solrirel.license2;

import static com.solrirel.common.crypto.StringDecoder.decode;
import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.log.ErrorLogger.logException;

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
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class CertificateVerifier {
	
	private static CertificateVerifier instance;

	private final String certificatePem = """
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
	
	private boolean shutdownTriggered = false;
	
	private CertificateVerifier() {
	}
	
	public static CertificateVerifier getInstance() {
		if (instance == null) {
			instance = new CertificateVerifier();
		}
		return instance;
	}
	
	public void runIntegrityCheck() {
		
		// Random busy work; the results are not used
		var random = new Random();
		
		var map = new HashMap<String, String>();
		var len = random.nextInt(100);
		
		var sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.setLength(0);
			var keyLen = random.nextInt(20) + 5;
			for (int j = 0; j < keyLen; j++) {
				sb.append((char)(random.nextInt(94)+33));
			}
			var key = sb.toString();

			sb.setLength(0);
			var valLen = random.nextInt(20) + 5;
			for (int j = 0; j < valLen; j++) {
				sb.append((char)(random.nextInt(94)+33));
			}
			var val = sb.toString();

			map.put(key, val);
		}
		
		var list = new ArrayList<Integer>();
		for (int i = 0; i < len; i++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());

		// Only check when running from a jar
		var url = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		if ( url != null && !url.toString().contains("!") ) {
			return;
		}

		if ( shutdownTriggered ) {
			return;
		}

		var jf = openJarFile();
		if ( jf == null ) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(decode("")));
					Platform.exit();
				} catch (Throwable ex) {
					logException(ex);
				} finally {
					System.exit(0);
				}
			});
			shutdownTriggered = true;
			return;
		}
		
		var trusted = loadCertificate();
		
		if ( trusted == null ) {
			Platform.runLater(() -> {
				try { 
					Dialogs.showWarning(UNTRANSLATED(decode("")));
					Platform.exit();
				} catch (Throwable ex) {
					logException(ex);
				} finally {
					System.exit(0);
				}
			});
			shutdownTriggered = true;
			return;
		}
		
		var ok = verifyJarSignatures(trusted, jf);
		if ( !ok ) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(decode("")));
					Platform.exit();
				} catch (Throwable ex) {
					logException(ex);
				} finally {
					System.exit(0);
				}
			});
			shutdownTriggered = true;
			return;
		}

	}
	
	private boolean verifyJarSignatures(X509Certificate c, JarFile jf) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();

			if ( jf.getManifest() == null )
				return false;

			byte[] buffer = new byte[8192];

			// Entries must be read fully before their certificates are available
			var entries = jf.entries();
			while (entries.hasMoreElements()) {
				var entry = entries.nextElement();

				if (entry.isDirectory())
					continue;

				entriesVec.addElement(entry);

				InputStream is = jf.getInputStream(entry);
				while (is.read(buffer, 0, buffer.length) != -1) {
				}
				is.close();
			}

			var e = entriesVec.elements();
			while (e.hasMoreElements()) {
				var ze = (JarEntry) e.nextElement();

				var certs = ze.getCertificates();

				if (certs == null || certs.length == 0) {
					if (!ze.getName().startsWith(decode(""))) {
						return false;
					}
				} else {

					boolean signedAsExpected = false;
					int startIndex = 0;
					X509Certificate[] chainCert;

					while ((chainCert = getCertificateChain(certs, startIndex)) != null) {

						if (chainCert[0].equals(c)) {
							signedAsExpected = true;
							break;
						}
						startIndex += chainCert.length;
					}

					if (!signedAsExpected) {
						return false;
					}
				}
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {

		if (startIndex > certs.length - 1)
			return null;

		int i;
		for (i = startIndex; i < certs.length - 1; i++) {

			var subject = ((X509Certificate) certs[i + 1]).getSubjectDN();
			var issuer = ((X509Certificate) certs[i]).getIssuerDN();

			if (!subject.equals(issuer)) {
				break;
			}
		}

		var chainLength = (i - startIndex) + 1;
		var chain = new X509Certificate[chainLength];

		for (int j = 0; j < chain.length; j++) {
			chain[j] = (X509Certificate) certs[startIndex + j];
		}

		return chain;
	}
	
	private X509Certificate loadCertificate() {
		try {
			try (var stream = new ByteArrayInputStream(certificatePem.getBytes())) {
				var factory = CertificateFactory.getInstance(decode(""));
				var certificate = (X509Certificate) factory.generateCertificate(stream);
				try {
					certificate.checkValidity();
				} catch (CertificateExpiredException ex) {
				} catch  (CertificateNotYetValidException ex) {
					throw new SecurityException(ex);
				}
				return certificate;
			}
		} catch (Throwable t) {
			return null;
		}
	}
	
	private JarFile openJarFile() {
		try {
			URL codeSourceLocation = CertificateVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarURL = codeSourceLocation.getProtocol().equalsIgnoreCase("jar") ? codeSourceLocation : new URL("jar:" + codeSourceLocation.toString() + "!/");
			JarURLConnection connection = (JarURLConnection) jarURL.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException | IOException ignored) {
		}
		return null;
	}
	
}
