/*
 * Checks at runtime that the jar holding this class is signed with the embedded certificate, and
 * either runs a fallback, warns, or shuts the application down. verifyOrRun is the entry point. It
 * opens the jar through openOwnJar and parses the PEM through loadTrustedCertificate.
 * verifyJarSignatures then walks every entry, using extractCertChain to split each entry's
 * certificates into chains. The outcome is cached in checked and verified on the lazily created
 * singleton, so the full check runs once.
 */
package com.solrirel.licensing.client2;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing.DialogHost;
import com.solrirel.license4.Messages;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing9.crypto.StringDecoder;

@RuntimeMarker
class JarSignatureVerifier {
	private static JarSignatureVerifier instance;

	/**
	 * Days after the certificate's expiry during which only a warning is shown instead of exiting.
	 */
	private final int graceDays = 14;

//#### certificate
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
//#### certificate

	private boolean checked = false;
	/**
	 * Set true when verifyJarSignatures completes without throwing; stays false on every failure
	 * path that returns.
	 */
	private boolean verified = false;

	private JarSignatureVerifier() {
	}

	/**
	 * Lazily creates the single instance on first call; the constructor is private, so this is the
	 * only way to get one.
	 */
	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}

	/**
	 * r is a fallback: it runs on later calls when the first check did not verify, and on the
	 * first non-expiry failure if it is non-null; otherwise the failure ends in a warning and
	 * process exit.
	 */
	public void verifyOrRun(Runnable r) {
		var rand = new Random();
		// Throwaway random data; nothing below uses it.
		{
			var mc = rand.nextInt(14);
			Map<String, String> mapKey = new HashMap<>();
			var strb = new StringBuilder();
			for (int i = 0; i < mc; i++) {
				strb.setLength(0);
				var sl = rand.nextInt(20) + 5;
				for (int j = 0; j < sl; j++) {
					strb.append((char) (rand.nextInt(94) + 33));
				}
				var nkey = strb.toString();
				strb.setLength(0);
				var lll = rand.nextInt(20) + 5;
				for (int j = 0; j < lll; j++) {
					strb.append((char) (rand.nextInt(94) + 33));
				}
				mapKey.put(nkey, strb.toString());
			}
			List<Integer> nl = new ArrayList<>();
			for (int k = 0; k < mc; k++) {
				nl.add(rand.nextInt(1000));
			}
			nl.sort(Comparator.reverseOrder());
		}
		// Only check when running from inside a jar.
		var cl = JarSignatureVerifier.class;
		var curl = cl.getResource(cl.getSimpleName() + ".class");
		// A class loaded from a jar has a URL such as
		// jar:file:/app.jar!/pkg/JarSignatureVerifier.class, where "!" separates jar from entry; a
		// plain file: URL from a classes directory lacks it, so the check is skipped. A null URL
		// does not skip it.
		if (curl != null && !curl.toString().contains("!")) {
			return;
		}
		if (checked) {
			if (!verified) {
				r.run();
			}
			return;
		}

		// openOwnJar returns null on URI or I/O errors, and the application is then shut down.
		var jar = openOwnJar();
		if (jar == null) {
			try {
				javafx.application.Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				// Being in finally, System.exit(0) runs even when Platform.exit throws.
				System.exit(0);
			}
			verified = false;
			return;
		}

		try {
			var cert = loadTrustedCertificate();
			var b = verifyJarSignatures(cert, jar);
			verified = true;
		} catch (ExpiredCertificateException t) {
			// With graceDays 14, expiry 3 days ago only warns and falls through with verified
			// false; 20 days ago warns and exits.
			if (t.daysSinceExpiry() < graceDays) {
				DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")+graceDays+StringDecoder.decode("")));
			} else {
				DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					javafx.application.Platform.exit();
				} catch (Throwable t2) {
					ErrorReporter.report(t2);
					return;
				} finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable t) {
			if(r != null) {
				r.run();
				return;
			}
			DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
			try {
				javafx.application.Platform.exit();
			} catch (Throwable t2) {
				ErrorReporter.report(t2);
				return;
			} finally {
				System.exit(0);
			}				
			return;
		} finally {
			// Runs on every returning branch, so later calls take the cached path at the top.
			checked = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate trustedCert, JarFile jarFile) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();

		if (jarFile.getManifest() == null) {
			return false;
		}

		// Entries must be read fully before their certificates are available.
		byte[] buffer = new byte[8192];
		var entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			if (je.isDirectory())
				continue;
			// Entries are kept for a second pass because their certificates are only filled in
			// once all streams have been drained.
			entriesVec.addElement(je);
			InputStream is = jarFile.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {

			}
			is.close();
		}

		for (var e = entriesVec.elements(); e.hasMoreElements();) {
			var je = e.nextElement();
			var certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				// Unsigned entries are only allowed under the expected prefix.
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				boolean signedWithTrustedCert = false;

				X509Certificate[] certChain;
				// Chains sit back to back in certs, so i advances by each chain's length until
				// extractCertChain returns null; only each chain's first certificate is compared
				// with the trusted one.
				for (int i = 0; (certChain = extractCertChain(certs, i)) != null; i = i + certChain.length) {
					if (certChain[0].equals(trustedCert)) {
						signedWithTrustedCert = true;
						break;
					}
				}

				if (!signedWithTrustedCert) {
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	/**
	 * Extends from index i while the next certificate's subject DN equals the current one's issuer
	 * DN. For [A issued by B, B issued by C, D], start 0 yields [A,B], start 2 yields [D], and
	 * start 3 yields null.
	 */
	private X509Certificate[] extractCertChain(Certificate[] certs, int i) {
		if (i > certs.length - 1)
			return null;
		int endIndex = i;
		while (endIndex < certs.length - 1
				&& ((X509Certificate) certs[endIndex + 1]).getSubjectDN()
						.equals(((X509Certificate) certs[endIndex]).getIssuerDN())) {
			endIndex++;
		}
		int startIndex = i;
		int l = (endIndex - startIndex) + 1;
		X509Certificate[] chain = new X509Certificate[l];

		for (int n = 0; n < chain.length; n++) {
			chain[n] = (X509Certificate) certs[startIndex + n];
		}
		return chain;
	}

	private X509Certificate loadTrustedCertificate()
			throws ExpiredCertificateException, IOException, CertificateException {
		try (var certInput = new ByteArrayInputStream(certificatePem.getBytes())) {
			var c = CertificateFactory.getInstance(StringDecoder.decode(""));
			var cert = (X509Certificate) c.generateCertificate(certInput);
			try {
				// Checked against the current time; expiry becomes ExpiredCertificateException
				// carrying notAfter, while not-yet-valid becomes a SecurityException.
				cert.checkValidity();
			} catch (CertificateExpiredException x) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		}
	}

	private JarFile openOwnJar() {
		try {
			// The code source location is turned into a jar URL, so file:/opt/app.jar becomes
			// jar:file:/opt/app.jar!/.
			var url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}

			JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
			// Disabling caches makes the connection return its own JarFile rather than a shared
			// cached one.
			jarConnection.setUseCaches(false);
			return jarConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	/**
	 * Lombok generates a public constructor taking the expiry date.
	 */
	@AllArgsConstructor(access = AccessLevel.PUBLIC)
	private static class ExpiredCertificateException extends Exception {
        private static final long serialVersionUID = 1L;
        private Date expiryDate;

		public long daysSinceExpiry() {
			var expirey = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			// Whole days from the expiry date, taken in the system zone, to today. Expiry on the
			// 1st checked on the 15th gives 14, which is not below graceDays, so the application
			// exits.
			return ChronoUnit.DAYS.between(expirey, LocalDate.now());
		}
	}
}
