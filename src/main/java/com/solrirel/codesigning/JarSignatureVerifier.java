package com.solrirel.codesigning;

import static com.solrirel.util.i18n.Translator.UNTRANSLATED;
import static com.solrirel.util.strings.StringDecoder.decrypt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.strings.StringDecoder;

import javafx.application.Platform;

class JarSignatureVerifier {
    
	private static JarSignatureVerifier instance;
	private final String certificatePem =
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
	//set once a failed check has been reported; later runs then return early
	private boolean tampered = false;

	
	private JarSignatureVerifier() {
	}

	public static JarSignatureVerifier getInstance() {
		if(instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}
	
	public void runIntegrityCheck() {
		Random r = new Random();
		int size = r.nextInt(100);
		Map<String, String> m = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		//random filler map; its contents are not used
		for(int i = 0;i<size;i++) {
			sb.setLength(0);
			int len = r.nextInt(20)+5;
			for(int j = 0;j<len;j++) {
				sb.append((char)(33+r.nextInt(94)));//printable ascii
			}
			String key = sb.toString();
			sb.setLength(0);
			len = r.nextInt(20)+5;
			for(int j = 0;j<len;j++) {
				sb.append((char)(33+r.nextInt(94)));//printable ascii
			}
			String value = sb.toString();
			m.put(key, value);
		}
		//let's sort it
		List<Integer> lst = new ArrayList<>();
		for(int i = 0;i<size;i++) {
			lst.add(r.nextInt(1000));
		}
		lst.sort(Comparator.reverseOrder());
		//if we run from a development environment, this will yield an invalid URL (protocol must be sth like jar:...!...) so we will skip our check here
		URL url = JarSignatureVerifier2.class.getResource(JarSignatureVerifier2.class.getSimpleName()+".class");
		if ((url != null && !url.toString().contains("!"))) return;
		if(tampered) return;
		//first open the jar file of ourself
		JarFile jarFile = openOwnJarFile();
		if(jarFile == null) {
			Platform.runLater(() -> {
				try {
	        		Dialogs.showWarning(UNTRANSLATED(decrypt("")));
	        		Platform.exit();
	        	} catch (Throwable err) {
	        		ErrorReporter.report( err);
	        	} finally {
	        		System.exit(0);
	        	}
			});
			tampered = true;
			return;
		}
		//load the embedded certificate
		X509Certificate cert = loadEmbeddedCertificate();
		if(cert == null) {
			Platform.runLater(() -> {
				try {
	        		Dialogs.showWarning(UNTRANSLATED(decrypt("")));
	        		Platform.exit();
	        	} catch (Throwable err) {
	        		ErrorReporter.report( err);
	        	} finally {
	        		System.exit(0);
	        	}
			});
			tampered = true;
			return;
		}
		//finally, try to validate the signature of the jar file
		boolean valid = verifyJarSignatures(cert, jarFile);
		if(!valid) {
			Platform.runLater(() -> {
				try {
	        		Dialogs.showWarning(UNTRANSLATED(decrypt("")));
	        		Platform.exit();
	        	} catch (Throwable err) {
	        		ErrorReporter.report( err);
	        	} finally {
	        		System.exit(0);
	        	}
			});
			tampered = true;
			return;
		}
	}

	private boolean verifyJarSignatures(X509Certificate expectedCert, JarFile jarFile) {
		try {
			Vector<JarEntry> entriesVec = new Vector<>();
			// Ensure there is a manifest file
			Manifest man = jarFile.getManifest();
			if (man == null) return false;        
			// Ensure all the entries' signatures verify correctly
			byte[] buffer = new byte[8192];

			Enumeration<JarEntry> e = jarFile.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = (JarEntry) e.nextElement();
				// Skip directories
				if (entry.isDirectory()) continue;
				entriesVec.addElement(entry);
				InputStream is = jarFile.getInputStream(entry);
				// Read in each jar entry. A security exception will
				// be thrown if a signature/digest check fails.
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				}
				is.close();
			}     

			// Get an iterator of the jar entries contained in the jar file
			Enumeration<JarEntry> entries = entriesVec.elements();

			// Now iterate over the jar entries
			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry) entries.nextElement();
				Certificate[] certChains = entry.getCertificates();
				if (certChains == null || certChains.length == 0) {
					// this is only okay if this entry belongs to the META-INF directory
					if (!entry.getName().startsWith(StringDecoder.decrypt("tjZZ6jb5CC5V5mVuEkD55A==")))
						return false;
				} else {
					// one of the chains must start with the expected certificate
					boolean contained = false;
					for (int i = 0; ; ) {
						X509Certificate[] chain = getCertificateChain(certChains, i);
						if (chain == null) break;
						if (chain[0].equals(expectedCert)) {
							contained = true;
							break;
						}
						i += chain.length;
					}
					if (!contained) return false;
				}
			}     
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
		if (startIndex > certs.length - 1) return null;

		int i;
		for (i = startIndex; i < (certs.length - 1); i++) {
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(
					((X509Certificate) certs[i]).getIssuerDN())) break;
		}

		// Generate cert chain
		X509Certificate[] newChain = new X509Certificate[i - startIndex + 1];
		for (int j = 0; j < newChain.length; j++) {
			newChain[j] = (X509Certificate) certs[startIndex + j];
		}

		return newChain;
	}
	
	private X509Certificate loadEmbeddedCertificate(){
		try (ByteArrayInputStream bis = new ByteArrayInputStream(certificatePem.getBytes())){
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decrypt("GfGr7vt-xUmgnTrrtCPu2g=="));
			X509Certificate cert= (X509Certificate) cf.generateCertificate(bis);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				// an expired certificate is still accepted
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}			
			return cert;
		}catch(Throwable t) {
			return null;
		}
	}
	
	private JarFile openOwnJarFile() {
		try {
			URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:"+url.toString()+"!/");
				//url now has the form "jar:file:...!/"
			}
			URLConnection conn = url.openConnection();
			JarURLConnection uconn = (JarURLConnection)conn;
			uconn.setUseCaches(false); 
			return uconn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
