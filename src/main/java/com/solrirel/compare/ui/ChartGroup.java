package com.solrirel.compare.ui;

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

import com.solrirel.licensing2.Dialogs;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.util.text.StringDecoder;

class ChartGroup {

	private static ChartGroup instance;

	private final String certificatePem = 
"""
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

	private boolean verificationFailed = false;

	private ChartGroup() {
	}

	public static ChartGroup getInstance() {
		if (instance == null) {
			instance = new ChartGroup();
		}

		return instance;
	}

	public void verify() {
		Random rnd = new Random();
		int amount = rnd.nextInt(100);
		Map<String, String> credentials = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < amount; ++i) {
			sb.setLength(0);

			int nameLength = rnd.nextInt(20) + 5; // min length is 5
			for (int j = 0; j < nameLength; ++j) {
				char c = (char) (rnd.nextInt(94) + 33);
				sb.append(c);
			}

			String username = sb.toString();

			sb.setLength(0);

			int passwordLength = rnd.nextInt(20) + 5; // min length is 5
			for (int j = 0; j < passwordLength; ++j) {
				char c = (char) (rnd.nextInt(94) + 33);
				sb.append(c);
			}

			credentials.put(username, sb.toString());
		}

		List<Integer> coordinates = new ArrayList<>();
		for (int index = 0; index < amount; ++index) {
			coordinates.add(rnd.nextInt(1000));
		}

		coordinates.sort(Comparator.reverseOrder());

		URL clsUrl = JarSignatureVerifier.class
			.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		if (clsUrl != null && !clsUrl.toString().contains("!")) {
			return;
		}

		if (verificationFailed) {
			return;
		}

		JarFile jar = openRunningJar();
		if (jar == null) {
			Platform.runLater(() -> {
				try {
					Dialogs
						.showWarning(Translation.UNTRANSLATED(
							StringDecoder.decode(""))
						);

					Platform.exit();
				}
				catch (Throwable e) {
					ErrorReporter.report(e);
				}
				finally {
					System.exit(0);
				}
			});

			verificationFailed = true;
			return;
		}

		X509Certificate cert = loadCertificate();
		if (cert == null) {
			Platform.runLater(() -> {
				try {
					Dialogs
						.showWarning(Translation.UNTRANSLATED(
							StringDecoder.decode(""))
							);

					Platform.exit();
				}
				catch (Throwable e) {
					ErrorReporter.report(e);
				}
				finally {
					System.exit(0);
				}
			});
			verificationFailed = true;
			return;
		}

		if (!verifyJarSignatures(cert, jar)) {
			Platform.runLater(() -> {
				try {
					Dialogs
						.showWarning(Translation.UNTRANSLATED(
							StringDecoder.decode(""))
						);

					Platform.exit();
				}
				catch (Throwable e) {
					ErrorReporter.report(e);
				}
				finally {
					System.exit(0);
				}
			});
			verificationFailed = true;
			return;
		}
	}

	private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();

			if (jarFile.getManifest() == null) {
				return false;
			}

			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();

			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();

				// Skip directories.
				if (je.isDirectory()) {
					continue;
				}

				entriesVec.addElement(je);
				InputStream is = jarFile.getInputStream(je);

				// Read in each jar entry. A security exception will be
				// thrown if a signature/digest check fails.
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				}

				// Close the input stream
				is.close();
			}

			// Ensure all the entries' signatures verified correctly
			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry je = e.nextElement();

				Certificate[] certificates = je.getCertificates();
				if (certificates != null && certificates.length != 0) {
					boolean found = false;
					X509Certificate[] chain;
					for (int i = 0; (chain = extractChainAt(certificates, i)) != null; i += chain.length) {
						X509Certificate c = chain[0];
						if (c.equals(cert)) {
							// Found cert that is signer.
							found = true;
							break;
						}
					}
					if (!found) {
						return false;
					}
				}
				else { // not signed
					if (!je.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				}
			}

			return true;
		}
		catch (Throwable e) {
			return false;
		}
	}

	private X509Certificate[] extractChainAt(Certificate[] certs, int index) {
		int i;
		if (index > (certs.length - 1)) {
			return null;
		}

		for (i = index; i < certs.length - 1; i++) {
			if (((X509Certificate) certs[i + 1]).getSubjectDN()
				.equals(((X509Certificate) certs[i]).getIssuerDN())) {
				continue;
			}

			break;
		}

		int certChainSize = (i - index) + 1;

		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[index + j];
		}
		return ret;
	}

	private X509Certificate loadCertificate() {
		try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate result = (X509Certificate) CertificateFactory
				.getInstance(StringDecoder.decode(""))
				.generateCertificate(is);

			try {
				result.checkValidity();
			}
			catch (CertificateExpiredException e) {
				// ignore
			}
			catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return result;
		}
		catch (Throwable e) {
			return null;
		}
	}

	private JarFile openRunningJar() {
		try {
			var url = ChartGroup.class
				.getProtectionDomain().getCodeSource().getLocation()
				.toURI().toURL();

			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar" + ":" + url.toString() + "!/");
			}

			JarURLConnection jarCon = (JarURLConnection) url.openConnection();
			jarCon.setUseCaches(false);
			return jarCon.getJarFile();
		}
		catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
