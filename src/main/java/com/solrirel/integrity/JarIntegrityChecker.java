/*
 * Checks that the jar this class was loaded from is signed by the embedded X.509 certificate, then
 * ends the application or runs a fallback supplied by the caller when the check fails. verify is
 * the entry point: it opens the jar with openJarFile and parses the PEM with loadCertificate, then
 * passes both to verifyJar, which uses getCertificateChain to split each entry's signer
 * certificates into chains. The verified and passed flags on the single instance hold the outcome,
 * so later calls repeat it without reading the jar again. An expired certificate gets a grace
 * period, counted by ExpiredCertificateException, before shutdown.
 */
package com.solrirel.integrity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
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

import lombok.RequiredArgsConstructor;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.core.text.StringDecoder;
import com.solrirel.util.ErrorReporter;

@RuntimeMarker
class JarIntegrityChecker {
    /**
     * Number of days after the certificate's expiry during which verify only warns; it also bounds
     * the random loop count at the start of verify.
     */
    private final int graceDays = 14;
    /**
     * Set in the finally of the first call that reaches the signature step, whatever that call's
     * outcome.
     */
    private boolean verified = false;
	private static JarIntegrityChecker instance;	
	/**
	 * True only after verifyJar returned true; when verified is set and this is false, every later
	 * verify call runs the fallback.
	 */
	private boolean passed = false;
	
	private JarIntegrityChecker() {
	}
	
	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static JarIntegrityChecker getInstance() {
		if (instance == null) {
			instance = new JarIntegrityChecker();
		}
		return instance;
	}

