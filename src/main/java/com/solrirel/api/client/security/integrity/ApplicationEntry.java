package com.solrirel.api.client.security.integrity;

import static com.solrirel.common.util.StringCipher.decode;
import static com.solrirel.licensing2.Dialogs.showWarning;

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

import lombok.Generated;

import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;

@RuntimeMarker
class ApplicationEntry {

	private static ApplicationEntry instance;
	private final int retryLimit = 14;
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
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

	private boolean completed = false;
	private boolean verified = false;

	private ApplicationEntry() {
	}

	public static ApplicationEntry getInstance() {
		if (instance == null) {
			instance = new ApplicationEntry();
		}
		return instance;
	}

	public void checkIntegrity(Runnable abort) {
		// Random filler data; it is never read.
		Random rnd = new Random();
		int randomLimit = rnd.nextInt(retryLimit);
		Map<String, String> decoyRegistry = new HashMap<>();

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < randomLimit; i++) {
			builder.setLength(0);
			int keyLength = rnd.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				builder.append((char) (rnd.nextInt(94) + 33));
			}
			String randomKey = builder.toString();

			builder.setLength(0);
			int valueLength = rnd.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				builder.append((char) (rnd.nextInt(94) + 33));
			}
			decoyRegistry.put(randomKey, builder.toString());
		}

		List<Integer> intList = new ArrayList<>();
		for (int i = 0; i < randomLimit; i++) {
			intList.add(rnd.nextInt(1000));
		}
		intList.sort(Comparator.reverseOrder());

		// Only check when the class was loaded from inside a jar.
		URL url = ApplicationEntry.class.getResource(ApplicationEntry.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			return;
		}
		if (completed) {
			if (!verified) {
				abort.run();
			}
			return;
		}

		JarFile runningJar = getRunningJarFile();
		if (runningJar == null) {
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		} else {
			try {
				X509Certificate cert = loadTrustedCertificate();
				if (!verifySignatures(cert, runningJar)) {
					throw new SecurityException();
				}
				verified = true;
			} catch (ExpiredCertificateException e) {
				if (e.getDaysExpired() < retryLimit) {
					showWarning(Messages.Translation.UNTRANSLATED(decode(
							"")
							+ retryLimit
							+ decode(
									"")));
				} else {
					showWarning(Messages.Translation.UNTRANSLATED(decode(
							"")));
					try {
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				}
			} catch (Throwable t) {
				if (abort != null) {
					abort.run();
				} else {
					showWarning(Messages.Translation.UNTRANSLATED(decode(
							"")));
					try {
						Platform.exit();
					} catch (Throwable t2) {
						ErrorReporter.report(t2);
					} finally {
						System.exit(0);
					}
				}
			} finally {
				completed = true;
			}
		}
	}

	private boolean verifySignatures(X509Certificate ref, JarFile jar) throws IOException {
		Vector<JarEntry> entries = new Vector<>();

		Manifest man = jar.getManifest();

		if (man == null)
			return false;
		byte[] buffer = new byte[8192];

		// Each entry must be read fully before its certificates are available.
		Enumeration<JarEntry> e = jar.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			if (entry.isDirectory())
				continue;
			entries.addElement(entry);
			InputStream is = jar.getInputStream(entry);
			while (is.read(buffer, 0, buffer.length) != -1) {
			}
			is.close();
		}
		Enumeration<JarEntry> en = entries.elements();
		while (en.hasMoreElements()) {
			JarEntry je = en.nextElement();
			Certificate[] certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				boolean isMeta = je.getName().startsWith(decode(""));
				if (!isMeta) {
					throw new SecurityException();
				}
			} else {
				boolean isSigned = false;
				for (int i = 0; i < certs.length; i += getCertificateChain(certs, i).length) {
					if (getCertificateChain(certs, i)[0].equals(ref)) {
						isSigned = true;
						break;
					}
				}
				if (!isSigned) {
					throw new SecurityException();
				}
			}
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] chain, int start) {
		if (start > (chain.length - 1))
			return null;
		int k = start;
		for (int i = start; i < (chain.length - 1); i++) {
			k = i;
			X509Certificate issuer = (X509Certificate) chain[i + 1];
			X509Certificate subject = (X509Certificate) chain[i];
			if (!issuer.getSubjectDN().equals(subject.getIssuerDN())) {
				break;
			}
			k = i + 1;
		}
		X509Certificate[] ret = new X509Certificate[k - start + 1];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (X509Certificate) chain[start + i];
		}
		return ret;
	}

	private X509Certificate loadTrustedCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream in = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			CertificateFactory factory = CertificateFactory.getInstance(decode(""));
			X509Certificate certificate = (X509Certificate) factory.generateCertificate(in);
			try {
				certificate.checkValidity();
			} catch (final CertificateExpiredException e) {
				throw new ExpiredCertificateException(certificate.getNotAfter());
			} catch (final CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return certificate;
		}
	}

	private JarFile getRunningJarFile() {
		try {
			URL url = ApplicationEntry.class.getProtectionDomain().getCodeSource().getLocation().toURI()
					.toURL();
			URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (final URISyntaxException | IOException e) {
			return null;
		}
	}

	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		@Generated
		public ExpiredCertificateException(final Date expiryDate) {
			this.expiryDate = expiryDate;
		}

		public long getDaysExpired() {
			LocalDate expiry = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiry, LocalDate.now());
		}

	}
}
