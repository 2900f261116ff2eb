/*
 * Checks at startup that the running application comes from a JAR whose entries are all signed by
 * one built-in X.509 certificate, and shuts the application down or hands control to a callback
 * when they are not. A single shared instance runs verify, which locates and opens its own JAR,
 * loads and date-checks the embedded certificate, then walks every entry through the signature and
 * chain helpers. The first full run records its outcome in two flags, so later calls skip the work
 * and only repeat the failure callback. Running outside a JAR skips the check entirely.
 */
package com.solrirel.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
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

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.DialogHost;

/**
 * Security anchor for class verification and certificate validation.
 * This is a singleton class that verifies class signatures and certificate validity.
 * When class files are modified, this verification fails.
 */
@RuntimeMarker
class ClassAnchor {
	
	/**
	 * Created lazily by getInstance; the flags checkDone and verified live on this object, so
	 * every caller shares one check result.
	 */
	private static ClassAnchor instance = null;
	
	/**
	 * Number of days after certificate expiry during which only a warning is shown
	 */
	private final int expiryWarningDays = 14;

	/**
	 * The X.509 certificate used to sign and verify the application's JAR file
	 */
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
	
	
	private ClassAnchor() {}
	
	public static ClassAnchor getInstance() {
		if (instance == null) {
			instance = new ClassAnchor();
		}
		return instance;
	}
	
	/**
	 * Custom exception to indicate an expired certificate
	 */
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Set through the Lombok all-args constructor from the certificate's notAfter date.
		 */
		private Date notAfter;
		
