/*
 * Checks, when the class is loaded from a jar, that the jar's entries are signed with the
 * certificate embedded here. `enforce` is the entry point: it opens the jar this class came from,
 * parses and time-checks the embedded certificate, then reads every entry and compares the first
 * certificate of each signer chain with it. The outcome is cached in `checked` and `valid`, so
 * only the first call verifies; later calls just rerun the callback when verification failed. An
 * expired certificate only triggers a warning during a grace period. Past that period, or on any
 * other failure without a callback, a warning is shown and the process exits.
 */
package com.solrirel.crypto;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.util.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.licensing9.Translation;

@RuntimeMarker
class LicenseGuard {
	/**
	 * Created on the first `getInstance` call and reused afterwards.
	 */
	private static LicenseGuard instance;
	/**
	 * Days after certificate expiry during which `enforce` only warns. With expiry 10 days ago, 10
	 * < 14 warns; at 14 days the process exits.
	 */
	private final int gracePeriodDays = 14;

	public static LicenseGuard getInstance() {
		if (instance == null)
			instance = new LicenseGuard();
		return instance;
	}
	
	/**
	 * PEM text parsed by `loadCertificate`; each signed jar entry must have this certificate as
	 * the first one of a signer chain.
	 */
	final static String certificatePem = ""
			+ "-----BEGIN CERTIFICATE-----\n"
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

	/**
	 * Set in `enforce`'s `finally` block, so it becomes true after the first verification attempt
	 * whatever its outcome; `valid` becomes true only when certificate loading and entry checks
	 * throw nothing.
	 */
	private boolean checked = false;
	private boolean valid = false;

	private LicenseGuard() {
	}

