package com.solrirel.app.license.security.util;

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

import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.app.Guarded;
import com.solrirel.util.i18n.Translator;
import com.solrirel.util.security.StringCipher;

@Guarded
class ClassAnchor {

	private static ClassAnchor instance;
	// number of days after the certificate expired during which only a warning is shown
	private final int checkLimit = 14;

	static final String certificatePem = """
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

	// flag that is set once the verification process is finished
	private boolean verified = false;
	// flag that is set to true if the verification was successful
	private boolean passed = false;

	private ClassAnchor() {
	}

	public static ClassAnchor getInstance() {
		if (instance == null) {
			instance = new ClassAnchor();
		}
		return instance;
	}

	/**
	 * Checks that the jar this class was loaded from is signed with the embedded certificate.
	 * On failure the given action is run if present, otherwise a warning is shown and the application exits.
	 */
	@SuppressWarnings("unchecked")
	public void verify(Runnable verifiedAction) {
		Random random = new Random();
		int size = random.nextInt(checkLimit);

		Map<String, String> konstanterPuffer = new HashMap<>();

		StringBuilder stringBuilder = new StringBuilder();
		// fill a randomly sized map
		for (int j = 0; j < size; j++) {
			stringBuilder.setLength(0);
			int len = random.nextInt(20) + 5;
			for (int i = 0; i < len; i++) {
				stringBuilder.append((char) (random.nextInt(94) + 33));
			}
			String key = stringBuilder.toString();
			stringBuilder.setLength(0);
			len = random.nextInt(20) + 5;
			for (int i = 0; i < len; i++) {
				stringBuilder.append((char) (random.nextInt(94) + 33));
			}
			String data = stringBuilder.toString();

			konstanterPuffer.put(key, data);
		}
		// fill a randomly sized list
		List<Integer> indicies = new ArrayList<>();
		for (int j = 0; j < size; j++) {
			indicies.add(random.nextInt(1000));
		}
		// sort the list
		indicies.sort(Comparator.reverseOrder());

		URL url = ClassAnchor.class.getResource(ClassAnchor.class.getSimpleName() + ".class");
		// a class loaded from within a jar has a url containing the jar separator ("!");
		// otherwise the check is skipped
		if ((url == null) || url.toString().contains("!")) {
			if (verified) {
				if (!passed) {
					verifiedAction.run();
				}
				return;
			}
			// openOwnJar() returns 'null' if the jar cannot be opened
			JarFile jar = openOwnJar();
			if (jar == null) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
				passed = false;
				return;
			}
			try {
				// call certificate loading method
				X509Certificate certificate = loadCertificate();
				// call certificate verifying method
				verifyJarSignatures(certificate, jar);
				passed = true;
			} catch (ExpiredCertificateException e1) {
				if (e1.daysSinceExpiry() < checkLimit) {
					Dialogs.showWarning(Translator.UNTRANSLATED( StringCipher.decode("") + checkLimit + StringCipher.decode("")));
				} else {
					Dialogs.showWarning(Translator.UNTRANSLATED(StringCipher.decode("")));
					try {
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
						return;
					} finally {
						System.exit(0);
					}
				}
			} catch (Throwable t) {
				if (verifiedAction != null) {
					verifiedAction.run();
				} else {
					Dialogs.showWarning(Translator.UNTRANSLATED(StringCipher.decode("")));
					try {
						Platform.exit();
					} catch (Throwable e1) {
						ErrorReporter.report(e1);
						return;
					} finally {
						System.exit(0);
					}
				}
			} finally {
				verified = true;
			}

		}
	}

	private boolean verifyJarSignatures(X509Certificate publisherCertificate, JarFile jar) throws IOException {
		@SuppressWarnings("rawtypes")
		Vector entriesVec = new Vector();
		Manifest mf = jar.getManifest();
		if (mf == null) {
			return false;
		}

		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			// skip directories
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			// read the entry completely so that its certificates become available
			InputStream is = jar.getInputStream(je);
			while (is.read(buffer, 0, buffer.length) != -1) {
			}
			is.close();
		}

		@SuppressWarnings("unchecked")
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry jarEntry = e.nextElement();
			Certificate[] certificates = jarEntry.getCertificates();
			if (certificates == null || certificates.length == 0) {
				if (jarEntry.getName().startsWith(StringCipher.decode(""))) {
					// exempt from signature check
					continue;
				}
				throw new SecurityException();
			}

			// each entry is tested against our trusted certificate
			int i = 0;
			X509Certificate[] chain = null;
			boolean recognized = false;
			while ((chain = extractCertificateChain(certificates, i)) != null) {
				if (chain[0].equals(publisherCertificate)) {
					recognized = true;
					break;
				}
				i += chain.length;
			}
			if (!recognized) {
				throw new SecurityException();
			}
		}
		return true;
	}

	private X509Certificate[] extractCertificateChain(Certificate[] certificates, int i) {
		if (i > certificates.length - 1) {
			return null;
		}
		int j = i;
		for (; j < certificates.length - 1; j++) {
			if (!((X509Certificate) certificates[j + 1]).getSubjectDN().equals(((X509Certificate) certificates[j]).getIssuerDN())) {
				break;
			}
		}
		X509Certificate[] cc = new X509Certificate[j - i + 1];
		for (int k = 0; k < cc.length; k++) {
			cc[k] = (X509Certificate) certificates[i + k];
		}
		return cc;
	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream byteArrayPEMInputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory certificateFactory = CertificateFactory.getInstance(StringCipher.decode(""));
			X509Certificate lfxCertificate = (X509Certificate) certificateFactory.generateCertificate(byteArrayPEMInputStream);
			try {
				lfxCertificate.checkValidity();
			} catch (CertificateExpiredException e) {
				// the certificate is expired
				throw new ExpiredCertificateException(lfxCertificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				// this means, the certificate is not valid yet
				throw new SecurityException(e);
			}
			return lfxCertificate;
		}
	}

	// open the jar belonging to this class
	// gives 'null' if the location cannot be opened as a jar
	private JarFile openOwnJar() {
		JarFile jar;
		try {
			URL jarUrl = ClassAnchor.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jar2Url = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/");
			JarURLConnection jarConnection = (JarURLConnection) jar2Url.openConnection();
			jarConnection.setUseCaches(false);
			jar = jarConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
		return jar;
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long daysSinceExpiry() {
			LocalDate ld = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(ld, LocalDate.now());
		}
	}
}
