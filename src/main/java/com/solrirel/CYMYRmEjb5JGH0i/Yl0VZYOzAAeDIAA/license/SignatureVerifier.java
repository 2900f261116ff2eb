package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import static com.solrirel.base.core.I18n.UNTRANSLATED;
import static com.solrirel.base.text.StringDecoder.decode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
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

import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorLogger;

/**
 * <code>SignatureVerifier</code> performs signature checks on a jar file to
 * ensure no files were tampered with.
 */
@com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker
class SignatureVerifier {

	@AllArgsConstructor
	private static class ExpiredCertException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long getDaysSinceExpiry() {
			LocalDate ld = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(ld, LocalDate.now());
		}

	}

	private static SignatureVerifier instance;

	private final int threshold = 14; // days

	static final String certificatePem =
		"-----BEGIN CERTIFICATE-----\n"
		+
		"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
		+
		"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
		+
		"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
		+
		"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
		+
		"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
		+
		"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
		+
		"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
		+
		"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
		+
		"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
		+
		"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
		+
		"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
		+
		"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
		+
		"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
		+
		"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
		+
		"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
		+
		"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
		+
		"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
		+
		"NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" +
		"-----END CERTIFICATE-----\n";

	private boolean checked = false;

	private boolean passed = false;

	private SignatureVerifier() {
	}

	public static SignatureVerifier getInstance() {
		if (instance == null) {
			instance = new SignatureVerifier();
		}
		return instance;
	}

	/**
	 * Performs the check, the first time called, every subsequent check call will
	 * return the previous result, avoiding a repeated computation overhead.
	 * @param errorHandler a runnable the client must provide to take care of the
	 * error.
	 */
	public void verify(Runnable errorHandler) {
		// Random filler data; the results are never used
		var random = new Random();
		var count = random.nextInt(14);
		Map<String, String> h1 = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.setLength(0);
			int l = random.nextInt(20) + 5;
			for (int c = 0; c < l; c++) {
				sb.append((char)(random.nextInt(94) + 33));
			}
			String k = sb.toString();
			sb.setLength(0);
			l = random.nextInt(20) + 5;
			for (int c = 0; c < l; c++) {
				sb.append((char)(random.nextInt(94) + 33));
			}
			h1.put(k, sb.toString());
		}
		List<Integer> h2 = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			h2.add(random.nextInt(1000));
		}
		h2.sort(Comparator.reverseOrder());
		var src = SignatureVerifier.class.getResource(SignatureVerifier.class.getSimpleName() + ".class");
		// Not loaded from a jar: nothing to verify
		if (src != null && !src.toString().contains("!")) {
			return;
		}
		// Initial checks
		if (checked) {
			// Check, but do not run checks again
			if (passed) {
				return;
			} else {
				errorHandler.run();
				return;
			}
		} else {
			var jf = this.openJarFile();
			if (jf == null) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorLogger.log(t);
				} finally {
					System.exit(0);
				}
				passed = false;
				return;
			}
			try {
				if (!this.verifyJar(this.loadCertificate(), jf)) {
					throw new SecurityException();
				}
				this.passed = true;
			} catch (ExpiredCertException ece) {
				if (ece.getDaysSinceExpiry() < threshold) {
					Dialogs.showWarning(UNTRANSLATED(decode("") +
						threshold + decode("")));
				} else {
					Dialogs.showWarning(UNTRANSLATED(decode("")));
					try {
						Platform.exit();
					} catch (Throwable t) {
						ErrorLogger.log(t);
					} finally {
						System.exit(0);
					}
				}
			} catch (Throwable ex) {
				if (errorHandler != null) {
					errorHandler.run();
				} else {
					Dialogs.showWarning(UNTRANSLATED(decode("")));
					try {
						Platform.exit();
					} catch (Throwable t) {
						ErrorLogger.log(t);
					} finally {
						System.exit(0);
					}
				}
			} finally {
				checked = true;
			}
		}
	}

	private boolean verifyJar(final X509Certificate caCert, final JarFile jf) throws IOException {
		final Vector<JarEntry> entriesVec = new Vector<>();
		// Ensure there is a manifest file
		Manifest man = jf.getManifest();
		if (man == null) {
			return false;
		}
		// Ensure all the entries' signatures verify correctly
		final byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jf.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			// Skip directories
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);
			InputStream is = jf.getInputStream(je);
			// Read in each jar entry
			while ((is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}
		// Get the list of signer certificates
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			// Signed files must carry the expected certificate
			final Certificate[] certs = je.getCertificates();
			if (certs != null && certs.length != 0) {
				boolean ok = false;
				for (int i = 0; (i < certs.length);) {
					X509Certificate[] chain = this.buildChain(certs, i);
					if (chain == null) {
						break;
					}
					i += chain.length;
					if (chain[0].equals(caCert)) {
						ok = true;
						break;
					}
				}
				if (!ok)
					throw new SecurityException();
			} else if (!je.getName().startsWith(decode(""))) {
				// Unsigned file outside the allowed prefix --> fail
				throw new SecurityException();
			}
		}
		return true;
	}

	private X509Certificate[] buildChain(final Certificate[] certs, final int i) {
		// Get the list of signer certificates
		if (i > certs.length - 1)
			return null;
		int next = i;
		while (next < certs.length - 1) {
			final X509Certificate prevCert = (X509Certificate)certs[next + 1];
			final Principal issuer = ((X509Certificate)certs[next]).getIssuerDN();
			if (prevCert.getSubjectDN().equals(issuer)) {
				next++;
				continue;
			}
			break;
		}
		final X509Certificate[] chain = new X509Certificate[next - i + 1];
		for (int k = 0; (k < chain.length); k++) {
			chain[k] = (X509Certificate)certs[i + k];
		}
		return chain;
	}

	private X509Certificate loadCertificate() throws ExpiredCertException, IOException, CertificateException {
		try (ByteArrayInputStream inStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			final X509Certificate caCertificate = (X509Certificate)CertificateFactory.getInstance(decode("")).generateCertificate(inStream);

			try {
				caCertificate.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertException(caCertificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return caCertificate;
		}
	}

	private JarFile openJarFile() {
		final URI jarUri;
		try {
			jarUri = SignatureVerifier.class.getProtectionDomain()
				.getCodeSource()
				.getLocation()
				.toURI();
			URL jarUrl = jarUri.toURL();
			if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) {
				jarUrl = new URL("jar:" + jarUrl.toString() + "!/");
			}
			JarURLConnection con = (JarURLConnection)jarUrl.openConnection();
			con.setUseCaches(false);
			return con.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

}
