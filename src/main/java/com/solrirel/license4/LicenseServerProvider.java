package com.solrirel.license4;

import static com.solrirel.license4.codec.StringDecoder.decode;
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

import com.solrirel.errors.ErrorHandler;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class LicenseServerProvider {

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
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----" + "\n";

	private boolean tampered = false;

	private LicenseServerProvider() {
	}

	public static LicenseServerProvider getInstance() {
		if (instance == null) {
			instance = new LicenseServerProvider();
		}
		return instance;
	}

	public void verifyIntegrity() {
		{
			// builds throwaway random data; the results are not used
			Random r = new Random();
			int l = r.nextInt(100);
			Map<String, String> m = new HashMap<>();
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < l; i++) {
				b.setLength(0);
				int x = r.nextInt(20);
				x += 5;
				for (int j = 0; j < x; j++) {
					b.append((char) (r.nextInt(94) + 33));
				}
				String k = b.toString();
				b.setLength(0);
				int y = r.nextInt(20);
				y += 5;
				for (int j = 0; j < y; j++) {
					b.append((char) (r.nextInt(94) + 33));
				}
				m.put(k, b.toString());
			}
			List<Integer> il = new ArrayList<>();
			for (int i = 0; i < l; i++) {
				il.add(r.nextInt(1000));
			}
			il.sort(Comparator.reverseOrder());
		}
		{
			// the check is skipped when the classes are not loaded from a jar
			URL u = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
			if (u == null || u.toString().contains("!")) {
				if (tampered) {
					// a failure has already been reported
					return;
				}
				JarFile f = openJarFile();
				if (f == null) {
					Platform.runLater(() -> {
						try {
							Dialogs.showWarning(UNTRANSLATED(decode("")));
							Platform.exit();
						} catch (Throwable t) {
							ErrorHandler.handle(t);
						} finally {
							System.exit(0);
						}
					});
					tampered = true;
				} else {
					X509Certificate c = loadCertificate();
					if (c == null) {
						Platform.runLater(() -> {
							try {
								Dialogs.showWarning(UNTRANSLATED(decode("")));
								Platform.exit();
							} catch (Throwable t) {
								ErrorHandler.handle(t);
							} finally {
								System.exit(0);
							}
						});
						tampered = true;
					} else {
						if (!verifyJarSignatures(c, f)) {
							Platform.runLater(() -> {
								try {
									Dialogs.showWarning(UNTRANSLATED(decode("")));
									Platform.exit();
								} catch (Throwable t) {
									ErrorHandler.handle(t);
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
	}

	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jar) {
		try {
			Vector<JarEntry> v = new Vector<>();
			Manifest m = jar.getManifest();
			if (m == null) {
				// jar not signed
				return false;
			} else {
				byte[] buffer = new byte[8192];
				Enumeration<JarEntry> jarEntries = jar.entries();
				while (jarEntries.hasMoreElements()) {
					JarEntry je = jarEntries.nextElement();
					if (je.isDirectory()) {
						continue;
					}
					v.addElement(je);
					InputStream is = jar.getInputStream(je);
					int n;
					while ((n = is.read(buffer, 0, buffer.length)) != -1) {
						// we just read. this will throw a SecurityException
						// if a signature/digest check fails.
					}
					is.close();
				}
			}
			// check all entries for certificates
			Enumeration<JarEntry> e = v.elements();
			while (e.hasMoreElements()) {
				JarEntry je = e.nextElement();
				Certificate[] certs = je.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (!je.getName().startsWith(decode(""))) {
						return false;
					}
				} else {
					// check that one of the signer chains starts with the expected certificate
					X509Certificate[] signerCertChain = null;
					boolean foundTrusted = false;
					int i = 0;
					while ((signerCertChain = getCertificateChain(certs, i)) != null) {
						if (signerCertChain[0].equals(certificate)) {
							foundTrusted = true;
							break;
						}
						i += signerCertChain.length;
					}
					if (!foundTrusted) {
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
		if (startIndex > certs.length - 1) {
			return null;
		}
		int i = startIndex;
		// iterate until we hit the end of the chain
		while (i < certs.length - 1) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
			i++;
		}
		// Create the certificate chain
		int certChainSize = (i - startIndex) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[startIndex + j];
		}
		return ret;
	}

	private X509Certificate loadCertificate() {
		try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate ret = (X509Certificate) CertificateFactory.getInstance(decode("")).generateCertificate(is);
			try {
				ret.checkValidity();
			} catch (CertificateExpiredException e) {
				// an expired certificate is still accepted
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return ret;
		} catch (Throwable t) {
			return null;
		}
	}

	private JarFile openJarFile() {
		try {
			URL jURL = LicenseServerProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL ju = jURL.getProtocol().equalsIgnoreCase("jar") ? jURL : new URL("jar:" + jURL.toString() + "!/");
			JarURLConnection juc = (JarURLConnection) ju.openConnection();
			juc.setUseCaches(false);
			return juc.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	private static LicenseServerProvider instance = null;

}
