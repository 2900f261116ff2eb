package com.solrirel.cbsem.bootstrap;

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

import com.solrirel.logging.ErrorReporter;
import com.solrirel.license4.Messages;
import com.solrirel.text.internal.StringDecoder;
import com.solrirel.licensing.DialogHost;

import javafx.application.Platform;

class SignatureVerifier {
	
	private static SignatureVerifier instance;
	
	private SignatureVerifier() {}
	
	public static SignatureVerifier getInstance() {
		if(instance == null) instance = new SignatureVerifier();
		return instance;
	}
	
	public void runIntegrityCheck() {
		Random random = new Random();
		int n = random.nextInt(100);
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.setLength(0);
			int l = random.nextInt(20)+5;
			for (int j = 0; j < l; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}
			String key = sb.toString();
			sb.setLength(0);
			l = random.nextInt(20)+5;
			for (int j = 0; j < l; j++) {
				sb.append((char) (33 + random.nextInt(94)));
			}
			String value = sb.toString();
			map.put(key, value);
		}
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());
		URL resource = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		if (resource == null || resource.toString().contains("!")) {
			if (violationReported) return;
			JarFile jar = openCurrentJar();
			if (jar == null) {
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
				violationReported = true;
				return;
			}
			X509Certificate cert = loadTrustedCertificate();
			if (cert == null) {
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
				violationReported = true;
				return;
			}
			if (!verifyJarSignatures(cert, jar)) {
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
				violationReported = true;
				return;
			}
		}
	}
	
	private boolean verifyJarSignatures(X509Certificate knownCert, JarFile jarFile) {
		try {
			// Ensure the jar file is a signed jar
			Vector<JarEntry> entriestoVerify = new Vector<JarEntry>();
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				return false; // The file is not signed
			}
			// Ensure all the entries' signatures verify correctly
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				// Skip directories.
				if (je.isDirectory())
					continue;
				entriestoVerify.addElement(je);
				InputStream is = jarFile.getInputStream(je);
				// Read in each jar entry. A security exception will
				// be thrown if a signature/digest check fails.
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// Don't care
				}
				is.close();
			}
			// Get the list of signer certificates
			Enumeration<JarEntry> e = entriestoVerify.elements();
			while (e.hasMoreElements()) {
				JarEntry entry = (JarEntry) e.nextElement();
				Certificate[] certs = entry.getCertificates();
				if (certs == null || certs.length == 0) {
					if (!entry.getName().startsWith(StringDecoder.decode(""))) return false;
				} else {
					// Check whether the file is signed by the expected
					// signer. The jar may be signed by multiple signers.
					// See if one of the signers is the expected one.
					int startIndex = 0;
					X509Certificate[] certChain;
					boolean signedAsExpected = false;
					while ((certChain = getCertificateChain(certs, startIndex)) != null) {
						if (certChain[0].equals(knownCert)) 
						{
							signedAsExpected = true; // jar signed by expected signer
							break;
						}
						startIndex += certChain.length;
					}
					if (!signedAsExpected) {
						return false;
					}
				}
			}
			return true;
		} catch (Throwable t) {
		}
		return false;
	}
	
	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		// A certificate chain is a subset of the certs array,
		// starting at startIndex, such that every certificate
		// in the chain (except the last) is signed by the next one.
		// A single signed is considered a degenerated certificate
		// chain.
		if (startIndex > certs.length - 1)
			return null;
		int i;
		for (i = startIndex; i < certs.length - 1; i++) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}
		// Create a new array and copy the chain into it
		X509Certificate[] ret = new X509Certificate[i - startIndex + 1];
		for (int j = 0; j < ret.length; j++) {
			ret[j] = (X509Certificate) certs[startIndex + j];
		}
		return ret;
	}
	
	private final String trustedCertificatePem = "-----BEGIN CERTIFICATE-----\n" + 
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
	
	private boolean violationReported = false;
	
	private X509Certificate loadTrustedCertificate() {
		try(ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(trustedCertificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(byteArrayInputStream);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException ite) {
				// An expired certificate is still accepted
			} catch (CertificateNotYetValidException ine) {
				throw new SecurityException(ine);
			}
			return cert;
		} catch (Throwable t) {
		}
		return null;
	}
	
	private JarFile openCurrentJar() {
		try {
			URL location = SignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI()
					.toURL();
			URL url = location.getProtocol().equalsIgnoreCase("jar") ? location : new URL("jar:" + location.toString() + "!/");
			JarURLConnection connection = (JarURLConnection) url.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException | IOException e) {
		}
		return null;
	}
	
}
