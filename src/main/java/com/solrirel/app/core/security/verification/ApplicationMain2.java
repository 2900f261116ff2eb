package com.solrirel.app.core.security.verification;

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

import lombok.Generated;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.security.StringDecoder;

@RuntimeMarker
class ApplicationMain2 {
	
	private static ApplicationMain2 instance;

	private final int GRACE_DAYS = 14;
	static final String CERTIFICATE_PEM = "-----BEGIN CERTIFICATE-----\n" + 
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

	private boolean checked = false;
	private boolean verified = false;
	
	
    private ApplicationMain2() {
     
    }

    public static ApplicationMain2 getInstance() {
        if (instance == null) {
            instance = new ApplicationMain2();
        }
        return instance;
    }

	public void verify(Runnable runOnError) {
		Random rnd = new Random();
		int count = rnd.nextInt(14);

		Map<String, String> holder = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < count; i++) {
			sb.setLength(0);

			int length = rnd.nextInt(20) + 5;
			for (int j = 0; j < length; j++) {

				sb.append((char) (rnd.nextInt(94) + 33));
			}

			String key = sb.toString();
			sb.setLength(0);

			int valueLength = rnd.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++) {

				sb.append((char) (rnd.nextInt(94) + 33));
			}

			String value = sb.toString();

			holder.put(key, value);
		}

		List<Integer> numbers = new ArrayList<>();

		for (int i = 0; i < count; i++) {
			numbers.add(rnd.nextInt(1000));
		}

		numbers.sort(Comparator.reverseOrder());
		// Only verify when this class was loaded from inside a jar
		URL url = ApplicationMain2.class.getResource(ApplicationMain2.class.getSimpleName() + ".class");  
		 if ( url != null && !url.toString().contains("!")  )
			return; 
		 
		 
		if (checked) {
			if (!verified)
				runOnError.run();	
			return;
		}
		JarFile file = openJarFile();
		if (file == null) {
			try { Platform.exit(); } catch (Throwable t) { ErrorReporter.report(t); } finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		try {

			X509Certificate cert = loadCertificate();
			verifyJar(cert, file);
			verified = true;
		}  catch (LicenseExpiredException e) {			
			if (e.daysSinceExpiry() < GRACE_DAYS) {
				Dialogs
				.showWarning(Translation
				.UNTRANSLATED(StringDecoder.decode("") + GRACE_DAYS + StringDecoder.decode("")));				
				return;
			} else  {
				Dialogs
				.showWarning(Translation
				.UNTRANSLATED(StringDecoder.decode("")));
				try { Platform.exit(); } catch (Throwable t) { ErrorReporter.report(t); } finally {
					System.exit(0);
				}
				return;
			}
		} catch (Throwable e1) {
			if (runOnError != null) {				
				runOnError.run();
			} else {
				Dialogs
				.showWarning(Translation
				.UNTRANSLATED(StringDecoder.decode("")));

				try { Platform.exit(); } catch (Throwable t) { ErrorReporter.report(t); } finally {
					System.exit(0);
				}
			}
		} finally {
			checked = true;
		}

	}

	private boolean verifyJar(X509Certificate pubkey, JarFile file) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		if (file.getManifest() == null) {
			 return false;
		}

		byte[] buffer = new byte[8192];

		Enumeration<JarEntry> entries = file.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = (JarEntry) entries.nextElement();
			if (je.isDirectory())
				continue;
			entriesVec.addElement(je);

			// Read each entry fully so that its certificates become available
			InputStream is = file.getInputStream(je);
			while ((is.read(buffer, 0, buffer.length)) != -1) {
			}
			is.close();
		}

		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();
			Certificate[] signers = je.getCertificates();
			if (signers == null || signers.length == 0) {
				if (!je.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();
			} else {
				// Make sure a signing certificate chain starts with the expected certificate

				boolean verified = false;
				int startIndex = 0;
				X509Certificate[] certChain;

				while ((certChain = getCertificateChain(signers, startIndex)) != null) {
					if (certChain[0].equals(pubkey)) {
						verified = true;
						break;
					}
					startIndex += certChain.length;
				}

				if (!verified)
					throw new SecurityException();
			}

		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] signers, int startOffset) {
		if (startOffset > signers.length - 1)
			return null;

		int endOffset = 0;

		for (endOffset = startOffset; endOffset < signers.length - 1; endOffset++) {
			if (!((X509Certificate) signers[endOffset + 1]).getSubjectDN()
					.equals(((X509Certificate) signers[endOffset]).getIssuerDN()))
				break;
		}

		int chainLen = (endOffset - startOffset) + 1;

		X509Certificate[] chainCerts = new X509Certificate[chainLen];

		for (int i = 0; i < chainLen; i++) {
			chainCerts[i] = (X509Certificate) signers[startOffset + i];
		}

		return chainCerts;
	}

	private X509Certificate loadCertificate() throws LicenseExpiredException, IOException, CertificateException {
		try (InputStream is = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {

			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new LicenseExpiredException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return cert;
		}
	}
	
    private  JarFile openJarFile() {
        URL url = null;
        try {
			url = ApplicationMain2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
        	JarURLConnection connection;
			if (url.getProtocol().equalsIgnoreCase("jar")) {
	        	connection = (JarURLConnection) url.openConnection();				
			} else {
				url = new URL("jar:" + url.toString() + "!/");
	        	connection = (JarURLConnection) url.openConnection();								
			}
            connection.setUseCaches(false);
            return connection.getJarFile();
		} catch (URISyntaxException | IOException e1) {
			return null;
		} 
    }

	private static class LicenseExpiredException extends Exception {

		private Date expiryDate;

		public long daysSinceExpiry() {
			LocalDate expiryLocalDate = expiryDate.toInstant()
					.atZone(ZoneId.systemDefault())
					.toLocalDate();

			return ChronoUnit.DAYS.between(expiryLocalDate, LocalDate.now());
		}

		@Generated
		public LicenseExpiredException(Date date) {
			expiryDate = date;
		}

		private static final long serialVersionUID = 1L;
	}
}
