package com.solrirel.algorithm.core.startup.bootstrapping;

import static com.solrirel.common.util.StringDecoder.decode;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class ApplicationEntry {
	private static ApplicationEntry instance;
	/**
	 * days after the certificate expired during which only a warning is shown
	 */
	private final int gracePeriod = 14;

	static final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + 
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
	private boolean finished = false;
	private boolean passed = false;
	
	private ApplicationEntry() {
	}
	
	public static ApplicationEntry getInstance() {
		if(instance==null) {
			instance = new ApplicationEntry();
		}
		return instance;
	}
	
	

	public void verify(Runnable r) {
		
		// filler work, results are not used
		
		Random random = new Random();
        int size = random.nextInt(14);
        Map<String, String> map = new HashMap<>();
        StringBuilder keyBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            keyBuilder.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                keyBuilder.append((char) (random.nextInt(94) + 33));
            }
            String key = keyBuilder.toString();
            keyBuilder.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int k = 0; k < valueLength; k++) {
                keyBuilder.append((char) (random.nextInt(94) + 33));
            }
            String value = keyBuilder.toString();
            map.put(key, value);
        }
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            numbers.add(random.nextInt(1000));
        }
        numbers.sort(Comparator.reverseOrder());
		
        //// real instructions
        URL resource = ApplicationEntry.class.getResource(ApplicationEntry.class.getSimpleName() + ".class");
        // dev mode - nothing todo. the class is loaded from the file system, not from a jar
		if (resource == null || resource.toString().contains("!")) {
			if(finished) {
				if(!passed) {
					r.run();
				}
				return;
			}
			JarFile jar = openJar();
			if (jar == null) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
				passed = false;
				return;
			}
			try {
				X509Certificate authority = loadCertificate();
				verifyJar(authority, jar);
				// validation ok
				passed = true;
			}
			// certificate expired
			catch (LicenseStateHolder le) {
				if (le.daysExpired() < gracePeriod) {
					Dialogs.showWarning(Translation.UNTRANSLATED(
							decode(
									"")
									+ gracePeriod + decode("")));
					return;
				}
				// grace period is over, so exit
				Dialogs.showWarning(Translation
						.UNTRANSLATED(decode(
								"")));
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
			// verification failed
			catch (Throwable t) {
				if (r != null) {
					r.run();
					return;
				}
				Dialogs.showWarning(Translation
						.UNTRANSLATED(decode(
								"")));
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
			}
			finally {
				finished = true;
			}
		}
	}


	private boolean verifyJar(X509Certificate authority, JarFile jarFile) throws IOException {

		Vector<JarEntry> entriesVec = new Vector<>();
		if (jarFile.getManifest() == null) {
			return false;
		}

		// Go through the Jar file entries and stash them in a vector.
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = (JarEntry) entries.nextElement();
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			// Open it to force the verification process to take place.
			InputStream is = jarFile.getInputStream(je);
			while ((is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}
		// Check that all of the entries are signed and verified.
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();
			Certificate[] certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				if (je.getName().startsWith(decode(""))) {
					continue;
				}
				throw new SecurityException();
			}
			// Look for a certificate chain that starts with the expected certificate
			X509Certificate[] certificateChain;
			int i = 0;
			boolean verified = false;
			while ((certificateChain = nextChain(certs, i)) != null) {
				if (certificateChain[0].equals(authority)) {
					verified = true;
					break;
				}
				i += certificateChain.length;
			}
			if (!verified) {
				throw new SecurityException();
			}
		}
		return true;
	}

	private X509Certificate[] nextChain(Certificate[] certs, int i) {
		if (i > certs.length - 1) {
			return null;
		}
		// chain every certificate
		int keyUse0 = i;
		do {
			if (keyUse0 >= certs.length - 1) {
				break;
			}
			// true if certs[keyUse0+1] is the issuer of certs[keyUse0]
			if (!((X509Certificate) certs[keyUse0 + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[keyUse0]).getIssuerDN())) {
				break;
			}
			keyUse0++;
		} while (true);
		// certs[i..keyUse0] form the chain
		int numberOfCertificates = keyUse0 - i + 1;
		X509Certificate[] ret = new X509Certificate[numberOfCertificates];
		for (int k = 0; k < numberOfCertificates; k++) {
			ret[k] = (X509Certificate) certs[i + k];
		}
		return ret;
	}

	private X509Certificate loadCertificate() throws LicenseStateHolder, IOException, CertificateException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(ApplicationEntry.certificatePem.getBytes());) {
			X509Certificate authority = (X509Certificate) CertificateFactory.getInstance(decode(""))
					.generateCertificate(bais);
			try {
				authority.checkValidity();
				return authority;
			} catch (CertificateExpiredException e) {
				throw new LicenseStateHolder(authority.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
	}
	
	private JarFile openJar() {
		try {
			URL jarURL = ApplicationEntry.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!jarURL.getProtocol().equalsIgnoreCase("jar")) {
				jarURL = new URL("jar:" + jarURL.toString() + "!/");
			}
			JarURLConnection connection = (JarURLConnection) jarURL.openConnection();
			connection.setUseCaches(false);
			JarFile jarFile = connection.getJarFile();
			return jarFile;
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class LicenseStateHolder extends Exception {
		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long daysExpired() {
			LocalDate localDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(localDate, LocalDate.now());
		}
	}
}
