package com.solrirel.graphics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
import com.solrirel.licensing9.Translation;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

@RuntimeMarker
@SuppressWarnings("unused")
class IntegrityGuard {

	private static IntegrityGuard instance;

    private final int graceDays = 14;

    static final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";
    
    private boolean checked = false;
    private boolean passed = false;

	private IntegrityGuard() {
	}

	public static IntegrityGuard getInstance() {
		if (instance == null) {
			instance = new IntegrityGuard();
		}
		return instance;
	}

	
	public void check(Runnable fail) {
		Random rng = new Random();
        int n = rng.nextInt(14);

        // Generate a random Map<String, String>
        Map<String, String> randomMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Generate a random string of 5-24 ASCII characters
            sb.setLength(0);
            int keyLength = rng.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                char ch = (char) (rng.nextInt(94) + 33);
                sb.append(ch);
            }
            String keyString = sb.toString();

            // Generate a random value
            sb.setLength(0);
            int valLength = rng.nextInt(20) + 5;
            for (int j = 0; j < valLength; j++) {
                char ch = (char) (rng.nextInt(94) + 33);
                sb.append(ch);
            }
            String valueString = sb.toString();

            // Store key-value entry
            randomMap.put(keyString, valueString);
        }

        // Generate a random List<Integer>
        List<Integer> randomList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int number = rng.nextInt(1000);
            randomList.add(number);
        }
        
        // Sort in descending order
        randomList.sort(Comparator.reverseOrder());
		
		var clazz = IntegrityGuard.class.getResource(IntegrityGuard.class.getSimpleName() + ".class");
		
		// skip the check when the class is loaded from the file system
		// rather than from a jar
		if (clazz != null && !clazz.toString().contains("!")) {
			return;
		}
		
		// short-circuit if we've already went through this
		if (checked) {
			if (!passed)
				fail.run();
			return;
		}
		
		var jf = getRunningJarFile();
		
		if (jf == null) {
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
			verifyJarSignatures(loadCertificate(), jf);
			passed = true;
			
		} catch (ExpiredLicenseException e) {
			// check if the grace period has elapsed
			if (e.daysSinceExpiry() < graceDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + graceDays + StringDecoder.decode("")));
			
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));

				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		
		} catch (Throwable e) {
			if (fail != null) {
				fail.run();
				
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				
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
	
	private boolean verifyJarSignatures(X509Certificate root, JarFile signed) throws IOException {
		Enumeration<JarEntry> e;
		JarEntry entry;
		
        Vector<JarEntry> entriesVec = new Vector<>();
        
        var manifest = signed.getManifest();
        if (manifest == null)
        	return false;

        //Ensure all the entries' signatures verify correctly
        byte[] buffer = new byte[8192];

        e = signed.entries();
        while (e.hasMoreElements()) {
            entry = e.nextElement();
            if (entry.isDirectory()) continue;
            entriesVec.addElement(entry);
            var is = signed.getInputStream(entry);
            // Read in each jar entry. A security exception will
            // be thrown if a signature/digest check fails.
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                // Don't care
            }
            is.close();
        }

        /*
         * Check that all files were signed by the same authority
         */
        for (Enumeration<JarEntry> es = entriesVec.elements() ; es.hasMoreElements();) {
            entry = es.nextElement();
            Certificate[] certs = entry.getCertificates();

            if(certs == null || certs.length == 0) {
                if(!entry.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
            } else {
                X509Certificate[] cert = null;
                boolean found = false;
                for(int i=0; (cert=nextCertChain(certs, i))!=null; i+= cert.length) {
		            if(cert[0].equals(root)) { 
		                found = true;
		                break;
		            } 
	            }
                if(!found) {
                    // the signer is not trusted
                    throw new SecurityException();
                }                
            }
        }
        return true;
    }
	
	private X509Certificate[] nextCertChain(Certificate[] certs, int pos) {
	    if(pos > certs.length - 1) return null;
	    int i = pos;
	    while(i < certs.length - 1) {
	        if(!((X509Certificate)certs[i+1]).getSubjectDN().equals(((X509Certificate)certs[i]).getIssuerDN()))
	            break;
	        i++;
	    }
	    X509Certificate[] chain = new X509Certificate[i-pos+1];
	    for (int j = 0; j < chain.length; j++) {
	        chain[j] = (X509Certificate)certs[pos+j];
	    }
	    return chain;
	}
	
	private X509Certificate loadCertificate() throws ExpiredLicenseException, IOException, CertificateException {
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate x509Certificate = (X509Certificate)certificateFactory.generateCertificate(inputStream);

            try {
            	x509Certificate.checkValidity();
            } catch (CertificateExpiredException e) {
            	throw new ExpiredLicenseException(x509Certificate.getNotAfter());
            	
            } catch (CertificateNotYetValidException e) {
            	throw new SecurityException(e);
            }
            
            return x509Certificate;
        }
	}
	
    private JarFile getRunningJarFile() {
    	try {
			var url = IntegrityGuard.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			var jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			var jarUrlCon = (JarURLConnection)jarUrl.openConnection();
			jarUrlCon.setUseCaches(false);
		    return jarUrlCon.getJarFile();
		    
		} catch (URISyntaxException | IOException e) {
			return null;
			
		}
    }
	
	@AllArgsConstructor
	private static class ExpiredLicenseException extends Exception {
	
		private static final long serialVersion = 1L;
		
		private Date expiryDate;
		
		public long daysSinceExpiry() {
			var expiry = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiry, LocalDate.now());
		}
	}
}
