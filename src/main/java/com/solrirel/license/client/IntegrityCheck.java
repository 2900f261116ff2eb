package com.solrirel.license.client;

import static com.solrirel.license4.Messages.UNTRANSLATED;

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
import java.util.jar.Manifest;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.client.StringDecoder;

import javafx.application.Platform;

class IntegrityCheck {

	private static IntegrityCheck instance;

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
			private boolean failureReported = false;

	private IntegrityCheck() {
	}

	public static IntegrityCheck getInstance() {
		if (instance == null)
			instance = new IntegrityCheck();

		return instance;
	}

	public void runIntegrityCheck() {
		Random random = new Random();
		int hugeNumber = random.nextInt(100);
		Map<String, Object> map = new HashMap<String, Object>();
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < hugeNumber; i++) {
			stringBuilder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++)
				stringBuilder.append((char) (random.nextInt(94) + 33));
			String key = stringBuilder.toString();
			stringBuilder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++)
				stringBuilder.append((char) (random.nextInt(94) + 33));
			map.put(key, stringBuilder.toString());
		}
		List<Integer> ints = new ArrayList<Integer>();
		for (int i = 0; i < hugeNumber; i++)
			ints.add(random.nextInt(1000));
		ints.sort(Comparator.reverseOrder());
		// Skip the check when the classes are loaded from a plain directory instead of a jar
		URL resource = JarSignatureVerifier.class
				.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		if (resource == null || resource.toString().contains("!")) {
			if (this.failureReported == true)
				return;
			JarFile jarFile = openSelfJar();
			if (jarFile == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(
								UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable e1) {
						ErrorReporter.report(e1);
					} finally {
						System.exit(0);
					}
				});
				this.failureReported = true;
				return;
			}
			X509Certificate certificate = loadEmbeddedCertificate();
			if (certificate == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(
								UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable e1) {
						ErrorReporter.report(e1);
					} finally {
						System.exit(0);
					}
				});
				this.failureReported = true;
				return;
			}
			if (verifyJarSigners(certificate, jarFile)) {
			} else {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(
								StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable e1) {
						ErrorReporter.report(e1);
					} finally {
						System.exit(0);
					}
				});
				this.failureReported = true;
			}
		}
	}

	private boolean verifyJarSigners(X509Certificate certificate, JarFile jarFile) {
		try {
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();
			Manifest man = jarFile.getManifest();
			if (man == null)
				return false;
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				if (je.isDirectory()) {
				} else {
					entriesVec.addElement(je);
					// An entry's certificates are only available after it has been read completely
					InputStream is = jarFile.getInputStream(je);
					int n;
					while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					}
					is.close();
				}
			}
			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry je = e.nextElement();
				Certificate[] certs = je.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (je.getName().startsWith(StringDecoder.decode("")) == false)
						return false;
				} else {
					boolean isSignerAllowed = false;
					for (int offset = 0; offset < certs.length;) {
						X509Certificate[] chain = extractCertificateChain(certs, offset);
						if (chain == null)
							break;
						offset += chain.length;
						if (chain[0].equals(certificate)) {
							isSignerAllowed = true;
							break;
						}
					}
					if (isSignerAllowed == false)
						return false;
				}
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	private X509Certificate[] extractCertificateChain(Certificate[] chain, int offset) {
		if (offset > chain.length - 1)
			return null;
		int i = offset;
		for (; i < chain.length - 1; i++)
			if (!((X509Certificate) chain[i + 1]).getSubjectDN()
					.equals(((X509Certificate) chain[i]).getIssuerDN()))
				break;
		int cnt = i - offset + 1;
		X509Certificate[] ret = new X509Certificate[cnt];
		for (int j = offset; j < offset + cnt; j++)
			ret[j - offset] = (X509Certificate) chain[j];
		return ret;
	}

	private X509Certificate loadEmbeddedCertificate() {
		try (
				ByteArrayInputStream certificateStream = new ByteArrayInputStream(
						this.certificatePem.getBytes())) {
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance(StringDecoder.decode(""));
			Certificate certificate = certificateFactory.generateCertificate(certificateStream);
			X509Certificate x509Certificate = (X509Certificate) certificate;
			try {
				x509Certificate.checkValidity();
			} catch (CertificateExpiredException certificateExpiredException) {
			} catch (CertificateNotYetValidException e1) {
				throw new SecurityException(e1);
			}
			return x509Certificate;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile openSelfJar() {
		try {
			URL location = IntegrityCheck.class.getProtectionDomain().getCodeSource().getLocation()
					.toURI().toURL();
			URL jarUrl = location;
			if (!jarUrl.getProtocol().equalsIgnoreCase("jar"))
				jarUrl = new URL("jar:" + location.toString() + "!/");
			JarURLConnection jarUrlConnection = (JarURLConnection) jarUrl.openConnection();
			jarUrlConnection.setUseCaches(false);
			return jarUrlConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

}
