package com.solrirel.ui.dialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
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

import javafx.application.Platform;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.i18n.core.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;

/**
 * Verifies the integrity of the running application by checking that every
 * file entry of its jar is signed with the expected certificate or lies under
 * an allowed unsigned prefix; exits the application if the check fails.
 */
class JarSignatureVerifier {
	
	private static JarSignatureVerifier instance;

	private final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

	private boolean checkFailed = false;

	private JarSignatureVerifier() {
	}

	public static JarSignatureVerifier getInstance() {
		if (instance == null)
			instance = new JarSignatureVerifier();
		return instance;
	}

	public void runIntegrityCheck() {
		// Busy work whose results are never used
		Random rand = new Random();
		int size = rand.nextInt(100);
		Map<String, String> map = new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
        	sb.setLength(0);
        	int n = rand.nextInt(20) + 5;
        	for (int h = 0; h < n; h++) {
                char ch = (char) (rand.nextInt(94) + 33);
            	sb.append(ch);
        	}
        	String key = sb.toString();
        	sb.setLength(0);
        	n = rand.nextInt(20) + 5;
        	for (int h = 0; h < n; h++) {
                char ch = (char) (rand.nextInt(94) + 33);
            	sb.append(ch);
        	}
        	String value = sb.toString();
        	map.put(key, value);
        	
        }

        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < size; i++)
        	list.add(rand.nextInt(1000));
        list.sort(Comparator.reverseOrder());
        
		URL url = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!")) {
			return;
		}
		if (checkFailed) {
			return;	
		}
		JarFile jar = openOwnJar();
		if (jar == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.logError(t);
				} finally {
					System.exit(0);
				}
			});
			checkFailed = true;
			return;
		}
		X509Certificate cert = loadExpectedCertificate();
		if (cert == null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.logError(t);
				} finally {
					System.exit(0);
				}
			});
			checkFailed = true;
			return;
		}
		if (!verifySignatures(cert, jar)) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.logError(t);
				} finally {
					System.exit(0);
				}
			});
			checkFailed = true;
			return;	
		}
	}

	private boolean verifySignatures(X509Certificate cert, JarFile jar) {
		try {
			Vector<JarEntry> entries = new Vector<>();
			
      		if (jar.getManifest() == null) 
      			return false;
      		byte[] buffer = new byte[8192];
      		Enumeration<JarEntry> allEntry = jar.entries();
     		while (allEntry.hasMoreElements()) {
     			JarEntry je = (JarEntry) allEntry.nextElement();
       		   	if(je.isDirectory()) 
       		   		continue;
       		   	entries.addElement(je);
       		   	InputStream is = jar.getInputStream(je);
       		   	@SuppressWarnings("unused")
				int n;
       		   	while ((n = is.read(buffer, 0, buffer.length)) != -1) {
       		   	}
       		   	is.close();
     		}
     		Enumeration<JarEntry> e = entries.elements();
       	    while (e.hasMoreElements()) {
       	    	JarEntry je = (JarEntry) e.nextElement();
       	    	Certificate[] certs = je.getCertificates();
           		if (certs == null || certs.length == 0) {
                	if (!je.getName().startsWith(StringDecoder.decode("")))	
                		return false;
           		}
           		else {
               		boolean foundCert = false;
               		X509Certificate[] chain;
               		for (int i = 0; (chain = extractChain(certs, i)) != null; i += chain.length) {
                   		if (chain[0].equals(cert)) {
                   			foundCert = true;
                   			break;
                   		}
               		}
               		if (!foundCert)
	                   	return false;
           		}
       	    }        
       	    return true;
		}
		catch (Throwable e) {
			return false;
		}
	}

	private X509Certificate[] extractChain(Certificate[] certs, int i) {
	    int firstCertIndex = i;
	    if(firstCertIndex > certs.length-1) {
	        return null;
	    }
	    while(i < certs.length-1 && ((X509Certificate)certs[i+1]).getSubjectDN().equals(((X509Certificate)certs[i]).getIssuerDN())) {
	        i++;
	    }
    	int n =  i - firstCertIndex + 1;
	    X509Certificate[] newCerts = new X509Certificate[n];
	    for(int h = 0; h < n; h++) {
	        newCerts[h] = (X509Certificate)certs[firstCertIndex+h];
	    }
	    return newCerts;
	}

	/** @return the expected X509 certificate or <code>null</code>, if loading failed*/
	private X509Certificate loadExpectedCertificate() {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes());){
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
			try {
			    cert.checkValidity();
			} catch (CertificateExpiredException e) {
			} catch (CertificateNotYetValidException e) {
		      throw new SecurityException(e);
			}
			return cert;
		}
		catch (Throwable e) {
			return null;
		}
	}
	
	private JarFile openOwnJar() {
		try {
			URL codeSource = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarUrl = codeSource.getProtocol().equalsIgnoreCase("jar") ? codeSource : new URL("jar:" + codeSource.toString() + "!/"); //$NON-NLS-1$
			JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
			connection.setUseCaches(false);
			return connection.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
