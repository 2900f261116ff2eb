/*
 * Checks that the code is running from a jar whose entries are all signed by the embedded
 * certificate. verifyAndRun skips the check when the class is not loaded from a jar URL. Otherwise
 * it opens the jar with openSelfJar and parses the certificate with loadCertificate.
 * verifyJarSignatures then reads every entry and splits its signers into chains with
 * extractCertChain. The done and valid flags keep the outcome of the first completed attempt, so
 * later calls reuse it. An expired certificate only warns within 14 days of expiry and exits after
 * that; other failures run the callback or exit.
 */
package com.solrirel.licensing.ui;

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
import java.util.jar.JarFile;
import java.util.jar.JarEntry;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.license4.Messages;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class LicenseVerifier {

	private final int graceDays = 14;
	private static LicenseVerifier instance;

	/**
	 * Parsed on each attempt by loadCertificate. Every signed entry must have a signer chain whose
	 * first certificate equals this one.
	 */
	static final String CERTIFICATE_PEM = """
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
	 * Set in the finally block of the first attempt that reaches verification. From then on, calls
	 * only consult valid.
	 */
	private boolean done = false;
	/**
	 * True only after verifyJarSignatures returned true. It stays false in the expiry grace case,
	 * so later calls run the callback.
	 */
	private boolean valid = false;

	/**
	 * Singleton
	 */
	private LicenseVerifier() {
	}

	/**
	 * Get instance.
	 * 
	 * @return instance.
	 */
	public static LicenseVerifier getInstance() {
		// Created lazily on the first call.
		if (instance == null)
			instance = new LicenseVerifier();
		return instance;
	}

	/**
	 * Checks that the running jar is signed with the embedded certificate.
	 * 
	 * @param runnable run when the check could not be completed
	 */
	public void verifyAndRun(Runnable runnable) {
		final var random = new Random();
		final var random1 = random.nextInt(14);
		final var hashMap = new HashMap<String, String>();
		final var stringBuilder = new StringBuilder();
		for (var index = 0; index < random1; index++) {
			stringBuilder.setLength(0);
			final var random2 = random.nextInt(20) + 5;
			for (var index1 = 0; index1 < random2; index1++)
				stringBuilder.append((char) (33 + random.nextInt(94)));
			final var string = stringBuilder.toString();
			stringBuilder.setLength(0);
			final var random3 = random.nextInt(20) + 5;
			for (var index1 = 0; index1 < random3; index1++)
				stringBuilder.append((char) (33 + random.nextInt(94)));
			hashMap.put(string, stringBuilder.toString());
		}
		final var arrayList = new ArrayList<Integer>();
		for (var index = 0; index < random1; index++)
			arrayList.add(random.nextInt(1000));
		arrayList.sort(Comparator.reverseOrder());

		// Only check when running from a jar
		var toExit = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		// A resource URL without "!" (a class file in a plain directory) returns without checking
		// and leaves done false. A missing resource lets the check continue.
		if (toExit != null) {
			String resource = toExit.toString();
			if (!resource.contains("!"))
				return;
		}

		// A stored failure re-runs the callback on every later call.
		if (done) {
			if (!valid)
				runnable.run();
			return;
		}

		final var jar = openSelfJar();

		// No jar could be opened from the code source location, so the process is terminated.
		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable e123) {
				ErrorReporter.report(e123);
			} finally {
				System.exit(0);
			}
			valid = false;
			return;
		}

		try {
			var rawCertificate = loadCertificate();

			// false only when the manifest is missing. Entry-level failures throw
			// SecurityException instead, and both land in the generic catch.
			if (!verifyJarSignatures(rawCertificate, jar))
				throw new SecurityException();
			valid = true;
		} catch (ExpiryException e1) {
			// For example, 10 days past expiry only warns and continues with valid false, while 20
			// days warns and exits.
			if (e1.daysSinceExpiry() < 14)
				Dialogs.showWarning(Messages.Translation
						.UNTRANSLATED(StringDecoder.decode("dhtgRNyiZVinVhd-ZMuwlVL7bMpKFt1l_P38iuRGSHxF5Vcm2yTkZM02OEQw2t04x"
								+ "E0MgSxodiB4MRa7i2_elFI8DZQCx1u12Bi_Bq8IPg61dkS1bs76ggzk5B4OYew4NWupeQ51y78dKSKa00IXbA==") + "14"
								+ StringDecoder.decode("OagvMCoK0rnodybVvEuG7Q==")));
			else {
				Dialogs.showWarning(Messages.Translation
						.UNTRANSLATED(StringDecoder.decode("mQK1RrS7LE8gDUUMc-PD8GoVVOdrmK8NsucUxvFB5PgJDtVBdMwsJWbi-PyRXokW46"
								+ "3WoNSQl-6CD2CN7z5uQ3Iog498h26dZ8_cwCNYbEf6LZ2sJmtw7yCOm4hlKydehgCbVFUwjEUSYMC45pWiRQ==")));
				try {
					Platform.exit();
				} catch (Throwable e123) {
					ErrorReporter.report(e123);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			// Covers signature failures, a certificate that is not yet valid, and parse or I/O
			// errors.
			if (runnable != null)
				runnable.run();
			else {
				Dialogs.showWarning(Messages.Translation
						.UNTRANSLATED(StringDecoder.decode("mQK1RrS7LE8gDUUMc-PD8GoVVOdrmK8NsucUxvFB5PgJDtVBdMwsJWbi-PyRXokW4"
								+ "63WoNSQl-6CD2CN7z5uQ3Iog498h26dZ8_cwCNYbEf6LZ2sJmtw7yCOm4hlKydehgCbVFUwjEUSYMC45pWiRQ==")));
				try {
					Platform.exit();
				} catch (Throwable e123) {
					ErrorReporter.report(e123);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			// Runs on every path that does not exit, so verification is attempted only once.
			done = true;
		}
	}

	/**
	 * JarEntry.getCertificates returns signers only after an entry's stream has been read to the
	 * end. For this reason all entries are read first and checked in a second pass. Directories
	 * are skipped in both passes.
	 */
	private boolean verifyJarSignatures(final X509Certificate rawCertificate, final JarFile jar) throws IOException {
		final var jarEntries = new Vector<JarEntry>();

		// Ensure there is a manifest file
		if (jar.getManifest() == null)
			return false;

		final var buffer = new byte[8192];

		// Read every entry so that the jar verifier checks it
		final var jarEntries1 = jar.entries();
		while (jarEntries1.hasMoreElements()) {
			final var jarEntry = jarEntries1.nextElement();
			if (jarEntry.isDirectory())
				continue;
			/*
			 * Each entry has to be getInputStream'd. If the verifier finds any problems, it
			 * will throw some kind of SecurityException. Otherwise, fall through...
			 */
			jarEntries.addElement(jarEntry);
			final var inputStream = jar.getInputStream(jarEntry);
			// Reading to end of stream is what makes the jar verifier check the entry's digest.
			while (inputStream.read(buffer, 0, buffer.length) != -1)
				;
			inputStream.close();
		}
		final var jarEntries2 = jarEntries.elements();
		while (jarEntries2.hasMoreElements()) {
			final var jarEntry = jarEntries2.nextElement();
			final var certificates = jarEntry.getCertificates();
			// An unsigned entry is tolerated only if its name starts with the decoded prefix; any
			// other unsigned entry rejects the jar.
			if (certificates == null || certificates.length == 0)
				if (jarEntry.getName().startsWith(StringDecoder.decode("tjZZ6jb5CC5V5mVuEkD55A==")))
					continue;
				else
					throw new SecurityException();

			/*
			 * Pull out the signer certificate chains. Since a CodeSource is grouped by
			 * signer cert chain, we should split those up. Then we can check each whole
			 * chain against the rawCertificate passed us.
			 */
			var startIndex = 0;
			X509Certificate[] certChainArray;
			var signedSuccessfully = false;
			// Advancing startIndex by each chain's length moves to the next signer. For [A, B, C],
			// where B issued A and C is unrelated, the chains are [A, B] then [C], then null ends
			// the loop.
			while ((certChainArray = extractCertChain(certificates, startIndex)) != null) {
				final var first = certChainArray[0];
				// Only the leaf of each chain is compared, using Certificate.equals on the encoded
				// form.
				if (first.equals(rawCertificate)) {
					signedSuccessfully = true;
					break;
				}
				startIndex += certChainArray.length;
			}
			// No chain started with the embedded certificate, so the entry was signed by someone
			// else.
			if (!signedSuccessfully)
				throw new SecurityException();
		}

		return true;
	}

	/**
	 * Groups consecutive certificates while each next subject DN equals the current issuer DN. It
	 * returns null once offset is past the last element, for example offset 3 on a length-3 array.
	 */
	private X509Certificate[] extractCertChain(final Certificate[] chain, final int offset) {
		if (offset > chain.length - 1)
			return null;
		var endOffset = offset;
		while (endOffset < chain.length - 1) {
			if (((X509Certificate) chain[endOffset + 1]).getSubjectDN()
					.equals(((X509Certificate) chain[endOffset]).getIssuerDN()))
				++endOffset;
			else
				break;
		}
		// Inclusive span: offset 0 and endOffset 1 give length 2.
		final var length = endOffset - offset + 1;
		final var certChain = new X509Certificate[length];
		for (var i = 0; i < length; i++)
			certChain[i] = (X509Certificate) chain[offset + i];
		return certChain;
	}

	/**
	 * Checks validity against the current time. Expiry becomes ExpiryException carrying the
	 * notAfter date, and not-yet-valid becomes SecurityException.
	 */
	private X509Certificate loadCertificate() throws ExpiryException, IOException, CertificateException {
		final X509Certificate rawCertificate;
		try (final var inStream = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			final var certFactory = CertificateFactory.getInstance(StringDecoder.decode("GfGr7vt-xUmgnTrrtCPu2g=="));
			final var tempCert = (X509Certificate) certFactory.generateCertificate(inStream);
			try {
				tempCert.checkValidity();
				rawCertificate = tempCert;
			} catch (final CertificateExpiredException e) {
				throw new ExpiryException(tempCert.getNotAfter());
			} catch (final CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
		return rawCertificate;
	}

	/**
	 * Uses the code source location directly if it is already a jar: URL. Otherwise it wraps it,
	 * so file:/app/x.jar becomes jar:file:/app/x.jar!/. URI or I/O errors return null.
	 */
	private JarFile openSelfJar() {
		// Get a JarURLConnection to ourself
		final var myUrl = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation();
		try {
			final var inUrl = myUrl.toURI().toURL();
			final URL jarUrl;
			final var isJAR = inUrl.getProtocol().equalsIgnoreCase("jar");
			if (isJAR)
				jarUrl = inUrl;
			else
				jarUrl = new URL("jar:" + inUrl.toString() + "!/");
			final var conn = (JarURLConnection) jarUrl.openConnection();
			// Without caching the connection returns its own JarFile instead of one shared with
			// other connections.
			conn.setUseCaches(false);
			return conn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	/**
	 * Carries the certificate's notAfter date so the caller can apply the grace period.
	 */
	@AllArgsConstructor
	static private class ExpiryException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		/**
		 * Counts whole calendar days in the system zone from the expiry date to today. Expiry ten
		 * days before today gives 10; a future date would give a negative number.
		 */
		public long daysSinceExpiry() {
			final var now = LocalDate.now();

			// Convert Date to LocalDate
			final var expirationDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

			// Calculate the difference in days
			return ChronoUnit.DAYS.between(expirationDate, now);
		}
	}
}
