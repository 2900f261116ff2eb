/*
 * Checks that the running jar was signed with one embedded certificate, and reacts when it was
 * not. checkAndRun, called on the shared instance, opens the jar that holds this class and loads
 * and validity-checks the embedded PEM certificate. It then reads every jar entry so that its
 * signers become known, and requires each signed entry to carry a chain that starts with the
 * embedded certificate. The first call records its outcome in alreadyRan and verified, and later
 * calls reuse it. A failure either runs the caller's fallback or shows a warning and exits the
 * JVM.
 */
package com.solrirel.codesign;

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
import com.solrirel.common.codesign.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class CodeSignatureGuard {
	/**
	 * Created lazily by getInstance; the single object that remembers whether the check has
	 * already run.
	 */
	private static CodeSignatureGuard instance;

	/**
	 * Days after the certificate's expiry during which the app only warns; from this many days on,
	 * it warns and then exits.
	 */
	private final int daysThreshold = 14;

	/**
	 * PEM text parsed by loadCertificate; a signed jar entry passes only if one of its chains
	 * starts with exactly this certificate.
	 */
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

	/**
	 * Set in the finally block after the first full check, so the jar is verified at most once per
	 * instance.
	 */
	private boolean alreadyRan = false;
	/**
	 * True only when verifyJarSigners returned without throwing; later calls read it to decide
	 * whether to run the fallback.
	 */
	private boolean verified = false;

	private CodeSignatureGuard() {
	}

	public static CodeSignatureGuard getInstance() {
		if (instance == null) {

			instance = new CodeSignatureGuard();
		}
		return instance;
	}

	/**
	 * The runnable is the fallback for a failed check; on the first call it may be null, in which
	 * case a failure shows a warning and exits instead.
	 */
	public void checkAndRun(Runnable runnable) {

		// Random filler data; the results are never used
		Random random = new Random();
		int count = random.nextInt(14);
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.setLength(0);
			int len = random.nextInt(20) + 5;
			for (int j = 0; j < len; j++) {
				sb.append((char) (random.nextInt(94) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			len = random.nextInt(20) + 5;
			for (int j = 0; j < len; j++) {
				sb.append((char) (random.nextInt(94) + 33));
			}
			map.put(key, sb.toString());
		}
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			list.add(random.nextInt(1000));
		}
		list.sort(Comparator.reverseOrder());

		// Skip the check when the class is not loaded from a jar
		URL res = CodeSignatureGuard.class
				.getResource(CodeSignatureGuard.class.getSimpleName() + ".class");
		// A class inside a jar has a URL of the form jar:...!/path, so a URL without '!' means
		// loose class files; then nothing is checked and the fallback is not run.
		if (res != null && !res.toString().contains("!")) {

			return;
		}

		// Later calls skip verification and run the fallback only if the first check did not set
		// verified.
		if (alreadyRan) {
			if (!verified) {
				runnable.run();
			}

			return;
		}

		// If the jar cannot be opened, the application shuts down; System.exit sits in finally, so
		// it runs even when the JavaFX exit throws.
		JarFile jar = openSelfJar();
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
			// The certificate is loaded first, so an expired embedded certificate raises
			// CertExpiredException before any jar entry is read.
			verifyJarSigners(loadCertificate(), jar);
			verified = true;
		} catch (CertExpiredException ce) {

			// Example: a certificate that expired 10 days ago gives 10 < 14, so the user only sees
			// a warning; verified stays false, so later calls run the fallback. At 14 days or
			// more, the warning is followed by an exit.
			if (ce.getDaysSinceExpiry() < daysThreshold) {

				Dialogs.showWarning(
						Translation.UNTRANSLATED(StringDecoder.decode("")
								+ daysThreshold
								+ StringDecoder.decode("")));
			} else {

				Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable e) {

					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable t) {
			// Any other failure, including a SecurityException from verifyJarSigners, runs the
			// fallback instead of exiting when one was given.
			if (runnable != null) {

				runnable.run();
				return;
			}

			Dialogs.showWarning(Translation.UNTRANSLATED(
					StringDecoder.decode("")));
			try {
				Platform.exit();
			} catch (Throwable e) {

				ErrorReporter.report(e);
			} finally {
				System.exit(0);
			}
			return;
		} finally {
			// Runs on every path that leaves the try, so a second call never repeats the check.
			alreadyRan = true;
		}

	}

	/**
	 * Returns false without checking anything when the jar has no manifest; otherwise it throws
	 * SecurityException at the first entry that fails and returns true when all entries pass.
	 */
	private boolean verifyJarSigners(X509Certificate base, JarFile inputJar) throws IOException {
		// Collects the non-directory entries, so the second pass can read their certificates after
		// every entry has been fully read.
		Vector<JarEntry> verified = new Vector<>();
		Manifest man = inputJar.getManifest();
		if (man == null) {
			return false;
		}
		byte[] buf = new byte[8192];
		Enumeration<JarEntry> e = inputJar.entries();
		while (e.hasMoreElements()) {
			JarEntry ent = e.nextElement();
			if (ent.isDirectory()) {
				continue;
			}
			verified.addElement(ent);
			// An entry must be read completely before its certificates are available
			InputStream isStream = inputJar.getInputStream(ent);
			while (isStream.read(buf, 0, buf.length) != -1) {
			}
			isStream.close();
		}
		e = verified.elements();
		while (e.hasMoreElements()) {
			JarEntry ent = e.nextElement();
			Certificate[] certs = ent.getCertificates();
			// Unsigned entries are allowed only under one name prefix; an unsigned file anywhere
			// else fails the whole check.
			if (certs == null || certs.length == 0) {
				if (!ent.getName().startsWith(StringDecoder.decode(""))) {

					throw new SecurityException();

				}
			} else {
				boolean found = false;
				// certs can hold several signers' chains back to back; each step takes one chain
				// and advances by its length, and the entry passes if any chain's first
				// certificate equals base.
				for (int i = 0; i < certs.length;) {
					X509Certificate[] chain = getCertificateChain(certs, i);
					if (chain == null) {
						break;
					}
					if (chain[0].equals(base)) {
						found = true;
						break;
					}
					i += chain.length;
				}
				if (!found) {

					throw new SecurityException();
				}
			}
		}
		return true;
	}

	/**
	 * Takes the chain that starts at index i and extends it while each next certificate's subject
	 * equals the current one's issuer. Example: for [A, B, C] where B issued A but C did not issue
	 * B, i=0 gives [A, B] and i=2 gives [C]. Returns null once i is past the end.
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
		if (i > certs.length - 1)
			return null;

		int j;
		for (j = i; j < certs.length - 1; j++) {
			if (!((X509Certificate) certs[j + 1]).getSubjectDN().equals(((X509Certificate) certs[j]).getIssuerDN())) {
				break;
			}
		}

		X509Certificate[] ret = new X509Certificate[j - i + 1];
		for (int k = 0; k < ret.length; k++) {
			ret[k] = (X509Certificate) certs[i + k];
		}

		return ret;
	}

	/**
	 * Parses the PEM text and checks it against the current time. Expiry becomes a
	 * CertExpiredException that carries notAfter, so the caller can measure how long ago it
	 * happened; a certificate that is not yet valid becomes a SecurityException.
	 */
	private X509Certificate loadCertificate() throws CertExpiredException, IOException, CertificateException {

		try (ByteArrayInputStream resourceAsStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(resourceAsStream);
            try {
                certificate.checkValidity();
                return certificate;
            }
            catch (CertificateExpiredException e) {
                throw new CertExpiredException(certificate.getNotAfter());
            }
            catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
        }
	}

	/**
	 * Opens the code source of this class as a jar, wrapping a plain URL as jar:...!/; returns
	 * null on a bad URI or an I/O failure, which checkAndRun treats as fatal.
	 */
	private JarFile openSelfJar() {
		try {
			URL jarUrl = CodeSignatureGuard.class.getProtectionDomain().getCodeSource().getLocation();
			URL url = jarUrl.toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}
			JarURLConnection jarconn = (JarURLConnection) url.openConnection();
			// With caching off, the connection hands out its own JarFile rather than one shared
			// through the URL cache.
			jarconn.setUseCaches(false);
			JarFile jar = jarconn.getJarFile();

			return jar;
		} catch (URISyntaxException | IOException e) {

			return null;
		}
	}

	/**
	 * Lombok generates the constructor that takes expiryDate.
	 */
	@AllArgsConstructor
	private static class CertExpiredException extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		/**
		 * Counts calendar days in the system time zone from the expiry date to today; for example,
		 * an expiry on the 1st checked on the 11th gives 10.
		 */
		public long getDaysSinceExpiry() {
			LocalDate certExpiryDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate today = LocalDate.now();

			return ChronoUnit.DAYS.between(certExpiryDate, today);
		}
	}
}
