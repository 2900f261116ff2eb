package com.solrirel.license6;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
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
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

@RuntimeMarker
class JarSignatureVerifier 
{	
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {

		private static final long serialVersionUID = 1L;
		private Date expiryDate;
		
		
		public long getDaysExpired() {
			LocalDate expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate now=LocalDate.now();
			
			return ChronoUnit.DAYS.between(expiryLocalDate, now);
		}
	}
	
	private static JarSignatureVerifier instance = null;
	
	public static JarSignatureVerifier getInstance() {
		if (instance == null) instance = new JarSignatureVerifier();
		return instance;
	}

	private final int graceDays=14;

	private JarSignatureVerifier() {
		
	}

	public void verify(Runnable invalidMethod) {
		Random ra = new Random();
		int dummy = ra.nextInt(14);
		
		Map<String, String> anotherDummyMap = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		for ( int k = 0; k < dummy; k++) {
			sb.setLength(0);

			for (int m = 0, lengthString = (int)(ra.nextInt(20)+5); m < lengthString; m++) {
				sb.append((char)(ra.nextInt(94) + 33));
			}
			
			String key = sb.toString();

			sb.setLength(0);
			
			for (int m = 0, lengthString = (int)(ra.nextInt(20)+5); m < lengthString; m++) {
				sb.append((char)(ra.nextInt(94) + 33));
			}

			anotherDummyMap.put(key, sb.toString());
		}
		
		List<Integer> yetAnotherDummyList = new ArrayList<>();
		
		for ( int k = 0; k < dummy; k++) yetAnotherDummyList.add(ra.nextInt(1000));
				
		yetAnotherDummyList.sort(Comparator.reverseOrder());	
		
		// for development: verification is not done when the class is not loaded from a JAR (e.g. IDE environment)
		URL resource = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() +".class");
		if ((resource != null) && (!resource.toString().contains("!"))) return;

		if (checked) {
			if (!valid) invalidMethod.run();
			return;
		}
		
		JarFile jar = openOwnJarFile();
		
		if (jar == null) {
			try {
				Platform.exit();
			}
			catch(Throwable t) {
				ErrorReporter.report(t);
			}
			finally {
				System.exit(0);
			}

			valid = false;
			return;
		}
		
		try {
			verifyJarEntries(loadTrustedCertificate(), jar);
			valid = true;
		} catch (ExpiredCertificateException ece) {
			long elapsedDays = ece.getDaysExpired();
			if (elapsedDays < graceDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")
						+ graceDays
						+ StringDecoder.decode("")));
				return;
			}

			Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));

			try {
				Platform.exit();
			}
			catch(Throwable t) {
				ErrorReporter.report(t);
				return;
			}
			finally {
				System.exit(0);
			}
			return;
		} catch (Throwable e) {
			if (invalidMethod != null) {
				invalidMethod.run();
				return;
			}

			Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));

			try {
				Platform.exit();
			}
			catch(Throwable t) {
				ErrorReporter.report(t);
				return;
			}
			finally {
				System.exit(0);
			}
			return;
		} finally // don't check twice
		{
			checked = true;
		}
	}
	
	private boolean verifyJarEntries(X509Certificate trustedCertificate, JarFile jar) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		Manifest man = jar.getManifest();

		if (man == null) return false;

		byte[] buffer = new byte[8192];

		// Ensure all the entries' signatures verify correctly
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();

			// Skip directories.
			if(je.isDirectory()) continue;
			entriesVec.addElement(je);
			
			InputStream is = jar.getInputStream(je);

			// Read in each jar entry. A security exception will
			// be thrown if a signature/digest check fails.
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
			}

			// Close the input stream
			is.close();
		}


		// Get an enumeration over the Vector of JarEntry objects

		Enumeration<JarEntry> e = entriesVec.elements();

		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();

			// Every file must be signed, except files under the exempt prefix.

			Certificate[] certs = je.getCertificates();

			if ((certs == null) || (certs.length == 0)) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				boolean validChainFound=false;

				for(int startOfChain=0;;) {
					X509Certificate[] chain = buildCertChain(certs,startOfChain);
					
					if (chain == null) break;
					
					// compare the chain from JAR signature with trustedCertificate
					if (chain[0].equals(trustedCertificate)) {
						validChainFound=true;
						break;
					}
					
					startOfChain+=chain.length;
				}
				
				// invalid chain found - Exception is thrown
				if (!validChainFound) {
					throw new SecurityException();					
				}
			}
		}

		return true;
	}

	private X509Certificate[] buildCertChain(Certificate[] certs, int i) {
		if (i > certs.length-1) return null;

		int startOfChain = i;
		
		for(;i<certs.length-1;)
			
			// 	this condition means that certs[i+1] is in chain: its SubjectDN matches currentCert's IssuerDN
			if(((X509Certificate) certs[i+1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN()))
				i++;
			else
				break;
		
		X509Certificate[] result = new X509Certificate[1+i-startOfChain];
		
		for(int j=0;j<result.length;j++) result[j] = (X509Certificate) certs[startOfChain+j];
		
		return result;
	}

	private X509Certificate loadTrustedCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (InputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
			try {
				cert.checkValidity();
				return cert;
				
			} catch(CertificateExpiredException cep) {
				throw new ExpiredCertificateException(cert.getNotAfter());
				
			} catch(CertificateNotYetValidException cyve) {
				throw new SecurityException(cyve);				
			}
		}
	}

	static final String certificatePem = ""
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

	private boolean checked = false;
	private boolean valid = false;

	private JarFile openOwnJarFile() {
      CodeSource codeSource = 
    		  	getClass()
    	           .getProtectionDomain()
    	           .getCodeSource();

		JarFile ownJarFile;

		URL sourceUrl;

		try {
			sourceUrl = codeSource.getLocation().toURI().toURL();
		} catch (URISyntaxException e2) {
			return null;
		} catch (MalformedURLException e1) {
			return null;
		}

		URL ownJarUrl;
		JarURLConnection connection;

		try {
			ownJarUrl = (sourceUrl.getProtocol().equalsIgnoreCase("jar")?sourceUrl:new URL("jar:"+sourceUrl.toString()+"!/"));
			connection = (JarURLConnection) ownJarUrl.openConnection();

			connection.setUseCaches(false);
			ownJarFile = connection.getJarFile();
		} catch (IOException e) {
			return null;
		}
		return ownJarFile;
	}
}
