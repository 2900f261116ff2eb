package com.solrirel.integrity13;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Verifies the JAR signature to ensure the JAR hasn't been modified.
 */
@RuntimeMarker
class JarSignatureVerifier {
	private static JarSignatureVerifier instance;
	private final int warningDays=14;

	static final String CERTIFICATE_PEM ="-----BEGIN CERTIFICATE-----\n" + 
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

	private boolean checked = false, verified = false;

	private JarSignatureVerifier() { }

	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}

		return instance;
	}

	public void verifyAndRun (Runnable action) {
	    
	    // filler work; its results are not used
	    Random random = new Random();
	    int max2 = random.nextInt(14);
	    
	    Map<String, String> hashMap = new HashMap<>();
	    StringBuilder str = new StringBuilder();
	    for (int i = 0; i < max2; i++) {
	      str.setLength(0);
	      int keyLength = random.nextInt(20) + 5;
	      for (int j = 0; j < keyLength; j++) {
	        char c = (char)(33 + random.nextInt(94));
	        str.append(c);
	      } 
	      String key = str.toString();
	      
	      str.setLength(0);
	      int valueLength = random.nextInt(20) + 5;
	      for (int k = 0; k < valueLength; k++) {
	        char c = (char)(33 + random.nextInt(94));
	        str.append(c);
	      } 
	      String value = str.toString();
	      hashMap.put(key, value);
	    } 
	    
	    List<Integer> list = new ArrayList<>();
	    for (int i = 0; i < max2; i++) {
	      int num1 = random.nextInt(1000);
	      list.add(Integer.valueOf(num1));
	    } 
	    list.sort(Comparator.reverseOrder());
	    
	    URL url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName()+".class");
		if (url != null && !url.toString().contains("!")) {
			return;
		}

		if (this.checked) {
			if (!this.verified && action != null) {
				action.run();
			}

			return;
		}

		final JarFile jarFile = this.openJarFile();
		if (jarFile == null) {
			try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			} finally { 
				System.exit(0);
			}
			this.verified = false;
			return;
		}

		try {
			final X509Certificate certificate = this.loadCertificate();
			verifyJarEntries (certificate, jarFile);
			this.verified = true;
		} catch (ExpiredCertificateException e) {
			if (e.getDaysSinceExpiry()<warningDays)
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")+warningDays+StringDecoder.decode("")));
			else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable e3) {
					ErrorReporter.report(e3);
				} finally {
					System.exit(0); 
				} 
			}
		} catch (Throwable e) {
			if (action!=null) {
				action.run();
				return;
			}
			Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
			try {
				Platform.exit();
			} catch (Throwable e3) {
				ErrorReporter.report(e3);
			} finally { 
				System.exit(0); 
			}
		} finally {
			this.checked = true;
		}
	}

	private boolean verifyJarEntries(final X509Certificate certificate, final JarFile jarFile) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		Manifest man = jarFile.getManifest();
		if (man==null) return false;
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
        	JarEntry je = entries.nextElement();
            if(je.isDirectory()) continue;
            entriesVec.addElement(je);
            InputStream is = jarFile.getInputStream(je);
			while ((is.read(buffer, 0, buffer.length)) != -1) {
				// We just read. this will throw a SecurityException
				// if a signature/digest check fails.
			}
            is.close();
        }
        Enumeration<JarEntry> e = entriesVec.elements();
        boolean verified;

        while (e.hasMoreElements()) {
        	JarEntry je = (JarEntry) e.nextElement();
        	
        	Certificate []vec = je.getCertificates();
        	verified = false;
        	
        	if (vec == null || vec.length==0) {
	    		if (!je.getName().startsWith(StringDecoder.decode("")))
	    			throw new SecurityException();
        		continue;
        	}

            int start = 0;
            while (true) {
                X509Certificate[] certChain = getCertificateChain(vec, start);
                if(certChain == null) break;
                
                if(certChain[0].equals(certificate)) {
                    verified = true;
                    break;
                }
                start += certChain.length;
            }
            
            if (!verified)
                throw new SecurityException();
        }
        return true;
    }
    
	private X509Certificate[] getCertificateChain(Certificate[] allCertsInJar, int start) {
	    if(start > allCertsInJar.length - 1) return null;
	    
	    int end = start;
	    while(end < allCertsInJar.length - 1) {
	        if(((X509Certificate) allCertsInJar[end+1]).getSubjectDN()
	            .equals(((X509Certificate) allCertsInJar[end]).getIssuerDN()))
	            end++;
	        else break;
	    }
	    int certChainLen = end - start + 1;
	    X509Certificate[] certChain = new X509Certificate[certChainLen];
	    for(int j = 0; j < certChainLen; j++) {
	        certChain[j] = (X509Certificate)allCertsInJar[start + j];
	    }
	    return certChain;
	}
	
	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (InputStream is = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(is);
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new ExpiredCertificateException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}

			return cert;
		}
	}
	
	private JarFile openJarFile() {
		try {
			final URL jarUrl = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			final URL url = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/");
			final JarURLConnection jarCon = (JarURLConnection) url.openConnection();
			jarCon.setUseCaches(false);
			return jarCon.getJarFile();
		} catch (URISyntaxException ex) {
			return null;
		}	catch (IOException ex) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;
		public long getDaysSinceExpiry() {
			LocalDate date = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(date, LocalDate.now());
		}
	}

}
