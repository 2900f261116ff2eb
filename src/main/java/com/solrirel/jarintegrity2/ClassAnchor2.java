package com.solrirel.jarintegrity2;

import static com.solrirel.license4.i18n.Translations.UNTRANSLATED;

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

import com.solrirel.crypto.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class ClassAnchor2 {

	private static ClassAnchor2 instance;
   private final int sentinel=14;
	private ClassAnchor2() {
	}

	public static ClassAnchor2 getInstance() {
		if (instance == null) {
			instance = new ClassAnchor2();
		}
		return instance;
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

	final static String CERTIFICATE_PEM = """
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

	private boolean checked = false;
	private boolean passed = false;

	public void checkIntegrity(Runnable action) {
	  
		
	  // filler work; the generated map and list are never used
	  Random random = new Random();
      int count = random.nextInt(sentinel);
      
      Map<String, String> myMap = new HashMap<>();
      
      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < count; i++) {
          sb.setLength(0); // Clear the StringBuilder
          int keyLength = random.nextInt(20) + 5;
          for (int j = 0; j < keyLength; j++) {
              char randomChar = (char) (random.nextInt(94) + 33); // Printable ASCII characters
              sb.append(randomChar);
          }
          String key = sb.toString();

          sb.setLength(0);
          int valueLength = random.nextInt(20) + 5;
          for (int j = 0; j < valueLength; j++) {
              char randomChar = (char) (random.nextInt(94) + 33); // Printable ASCII characters
              sb.append(randomChar);
          }
          String value = sb.toString();

          myMap.put(key, value);
      }

      List<Integer> myList = new ArrayList<>();
      for (int i = 0; i < count; i++) {
          myList.add(random.nextInt(1000));
      }
      myList.sort(Comparator.reverseOrder());
	  
		URL url = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			// not running from a jar file: skip the integrity checks
			return;
		}

		if (checked) {
			if (!passed) {
				action.run();
			}
			return;
		}

		JarFile jarFile = openOwnJarFile();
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
			X509Certificate expectedCertificate = loadCertificate();
			verifyJarSignatures(expectedCertificate, jarFile);
			passed = true;
		} catch (ExpiredCertificateException e) {
			if (e.getDaysSinceExpiry() < 14L) {
				Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
						"")
						+ sentinel + StringDecoder.decode("")));
				return;
			}
			Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
					"")));
			try {
				Platform.exit();
			} catch (Throwable e2) {
				ErrorReporter.report(e2);
			} finally {
				System.exit(0);
			}
			return;
		} catch (Throwable e) {
			if (action != null) {
				action.run();
				return;
			}
			Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
					"")));
			try {
				Platform.exit();
			} catch (Throwable e2) {
				ErrorReporter.report(e2);
			} finally {
				System.exit(0);
			}
			return;
		} finally {
			checked = true;
		}
	}

	@SuppressWarnings({ "resource" })
	private boolean verifyJarSignatures(X509Certificate expectedCertificate, JarFile jarFile) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();
		Manifest man = jarFile.getManifest();
		if (man == null) {
			return false;
		}
		byte[] buffer = new byte[8192];

		Enumeration<JarEntry> e = jarFile.entries();
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			InputStream is = jarFile.getInputStream(je);

			while ((is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}

		Enumeration<JarEntry> entries = entriesVec.elements();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();

			Certificate[] certs = je.getCertificates();

			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName()
						.startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				} else {
					continue;
				}
			}
			boolean containsExpectedCertificate = false;
			X509Certificate[] chain;
			for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length) {
				if (chain[0].equals(expectedCertificate)) {
					containsExpectedCertificate = true;
					break;
				}
			}
			if (!containsExpectedCertificate) {
				throw new SecurityException();
			}
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] c, int i) {
		if (i > c.length - 1) {
			return null;
		}
		int j;
		for (j = i; (j < c.length - 1) && ((((X509Certificate) c[j + 1]).getSubjectDN())
				.equals(((X509Certificate) c[j]).getIssuerDN())); j++)
			;
		int chain_length = (j - i) + 1;
		X509Certificate[] certChain = new X509Certificate[chain_length];
		for (int k = 0; k < chain_length; k++) {
			certChain[k] = (X509Certificate) c[i + k];
		}
		return certChain;
	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		X509Certificate cert;
		try (ByteArrayInputStream bs = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			var certFactory = CertificateFactory
					.getInstance(StringDecoder.decode(""));
			cert = (X509Certificate) certFactory.generateCertificate(bs);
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

	private JarFile openOwnJarFile() {
		try {
			URL baseUrl = ClassAnchor2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			URL u;
			if (baseUrl.getProtocol().equalsIgnoreCase("jar")) {
				u = baseUrl;
			} else {
				u = new URL("jar:" + baseUrl.toString() + "!/");
			}
			JarURLConnection uc = (JarURLConnection) u.openConnection();
			uc.setUseCaches(false);
			JarFile jar = uc.getJarFile();
			return jar;
		} catch (URISyntaxException | IOException e) {
		}
		return null;
	}

}