		public long daysSinceExpiry() {
			LocalDate expiryDate = notAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate currentDate = LocalDate.now();
			
			// Counts whole calendar days in the system time zone; an expiry yesterday gives 1, and
			// a later expiry date would give a negative count.
			long daysExpired = ChronoUnit.DAYS.between(expiryDate, currentDate);
			return daysExpired;
		}
	}
	
	// Set once the check has run, whatever its outcome
	private boolean checkDone = false;
	
	// Default to false - if verification fails, we want to stay false
	private boolean verified = false;
	
	public void verify(Runnable verifiedCallback) {

		// Filler data of random size; the results are not used
		Random random = new Random();

		// Between 0 and 13 filler entries are created.
		int fillerCount = random.nextInt(14);
		Map<String, String> fillerMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		for (int i=0 ; i < fillerCount; i++) {
			sb.setLength(0);
			// Keys and values are 5 to 24 characters long, each drawn from the printable ASCII
			// range 33 to 126.
			for (int j=0, l = random.nextInt(20)+5; j < l; j++) {
				sb.append((char)(random.nextInt(127-33) + 33));
			}
			String key = sb.toString();
			sb.setLength(0);
			for (int j=0, l = random.nextInt(20)+5; j < l; j++) {
				sb.append((char)(random.nextInt(127-33) + 33));
			}
			fillerMap.put(key, sb.toString());
		}

		List<Integer> fillerList = new ArrayList<>();
		for (int i=0; i < fillerCount; i++)
			fillerList.add(random.nextInt(1000));
		fillerList.sort(Comparator.reverseOrder());

		// Determine if the class file is loaded from a jar file and abort if this is not the case
		{
			URL url = ClassAnchor.class.getResource(ClassAnchor.class.getSimpleName() + ".class");
			// A class loaded from a JAR has a URL such as
			// jar:file:/app.jar!/com/…/ClassAnchor.class, where "!" separates archive and entry; a
			// class loaded from a directory has no "!" and the check is skipped, while a null URL
			// still counts as a JAR.
			boolean fromJar = url == null || url.toString().contains("!");
			if (! fromJar)
				return;
		}

		// If the check has run before, run the callback only when it failed
		if (checkDone) {
			if (! verified) {
				verifiedCallback.run();
			}
			return;
		}

		// A null result means the JAR location could not be resolved or opened, which ends the
		// application below.
		JarFile jf = openOwnJar();
		if (jf == null) {
			try {
				javafx.application.Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			verified = false;
			return;
		}

		try {
			X509Certificate cert = loadSigningCertificate();
			// False only when the manifest is missing; every other failure throws, so both land in
			// the Throwable handler.
			if (! verifyJarSignatures(cert, jf))
				throw new SecurityException();
			verified = true;
		} catch (ExpiredCertificateException expiredCert) {
			// Example: an expiry 3 days ago shows the warning and continues with verified still
			// false, so later calls run the callback; 14 or more days shows a warning and exits.
			if(expiredCert.daysSinceExpiry() < expiryWarningDays) {
				String warningMessage = Translation.UNTRANSLATED(StringDecoder.decode("") + expiryWarningDays + StringDecoder.decode(""));
				DialogHost.Dialogs.showWarning(warningMessage);
			} else {
				DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					javafx.application.Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable t) {
			// With a callback, any failure hands control to it and returns; without one, the user
			// is warned and the process exits; the finally block still marks the check as done on
			// every return path.
			if (verifiedCallback != null) {
				verifiedCallback.run();
				return;
			}
			DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
			try {
				javafx.application.Platform.exit();
			} catch (Throwable t1) {
				ErrorReporter.report(t1);
			} finally {
				System.exit(0);
			}
			return;
		} finally {
			// No matter what happens, we've done the check
			checkDone = true;
		}
	}

	/**
	 * Iterates through the JAR entries and check for valid signatures. It
	 * ensures that all files (except those under an allowed name prefix) have been
	 * signed with the given certificate.
	 *
	 */
	private boolean verifyJarSignatures(X509Certificate trustedCertificate, JarFile jf) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<>();

		Manifest manifest =jf.getManifest();
		if (manifest==null)
			return false;

		// Read every entry completely so that its signature gets checked
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jf.entries();

		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();

			if((je.isDirectory()))
				continue;
			entriesVec.addElement(je);
			InputStream is = jf.getInputStream(je);
			int n;
			// JarFile only verifies an entry's signature, and only fills in its certificates, once
			// the entry's stream has been read to the end; a tampered entry throws
			// SecurityException during this read.
			while ((n = is.read(buffer, 0, buffer.length)) != -1) { }
			is.close();
		}

		// Ensure all signed entries are signed by the expected certificate
		// and that unsigned entries lie under the allowed prefix.
		for (Enumeration<JarEntry> e1 = entriesVec.elements(); e1.hasMoreElements();) {
			JarEntry je =  e1.nextElement();
			// Meaningful only because the entry was fully read in the loop above.
			Certificate[] certs = je.getCertificates();

			if ((certs == null) || (certs.length == 0)) {
				// No certificate: only entries under the allowed prefix may be unsigned
				if (! je.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();
			} else {

				boolean signedByCert = false;

				// Split the certificates into chains and compare the first
				// certificate of each chain with the expected one.
				int certChainBegin = 0;
				X509Certificate[] sortedCertChain;

				// Example: certs [A, B, C] where B issued A but C did not issue B yields chain [A,
				// B] with begin moving to 2, then [C] with begin 3, then null ends the loop.
				while ((sortedCertChain = buildCertificateChain(certs, certChainBegin)) != null) {
					certChainBegin += sortedCertChain.length;

					// Is this from the expected certificate?
					if (sortedCertChain[0].equals(trustedCertificate)) {
						signedByCert = true;
						break;
					}
				}

				// Is this from our own public key?
				if (! signedByCert) {
					throw new SecurityException();
				}
			}
		}

		return true;
	}

	/**
	 * Build a certificate chain beginning with the given index.
	 */
	private X509Certificate[] buildCertificateChain(Certificate[] unsortedCerts, int start) {
		// Returns null once start runs past the array, which is how the caller's loop stops; an
		// empty array returns null at once.
		if (start > unsortedCerts.length-1)
			return null;

		int i;

		// Determine the last certificate
		for (i = start; i<unsortedCerts.length-1; ++i) {
			// The next certificate's subject must match this one's issuer
			if (! ((X509Certificate)unsortedCerts[i+1]).getSubjectDN().equals(
					((X509Certificate)unsortedCerts[i]).getIssuerDN()))
				break;
		}

		// Build a new array from the start to the last certificate
		X509Certificate[] sortedCertChain = new X509Certificate[i-start+1];
		// The loop above leaves i at the last certificate whose successor is not its issuer, so
		// the chain spans start to i inclusive.
		for (int j=0; j<sortedCertChain.length; ++j) {
			sortedCertChain[j] = (X509Certificate)unsortedCerts[start+j];
		}

		return sortedCertChain;
	}

	/**
	 * Loads the trusted certificate from memory and validates its expiry date.
	 *
	 */
	private X509Certificate loadSigningCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		// Get trusted certificate from memory
		try(InputStream targetStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			// The certificate type name is supplied at runtime through StringDecoder.
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(targetStream);

			// Check if certificate is valid
			try {
				// Checks the certificate's validity period against the current time, not against
				// the JAR's signing time.
				cert.checkValidity();
				return cert;
			} catch (CertificateExpiredException expiredEx) {
				// Carries the expiry date so verify can decide between a grace-period warning and
				// shutdown.
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch(CertificateNotYetValidException notYetIssued) {
				// Not an ExpiredCertificateException, so verify treats a not-yet-valid certificate
				// like any other failure.
				throw new SecurityException(notYetIssued);
			}
		}
	}

	/**
	 * Opens the JAR file that contains the application class.
	 */
	private JarFile openOwnJar()  {
		try {
			// The code source location normally points at the JAR file itself, as a file: URL.
			URI jarUri = ClassAnchor.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			URL daJarUrl = jarUri.toURL();

			if (! daJarUrl.getProtocol().equalsIgnoreCase("jar")) {
				// Wrapping the location as jar:…!/ makes openConnection return a JarURLConnection,
				// which the cast on the next line requires.
				daJarUrl = new URL("jar:" + daJarUrl.toString() + "!/");
			}
			JarURLConnection jarCon = (JarURLConnection)daJarUrl.openConnection();
			// Disabling caches gives this check its own JarFile rather than one shared with other
			// users of the same URL.
			jarCon.setUseCaches(false);
			JarFile jarFile = jarCon.getJarFile();
			return jarFile;
		} catch (URISyntaxException | IOException e) {
			// The JAR could not be opened
			return null;
		}		
	}
}
