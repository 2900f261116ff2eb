package com.solrirel.account.role;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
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
import java.util.jar.Manifest;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import javafx.application.Platform;

class JarSignatureVerifier {

	private static JarSignatureVerifier instance;

	private final String certificatePem = 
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

	private boolean tampered = false;

	private JarSignatureVerifier() {
	}

	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}

	public void checkIntegrity() {
		Random random = new Random();
		int count = random.nextInt(100);
		Map<String, String> map = new HashMap<String, String>();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			builder.setLength(0);
			int length = random.nextInt(20) + 5;
			for (int j = 0; j < length; j++) {
				builder.append((char) (random.nextInt(94) + 33));
			}
			String key = builder.toString();
			builder.setLength(0);
			length = random.nextInt(20) + 5;
			for (int j = 0; j < length; j++) {
				builder.append((char) (random.nextInt(94) + 33));
			}
			map.put(key, builder.toString());
		}
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());
		URL classOnDiscURL = CertificateVerifier
				.class
				.getResource(CertificateVerifier.class.getSimpleName() + ".class");
		if (classOnDiscURL == null || classOnDiscURL.toString().contains("!")) {
			if (!tampered) {
				JarFile ownJar = openOwnJar();
				if (ownJar == null) {
					Platform.runLater(() -> {
						try {
							DialogHost.Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
							
							Platform.exit(); 
						}catch (Throwable e) {
							ErrorReporter.logError(e);
						} finally {
							System.exit(0);
						}
					});
					tampered = true;
				} else {
					X509Certificate certificate = loadCertificate();
					if (certificate == null) {
						Platform.runLater(() -> {
							try {
								DialogHost.Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
								
								Platform.exit(); 
							} catch (Throwable e) {
								ErrorReporter.logError(e);
							} finally {
								System.exit(0);
							}
						});
						tampered = true;
					} else if (!verifyJarSigners(certificate, ownJar)) {
						Platform.runLater(() -> {
							try {
								DialogHost.Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
								
								Platform.exit(); 
							} catch (Throwable e) {
								ErrorReporter.logError(e);
							} finally {
								System.exit(0);
							}
						});
						tampered = true;
					}
				}
			}
		}
	}

	private boolean verifyJarSigners(X509Certificate certificate, JarFile jarFile) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();
			Manifest man = jarFile.getManifest();
			// Ensure jar file has a manifest.
			if (man == null) {
				return false;
			}
			// Fully populate the entriesVec vector
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> e = jarFile.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				entriesVec.addElement(entry);
				InputStream is = jarFile.getInputStream(entry);
				// Read in each jar entry. A security exception will
				// be thrown if a signature/digest check fails.
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				}
				is.close();
			}
			// Ensure all the entries' certificates match the passed-in
			// certificate.
			Enumeration<JarEntry> entries = entriesVec.elements();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				Certificate[] certs = je.getCertificates();
				if (certs == null || certs.length == 0) {
					if (!je.getName().startsWith(StringDecoder.decode(""))) {
						// Not fully signed
						return false;
					}
				} else {
					// check allowed certificate chain represented by certificate
					boolean certOk = false;
					X509Certificate[] chain;
					for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i = i
							+ chain.length) {
						if (chain[0].equals(certificate)) {
							// Matched, we can skip checking the other certs
							certOk = true;
							break;
						}
					}
					if (!certOk) {
						// Found entry with bad cert
						return false;
					}
				}
			}
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {

		if (i > certs.length - 1) {
			return null; // No cert chain at this index.
		}
		int j;
		for (j = i; j < certs.length - 1; j++) {
			if (((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN())) {
				// We have a cert chain, continue loop
			} else {
				break;
			}
		}
		X509Certificate[] certChain = new X509Certificate[j - i + 1];
		for (int k = 0; k < certChain.length; k++) {
			certChain[k] = (X509Certificate) certs[i + k];
		}
		return certChain;
	}

	private X509Certificate loadCertificate() {
		try (ByteArrayInputStream isAllowAllCertificate = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate certificate = (X509Certificate) CertificateFactory
					.getInstance(StringDecoder.decode("")).generateCertificate(isAllowAllCertificate);
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				// an expired certificate is still accepted
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return certificate;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile openOwnJar() {
		try {
			CodeSource codeSource = JarSignatureVerifier.class.getProtectionDomain().getCodeSource();
			URL jarUrl = codeSource.getLocation().toURI().toURL();
			if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) {
				jarUrl = new URL("jar:" + jarUrl.toString() + "!/");
			}
			JarURLConnection urlcon = (JarURLConnection) jarUrl.openConnection();
			urlcon.setUseCaches(false);
			return urlcon.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

}
