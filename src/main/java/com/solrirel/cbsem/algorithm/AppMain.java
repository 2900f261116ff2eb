package com.solrirel.cbsem.algorithm;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.licensing2.Dialogs.showWarning;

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

import com.solrirel.common.algorithm.StringCipher;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.errors.ErrorReporter;

@RuntimeMarker
class AppMain {

private static AppMain instance;
private final int retryLimit = 14;
private boolean attempted = false;
private boolean verified = false;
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

private AppMain() {}

public static AppMain getInstance() {
    if (instance == null) {
        instance = new AppMain();
    }
    return instance;
}


/**
 * Verifies once that the running jar is signed with the embedded certificate.
 * Nothing is checked when the class is not loaded from a jar. Later calls run the
 * given runnable if the verification did not succeed. On failure the runnable is run
 * if given; otherwise a message is shown and the program terminates.
 */
  public void checkLicense(Runnable or) {
    Random random = new Random();
    int retryCount = random.nextInt(retryLimit);
    
    // Filler work on random data; the results are not used
    Map<String, String> trivialOps = new HashMap<>();
    StringBuilder sb = new StringBuilder();
    
    for (int i = 0; i < retryCount; i++) {
        sb.setLength(0); // Clear StringBuilder
        int len1 = random.nextInt(20) + 5;
        for (int j = 0; j < len1; j++) {
            sb.append((char)(33 + random.nextInt(94)));
        }
        String key = sb.toString();
        
        sb.setLength(0);
        int len2 = random.nextInt(20) + 5;
        for (int j = 0; j < len2; j++) {
            sb.append((char)(33 + random.nextInt(94)));
        }
        trivialOps.put(key, sb.toString());
    }
    
    List<Integer> sortValues = new ArrayList<>();
    for (int i = 0; i < retryCount; i++) {
        sortValues.add(random.nextInt(1000));
    }
    sortValues.sort(Comparator.reverseOrder());
    
  
  	URL resource = AppMain.class.getResource(AppMain.class.getSimpleName() + ".class");
  	// not loaded from a jar: skip the check
  	if (resource != null) {
    	if (!resource.toString().contains("!")) {
      		return;
    	}
    }
  
  	if(attempted) {
      	if(!verified) {
          	or.run();
          }
        return;
    }

  	JarFile fJarFile = openJarFile();
    if (fJarFile == null) {
        try {
        Platform.exit();
        } catch (Throwable thr) {
        	ErrorReporter.report(thr);
        } finally {
        	System.exit(0);
        }
      verified = false;
    	return;
    } else {
    	try {
      	X509Certificate certificate = loadCertificate();
        verifySignatures(certificate, fJarFile);
        verified = true;
        } catch(ExpiredLicenseException eex) {
          if(eex.daysSinceExpiry() < retryLimit) {
			// still within the grace period: warn only
			showWarning(UNTRANSLATED(StringCipher.decrypt("") + retryLimit + StringCipher.decrypt("")));
              return;
          }
          showWarning(UNTRANSLATED(StringCipher.decrypt("")));
               try {
                // license expired beyond grace period - terminate
                 Platform.exit();
                } catch (Throwable thr) {
                    ErrorReporter.report(thr);
                    return;
                } finally {
                	System.exit(0);
                }
               return;
        } catch(Throwable clex) {
			if(or != null) {
          		or.run();
              } else {
				showWarning(UNTRANSLATED(StringCipher.decrypt("")));
              try {
                // verification failed - terminate
                 Platform.exit();
                } catch (Throwable thr) {
                    ErrorReporter.report(thr);
                    return;
                } finally {
                	System.exit(0);
                }
              }
        } finally {
        	attempted = true;
        }
    	
    }
    }

private boolean verifySignatures(X509Certificate certificate, JarFile fJarFile) throws IOException {
	Vector<JarEntry> vJarEntries = new Vector<JarEntry>();
	if(fJarFile.getManifest() == null)
		return false;
    byte[] buffer = new byte[8192];
	/**
     * Read every file entry (not directories) of the jar completely;
     * this is what triggers the signature verification.
     */
     Enumeration<JarEntry> tmpentries = fJarFile.entries();
     while (tmpentries.hasMoreElements()) {
         JarEntry entry = tmpentries.nextElement();
         if (entry.isDirectory())
             continue;
         vJarEntries.addElement(entry);
         InputStream is = fJarFile.getInputStream(entry);
         int n;
         while ((n = is.read(buffer, 0, buffer.length)) != -1) {
             // we just read, it will throw a SecurityException
             // if  digital signature is wrong.
         }
         is.close();
     }
     // Make sure all files in the jar are signed properly
     Enumeration<JarEntry> e = vJarEntries.elements();
     while (e.hasMoreElements()) {
         JarEntry je = e.nextElement();
         Certificate[] certs = je.getCertificates();
         if (certs != null && certs.length != 0) {
        	 boolean isFound = false;
         	 X509Certificate[] certChain;

      	 	for (int i = 0; (certChain = getCertificateChain(certs,i)) != null;
      	 	     i += certChain.length) {
                 
             	if(certChain[0].equals(certificate)) {
             		isFound = true;
                 break;
             	}
             }
          if(!isFound) throw new SecurityException();
          continue;
         }
         // unsigned entries are only allowed under the excluded prefix
         if(!je.getName().startsWith(StringCipher.decrypt("")))
        	 throw new SecurityException();
     }
     return true;
}

/**
 * Starting at the given index of a certificate array, collects the
 * certificates as long as each one's subject matches the previous
 * one's issuer, and returns them as a new array.
 */
private X509Certificate[] getCertificateChain(Certificate[] certs,
                                              int startIndex) {
    if (startIndex > certs.length - 1) {
        return null;
    }
    int i;
    for (i = startIndex; i < certs.length - 1; i++) {
        if (!((X509Certificate)certs[i+1]).getSubjectDN().equals(
            ((X509Certificate)certs[i]).getIssuerDN())) {
            break;
        }
    }
    int certChainSize = (i-startIndex) + 1;
    X509Certificate[] ret = new X509Certificate[certChainSize];
    for (int j = 0; j < certChainSize; j++) {
        ret[j] = (X509Certificate)certs[startIndex + j];
    }
    return ret;
}

private X509Certificate loadCertificate() throws ExpiredLicenseException, IOException, CertificateException {
	    
    try (ByteArrayInputStream caIn = new ByteArrayInputStream(certificatePem.getBytes())) {
        
        CertificateFactory cf = CertificateFactory.getInstance(StringCipher.decrypt(""));
        X509Certificate certificate = (X509Certificate)cf.generateCertificate(caIn);
        try {
			certificate.checkValidity();
		} catch(CertificateExpiredException eex) {
			throw new ExpiredLicenseException(certificate.getNotAfter());
		} catch (CertificateNotYetValidException e) {
			throw new SecurityException(e);
		}
        return certificate;
    }
};

private JarFile openJarFile() {
    try {
        URL codeSourceUrl = AppMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

        if (!codeSourceUrl.getProtocol().equalsIgnoreCase("jar")) {
            // Not a jar-URL: wrap the location in one.
            codeSourceUrl = new URL("jar:" + codeSourceUrl.toString() + "!/");
        }
        JarURLConnection fJarConnection = (JarURLConnection) codeSourceUrl.openConnection();
        fJarConnection.setUseCaches(false);
        return fJarConnection.getJarFile();
    } catch (URISyntaxException | IOException e) {
        // ignore
    }
    return null;
}

private static class ExpiredLicenseException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private Date expiryDate;
	
	public long daysSinceExpiry() {
		LocalDate expirationDate = expiryDate.toInstant()
			.atZone(ZoneId.systemDefault())
			.toLocalDate();
		return ChronoUnit.DAYS.between(expirationDate, LocalDate.now());
	}
	
	@Generated
	public ExpiredLicenseException(Date date) {
		this.expiryDate = date;
	}
}
}
