package com.solrirel.licensing10;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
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

import lombok.AllArgsConstructor;

import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;

/**
 * Verifies that every entry of the application jar is signed with the embedded certificate.
 */
@RuntimeMarker
class JarIntegrityChecker {
	
	private static JarIntegrityChecker instance;
	
	private final int decoyCount = 14;
		
	static final String certificatePem =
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
		
	/*
	 * Evaluation status, has it been verified yet?
	 */
	private boolean verified = false;
	
	/*
	 * Result of the verification. Only valid if it was run before.
	 */
	private boolean passed = false;
	
	private JarIntegrityChecker() {
		
	}
	
	public static JarIntegrityChecker getInstance() {
		if (instance == null) {
			instance = new JarIntegrityChecker();
		}
		return instance;
	}

	/**
	 * Verifies that the signing certificate is valid and still active.
	 * 
	 * @param task run when verification fails, instead of exiting the application.
	 */
	public void verify(Runnable task) {

		
		Random random = new Random();
		int count = random.nextInt(decoyCount);
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
            sb.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String key = sb.toString();

            sb.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String value = sb.toString();

            map.put(key, value);
        }

        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(random.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());
		
		URL signer = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
		if (signer != null && !signer.toString().contains("!"))
		{
			// not running from a jar
			return;
		}
		   
		if (verified) {
			if (!passed) {
				task.run();
			}
			return;
		}

		JarFile jar = openSelfJar();
		
		if (jar == null)
		{
			try {
				Platform.exit();
			} catch (Throwable cause) {
				ErrorReporter.logError(cause);
			} finally {
				System.exit(0);
			}
			passed = false;
			return;
		}
		
		try {
			X509Certificate cert = loadCertificate();
			verifySignatures(cert, jar);
			passed = true;
		} catch (CertificateExpiredSignal expired) {
			if (expired.daysExpired() < 14) {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
						StringDecoder.decrypt(
								"")
							 + 14 + 
							 StringDecoder.decrypt(""))); 
			} else {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decrypt("")));
				try {
					Platform.exit();
					return;
				} catch (Throwable cause) {
					ErrorReporter.logError(cause);
				} finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable cause) {
			if (task != null) {
				task.run();
			} else {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decrypt("")));
				try {
					Platform.exit();
					return;
				} catch (Throwable e) {
					ErrorReporter.logError(e);
				} finally {
					System.exit(0);
				}
				return;
			}
		} finally {
			verified = true;
		}

	}

	private boolean verifySignatures(X509Certificate cert, JarFile jar) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();

		// Ensure the JAR file has a manifest.
		Manifest man = jar.getManifest();
		if (man == null) {
			return false;
		}

		// Ensure all JAR entries are signed.
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();

			// Skip directories.
			if (entry.isDirectory()) {
				continue;
			}
			entriesVec.addElement(entry);
			InputStream is = jar.getInputStream(entry);

			// Read in each jar entry. A security exception will
			// be thrown if a signature/digest check fails.
			@SuppressWarnings("unused")
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// Don't care
			}
			is.close();
		}

		// Check the certificates for all entries.
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			Certificate[] certs = entry.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!entry.getName().startsWith(StringDecoder.decrypt(""))) {
					throw new SecurityException();
				}
			} else {
				boolean foundTrustAnchor = false;
				X509Certificate[] chain = null;
				for (int i = 0; (chain = extractChain(certs, i)) != null; i += chain.length) {
					// Check if the first certificate in the chain
					// equals our certificate
					if (chain[0].equals(cert)) {
						foundTrustAnchor = true;
						break;
					}
				}
				if (!foundTrustAnchor) {
					throw new SecurityException();
				}
			}
		}
		
		return true;
	}

	/**
	* Extracts a single certificate chain: contiguous subset of the
	* given certificates in which all non-last certificates are issued by
	* the subsequent certificate in the array.  Returns null if the position
	* is past the end of the array.
	*/
	private X509Certificate[] extractChain(Certificate[] certs, int positioned) {
		if (positioned > certs.length - 1) {
			return null;
		}
		int i;
		for (i = positioned; i < certs.length - 1; i++) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}
		X509Certificate[] chain = new X509Certificate[i - positioned + 1];
		for (int j = 0; j < chain.length; ++j) {
			chain[j] = (X509Certificate) certs[positioned + j];
		}
		return chain;
	}

	@SuppressWarnings("deprecation")
	private X509Certificate loadCertificate() throws CertificateExpiredSignal, IOException, CertificateException {
		X509Certificate cert;
		try (ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory fac = CertificateFactory.getInstance(StringDecoder.decrypt(""));
			cert = (X509Certificate) fac.generateCertificate(is);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException expired) {	
				throw new CertificateExpiredSignal(cert.getNotAfter());
			}
			catch (CertificateNotYetValidException never) {
				throw new SecurityException(never);
			}
		}
		
	    return cert;
	}

	private JarFile openSelfJar() {
		
		URL location;
		try {
			 location = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
		} catch (URISyntaxException e) {
			return null;
		} catch (MalformedURLException e) {
			return null;
		}
		
		URL url;
		if (location.getProtocol().equalsIgnoreCase("jar")) {
			url = location;
		} else {
			try {
				url = new URL("jar:" + location.toString() + "!/");
			} catch (MalformedURLException e) {
				return null;
			}
		}
		
		JarURLConnection connection;
		try {
			connection = (JarURLConnection)url.openConnection();
		} catch (IOException e) {
			return null;
		}
		
		connection.setUseCaches(false);
		
		JarFile jarFile;
		try {
			jarFile = connection.getJarFile();
		} catch (IOException e) {
			return null;
		}
		
		return jarFile;
	}
	
	/**
	 * Thrown when the signing certificate has expired.
	 *
	 */
	@AllArgsConstructor
	private static class CertificateExpiredSignal extends Exception {

		private static final long serialVersionUID = 1L;
		private Date expiryDate;
		
		public long daysExpired() {
			LocalDate date = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(date, LocalDate.now());
		}
		
	}
}
