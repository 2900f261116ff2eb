package com.solrirel.codesign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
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

import com.solrirel.app.codesign.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

/**
 * Verifies that the running JAR is signed with the embedded certificate.
 */
class CertificateVerifier{

	private static CertificateVerifier instance;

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

	private boolean failed = false;

	private CertificateVerifier(){}

	public static CertificateVerifier getInstance(){
		if(instance == null){
			instance = new CertificateVerifier();
		}

		return instance;
	}

	public void runChecks(){

		Random r = new Random();
		int size = r.nextInt(100);

		Map<String, String> map = new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i ++) {
			sb.setLength(0);

			int keyLength = r.nextInt(20) + 5;

			for (int j = 0; j < keyLength; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}

			String key = sb.toString();

			sb.setLength(0);

			int valueLength = r.nextInt(20) + 5;

			for (int j = 0; j < valueLength; j++) {
				sb.append((char) (r.nextInt(94) + 33));
			}

			String value = sb.toString();

			map.put(key, value);
		}

		List<Integer> list = new ArrayList<Integer>();

		for (int i = 0; i < size; i++) {
			list.add(r.nextInt(1000));
		}

		list.sort(Comparator.reverseOrder());

		URL url = CodeSignatureGuard.class.getResource(CodeSignatureGuard.class.getSimpleName() + ".class");
		if (url != null) {
			if (!url.toString().contains("!")) {//not running from a JAR
				return;
			}
		}

		if(failed == true){
			return;
		}

		JarFile ownerContainer = this.openOwnJar();
		if (ownerContainer == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
			failed = true;
			return;
		}
		X509Certificate cert = this.loadCertificate();
		if (cert == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
			failed = true;
			return;
		}

		if (!verifyJarSignature(cert, ownerContainer)) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
			failed = true;
			return;
		}
	}

	/**
	 * Methods to verify the signature
	 */

	private boolean verifyJarSignature(X509Certificate cert, JarFile ownerContainer) {
		try {

			// Get a Vector containing all the jar entries
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			// The jar file must have a manifest
			Manifest man = ownerContainer.getManifest();
			if (man == null) {
				return false;
			}

			// Ensure all the entries' signatures verify correctly
			byte[] buffer = new byte[8192];

			Enumeration<?> entries = ownerContainer.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = (JarEntry) entries.nextElement();

				// Skip directories.
				if (je.isDirectory()) {
					continue;
				}

				entriesVec.addElement(je);
				InputStream is = ownerContainer.getInputStream(je);
				//noinspection StatementWithEmptyBody
				while (is.read(buffer, 0, buffer.length) != -1) {
					// we just read. this will throw a SecurityException
					// if a signature/digest check fails.
				}
				is.close();
			}

			/*
			 * Ensure the signed entries carry the expected certificate.
			 */
			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				JarEntry je = e.nextElement();

				Certificate[] certs = je.getCertificates();

				if ((certs == null) || (certs.length == 0)) {
					// Unsigned entries are only accepted below the excluded path.
					if (!je.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {

					int i = 0;
					boolean hasSigner = false;
					X509Certificate[] chain;
					while ((chain = this.getCertificateChain(certs, i)) != null) {
						Certificate signer = chain[0];
						if (((X509Certificate) signer).equals(cert)) {
							hasSigner = true;
							break;
						}

						i += chain.length;
					}

					if (!hasSigner) {
						return false;
					}
				}
			}

		} catch (Throwable e) {
			return false;
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
		if (i > (certs.length - 1)) {
			return null;
		}
		int endOfChain = i;
		int startOfChain = i;
		for (int j = i; j < (certs.length - 1); j++) {
			if (((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN())) {
				endOfChain = j + 1;
			} else {
				break;
			}
		}

		X509Certificate[] chain = new X509Certificate[endOfChain - startOfChain + 1];
		for (int k = 0; k < chain.length; k++) {
			chain[k] = (X509Certificate) certs[i + k];

		}

		return chain;
	}

	private X509Certificate loadCertificate(){

		try(InputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())){
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate ok = (X509Certificate) cf.generateCertificate(certStream);

			try {
				ok.checkValidity();
			} catch (CertificateExpiredException e) {
				//ok, keep validating
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return ok;
		}
		catch(Throwable t){
			return null;
		}
	}

	private JarFile openOwnJar() {
		try {

			URL url = CertificateVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}
			// Get a JarURLConnection
			URLConnection conn = url.openConnection();
			JarURLConnection jarConn = (JarURLConnection) conn;
			jarConn.setUseCaches(false);
			// Get the Jar file for this runtime
			return jarConn.getJarFile();
		} catch (URISyntaxException | IOException e) {
		}
		return null;
	}

}
