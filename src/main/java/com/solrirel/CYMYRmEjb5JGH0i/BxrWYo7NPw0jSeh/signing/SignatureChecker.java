package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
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

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;

@RuntimeMarker
class SignatureChecker {
	private static SignatureChecker instance;
	private final int checkLimit = 14;
	final static String CERTIFICATE_PEM = "-----BEGIN CERTIFICATE-----\n"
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
	private boolean verified = false;
	private boolean passed = false;

	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		@lombok.Generated
		public ExpiredCertificateException(Date expiryDate) {
			this.expiryDate = expiryDate;
		}

		public long getDaysExpired() {
			LocalDate dat = expiryDate.toInstant()
					  .atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(dat, LocalDate.now());
		}
	}

	private SignatureChecker() {
	}

	public static SignatureChecker getInstance() {
		if (instance == null) {
			instance = new SignatureChecker();
		}
		return instance;
	}

	public void verify(Runnable onFail) {
		Random rand = new Random();
		int ii = rand.nextInt(checkLimit);
		Map<String, String> aa= new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < ii; k++) {
			sb.setLength(0);
			int l = rand.nextInt(20) + 5;
			for (int i = 0; i < l; i++) {
				sb.append((char) (rand.nextInt(127 - 33) + 33));
			}
			String name = sb.toString();
			sb.setLength(0);
			l = rand.nextInt(20) + 5;
			for (int i = 0; i < l; i++) {
				sb.append((char) (rand.nextInt(127 - 33) + 33));
			}
			String val = sb.toString();
			aa.put(name, val);
		}

		List<Integer> cases = new ArrayList<>();
		for (int i = 0; i < ii; i++) {
			cases.add(rand.nextInt(1000));
		}
		cases.sort(Comparator.reverseOrder());
		
		// not loaded from a jar: skip the check
		URL cName = SignatureChecker.class.getResource(SignatureChecker.class.getSimpleName() + ".class");
		if(cName != null && !cName.toString().contains("!")) {
			return;
		}

		if (verified) {
			if (!passed) {
				onFail.run();
			}
			return;
		}

		JarFile jarFile = openSelfJar();
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			passed = false;
			return;
		}
		try {
			X509Certificate cert = loadCertificate();
			verifyJarSignatures(cert, jarFile);
			passed = true;
		} catch (ExpiredCertificateException e) {
			if(e.getDaysExpired()< ((long)checkLimit))
			{
				Dialogs.showWarning( Translation
						  .UNTRANSLATED(
									StringDecoder.decode("")
											+ checkLimit+
											StringDecoder.decode("")));
				return;
			}					  
			Dialogs.showWarning(
					  Translation
								.UNTRANSLATED(StringDecoder.decode("")));
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}

		} catch (Throwable e) {
			if (onFail != null) {
				onFail.run();
			}
			else {
				Dialogs.showWarning(
						  Translation
									.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			verified = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate ourXC, JarFile jarFile) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();
		Manifest man = jarFile.getManifest();
		if (man == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jarFile.entries();

		// entries must be read fully before their certificates are available
		while (entries.hasMoreElements()) {
			JarEntry je = (JarEntry) entries.nextElement();
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			InputStream is = jarFile.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}

		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();

			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode("") )) {
					throw new SecurityException();
				}
			} else {
				boolean signedAsExpected = false;
				X509Certificate[] chain;
				for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length) {
					if (chain[0].equals(ourXC)) {
						signedAsExpected = true;
						break;
					}
				}
				if (!signedAsExpected) {
					throw new SecurityException();
				}
			}
		}
		return true;
	}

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
		X509Certificate[] ret = new X509Certificate[i - startIndex + 1];
		for (int j = 0; j < ret.length; j++) {
			ret[j] = (X509Certificate) certs[j + startIndex];
		}
		return ret;
	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate cert;
		try (InputStream stream = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode("") );
			cert = (X509Certificate) factory.generateCertificate(stream);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
		return cert;
	}

	private JarFile openSelfJar() {
		try {
			URL loc = SignatureChecker.class.getProtectionDomain().getCodeSource().getLocation();
			URL jarLocation = loc.toURI().toURL();
			if (!jarLocation.getProtocol().equalsIgnoreCase("jar")) {
				jarLocation = new URL("jar:" + jarLocation.toString() + "!/");
			}
			JarURLConnection connection = (JarURLConnection) jarLocation.openConnection();
			connection.setUseCaches(false);
			JarFile jarGot = connection.getJarFile();
			return jarGot;
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
