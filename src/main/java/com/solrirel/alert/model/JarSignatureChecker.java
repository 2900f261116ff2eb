package com.solrirel.alert.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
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

import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class JarSignatureChecker {
	
	private static JarSignatureChecker instance;

	private final int expiryWarningDays = 14;

	
	static final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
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
			+ "-----END CERTIFICATE-----\n" + "";
	
	private boolean checked = false;
	
	private boolean verified = false; 

	private JarSignatureChecker() {
	}

	public static JarSignatureChecker getInstance() {
		
		if (instance == null) {
			instance = new JarSignatureChecker();
		}
		
		return instance;
	}
	
	public void checkLicense(Runnable afterCheck) {
		
		Random random = new Random();
		
		int r = random.nextInt(14);
		
		
		Map<String,String> map = new HashMap<String, String>();
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < r; i++) {
			sb.setLength(0);
			int t = random.nextInt(20) + 5;
			for (int j = 0; j < t; j++) {
				sb.append((char) (random.nextInt(94) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			int s = random.nextInt(20) + 5;
			for (int k = 0; k < s; k++) {
				sb.append((char) (random.nextInt(94) + 33));
			}
			String value = sb.toString();
			map.put(key, value);
		}		
		
		List<Integer> list = new ArrayList<Integer>();
		
		for (int i = 0; i < r; i++) {			
			list.add(random.nextInt(1000));
		}
		
		list.sort(Comparator.reverseOrder());
		
		// Skip the check when the class is not loaded from a jar
		URL url = JarSignatureChecker.class.getResource(JarSignatureChecker.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) return;
		
		if (checked) {
			if (!verified) {
				afterCheck.run();
			}
			return;
		}
		
		JarFile jar = getRunningJarFile();
		if (jar == null) {
			try {
				Platform.exit();			
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		
		try {
			X509Certificate certificate = loadCertificate();
			verifyJarSignatures(certificate, jar);
			verified = true;
			return;
		} catch (ExpiredCertificateException e) {
			if(e.getDaysSinceExpiry() < expiryWarningDays) {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("") +
			    expiryWarningDays +
			    StringDecoder.decode("")));
			} else {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();			
				} catch (Throwable e2) {
					ErrorReporter.report(e2);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			if (afterCheck != null) {
				afterCheck.run();
				return;
			} else {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();			
				} catch (Throwable e2) {
					ErrorReporter.report(e2);
				} finally {
					System.exit(0);
				}
			}
			return;
		} finally {
			checked = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate x509, JarFile jf) throws IOException {

		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		// Ensure there is a manifest file

		Manifest man = jf.getManifest();
		if (man == null) return false;

		// Ensure all the entries' signatures verify correctly

		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> e = jf.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();

			// Skip directories
			if (entry.isDirectory()) continue;
			entriesVec.addElement(entry);

			InputStream is = jf.getInputStream(entry);
			// Read in each jar entry. A security exception will
			// be thrown if a signature/digest check fails.
			while ((is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}

		// Get the list of signer certificates
		Enumeration<JarEntry> entriesEnum = entriesVec.elements();

		while (entriesEnum.hasMoreElements()) {
			JarEntry entry = entriesEnum.nextElement();

			// Unsigned files are only allowed under the exempt prefix
			Certificate[] certs = entry.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!entry.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();
			} else {
				
				// Check whether the file is signed by the expected
				// signer. The jar may be signed by multiple signers.
				// See if one of the signers is 'x509'.
				
				int startIndex = 0;
				boolean valid = false;
				X509Certificate[] certChain;
				while ((certChain = getCertificateChain(certs, startIndex)) != null) {
					if (certChain[0].equals(x509)) {
						valid = true;
						break;
					}
					startIndex += certChain.length;
				}
				if (!valid) {
					//the file is not signed correctly
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {

		// No chain left over
		if (startIndex > certs.length - 1) return null;

		// Find the last cert of the chain starting at startIndex
		int first;
		for (first = startIndex; first < certs.length - 1; first++) {
			// Cert #n has signed cert #(n-1)
			X509Certificate prev = (X509Certificate) certs[first + 1];
			X509Certificate cert = (X509Certificate) certs[first];
			if (!prev.getSubjectDN().equals(cert.getIssuerDN())) break;
		}

		// Create chain
		int size = first - startIndex + 1;
		X509Certificate[] chain = new X509Certificate[size];
		for (int x = 0; x < size; x++) {
			chain[x] = (X509Certificate) certs[startIndex + x];
		}

		return chain;
	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate ret;
		CertificateFactory certFactory;
		try (InputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			certFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
			ret = (X509Certificate) certFactory.generateCertificate(certStream);
			try {
				ret.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(ret.getNotAfter()); //the certificate isn't valid any more
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return ret;
		}
	}

	private JarFile getRunningJarFile() {

		try {
			URI uri = JarSignatureChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI();

			URL baseUrl = uri.toURL();
			URL nestedUrl = baseUrl.getProtocol().equalsIgnoreCase("jar") ?
				baseUrl :
				new URL("jar:" + baseUrl.toString() + "!/");
			JarURLConnection urlConnection = (JarURLConnection)nestedUrl.openConnection();
			urlConnection.setUseCaches(false);
			return urlConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long getDaysSinceExpiry() {
			LocalDate expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiryLocalDate, LocalDate.now());
		}
	}
}