	public void verify(Runnable todo) {	
		// Decoy work; the results are never used
		Random ran = new Random();
		int top = ran.nextInt(graceDays);			
		Map<String, String> dummy = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < top; i++) {
			sb.setLength(0);
			int size = ran.nextInt(20)+5;
			for (int u = 0; u < size; u++) sb.append((char) (33+ran.nextInt(94)));
			String k = sb.toString();
			sb.setLength(0);
			size = ran.nextInt(20)+5;
			for (int u = 0; u < size; u++) sb.append((char) (33+ran.nextInt(94)));
			String v = sb.toString();
			dummy.put(k, v);
		}
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < top; i++) list.add(ran.nextInt(1000));
		list.sort(Comparator.reverseOrder());		   	    
		// Not loaded from a jar: nothing to verify
		String className = JarIntegrityChecker.class.getSimpleName() + ".class";
		URL url = JarIntegrityChecker.class.getResource(className);
		// A class loaded from a jar has a resource URL of the form jar:file:...!/path, so a URL
		// with no '!' means there is no jar to check. A null URL still goes on to the check.
		if (url != null && !url.toString().contains("!")) return;
		if (verified) {
			if (!passed) todo.run();
			return;
		}
		JarFile jarFile = openJarFile();		
		// Without a readable jar the process always ends, because System.exit in the finally runs
		// even when Platform.exit throws.
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable t2) {
				ErrorReporter.report(t2);
			} finally {
				System.exit(0);
			}
			passed = false;
			return;
		}
		X509Certificate trusted;
		try {
			trusted = loadCertificate();
			// A signer mismatch is turned into a SecurityException so that it reaches the general
			// Throwable branch below.
			if (!verifyJar(trusted, jarFile)) throw new SecurityException();
			passed = true;
		} catch (ExpiredCertificateException t) {
			if (t.daysSinceExpiry() < graceDays) {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")+graceDays+ 
						StringDecoder.decode("")));
			} else {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable t2) {
					ErrorReporter.report(t2);
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			// Every other failure ends up here, including a SecurityException from verifyJar or
			// loadCertificate and I/O errors.
			if (todo != null) todo.run();
			else {
				Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}			
		} finally {
			verified = true;		
		}			
	}
	
	/**
	 * Returns false only when the jar has no manifest, and throws SecurityException on any bad
	 * entry. Each file entry needs either a signer chain whose first certificate equals cert or a
	 * name under the allowed unsigned prefix.
	 */
	private boolean verifyJar(X509Certificate cert, JarFile jf) throws IOException {
		final byte[] buffer = new byte[8192];
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		if (jf.getManifest() == null) return false;
		Enumeration<JarEntry> entries = jf.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			if (je.isDirectory()) continue;
			// Entries are collected first so that the second pass checks certificates only after
			// every entry has been read.
			entriesVec.addElement(je);
			// Entries must be read fully before their certificates are available
			InputStream is = jf.getInputStream(je);		
			while (is.read(buffer, 0, buffer.length) != -1) { }
			is.close();
		}
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0)) {
				// Unsigned entries are only allowed under a fixed prefix
				if (!je.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();
			} else {
				boolean signedAsExpected = false;
				int startIndex = 0;
				X509Certificate[] signerCertChain;
				// Example: five certificates that hold chains of three and two give indices 0-2,
				// then startIndex 3 gives 3-4, then startIndex 5 gives null and the loop ends.
				// Only the first certificate of each chain, the signer, is compared.
				while ((signerCertChain = getCertificateChain(certs, startIndex)) != null) {
					if (signerCertChain[0].equals(cert)) {
						signedAsExpected = true;
						break;
					}
					startIndex += signerCertChain.length;
				}
				if (!signedAsExpected) throw new SecurityException();
			}
		}
		return true;
	}

	// Returns the chain of certificates starting at startIndex, or null when none is left
	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		// A startIndex past the end returns null, which ends the chain loop in verifyJar.
		if (startIndex > certs.length - 1) return null;		
		int i;
		// The chain grows while each next certificate's subject equals the current one's issuer;
		// the first mismatch starts the next signer's chain.
		for (i = startIndex; i < certs.length-1; i++)
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN()))
				break;
		// Example: startIndex 3 with a break at i = 4 gives a chain of size 2.
		int certChainSize = (i - startIndex) + 1;
	    X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) ret[j] = (X509Certificate) certs[startIndex + j];
		return ret;
	}
	
	/**
	 * PEM text of the only signer certificate that verifyJar accepts, parsed by loadCertificate.
	 */
	final static String CERTIFICATE_PEM = "-----BEGIN CERTIFICATE-----\n" +
	        "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" +
	        "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" +
	        "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" +
	        "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" +
	        "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" +
	        "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" +
	        "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" +
	        "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" +
	        "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" +
	        "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" +
	        "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" +
	        "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" +
	        "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" +
	        "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" +
	        "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" +
	        "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" +
	        "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" +
	        "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" +
	        "-----END CERTIFICATE-----\n";
	
	/**
	 * Parses CERTIFICATE_PEM and checks it against the current clock. Expiry becomes
	 * ExpiredCertificateException carrying the notAfter date. A certificate that is not yet valid
	 * becomes a SecurityException, which verify handles like a signature failure.
	 */
	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream certIn = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate x509cert = (X509Certificate) cf.generateCertificate(certIn);
			try {
				x509cert.checkValidity();
			} catch (CertificateExpiredException cee) {		
				throw new ExpiredCertificateException(x509cert.getNotAfter());		
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}			 
			return x509cert;
		}
	}

	/**
	 * Returns null on URI or I/O failure, and verify treats that as fatal.
	 */
	private JarFile openJarFile() {
		try {
			CodeSource cs = JarIntegrityChecker.class.getProtectionDomain().getCodeSource();
			URL url = cs.getLocation().toURI().toURL();
			String spec = url.getProtocol();
			// Example: file:/app/x.jar becomes jar:file:/app/x.jar!/ so that openConnection yields
			// a JarURLConnection.
			if (!spec.equalsIgnoreCase("jar"))
				url = new URL("jar:" + url.toString() + "!/");
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			// With caches disabled, the connection opens its own JarFile instead of sharing a
			// cached one.
			conn.setUseCaches(false);
			return conn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
	
	/**
	 * Lombok generates a constructor that takes the expiry date for the final field.
	 */
	@RequiredArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		private final Date expiryDate;
		
		/**
		 * Counts whole days from the expiry's local date in the system time zone to today. For
		 * example, an expiry ten calendar days back returns 10.
		 */
		public long daysSinceExpiry() {
		    LocalDate retryDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		    LocalDate today = LocalDate.now();
		    return ChronoUnit.DAYS.between(retryDate, today);
		}				
	}
}