	/**
	 * The runnable is the callback run when verification fails, both on the first check and on
	 * every later call once the cached result is invalid.
	 */
	public void enforce(Runnable runnable) {
		
		Random random = new Random();
		
		int n = random.nextInt(14);
      Map<String, String> a = new HashMap<>();
		StringBuilder key = new StringBuilder();
      StringBuilder value = new StringBuilder();

      for (int i = 0; i < n; i++) {
          key.setLength(0);
          int j = random.nextInt(20) + 5;
          for (int k = 0; k < j; k++) {
              key.append((char) (random.nextInt(94) + 33));
          }

          value.setLength(0);
          int v = random.nextInt(20) + 5;
          for (int l = 0; l < v; l++) {
              value.append((char) (random.nextInt(94) + 33));
          }

          a.put(key.toString(), value.toString());
      }
      
      List<Integer> vorgang = new ArrayList<>();
      for (int i = 0; i < n; i++) {
          vorgang.add(random.nextInt(1000));
      }
      vorgang.sort(Comparator.reverseOrder());

		// A class loaded from a jar has a URL containing the "!" separator between jar and entry
		// path; without it no check is done at all.
		final URL myself = getClass().getResource(LicenseGuard.class.getSimpleName() + ".class");
		if (myself != null && !myself.toString().contains("!")) {
			// this isn't a jar file => development mode
		} else {
			// otherwise verify the jar's signature
			if (checked) {
				if (!valid) {
					runnable.run();
				}
				return;
			}
			
			JarFile myselfJar = openOwnJar();
			
			// An unopenable jar ends the application; `System.exit` in `finally` terminates the
			// JVM even if `Platform.exit` throws.
			if (myselfJar == null) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
				valid = false;
				return;
			}
			
			try {
				// `loadCertificate` throws before any entry is read if the certificate is expired
				// or not yet valid.
				verifyJarSignatures(loadCertificate(), myselfJar);
				valid = true;
			} catch (LicenseExpiredException e) {
				// Within the grace period the warning includes the day count and execution
				// continues, but `valid` stays false, so later calls run the callback.
				if (e.daysSinceExpiry() < gracePeriodDays) {
					DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + gracePeriodDays + StringDecoder.decode("")));	
				} else {
					DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
	
					try {
						Platform.exit();
					} catch (Throwable e1) {
						ErrorReporter.report(e1);
					} finally {
						System.exit(0);
					}
				}
			} catch (Throwable e) {
				// Catches everything else, such as a `SecurityException` from an unsigned or
				// foreign-signed entry, a not-yet-valid certificate, or I/O and parse errors.
				if (runnable!=null) {
					runnable.run();
				} else {
					DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
	
					try {
						Platform.exit();
					} catch (Throwable e1) {
						ErrorReporter.report(e1);
					} finally {
						System.exit(0);
					}
				}
			} finally {
				// Runs on every path, so the jar is verified at most once per instance.
				checked = true;
			}
		}

	}
	
	/**
	 * @return The {@link JarFile} of the current artifact jar, or <code>null</code>
	 *         if it can't be opened.
	 */
	private JarFile openOwnJar() {
		try {
			// The code source location is the jar file's URL; it is wrapped as `jar:…!/` so the
			// connection opens the whole archive.
			URL u = LicenseGuard.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarUrl = u.getProtocol().equalsIgnoreCase("jar") ? u : new URL("jar:" + u.toString() + "!/");
			JarURLConnection con = (JarURLConnection) jarUrl.openConnection();
			// Without caching, the connection yields a `JarFile` not shared with the URL cache.
			con.setUseCaches(false);			
			return con.getJarFile();
		} catch (URISyntaxException | IOException e) {
			// `null` tells `enforce` to exit the application.
			return null;
		}
	}

	/**
	 * Reads every entry of the jar so the runtime verifies its signatures, then
	 * checks that each signed entry is signed by the given certificate.
	 * 
	 * @param certificate the certificate the entries must be signed with
	 * @param myselfJar   the jar that should be checked
	 * @return false if the jar has no manifest, true if all entries pass
	 * @throws SecurityException if an entry isn't signed by the certificate
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	private boolean verifyJarSignatures(X509Certificate certificate, JarFile myselfJar) throws IOException {
		// Only non-directory entries are collected and checked for certificates.
		Vector<JarEntry> verifiedEntries = new Vector<>();
		Enumeration entriesEnum;
		byte[] buffer = new byte[8192];

		if (myselfJar.getManifest() == null) {
			return false;
		}

		entriesEnum = myselfJar.entries();

		while (entriesEnum.hasMoreElements()) {
			JarEntry je = (JarEntry) entriesEnum.nextElement();

			if (!je.isDirectory()) {
				verifiedEntries.addElement(je);
				InputStream is = myselfJar.getInputStream(je);
				int n;

				// `getCertificates` returns a result only after an entry's stream has been read to
				// the end; altered content makes the read throw `SecurityException`.
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// no need to really read here, we're just forcing the java runtime to verify
				}
				is.close();
			}
		}

		entriesEnum = verifiedEntries.elements();
		while (entriesEnum.hasMoreElements()) {
			JarEntry je = (JarEntry) entriesEnum.nextElement();

			// Holds the certificates of all signers one after another, each signer's chain in
			// order.
			Certificate[] chain = je.getCertificates();

			if (chain == null || chain.length == 0) {
				// unsigned entries are only accepted under one name prefix
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				} 
				continue;
			}

			// one of the entry's signer chains must start with our certificate
			boolean signedBy = false;
			X509Certificate[] certChain;
			// Each call returns one signer chain starting at `i`, and `i` advances by its length.
			// For [A, B, C], with B issuing A and C unrelated: [A, B] first, then [C] at i=2, then
			// `null` at i=3.
			for (int i = 0; (certChain = buildCertChain(chain, i)) != null; i += certChain.length) {
				// Only the leaf of each chain is compared; `Certificate.equals` compares encoded
				// forms.
				if (certChain[0].equals(certificate)) {
					signedBy = true;
					break;
				}
			}
			if (!signedBy) {
				throw new SecurityException();
			}
		}
		return true;
	}

	/**
	 * Builds the certificate chain starting at the specified
	 * <code>startIndex</code>: a following certificate belongs to the chain as long
	 * as its subject is the issuer of the one before.
	 * 
	 * @param signerCertChain Array of certificates
	 * @param startIndex      Index to begin building chain
	 * @return Certificate chain, or <code>null</code> if startIndex is past the end
	 */
	private X509Certificate[] buildCertChain(Certificate[] signerCertChain, int startIndex) {
		// Returning `null` ends the caller's loop once every certificate is consumed.
		if (startIndex > signerCertChain.length - 1) {
			return null;
		}
		int i, endIndex = startIndex;

		// Grows the chain while the next certificate's subject is the current one's issuer. For
		// three linked certificates from index 0, `endIndex` reaches 2.
		for (i = startIndex; i < signerCertChain.length - 1; i++) {
			// check if the certificate is part of the chain
			if (((X509Certificate) signerCertChain[i + 1]).getSubjectDN().equals(((X509Certificate) signerCertChain[i])
					.getIssuerDN())) {
				endIndex++;
			} else {
				break;
			}
		}
		// alloc array to copy certs
		X509Certificate[] certificateChain = new X509Certificate[endIndex - startIndex + 1];
		for (i = 0; i < certificateChain.length; i++) {
			certificateChain[i] = (X509Certificate) signerCertChain[startIndex + i];
		}
		return certificateChain;
		
	}

	/**
	 * Parses the embedded certificate and checks that it is currently valid.
	 *
	 * @throws LicenseExpiredException if the certificate has expired
	 * @throws SecurityException       if the certificate is not yet valid
	 */
	private X509Certificate loadCertificate()
			throws LicenseExpiredException, IOException, CertificateException {
		// try-with-resources closes the stream whether parsing succeeds or throws.
		try (ByteArrayInputStream bis = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory fact = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) fact.generateCertificate(bis);
			try {
				// `checkValidity` checks against the current time. Expiry carries the `notAfter`
				// date for the grace calculation; not-yet-valid becomes a `SecurityException`
				// handled by `enforce`'s general catch.
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new LicenseExpiredException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		}
	}
	
    /**
     * Lombok generates a constructor taking `expiryDate`.
     */
    @AllArgsConstructor
    private static class LicenseExpiredException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long daysSinceExpiry() {
	    	// Counts whole days from the expiry's local date in the system zone to today. Expiry
	    	// on the 1st, today the 15th gives 14, which is not below the grace period.
	    	LocalDate ld = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(ld, LocalDate.now());
		}
    }


}
