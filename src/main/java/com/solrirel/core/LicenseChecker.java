package com.solrirel.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import lombok.Generated;

/** Verification of digital signature of running executable. */
@com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker
class LicenseChecker {

	// Singleton
	private static LicenseChecker instance;
	private final int graceDays = 14;

	private LicenseChecker() {}

	public static LicenseChecker getInstance() {
		if (instance == null)
			instance = new LicenseChecker();
		return instance;
	}

	// *** License check ***
	public void verify(final Runnable runnable) {

		// The random map and list built below are not used any further.
		var random = new Random();
		int numKeys = random.nextInt(14);
		var map = new HashMap<String, String>();

		var sb  = new StringBuilder();

		for (int i = 0; i < numKeys; i++) {
			sb.setLength(0); // reset the StringBuilder
			int keyLength = random.nextInt(20) + 5; // generate a random length between 5 and 24 characters.

			for (int j = 0; j < keyLength; j++) {
				char chr = (char) (random.nextInt(94) + 33); // character range (33-126)
				sb.append(chr);
			}

			String testKey = sb.toString();

			// generate a random value for the map
			sb.setLength(0); // reset the StringBuilder
            int valueLength = random.nextInt(20) + 5; // generate a random length between 5 and 24 characters.

            for (int j = 0; j < valueLength; j++) {
            	char chr = (char) (random.nextInt(94) + 33); // character range (33-126)
                sb.append(chr);
            }

            String testValue = sb.toString();
            map.put(testKey, testValue);
		}

		var list = new ArrayList<Integer>();

		for (int i = 0; i < numKeys; i++) {
			int randomInteger = random.nextInt(1000); // generate a random integer between 0 and 999
			list.add(randomInteger);
		}

		list.sort(Comparator.reverseOrder());

		// Skip the check when this class is not loaded from a jar
		URL path = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");

		if (path != null && !path.toString().contains("!"))
			return;

		if (checkCompleted) {
			if (!signatureVerified)
				runnable.run();
			return;
		}

		final var jar = openJarFile();

		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				com.solrirel.logging.ErrorHandler.handle(e);
			} finally {
				System.exit(0);
			}
			signatureVerified = false;
			return;
		}

		try {
			if (!verifyJarSignatures(loadCertificate(), jar))
				throw new SecurityException();

			signatureVerified = true;
		}
		catch (ExpiredCertificateException ex) {
			long lessThan = ex.getDaysSinceExpiry();
			if (lessThan < graceDays) {
				com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(
						com.solrirel.framework.base.StringDecoder.decode("")
						+ graceDays
						+ com.solrirel.framework.base.StringDecoder.decode("")));
			} else {
				com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(
						com.solrirel.framework.base.StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable e) {
					com.solrirel.logging.ErrorHandler.handle(e);
				} finally {
					System.exit(0);
				}
			}
		}
		catch (final Throwable ex) {
			if (runnable != null) {
				runnable.run();
			}
			else {
				com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(
						com.solrirel.framework.base.StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable e) {
					com.solrirel.logging.ErrorHandler.handle(e);
				} finally {
					System.exit(0);
				}
			}
		}
		finally {
			checkCompleted = true;
		}
	}

	private boolean checkCompleted = false;
	private boolean signatureVerified = false;

	// *** Auxiliary code ***

	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) throws IOException {
		var v = new Vector<JarEntry>();
		// Ensure there is a manifest file
		if (jarFile.getManifest() == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		var entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			var je = entries.nextElement();
			// Ignore directory entries
			if (je.isDirectory())
				continue;
			// Add to internal list of entries
			v.addElement(je);
			// Read in each jar entry. A security exception will
			// be thrown if a signature/digest check fails.
			var is = jarFile.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// Don't care
			}
			is.close();
		}
		// Get the list of signer certificates
        var e = v.elements();
        while (e.hasMoreElements()) {
            var entry = e.nextElement();
            var certs = entry.getCertificates();
            if (certs == null || certs.length == 0) {
                // Unsigned entries are only accepted below a fixed name prefix
                if (!entry.getName().
                        startsWith(com.solrirel.framework.base.StringDecoder.decode("")))
                    throw new SecurityException();

            }
            else {
                // Make sure the entry is signed by the expected certificate
                boolean trusted = false;
                X509Certificate[] chain;
                for (var i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length)
                    if (chain[0].equals(certificate)) {
                        trusted = true;
                        break;
                    }
                if (!trusted)
                    throw new SecurityException();
            }
        }
        return true;
	}

	/**
	* Extracts a certificate chain from an array of certificates.
	* Assumes that the certificates form a chain in the issuerDN/subjectDN order.
	*
	* @param certs An array of certificates, not null.
	* @param i The first certificate in the chain.
	* @return The certificate chain or null if i >= certs.length.
	*/
	private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
	    if (i > certs.length - 1)
	        return null;
	    // Find end of chain
	    int j = i;
	    while (j < certs.length - 1 && ((X509Certificate) certs[j + 1]).getSubjectDN().
	            equals(((X509Certificate) certs[j]).getIssuerDN()))
	        j++;
	    // Construct chain
	    var ret = new X509Certificate[j - i + 1];
	    for (int k = 0; k < ret.length; k++)
	        ret[k] = (X509Certificate) certs[i + k];
	    return ret;
	}

	private X509Certificate loadCertificate()
		    throws ExpiredCertificateException, IOException, CertificateException {
		try (
	            var is = new ByteArrayInputStream(certificatePem.getBytes())) {
			var certFactory = CertificateFactory.getInstance(com.solrirel.framework.base.StringDecoder.decode(""));
			var certificate = (X509Certificate) certFactory.generateCertificate(is);
			try {
				certificate.checkValidity();
				return certificate;
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(certificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
	}

	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersion = 1L;
		private Date expiry;

		@Generated
		public ExpiredCertificateException(Date expiry) {
			this.expiry = expiry;
		}

		public long getDaysSinceExpiry() {
		    var expiryLocalDate = expiry.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		    var todayLocalDate = LocalDate.now();
		    return ChronoUnit.DAYS.between(expiryLocalDate, todayLocalDate);
		}

	}

	private JarFile openJarFile() {
		try {
			final var codeSourceUrl = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			var url = codeSourceUrl.getProtocol().equalsIgnoreCase("jar") ? codeSourceUrl : new URL("jar:" + codeSourceUrl.toString() + "!/");

			var connection = (JarURLConnection) url.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		}
		catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	// Required for digital signature check.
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
}
