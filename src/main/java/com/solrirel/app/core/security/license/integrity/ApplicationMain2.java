package com.solrirel.app.core.security.license.integrity;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.text.StringCodec.decode;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class ApplicationMain2 {
  private static ApplicationMain2 instance;
  private final int graceDays = 14;
  
  static final String certificatePem = 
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
    "-----END CERTIFICATE-----\n";
  
  private boolean checked = false;
  private boolean verified = false;
  
  public static ApplicationMain2 getInstance() {
    if (instance == null) {
      instance = new ApplicationMain2();
    }
    return instance;
  }
  
  private ApplicationMain2() {}
  
  public void checkIntegrity(Runnable errorHandler) {
    
    // Filler work on random data; the results are never used.
    Random rand = new Random();
    int count = rand.nextInt(14);
    Map<String, String> map = new HashMap<>();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
        sb.setLength(0);
        int keyLen = rand.nextInt(20) + 5;
        for (int k = 0; k < keyLen; k++) {
            sb.append((char) (rand.nextInt(94) + 33)); // Printable ASCII
        }
        String key = sb.toString();

        sb.setLength(0);
        int valLen = rand.nextInt(20) + 5;
        for (int v = 0; v < valLen; v++) {
            sb.append((char) (rand.nextInt(94) + 33)); // Printable ASCII
        }
        String value = sb.toString();

        map.put(key, value);
    }

    List<Integer> list = new ArrayList<>();
    for (int i = 0; i < count; i++) {
        list.add(rand.nextInt(1000));
    }

    list.sort(Comparator.reverseOrder());

    // Skip the check when the class is not loaded from a jar
    URL resource = ApplicationMain2.class.getResource(ApplicationMain2.class.getSimpleName() + ".class");
    if (resource != null && !resource.toString().contains("!"))
    	return;
    
    if (checked) {
    	if (!verified)
        	errorHandler.run();
    	
        return;
    }
    
    var source = this.openOwnJar();
    if (source == null) {
        try {
			Platform.exit();
		} catch (Throwable ex) {
			ErrorReporter.report(ex);
		} finally {
            System.exit(0);
        }
        verified = false;
        return;
    }
    
    try {
    	
    	verifyJarSignatures(loadCertificate(), source);
    	
    	verified = true;
    		
    } catch (ExpiredCertificateException e) {
        if (e.getDaysExpired() < graceDays) {
            try {
                verifyJarSignatures(parseCertificate(), source);
                verified = true;
            } catch (Throwable ex) {
                handleVerificationFailure(errorHandler);
                return;
            }
            Dialogs.showWarning(UNTRANSLATED(decode(
            		"")
            + graceDays + decode("")));
        } else {
            Dialogs.showWarning(UNTRANSLATED(decode(
            		"")));
            try {
				Platform.exit();
			} catch (Throwable ex) {
				ErrorReporter.report(ex);
			} finally {
	            System.exit(0);
            }
        }
    } catch (Throwable e) {
        handleVerificationFailure(errorHandler);
    }finally {
        checked = true;
    }
  }

  private void handleVerificationFailure(Runnable errorHandler) {
        if (errorHandler != null) {
            errorHandler.run();
        } else {
            Dialogs.showWarning(UNTRANSLATED(decode(
            		"")));
            try {
				Platform.exit();
			} catch (Throwable ex) {
				ErrorReporter.report(ex);
			} finally {
	            System.exit(0);
            }
        }
  }
  
	@SuppressWarnings("unused")
  private boolean verifyJarSignatures(X509Certificate trustedCert, JarFile jarFile) throws IOException {
      Vector<JarEntry> unsignedEntries = new Vector<>();
      if (jarFile.getManifest() == null) {
          return false;
      }

      byte[] buffer = new byte[8192];
      var entries = jarFile.entries();

      while (entries.hasMoreElements()) {
          JarEntry entry = entries.nextElement();
          if (entry.isDirectory()) {
              continue;
          }
          unsignedEntries.addElement(entry);
          // Entries must be read fully before their certificates are available
          InputStream is = jarFile.getInputStream(entry);
          int n;
          while ((n = is.read(buffer, 0, buffer.length)) != -1) {
          }
          is.close();
      }

      var unsignedEnum = unsignedEntries.elements();

      while (unsignedEnum.hasMoreElements()) {
          JarEntry entry = (JarEntry) unsignedEnum.nextElement();
          var certificates = entry.getCertificates();

          if (certificates == null || certificates.length == 0) {
              if (!entry.getName().startsWith(decode(""))) {
                  throw new SecurityException();
              }
              continue;
          }

          boolean verified = false;
          X509Certificate[] certChain;
          for (int i = 0; (certChain = getCertificateChain(certificates, i)) != null; i += certChain.length) {
              if (certChain[0].equals(trustedCert)) {
                  verified = true;
                  break;
              }
          }

          if (!verified) {
              throw new SecurityException();
          }
      }
      return true;
  }
	
	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {
        if (startIndex > certs.length - 1) {
            return null;
        }

        int i;
        for (i = startIndex; i < certs.length - 1
                && (((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN()));
                i++)
            ;

        int certChainSize = (i - startIndex) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }

        return ret;
    }
	
	private X509Certificate parseCertificate() throws IOException, CertificateException {
        try (var memory = new ByteArrayInputStream(certificatePem.getBytes())) {
            var cf = CertificateFactory.getInstance(decode(""));
            return (X509Certificate) cf.generateCertificate(memory);
        }
    }
	
	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
        
        {
            X509Certificate cert = parseCertificate();

            //Checking date validity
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
  
	private JarFile openOwnJar() {
		try {
			/* Getting code source */
			URL url = ApplicationMain2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			/* Getting jar url */
			if (!url.getProtocol().equalsIgnoreCase("jar")) {
				url = new URL("jar:" + url.toString() + "!/");
			}

			/* Getting connection */
			JarURLConnection urlConnection = (JarURLConnection) url.openConnection();
			urlConnection.setUseCaches(false);

			return urlConnection.getJarFile();
	    } catch (URISyntaxException | IOException e) {
	        return null;
	    }
    }
  
  
  /**
   * Thrown when the embedded certificate has expired; carries its expiry date.
   */
  private static class ExpiredCertificateException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private Date expiryDate;

    public ExpiredCertificateException(Date d) {
        this.expiryDate = d;
    }
    
    public long getDaysExpired() {
    	LocalDate expiryDate = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return ChronoUnit.DAYS.between(expiryDate, LocalDate.now());
    }
  }
  
  

}
