package com.solrirel.alert.model;

import static com.solrirel.util.i18n.Translations.UNTRANSLATED;
import static com.solrirel.util.model.StringDecoder.decrypt;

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
import com.solrirel.licensing.DialogHost;

import javafx.application.Platform;

/**
 * Verifies code signatures of all classes and resources contained in the own JAR
 * file against a hard-coded certificate. If the JAR cannot be opened, the
 * certificate cannot be loaded or the signatures are not valid, a warning is
 * shown and the application exits.
 *
 */
class CertificateVerifier {
	
	private static CertificateVerifier instance;

	private final String   pemCertificate = "-----BEGIN CERTIFICATE-----\n" + 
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
			"-----END CERTIFICATE-----\n" + 
			"";

	private boolean checked = false;


	/**
	 * Constructor is private since this is a singleton.
	 */
	private CertificateVerifier() {
	}

	/**
	 * Return the singleton instance.
	 *
	 * @return the singleton instance
	 */
	public static CertificateVerifier getInstance() {
		if (instance == null) {
			instance = new CertificateVerifier();
		}
		return instance;
	}

	/**
	 * Verifies all code signatures of the JAR file containing the application's byte code.
	 * On failure a warning is shown and the application exits.
	 */
	public void runChecks() {

		// random data that is generated but not used any further
		Random                       random   = new Random();
		int                          pairs    = random.nextInt(100);
		Map<String, String>          hashmap  = new HashMap<>();
		StringBuilder                sb       = new StringBuilder();

		for (int i = 0; i < pairs; i++) {
			sb.setLength(0);
			int keylen =random.nextInt(20) + 5;
			for (int j = 0; j < keylen; j++) {
				sb.append( (char) (33 + random.nextInt(94)) );
			}
			String key = sb.toString();

			sb.setLength(0);
			int vallen =random.nextInt(20) + 5;
			for (int j = 0; j < vallen; j++) {
				sb.append( (char) (33 + random.nextInt(94)) );
			}

			hashmap.put(key, sb.toString());
		}

		List<Integer> randomList = new ArrayList<>();
		for (int i = 0; i < pairs; i++) {
			randomList.add( random.nextInt(1000));
		}

		randomList.sort(Comparator.reverseOrder());


		{


			URL classResourceURL = JarSignatureChecker.class.getResource(JarSignatureChecker.class.getSimpleName() + ".class");
			if(classResourceURL!=null) {
				String classFileURL = classResourceURL.toString();
				if(!classFileURL.contains("!")) {
					return;
				}
			}

			if (checked) {
				return;
			}

			JarFile jarFile = openOwnJar();
			if (jarFile == null) {
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs.showWarning(UNTRANSLATED(decrypt("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});	
				checked = true;

				return;
			}



			X509Certificate cert = loadCertificate();
			if (cert == null) {
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs.showWarning(UNTRANSLATED(decrypt("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
				checked = true;
				return;

			} else if (!verifyJarSignatures(cert, jarFile)) {
				Platform.runLater( () -> {
					try {
						DialogHost.Dialogs.showWarning(UNTRANSLATED(decrypt("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
				checked = true;
				return;
			}
		}

	}

	/**
	 * Verify the signatures of all code in the given JAR file against the given certificate.
	 *
	 * @param cert    the certificate that must be matched with the code signatures
	 * @param jarFile the JAR file to verify
	 * @return true of the signatures were successfully verified; false otherwise
	 */
	@SuppressWarnings("PMD")
	private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile) {
		try {

			Vector<JarEntry> entriesVector = new Vector<>();


			Manifest man = jarFile.getManifest();
			if (man == null) {
				return false;
			}

			// every entry is read completely so that its certificates become available
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> e = jarFile.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				if (entry.isDirectory()) {
					continue;
				}

				entriesVector.addElement(entry);
				InputStream is = jarFile.getInputStream(entry);
				@SuppressWarnings("unused")
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {

				}
				is.close();
			}


			e = entriesVector.elements();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				Certificate[] certs = entry.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (!entry.getName().startsWith( decrypt(""))) {
						return false;
					}
				} else {

					boolean signedWithRightCert = false;
					X509Certificate[] chain;
					for (int index = 0; (chain = getCertificateChain(certs, index)) != null; index += chain.length) {
						if (chain[0].equals(cert)) {
							signedWithRightCert = true;
							break;
						}
					}

					if (!signedWithRightCert) {
						return false;
					}

				}
			}
			return true;
		} catch (Throwable t) {

			return false;
		}
	}

	/**
	 * Extracts a chain of certificates starting from the specified certificate.
	 *
	 * @param certs      the array of all certificates
	 * @param startIndex the index of the certificate to start the chain from
	 * @return the certificate chain starting at the specified index, or null if the index
	 * is beyond the end of the array
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1) {
			return null;
		}
		int i;
		for (i = startIndex; i < certs.length - 1; i++) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}
		int certChainSize = (i - startIndex) + 1;

		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[startIndex + j];
		}
		return ret;
	}

	/**
	 * Parses the certificate stored in this class.
	 *
	 * @return the parsed certificate, or null if it cannot be loaded or is not yet valid
	 */
	private X509Certificate loadCertificate() {

		try {
			try (ByteArrayInputStream inStream = new ByteArrayInputStream(pemCertificate.getBytes())) {
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance( decrypt("")).generateCertificate(inStream);
				try {
					cert.checkValidity();
				} catch (CertificateExpiredException ignored) {
					// an expired certificate is still accepted
				} catch (CertificateNotYetValidException e) {
					throw new SecurityException(e);
				}

				return cert;
			}
		}catch(Throwable t) {
			return null;
		}
	}

	/**
	 * Open the installation JAR file of the application.
	 *
	 * @return the installation JAR file, or null if it cannot be opened
	 */
	private JarFile openOwnJar() {
		try {
			URL url = CertificateVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();


			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}

			JarURLConnection urlConnection = (JarURLConnection) url.openConnection();
			urlConnection.setUseCaches(false);
			return urlConnection.getJarFile();

		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
