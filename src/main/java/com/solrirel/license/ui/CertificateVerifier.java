package com.solrirel.license.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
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

import javafx.application.Platform;

import com.solrirel.client.controls.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;

class CertificateVerifier {

	private static CertificateVerifier instance;
	private final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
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

	private boolean verificationFailed = false;

	private CertificateVerifier() {
	}

	public static CertificateVerifier getInstance() {
		if (instance == null) {
			instance = new CertificateVerifier();
		}
		return instance;
	}

	public void runIntegrityCheck() {
		// busy work; the results are not used
		Random r = new Random();
		int testInt = r.nextInt(100);
		Map<String, String> testList = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < testInt; i++) {
			sb.setLength(0);
			int keyLen = r.nextInt(20) + 5;
			for (int j = 0; j < keyLen; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			int valueLen = r.nextInt(20) + 5;
			for (int j = 0; j < valueLen; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}
			testList.put(key, sb.toString());
		}
		List<Integer> testIntList = new ArrayList<>();
		for (int i = 0; i < testInt; i++) {
			testIntList.add(r.nextInt(1000));
		}
		testIntList.sort(Comparator.reverseOrder());

		URL url = CertificateChecker.class
				.getResource(CertificateChecker.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			// not loaded from a JAR: skip the integrity check
		} else {
			if (verificationFailed) {
				return;
			}
			JarFile ownJAR = openOwnJar();
			if (ownJAR == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(
								Translation.UNTRANSLATED(StringDecoder.decode(
										"")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
				verificationFailed = true;
				return;
			}
			X509Certificate self = loadCertificate();
			if (self == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(
								Translation.UNTRANSLATED(StringDecoder.decode(
										"")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
				verificationFailed = true;
				return;
			}
			if (!verifyJarSignatures(self, ownJAR)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(
								Translation.UNTRANSLATED(StringDecoder.decode(
										"")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
				verificationFailed = true;
				return;
			}
		}
	}

	private boolean verifyJarSignatures(X509Certificate self, JarFile ownJAR) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();
			// Ensure, that the JAR is signed. The signature ought to meet the
			// following requirements:
			// - the JAR has a manifest
			// - every file is signed with a chain that starts with our
			// certificate, except unsigned entries with the exempted prefix

			// Check the JAR against the manifest and collect the signatures
			Manifest ourMf = ownJAR.getManifest();
			if (ourMf == null) {
				return false;
			}
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> jarFileEntries = ownJAR.entries();
			while (jarFileEntries.hasMoreElements()) {
				JarEntry je = jarFileEntries.nextElement();
				if (je.isDirectory()) {
					continue;
				}
				entriesVec.addElement(je);
				InputStream is = ownJAR.getInputStream(je);
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// we just read. this will throw a SecurityException
					// if a signature/digest check fails.
				}
				is.close();
			}
			// Check the collected signatures for validity
			Enumeration<JarEntry> entriesElemenets = entriesVec.elements();
			while (entriesElemenets.hasMoreElements()) {
				JarEntry je = entriesElemenets.nextElement();
				Certificate[] certificates = je.getCertificates();
				if (certificates == null || certificates.length == 0) {
					// unsigned entries are only allowed with the exempted prefix
					if (je.getName().startsWith(StringDecoder.decode(""))) {
						continue;
					}
					return false;
				}

				boolean validSignature = false;
				X509Certificate[] chain;
				// walk the certificate chains one after another
				for (int start = 0; (chain = buildCertChain(certificates,
						start)) != null; start += chain.length) {
					if (chain[0].equals(self)) {
						validSignature = true;
						break;
					}
				}
				if (!validSignature) {
					return false;
				}
			}
		} catch (Throwable t) {
			// no integrity here
			return false;
		}
		return true;
	}

	/**
	 * Returns the certificate chain that begins at the given index. The chain
	 * of trust is followed with the help of the SubjectDN and the IssuerDN, so
	 * the order of the certificates within the array has to be correct for
	 * this to work properly.
	 */
	private X509Certificate[] buildCertChain(Certificate[] chain, int start) {
		if (start > chain.length - 1) {
			// no chain left
			return null;
		}
		// find the end of the chain
		int end;
		for (end = start; end < chain.length - 1; end++) {
			Principal subject = ((X509Certificate) chain[end + 1])
					.getSubjectDN();
			Principal issuer = ((X509Certificate) chain[end]).getIssuerDN();
			if (!subject.equals(issuer)) {
				break;
			}
		}
		// create the certificate chain
		X509Certificate[] newChain = new X509Certificate[end - start + 1];
		for (int ii = 0; ii < newChain.length; ii++) {
			newChain[ii] = (X509Certificate) chain[start + ii];
		}
		return newChain;
	}

	private X509Certificate loadCertificate() {
		try (InputStream cert = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate certificate = (X509Certificate) cf.generateCertificate(cert);
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				// an expired certificate is still accepted
			} catch (CertificateNotYetValidException e) {
				// a certificate that is not yet valid is rejected
				throw new SecurityException(e);
			}
			return certificate;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile openOwnJar() {
		try {
			URL url = CertificateVerifier.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}
			JarURLConnection connection = (JarURLConnection) url
					.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
