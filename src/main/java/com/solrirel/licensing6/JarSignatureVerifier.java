package com.solrirel.licensing6;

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

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;

@RuntimeMarker
/**
 * Service class that takes care of verifying the signature of the running jar file.
 */
class JarSignatureVerifier {
	private static JarSignatureVerifier instance;
	
	private final int randomBound = 14;
	
	static final String CERTIFICATE_PEM =
			"-----BEGIN CERTIFICATE-----\n" + 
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
			"-----END CERTIFICATE-----\n" + 
			"";
	private boolean checked = false;
	private boolean verified = false;
	
	private JarSignatureVerifier() {}
	
	/**
	 * Returns the shared instance of this class, creating it on first use.
	 */
	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}

		return instance;
	}
	
	/**
	 * Verifies the signature of the running jar file against the CERTIFICATE_PEM certificate.
	 * If the signature is not valid, shows an error message and terminates the program.
	 * @param callback A callback that gets called when an exception happens trying to verify the signature,
	 * essentially the Throwable handling logic.
	 */
	public void verify(Runnable callback) {
		Random rand = new Random();
		int count = rand.nextInt(randomBound);
		Map<String, String> test = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.setLength(0);
			int keyLen = rand.nextInt(20) + 5;
			for (int j = 0; j < keyLen; j++) {
				sb.append((char) (rand.nextInt(94) + 33));//mess around with the small ascii range
			}
			String key = sb.toString();
			sb.setLength(0);
			int valueLen = rand.nextInt(20) + 5;
			for (int j = 0; j < valueLen; j++) {
				sb.append((char) (rand.nextInt(94) + 33));//mess around with the small ascii range
			}
			test.put(key, sb.toString());
		}
		
		List<Integer> someTest = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			someTest.add(rand.nextInt(1000));
		}
		someTest.sort(Comparator.reverseOrder());
		
		URL fileURL = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		if ( fileURL == null || fileURL.toString().contains("!") ) {
			if (checked) {
				if (!verified && callback != null) {
					callback.run();
				}

				return;
			}
			
			JarFile jar = this.openCodeSourceJar();
			//the jar is null if the code source could not be opened as a jar file
			if ( jar == null ) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}

				verified = false;
				return;
			}
			
			try {
				X509Certificate cert = loadEmbeddedCertificate();
				verifyJarSignatures(cert, jar);
				
				verified = true;
			} catch (ExpiredCertificateException cexp) {
				if ( cexp.getDaysExpired() < randomBound)  {
					Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
							StringDecoder.decode("")
							+ randomBound
							+ StringDecoder.decode("")
							));
				} else {
					Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
							StringDecoder.decode("")
							));
					try {
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				}
			} catch (Throwable e) {
				if (callback != null) {
					callback.run();
				} else {
					Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
							StringDecoder.decode("")
							));
					try {
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				}
			} finally {
				checked = true;
			}
		}
	}
	
	private boolean verifyJarSignatures(X509Certificate authorized, JarFile jf) throws IOException {
		Vector<JarEntry> signedFiles = new Vector<>();
		Manifest man = jf.getManifest();
		
		if (null == man) {
			return false;
		}
		
		byte[ ] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jf.entries();
		while ( entries.hasMoreElements() ) {
			JarEntry jaredFile = entries.nextElement();
			if ( jaredFile.isDirectory() ) {
					continue;
			}
			signedFiles.addElement(jaredFile);
			
			InputStream is = jf.getInputStream(jaredFile);
			//needed to initialize jaredFile.getCertificates()
			while ( -1 != is.read(buffer, 0, buffer.length) ) {
				
			}//read until end of input

			is.close();
		}
		
		Enumeration<JarEntry> vectEnum = signedFiles.elements();
		while ( vectEnum.hasMoreElements() ) {
		
			JarEntry subjectJar = vectEnum.nextElement();
			Certificate[] certs = subjectJar.getCertificates();		
			
			//this entry is not signed
			if ( certs == null || certs.length == 0 ) {
				if ( ! subjectJar.getName().startsWith(StringDecoder.decode("")) ) {
					throw new SecurityException();
				}
				continue;
			}
			
			boolean asset = false;

			X509Certificate[ ] chain;
			for ( int from_index = 0; ; from_index += chain.length ) {
				chain = this.extractCertChain(certs, from_index);
				if ( chain == null ) break;
				
				if ( chain[0].equals(authorized) ) {
					asset = true;
					break;
				}
			}
			
			//no suitable certificate chain for this entry
			if ( ! asset ) {
				throw new SecurityException();
			}
		}
		
		return true;
	}
	
	/**
	 * This method is to rebuild a certificate chain from a certificate
	 * array. It starts from a given position in the array, hunting for 
	 * issuer certificates.
	 * @param certs the certificate array
	 * @param from the starting position in the array for the chain
	 * @return an array of X509Certificates, null if from is past the end of the array.
	 */
	
	private X509Certificate[ ] extractCertChain(
		Certificate[ ] certs, 
		int from ) {
		
		if ( from > certs.length - 1 ) return null;

		int count = from;
		for ( ; count < certs.length - 1; count++ ) {
			
			if ( ((X509Certificate)certs[count + 1]).getSubjectDN().equals(
			     ((X509Certificate)certs[count]).getIssuerDN() )
			    );
			else {
				 break;
			}
		}
		
		int length = count - from + 1;
		
		X509Certificate[ ]testing = new X509Certificate[ length ];
		
		for ( int i = 0; i < length; i++ )
			testing[i] = (X509Certificate)certs[from+i];
		
		return testing;		
	}
	
	private X509Certificate loadEmbeddedCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			CertificateFactory certFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(bais);

			try {
				certificate.checkValidity();
				return certificate;
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(certificate.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}
	}
	
	private JarFile openCodeSourceJar() {
		try {
			URL location = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarUrl = location.getProtocol().equalsIgnoreCase("jar") ? location : new URL("jar:" + location.toString() + "!/");
			JarURLConnection urlcon = (JarURLConnection) jarUrl.openConnection();
			urlcon.setUseCaches(false);
			return urlcon.getJarFile();
			
		} catch (URISyntaxException | IOException ignored) {
			return null;
		}
	}
	
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		
		private Date expiryDate; 
		
		public long getDaysExpired() {
			LocalDate ld = expiryDate.toInstant()
					.atZone(ZoneId.systemDefault())
					.toLocalDate();
			return ChronoUnit.DAYS.between(ld, LocalDate.now());
		}
	}
}
