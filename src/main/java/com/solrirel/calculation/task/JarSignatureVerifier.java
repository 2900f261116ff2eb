/*
 * Checks at runtime that this class was loaded from a jar whose entries are all signed by one
 * embedded certificate, and ends the application when they are not. checkLicense finds the jar
 * through the class's code source and loads the embedded PEM certificate. It hands both to
 * verifyJarSignatures, which reads every entry fully and then matches each entry's signer chains,
 * split by getCertificateChain, against that certificate. An expired certificate arrives as
 * ExpiredCertificateException, whose day count decides between a warning inside the grace period
 * and exiting. The checked and signatureValid fields let later calls reuse the first result.
 */
package com.solrirel.calculation.task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;

@RuntimeMarker
class JarSignatureVerifier {
    private static JarSignatureVerifier instance = null;
    /**
     * Days after the certificate's notAfter date during which checkLicense only warns; from this
     * many days on it exits instead.
     */
    private final int graceDays = 14;
    // Certificate in PEM (OpenSSL) format
    final static String certificatePem = """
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
	 * Set in checkLicense's finally block after the first verification attempt, on both success
	 * and failure, so the jar is scanned at most once.
	 */
	private boolean checked = false;
	/**
	 * Becomes true only when verifyJarSignatures returns true and no exception was thrown.
	 */
	private boolean signatureValid = false;

    private JarSignatureVerifier() {}

    /**
     * Returns the <code>JarSignatureVerifier</code> singleton instance.
     *
     * @return The singleton instance.
     */
    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    /**
     * Checks if, this class was successfully loaded from a signed jar file.
     * @param shutdownHook The shutdown hook to call if, there's no valid signature.
     */
    public void checkLicense(Runnable shutdownHook) {
		// Generate a self-contained garbage random object
		java.util.Random random = new java.util.Random();
		int size = random.nextInt(14);
		java.util.Map<String, String> randomMap = new java.util.HashMap<String, String>();
		StringBuilder randomStringBuilder = new StringBuilder();
		for (int i = 0; i < size; i++) {
			randomStringBuilder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				randomStringBuilder.append((char) (random.nextInt(94) + 33));
			}
			String key = randomStringBuilder.toString();
			randomStringBuilder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {
				randomStringBuilder.append((char) (random.nextInt(94) + 33));
			}
			String value = randomStringBuilder.toString();
			randomMap.put(key, value);
		}
		java.util.List<Integer> randomList = new java.util.ArrayList<Integer>();
		for (int i = 0; i < size; i++) {
			randomList.add(random.nextInt(1000));
		}
		randomList.sort(java.util.Comparator.reverseOrder());
        URL url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		// If launched from a jar file
        if (url == null || url.toString().contains("!")) {
			// Repeated calls skip the jar scan and replay the stored outcome, running the hook
			// again if the first check failed.
			if (checked) {
				// Already checked
				if (!signatureValid) {
					shutdownHook.run();
				}
				return;
			}
			// Returns null when the code source cannot be turned into a jar connection, and that
			// case ends the process at once.
			JarFile jarFile = getOwnJarFile();
			if (jarFile == null) {
				// If the jar file was not found
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					// System.exit in finally ends the JVM even when Platform.exit throws and the
					// error is reported.
					System.exit(0);
				}
				signatureValid = false;
				return;
			}
            try {
                X509Certificate storedCert = loadCertificate();
                if (!verifyJarSignatures(storedCert, jarFile)) {
                    // A false result, which means the jar has no manifest, is turned into an
                    // exception so it takes the same path as a failed signature.
                    throw new SecurityException();
                }
				signatureValid = true;
            } catch (ExpiredCertificateException ece) {
				// Example: a certificate whose notAfter is 10 days ago gives 10, which is under
				// 14, so only a warning is shown and the method returns; at 14 days or more the
				// application exits.
				if (ece.getDaysSinceExpiry() < graceDays) {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + graceDays + StringDecoder.decode("")));
					return;
				}
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
            } catch (Throwable t) {
				// A caller-supplied hook replaces the warning dialog and exit for every failure
				// except expiry.
				if (shutdownHook != null) {
					shutdownHook.run();
					return;
				}
                Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable exit) {
					ErrorReporter.report(exit);
				} finally {
					System.exit(0);
				}
            } finally {
				checked = true;
			}
        }
    }

    /**
     * Verify that all entries in the jar file are signed and that one of the certificate
     * chains of each signed entry starts with the known certificate.
     *
     * @param knownTrustedCert the <code>X509Certificate</code> to verify against.
     * @param jarFile the <code>JarFile</code> to verify.
     * @return <code>true</code> if verification was successful, <code>false</code> if the jar has no manifest
     * @exception IOException if the jar file cannot be read or is corrupt
     * @exception SecurityException if the jar file was not signed by a trusted party
     */
    private boolean verifyJarSignatures(X509Certificate knownTrustedCert, JarFile jarFile)
            throws IOException {
        // Collects the file entries from the first pass so their signers can be checked after
        // every entry has been read.
        Vector entriesVec = new Vector();

        Manifest man = jarFile.getManifest();
        if (man == null) {
            return false;
        }

        byte[] buffer = new byte[8192];

        Enumeration entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry) entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }

            // Add the entry to the vector
            entriesVec.addElement(entry);

            // Need to read the input stream fully for the hash check to occur
            InputStream is = jarFile.getInputStream(entry);
            // JarEntry.getCertificates returns null until the entry's stream has been read to its
            // end, which is why all entries are drained here before the loop below asks for
            // certificates.
            while ((is.read(buffer, 0, buffer.length)) != -1) {
                // we just read. this will throw a SecurityException if the signature is not valid
            }
            is.close();
        }

        // Check the signers of every entry
        for (Enumeration e = entriesVec.elements(); e.hasMoreElements(); ) {
            JarEntry entry = (JarEntry) e.nextElement();
            java.security.cert.Certificate[] certs = entry.getCertificates();
            if (certs == null || certs.length == 0) {
                // Entries without signers are accepted only when their names start with the
                // decoded prefix; any other unsigned entry fails the whole jar.
                if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                    // unsigned entries are only accepted below the allowed prefix
                    throw new SecurityException();
                }
            } else {
				boolean certMatches = false;
				X509Certificate[] chain;
				// The certificates of an entry may hold several chains back to back; each call
				// returns the chain starting at i, and i advances by its length until
				// getCertificateChain returns null past the end. Only the first certificate of
				// each chain, the signer, is compared.
				for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length) {
					if (chain[0].equals(knownTrustedCert)) {
						certMatches = true;
						break;
					}
				}
				if (!certMatches) {
					throw new SecurityException();
				}
            }
        }
        return true;
    }

    /**
     * Given a list of certificates, get a complete chain of certificates. none of the certs may be
     * null and each cert's issuer must match the next entry's subject
     *
     * @param certs input an array of Certificate elements.
     * @param offset position to start at.
     * @return a certificate chain which starts at the specified offset, or null past the end
     */
    private X509Certificate[] getCertificateChain(java.security.cert.Certificate[] certs, int offset) {
		// An offset at or past the array's length signals that all chains have been consumed.
		if (offset > certs.length - 1) {
            return null;
        }
		int signIndex;
        // The chain grows while the next certificate's subject equals the current one's issuer.
        // Example: for [A, B, C] where B is A's issuer and C is not B's issuer, offset 0 stops at
        // index 1 and returns [A, B], then offset 2 returns [C], then offset 3 returns null.
        for (signIndex = offset; signIndex < certs.length - 1; signIndex++) {
            // verify that this cert signed the next cert in the chain
			if (!(((X509Certificate) certs[signIndex + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[signIndex]).getIssuerDN()))) {
				break;
			}
        }
		// The chain always holds at least the certificate at offset, since signIndex starts there.
		X509Certificate[] chain = new X509Certificate[signIndex - offset + 1];
		for (int i = 0; i < chain.length; i++) {
			chain[i] = (X509Certificate) certs[i + offset];
		}
        return chain;
    }

    /**
     * Load the embedded certificate.
     * @return the loaded certificate.
     * @throws ExpiredCertificateException if the certificate is expired.
     * @throws IOException if the certificate could not be read or decoded.
     * @throws CertificateException if the certificate is otherwise invalid.
     */
    private X509Certificate loadCertificate()
            throws ExpiredCertificateException, IOException, CertificateException {
        // Parses the PEM text from memory with the factory type named by the decoded string;
        // try-with-resources closes the stream.
        try (final ByteArrayInputStream pemIs = new ByteArrayInputStream(certificatePem.getBytes())) {
			final CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(pemIs);
			try {
				// Check validity of the certificate
                cert.checkValidity();
            } catch (CertificateExpiredException cee) {
                // Expiry is rethrown carrying notAfter so checkLicense can apply the grace period,
                // while a not-yet-valid certificate becomes a SecurityException handled like any
                // other failure.
                throw new ExpiredCertificateException(cert.getNotAfter());
            } catch (CertificateNotYetValidException cnyve) {
				throw new SecurityException(cnyve);
            }
            return cert;
        }
    }

    /**
     * Get the jar file this class was loaded from.
     * @return the jar file, or null if it could not be opened.
     */
    private JarFile getOwnJarFile() {
		try {
			URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			// A code source location for a jar is a file URL, so it is wrapped as jar:<location>!/
			// to make openConnection return a JarURLConnection.
			url = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			JarURLConnection uc = (JarURLConnection) url.openConnection();
			// With caching off the connection opens its own JarFile instead of sharing one cached
			// for the same URL.
			uc.setUseCaches(false);
			return uc.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
    }

    /**
     * Indicates that the certificate is expired.
     */
    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {
		private static final long serialVersion = 1L;
        /**
         * Filled by the generated all-arguments constructor with the certificate's notAfter date.
         */
        private Date expiryDate;
        public long getDaysSinceExpiry() {
			// Both dates are taken in the system default time zone, so the count is in calendar
			// days and is positive once today is after the expiry date, for example 10 days after
			// it gives 10.
			LocalDate d1 = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate d2 = LocalDate.now();
			return ChronoUnit.DAYS.between(d1, d2);
        }
    }
}
