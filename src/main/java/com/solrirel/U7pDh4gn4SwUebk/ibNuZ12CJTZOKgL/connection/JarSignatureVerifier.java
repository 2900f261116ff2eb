package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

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

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.logging.ErrorReporter;
import com.solrirel.model.connection.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class JarSignatureVerifier{
	static private JarSignatureVerifier instance = null;
    //days after expiry during which the program keeps running and only a warning is shown
    private final int gracePeriodDays = 14; 
    static final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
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
    		+ "-----END CERTIFICATE-----\n"
    		+ "";
    private boolean verificationDone = false;
    private boolean verified = false; 
	private JarSignatureVerifier(){
		
	}
	
	public static JarSignatureVerifier getInstance() {
		if(instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}
	
	public void verify(Runnable Alternative) {
		Random r = new Random();
		int decoyCount = r.nextInt(14);
		Map<String, String> m = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < decoyCount; i++) {
			sb.setLength(0);
			int length = r.nextInt(20) + 5;
			for(int j = 0; j < length; j++) {
				char c = (char)(r.nextInt(94) + (int)'!'); //printable ascii range
				sb.append(c);
			}
			String k = sb.toString();
			sb.setLength(0);
			length = r.nextInt(20) + 5;
			for(int j = 0; j < length; j++) {
				char c = (char)(r.nextInt(94) + (int)'!'); //printable ascii range
				sb.append(c);
			}
			String v = sb.toString();
			m.put(k, v);
		}
		List<Integer> l = new ArrayList<>();
		for(int i = 0; i < decoyCount; i++) {
			l.add(r.nextInt(1000));
		}
		l.sort(Comparator.reverseOrder());
		URL url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() +".class");
		if(url != null && !url.toString().contains("!")) {
			return; //not packed in jar;
		}
		if(verificationDone) {
			if(!verified) {
				Alternative.run();
			}
			return;
		}
		JarFile jf = openJarFile();
		if(jf == null) {
			//something went wrong while opening the jar file we are running from.
			try {
				Platform.exit();
			}catch (Throwable e) {
				ErrorReporter.report(e);
			}finally{
				System.exit(0);
			}
			verified = false; 
			return;
		}
		
		try {
			X509Certificate cert = null;
			cert = loadCertificate();
			verifyJarSignatures(cert, jf);
			verified = true;
		} catch(ExpiredCertificateException e) {
			//certificate has expired at some point in the past, now check if it is recent enough to allow it to slide.
			if(e.getDaysSinceExpiry() < gracePeriodDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")
						+ gracePeriodDays 
						+ StringDecoder.decode("")));
			}else {
				//certificate has expired some time ago. Present dialog and exit;
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				
				try {
					Platform.exit();
				}catch (Throwable e1) {
					ErrorReporter.report(e1);
				}finally{
					System.exit(0);
				}
				
			}
			return;
		}catch (Throwable e) {
			if(Alternative != null) {
				Alternative.run();//Jar is signed with a different Key, therefor we must assume it was tampered with.
				return;
			}
			Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
			
			try {
				Platform.exit();
			}catch (Throwable e1) {
				ErrorReporter.report(e1);
			}finally{
				System.exit(0);
			}
			return;
		}finally {
			verificationDone = true;
		}
		 
	}
	
	/**
	 * examines all jar file entries and extracts/checks the associated certificates for each entry.
	 * This method throws a SecurityException whenever an entry in the jar is not signed with the
	 * provided certificate, unless it is an allowed unsigned entry.
	 * 
	 * @param caCert the certificate every signed entry must be signed with
	 * @param jf the jar file to examine
	 * @return false if the jar has no manifest, true otherwise
	 * @throws IOException if an entry cannot be read
	 */
	private boolean verifyJarSignatures(X509Certificate caCert, JarFile jf) throws IOException {

		Vector<JarEntry> toBeVerified = new Vector<>();

		Manifest man = jf.getManifest();
		
		if (man == null)
			return false;

		// 1: collect entries
		byte[] buffer = new byte[8192];
		Enumeration<?> e = jf.entries();

		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();

			if (je.isDirectory())
				continue;

			toBeVerified.addElement(je);

			// ensure we consume the entire file

			InputStream is = jf.getInputStream(je);

			int n;

			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// not interested in the data
			}

			is.close();
		}

		// 2: verify entries
		e = toBeVerified.elements();
		JarEntry je = null;
		Certificate[] certs = null;
		while (e.hasMoreElements()) {
			je = (JarEntry) e.nextElement();
			certs = je.getCertificates();

			if (certs == null || certs.length == 0) {
				//There are no certificates for this JarEntry at all.
				//check whether this entry is an allowed exception
				if(!je.getName().startsWith(StringDecoder.decode(""))){
					//unsigned Entry which is no exception
					//abort
					throw new SecurityException();
				}
				continue;
			}
			boolean verifiedCertificateFound = false;
			X509Certificate[] certChain;
			for (int i = 0; (certChain = getCertificateChain(certs, i)) != null; i = i + certChain.length) {
				if(certChain[0].equals(caCert)) {
					verifiedCertificateFound = true;
					break;
				}
			}
			if(!verifiedCertificateFound) {
				//signed by a wrong certificate
				//abort
				throw new SecurityException();
			}
			
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
		if (i > certs.length-1) {
			return null;
		}
		// collect consecutive certificates where each one is issued by the following one
		int startIndex = i;
		X509Certificate[] certChain;
		java.security.Principal nextSubject;
		X509Certificate aCert;
		java.security.Principal thisIssuer;

		int lastGoodAddr = startIndex;

		while (lastGoodAddr < certs.length - 1) // we use only -1 because we are
												// one ahead!
		{

			thisIssuer = ((X509Certificate) certs[lastGoodAddr + 1])
					.getSubjectDN();
			nextSubject = ((X509Certificate) certs[lastGoodAddr]).getIssuerDN();
			if (!thisIssuer.equals(nextSubject)) {
				break;
			}

			lastGoodAddr++;

		}

		certChain = new X509Certificate[lastGoodAddr - (startIndex) + 1];

		for (int ii = 0; ii < certChain.length; ii++) {
			aCert = (X509Certificate) certs[startIndex + ii];
			certChain[ii] = aCert;

		}
		return certChain;
	}
	
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception{
		private static final long serialVersionUID = 1L;
		private Date expiryDate;
		
		/**
		 * @return the days since the certificate expired
		 */
		public long getDaysSinceExpiry() {
			LocalDate expired = expiryDate.toInstant()
					.atZone(ZoneId.systemDefault())
					.toLocalDate();
			LocalDate now = LocalDate.now();
			return ChronoUnit.DAYS.between(expired, now);
		}
		

	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try(ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes())){
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(bais);
			
			try {
				cert.checkValidity();
			}catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			}catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			
			return cert;
		}
	}

	private JarFile openJarFile() {
		URI uri;
		try {
			uri = JarSignatureVerifier.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI();
			URL url = uri.toURL();
			URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			JarURLConnection urlcon = (JarURLConnection) (jarUrl)
					.openConnection();
			urlcon.setUseCaches(false);
			JarFile jf = urlcon.getJarFile();
			return jf;
		} catch (URISyntaxException | IOException e) {
			return null;
		}
		
	}

}
