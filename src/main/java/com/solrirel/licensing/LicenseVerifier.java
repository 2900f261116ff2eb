package com.solrirel.licensing;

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

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;

@RuntimeMarker
class LicenseVerifier {

	private static LicenseVerifier instance;

	private final int junkCount = 14;

	private LicenseVerifier() {

	}

	public static LicenseVerifier getInstance() {
		if (instance == null) {
			instance = new LicenseVerifier();
		}
		return instance;
	}

	/*
	 * Stores the result of the tests, so that they are only executed once per
	 * program run
	 */
	private boolean verificationDone = false;
	private boolean verificationPassed = false;

	public void checkLicense(Runnable onVerificationFailed) {
        // random busy work; the results are not used
        Random r = new Random();
        int n = r.nextInt(junkCount);
        Map<String, String> muh = new HashMap<>();
        StringBuilder sb = new StringBuilder();

        for (int nn = 0; nn < n; nn++) {
            sb.setLength(0);
            int keyLength = r.nextInt(20) + 5;
            for (int i = 0; i < keyLength; i++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valueLength = r.nextInt(20) + 5;
            for (int i = 0; i < valueLength; i++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String value = sb.toString();
            muh.put(key, value);
        }

        List<Integer> ints = new ArrayList<>();
        for (int nn = 0; nn < n; nn++) {
            ints.add(r.nextInt(1000));
        }
        ints.sort(Comparator.<Integer>reverseOrder());

		// Skip the check when not running from a jar
		URL location = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		if (location == null || location.toString().contains("!")) {

			if (verificationDone) {
				if (!verificationPassed) {
					onVerificationFailed.run();
				}
				return;
			}

			JarFile jarFile = openOwnJar();

			// the own jar file could not be opened
			if (jarFile == null) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
				verificationPassed = false;
				return;
			}

			try {
				X509Certificate jungle = loadEmbeddedCertificate();
				verifyJarSignatures(jungle, jarFile);

				verificationPassed = true;
			} catch (ExpiredCertificateException e) {
				if (e.getDaysExpired() < 14) {
					DialogHost.Dialogs.showWarning(Messages.Translation
						.UNTRANSLATED(StringDecoder.decode("") + 14 + StringDecoder.decode("")));
					return;
				}

				DialogHost.Dialogs.showWarning(Messages.Translation
					.UNTRANSLATED(StringDecoder.decode("")));

				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}

				return;
			} catch (Throwable throwable) {
				if (onVerificationFailed != null) {
					onVerificationFailed.run();
					return;
				}

				DialogHost.Dialogs.showWarning(Messages.Translation
						.UNTRANSLATED(StringDecoder.decode("")));

				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}

				return;
			} finally {
				verificationDone = true;
			}
		}
	}

	private boolean verifyJarSignatures(X509Certificate trustedCertificate, JarFile jarFile) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();

		// Ensure, that the JAR-file is signed.
		if (jarFile.getManifest() == null)
			return false;

		// Ensure, that all the entries' signatures verify correctly
		byte[] buffer = new byte[8192];

		for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
			JarEntry je = entries.nextElement();

			// Skip directories.
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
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
		for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
			JarEntry je = e.nextElement();

			// Every file must be signed except files under the allowed prefix.
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				boolean isTrusted = false;
				for (int i = 0; (extractCertChain(certs, i) != null) && !isTrusted; i += extractCertChain(certs, i).length) {
					X509Certificate[] certChain = extractCertChain(certs, i);
					if (certChain[0].equals(trustedCertificate)) {
						isTrusted = true;
					}
				}
				if (!isTrusted) {
					throw new SecurityException();
				}
			}
		}

		return true;
	}

	private X509Certificate[] extractCertChain(Certificate[] certs, int startIndex) {
		if (startIndex > (certs.length - 1)) {
			return null;
		}

		int endIndex = startIndex;
		while (endIndex < (certs.length - 1)) {
			if (!((X509Certificate) certs[endIndex + 1]).getSubjectDN().equals(((X509Certificate) certs[endIndex]).getIssuerDN())) {
				break;
			}
			endIndex++;
		}

		int numberCertsInChain = endIndex - startIndex + 1;
		X509Certificate[] chain = new X509Certificate[numberCertsInChain];
		for (int i = 0; i < numberCertsInChain; i++) {
			chain[i] = (X509Certificate) certs[startIndex + i];
		}
		return chain;
	}

	/**
	 * Checks if the certificate is currently valid
	 * 
	 * @throws SecurityException            if certificate is not yet valid
	 * @throws ExpiredCertificateException if certificate is expired
	 */
	private X509Certificate loadEmbeddedCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		try (InputStream s = new ByteArrayInputStream(certificatePem.getBytes())) {

			X509Certificate certificate = (X509Certificate) CertificateFactory
					.getInstance(StringDecoder.decode("")).generateCertificate(s);

			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException ce) {
				throw new ExpiredCertificateException(certificate.getNotAfter());
			} catch (CertificateNotYetValidException cy) {
				throw new SecurityException(cy);
			}

			return certificate;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		/**
		 * Get the number of days the certificate has since expired
		 */
		public long getDaysExpired() {
			LocalDate date = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(date, LocalDate.now());
		}
	}

	private JarFile openOwnJar() {
		try {
			URL jarUrl = LicenseVerifier.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI()
					.toURL();
			if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) {
				jarUrl = new URL("jar:" + jarUrl.toString() + "!/");
			}
			JarURLConnection jarConnection = (JarURLConnection) jarUrl.openConnection();
			jarConnection.setUseCaches(false);
			return jarConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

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
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

}
