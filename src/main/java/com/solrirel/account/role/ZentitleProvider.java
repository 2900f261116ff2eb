package com.solrirel.account.role;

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

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.error.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class ZentitleProvider {
	@SuppressWarnings("serial")
	@AllArgsConstructor
	private static class CertificateExpiredException2 extends Exception {
		private static final long SERIAL_VERSION = 1L;
		private Date expiryDate;
		
		public long getDaysExpired() {
			LocalDate expiryDate = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate now = LocalDate.now();
			return ChronoUnit.DAYS.between(expiryDate, now);
		}
		
	}

	private static ZentitleProvider INSTANCE;
	private final int expiryWarningDays = 14;

	static final String CERTIFICATE_PEM = "-----BEGIN CERTIFICATE-----\n"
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
	private boolean verificationDone = false;
	private boolean verified = false;

	private ZentitleProvider() {
	}

	public static ZentitleProvider getInstance() {
		if( INSTANCE == null ) {
			INSTANCE = new ZentitleProvider();
		}
		return INSTANCE;
	}

	public void verify(Runnable callback) {
		// random filler data; the results are never used
		final Random random = new Random();
		int numEntries = random.nextInt(14);
		Map<String, String> testMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numEntries; i++) {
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
			testMap.put(key, value);
		}
		List<Integer> testList = new ArrayList<>();
		for (int i = 0; i < numEntries; i++) {
			testList.add(random.nextInt(1000));
		}
		testList.sort(Comparator.reverseOrder());
		// only verify when this class was loaded from inside a jar
		URL classURL = ZentitleProvider.class.getResource(ZentitleProvider.class.getSimpleName() + ".class");
		if (classURL != null && !classURL.toString().contains("!")) {
			return;
		}
		if (verificationDone) {
			if (!verified) {
				callback.run();
			}
			return;
		}
		JarFile ownJar = openOwnJarFile();
		if (ownJar == null) {
			// the own jar cannot be opened, so the application is shut down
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
			X509Certificate knownCertificate = loadCertificate();
			if (!verifyJarSignatures(knownCertificate, ownJar)) {
				throw new SecurityException();
			}
			verified = true;
			return;
		} catch (CertificateExpiredException2 e) {
			if (e.getDaysExpired() < (long) expiryWarningDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")
						+ expiryWarningDays + StringDecoder.decode("")));
				return;
			}
			Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
			try {
				Platform.exit();
			} catch (Throwable e1) {
				ErrorReporter.report(e1);
			} finally {
				System.exit(0);
			}
		} catch (Throwable e) {
			if (callback != null) {
				callback.run();
				return;
			}
			Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
			try {
				Platform.exit();
			} catch (Throwable e1) {
				ErrorReporter.report(e1);
			} finally {
				System.exit(0);
			}
		} finally {
			verificationDone = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate knownCertificate, JarFile ownJar) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();
		Manifest man = ownJar.getManifest();
		if( man == null ) {
			return false;
		}
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = ownJar.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			InputStream is = ownJar.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// we just read. this will throw a SecurityException
				// if a signature/digest check fails.
			}
			is.close();
		}

		// ensure all the entries' signers match
		Enumeration<JarEntry> e = entriesVec.elements();

		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();

			Certificate[] certs = entry.getCertificates();

			if ((certs == null) || (certs.length == 0)) {
				if (!entry.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				// check at least one certificate matches
				boolean found = false;
				int i = 0;
				while (i < certs.length) {
					X509Certificate[] chain = findCertificateChain(certs, i);
					if (chain == null) {
						break;
					}
					i += chain.length;

					if (chain[0].equals(knownCertificate)) {
						found = true;
						break;
					}
				}
				if (found == false) {
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	private X509Certificate[] findCertificateChain(Certificate[] certs, int i) {
		if (i > certs.length - 1) {
			return null;
		}
		int n;
		for (n = i; n < certs.length - 1; n++) {
			if (!((X509Certificate) certs[n + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[n]).getIssuerDN())) {
				break;
			}
		}
		int count = n - i + 1;
		X509Certificate[] newChain = new X509Certificate[count];
		for (int x = 0; x < count; x++) {
			newChain[x] = (X509Certificate) certs[i + x];
		}
		return newChain;
	}

	private X509Certificate loadCertificate() throws CertificateExpiredException2, IOException, CertificateException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			Certificate currCert = cf.generateCertificate(bais);
			try {
				((X509Certificate) currCert).checkValidity();
			} catch (CertificateExpiredException e) {
				throw new CertificateExpiredException2(((X509Certificate) currCert).getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return (X509Certificate) currCert;
		}
	}

	private JarFile openOwnJarFile() {
		URL ownJarURL;
		try {
			ownJarURL = ZentitleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			final URL jarUrl = ownJarURL.getProtocol().equalsIgnoreCase("jar") ? ownJarURL
					: new URL("jar:" + ownJarURL.toString() + "!/");
			final JarURLConnection urlc = (JarURLConnection) jarUrl.openConnection();
			urlc.setUseCaches(false);
			return urlc.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}

	}

}
