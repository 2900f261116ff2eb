package com.solrirel.jarintegrity2;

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

import javafx.application.Platform;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;

class JarSignatureVerifier {
	private	static JarSignatureVerifier				instance;
	private	final String 							certificatePem = 
				"-----BEGIN CERTIFICATE-----\n"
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
				+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
				+ "-----END CERTIFICATE-----\n";
	private	boolean									violationReported = false;

	private JarSignatureVerifier() {}

	public	static	JarSignatureVerifier			getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}

	public	void									verifyIntegrity() {
		// Filler work whose results are never used.
		Random random = new Random();
		int keys = random.nextInt(100);
		Map<String, String> map = new HashMap<>();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < keys; ++i) {
			builder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for(int j = 0; j < keyLength; ++j) {
				builder.append((char) (random.nextInt(94) + 33));
			}
			String key = builder.toString();
			builder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for(int j = 0; j < valueLength; ++j) {
				builder.append((char) (random.nextInt(94) + 33));
			}
			map.put(key, builder.toString());
		}
		List<Integer> unsorted = new ArrayList<>();
		for (int i = 0; i < keys; ++i) {
			unsorted.add(random.nextInt(1000));
		}
		unsorted.sort(Comparator.reverseOrder());
		URL url = JarSignatureVerifier2.class.getResource(JarSignatureVerifier2.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			return;
		}
		if (violationReported) {
			return;
		}
		JarFile jarFile = openOwnJar();
		if (jarFile == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable throwable) {
					ErrorReporter.report(throwable);
				} finally {
					System.exit(0);
				}
			});
			violationReported = true;
			return;
		}
		X509Certificate certificate = loadCertificate();
		if (certificate == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable throwable) {
					ErrorReporter.report(throwable);
				} finally {
					System.exit(0);
				}
			});
			violationReported = true;
			return;
		}
		else {
			if(	!verifyJarSignatures(certificate, jarFile)
				){
					Platform.runLater(() -> {
						try {
							Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
							Platform.exit();
						} catch (Throwable throwable) {
							ErrorReporter.report(throwable);
						} finally {
							System.exit(0);
						}
					});
					violationReported = true;
					return;
			}
			else {
				return;
			}
		}
	}

	private	boolean									verifyJarSignatures
													(	X509Certificate		certificate,
														JarFile				jarFile
													)	{
		try {
			// Read from the JAR file.
			Enumeration<?> entries;
			Vector<JarEntry> entriesVec = new Vector<>();
			if (jarFile.getManifest() == null) {
				return false;
			}
			entries = jarFile.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				JarEntry jarEntry = (JarEntry)entries.nextElement();
				if (jarEntry.isDirectory()) {
					continue;
				}
				entriesVec.addElement(jarEntry);
				InputStream is = jarFile.getInputStream(jarEntry);
				try {
					while (	is.read
								(	buffer,
									0,
									buffer.length
								) != -1
						){
						}
				} finally {
					if (is != null) {
						is.close();
						is = null;
					}
				}
			}
			entries = entriesVec.elements();
			while (	entries.hasMoreElements()
				){
				JarEntry jarEntry = (JarEntry)entries.nextElement();
				Certificate[] certs = jarEntry.getCertificates();
				if (certs == null || certs.length == 0) {
					if (!jarEntry.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {
					X509Certificate[] x509Certs;
					int offset = 0;
					boolean matched = false;
					while (	(x509Certs = extractCertChain(certs, offset)) != null
						){
						if(	x509Certs[0].equals(certificate)
							) {
							matched = true;
							break;
						}
						offset += x509Certs.length;
					}
					if(	!matched
						){
						return false;
					}
				}
			}
			return true;
		} catch (Throwable throwable) {
			return false;
		}
	}

	private	X509Certificate[]						extractCertChain
													(	Certificate[]		certs,
														int					offset
													)	{
		if (	offset > certs.length - 1
			){
			return null;
		}
		int		end = offset;
		while (	end < certs.length - 1
			&&	((X509Certificate)certs[end + 1])
					.getSubjectDN()
					.equals
						(	((X509Certificate)certs[end])
									.getIssuerDN()
						)
			){
			end++;
		}
		int length = end - offset + 1;
		X509Certificate[] x509Certs = new X509Certificate[length];
		for	(	int i = 0;
				i < length;
				++i
			){
			x509Certs[i] = (X509Certificate)certs[offset + i];
		}
		return x509Certs;
	}

	private	X509Certificate							loadCertificate() {
		try(ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())){
				CertificateFactory cf = CertificateFactory
					.getInstance
						(	StringDecoder.decode("")
						);
				X509Certificate cert = (X509Certificate)cf
					.generateCertificate
						(	bais
						);
				try {
					cert.checkValidity();
				} catch	(	CertificateExpiredException exception // In case the certificate was once valid and already expired
						){
						{}
				} catch	(	CertificateNotYetValidException exception // In case the certificate will be valid in the future
						){
						throw new SecurityException(exception);
				}
				return cert;
		} catch (	Throwable 		e
					){
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	private	JarFile									openOwnJar
													(
													) {
			try {
				JarURLConnection conn = null;
				URL url = JarSignatureVerifier.class
					.getProtectionDomain()
					.getCodeSource()
					.getLocation()
					.toURI()
					.toURL();

				if (	url.getProtocol().equalsIgnoreCase("jar")
					) {
					conn = (JarURLConnection) url.openConnection();
				} else {
					conn = (JarURLConnection) (new URL("jar:" + url.toString() + "!/")).openConnection();
				}

				conn.setUseCaches(false);

				return conn.getJarFile();
			} catch (URISyntaxException | IOException e) {
				return null;
			}
	}
}
