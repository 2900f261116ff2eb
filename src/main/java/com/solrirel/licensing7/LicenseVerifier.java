/*
 * Checks at run time that the application's own jar is signed with a certificate embedded in the
 * class, and either ends the application or runs a caller-supplied fallback when the check fails.
 * verify is the entry point: it skips the check when the class was not loaded from an archive,
 * otherwise opens the jar through openSelfJar, parses the embedded PEM in loadLicenseCertificate
 * and walks every entry in verifyJarSignatures, which splits each entry's certificates into chains
 * with getCertificateChain. The singleton keeps in verified and passed whether the check has run
 * and whether it succeeded, so later calls only replay the fallback.
 */
package com.solrirel.licensing7;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;
import static com.solrirel.common.crypto.StringDecoder.decode;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

@RuntimeMarker
public class LicenseVerifier {
    
    /**
     * Created on the first getInstance call and reused afterwards, so verified and passed persist
     * for the life of the application.
     */
    private static LicenseVerifier instance;
    
    /**
     * Days after the certificate's notAfter date during which expiry only produces a warning; at
     * 14 or more the application exits. Example: expired 13 days ago gives 13 < 14, so only a
     * warning.
     */
    private final int gracePeriodDays = 14;
    
    
    /**
     * Private so instances come only from getInstance.
     */
    private LicenseVerifier() {
        
    }
    
    public static LicenseVerifier getInstance() {
        if (instance == null) {
            instance = new LicenseVerifier();
        }
        return instance;
    }
    
    
    
    /**
     * Set in the finally block once the signature step has run, whatever its outcome, so the jar
     * is examined at most once.
     */
    private boolean verified = false;
    /**
     * True only when signature verification finished without an exception; an expired certificate
     * inside the grace period leaves it false.
     */
    private boolean passed = false;
    
    /**
     * On the first call runs the full check; on later calls only invokes destination again if that
     * check did not pass. On the first call a null destination means a failed check warns the user
     * and exits instead.
     */
    public void verify(Runnable destination) {
    	Random r = new Random();
    	int randomRunnableCount = r.nextInt(14);
    	Map<String, String> randomMap = new HashMap<>();
    	StringBuilder randomStringSb = new StringBuilder();
    	for(int i = 0; i<randomRunnableCount; i++) {
    		randomStringSb.setLength(0);
    		int keyLength = r.nextInt(20) + 5;
    		for(int j= 0; j<keyLength; j++) {
    			int keyChar = r.nextInt(94) + 33;
    			randomStringSb.append((char) keyChar);
    		}
    		String key = randomStringSb.toString();
    		
    		randomStringSb.setLength(0);
    		int valueLength = r.nextInt(20) + 5;
    		for(int j= 0; j<valueLength; j++) {
    			int keyChar = r.nextInt(94) + 33;
    			randomStringSb.append((char) keyChar);
    		}
    		String value = randomStringSb.toString();
    		
    		randomMap.put(key, value);
    	}
    	List<Integer> randomValues = new ArrayList<>();
    	for(int i = 0; i< randomRunnableCount; i++) {
    		int randomBounds = r.nextInt(1000);
    		randomValues.add(randomBounds);
    	}
    	randomValues.sort(Comparator.reverseOrder());
    	
    	// A URL for a class inside an archive contains '!' between the archive and the entry path,
    	// so its absence means the class came from a directory and the check is skipped, leaving
    	// verified false.
    	URL classResourcePath = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName()+".class");
    	if (classResourcePath != null && (!classResourcePath.toString().contains("!"))) {
    	    return;
        }
        
        if(!verified ) {
            
            // A jar that cannot be opened ends the application; Platform.exit is tried first and
            // System.exit(0) sits in finally so it runs even if Platform.exit throws.
            JarFile jar = openSelfJar();
            if (jar == null) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
                
                passed = false;
                return;
            }
            
            try  {
                // The certificate is loaded before any entry is read, so an expired certificate
                // raises ExpiredLicenseException before the jar is scanned.
                verifyJarSignatures(loadLicenseCertificate(), jar);
                passed = true;
            } catch (ExpiredLicenseException ele) {
                // getDaysExpired counts calendar days since notAfter in the system time zone.
                if (ele.getDaysExpired() < gracePeriodDays) {
                  Dialogs.showWarning(UNTRANSLATED(decode("") 
                          + gracePeriodDays 
                          + decode("")
                          ));
                    
                } else {
                    // Past the grace period: warn, then end the application the same way as when
                    // the jar cannot be opened.
                    Dialogs.showWarning(UNTRANSLATED(decode("")));
                    try {
                        Platform.exit();
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    } finally {
                        System.exit(0);
                    }
                }
            } catch (Throwable th) {
            	// Any other failure, such as a SecurityException from an unsigned or
            	// foreign-signed entry or a certificate not yet valid, hands control to
            	// destination when one is given; otherwise the user is warned and the application
            	// exits.
            	if (destination != null) {
            		destination.run();
            		return;
            	} else {
            		Dialogs.showWarning(UNTRANSLATED(decode("")));
            		try {
            			Platform.exit();
            		} catch (Throwable e) {
            			ErrorReporter.report(e);
            		} finally {
            			System.exit(0);
            		}
            		
            		return;
            	}
            }finally {
                // Also runs on the early return after destination, so the check is not repeated.
                verified = true;
            }
            
        } else {
            // Later calls replay the fallback when the first check did not pass.
            if (!passed) {
                destination.run();
            }
        }
    }
    
    /**
     * Requires every non-directory entry to have a certificate chain whose first certificate
     * equals licenseCertificate; entries whose names start with the decoded prefix may be
     * unsigned, and any other entry throws SecurityException. Returns false without checking
     * entries when the jar has no manifest.
     */
    private boolean verifyJarSignatures(X509Certificate licenseCertificate, JarFile jar) throws IOException {
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        Manifest man = jar.getManifest();
        if (man == null) {
            return false;
        }

        // 8 KiB buffer reused for reading every entry.
        byte[] buffer = new byte[8192];
        int len;
        // Ensure all the entries' signatures verify correctly
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry je = (JarEntry) entries.nextElement();

            // Skip directories.
            if (je.isDirectory()){
                continue;
            };
            entriesVec.addElement(je);
            
            // Each entry is read to the end and discarded because JarFile verifies an entry's
            // digest, and getCertificates returns its certificates, only after its data has been
            // fully read; altered content makes this read throw SecurityException.
            InputStream is = jar.getInputStream(je);            
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            }
            is.close();
            
        }
        
        Enumeration <JarEntry> e = entriesVec.elements();

        while (e.hasMoreElements()) {
            JarEntry je = (JarEntry) e.nextElement();
            // the certificates can be null for unsigned entries
            Certificate[] certificates = je.getCertificates();
        
            
            // Unsigned entries are allowed only under the decoded name prefix; any other unsigned
            // entry fails the whole check.
            if (certificates == null || certificates.length == 0) {                
                if (!je.getName().startsWith(decode(""))){
                    throw new SecurityException();
                }
                continue;
            };

            // certificates holds several chains back to back; i is the start of the next chain and
            // advances by each chain's length. Example: five certificates forming chains of 3 and
            // 2 are examined at i=0, then i=3, and at i=5 getCertificateChain returns null.
            int i = 0;
            boolean signedOk = false;
            
            while (certificates != null) {                
                X509Certificate[] certChain = getCertificateChain(certificates, i );
               
                if (certChain == null) {
                    break;
                };
                
                // Only the signer certificate at the head of each chain is compared with the
                // embedded one; X509Certificate.equals compares the encoded forms.
                if(certChain[0].equals(licenseCertificate)){
                    signedOk = true;
                    break;
                }


                i += certChain.length;
            }
            // No chain was signed by the embedded certificate, so the entry is rejected.
            if (!signedOk) {
                throw new SecurityException();
            }
        }
        
        return true;
    }
    
    
    /**
     * Extracts the chain beginning at startIdx, extending it while each next certificate's subject
     * equals the previous one's issuer. Example: four certificates where carr[1] issued carr[0]
     * but carr[2] did not issue carr[1]; from 0 the loop sets endIdx to 1, breaks at i=1, and a
     * chain of 2 is returned.
     */
    private X509Certificate[] getCertificateChain(Certificate[] carr, int startIdx) {
        // Past the end, including for an empty array: null tells the caller there are no more
        // chains.
        if (startIdx > carr.length - 1) {
            return null;         
        }

        int endIdx = startIdx;        
        for (int i = startIdx; 
                i < carr.length - 1; i++) { 
                X509Certificate currCert = (X509Certificate) carr[i + 1];
                X509Certificate prevCert = (X509Certificate) carr[i];
                if (!currCert.getSubjectDN().equals(prevCert.getIssuerDN())){
                    endIdx = i;
                    break;
                }
                endIdx = i + 1;
        }
        
        
        

        // endIdx is inclusive, so a lone certificate gives a chain of length 1.
        int certChainLength = (endIdx - startIdx) + 1;
        X509Certificate[] certChain = new X509Certificate[certChainLength];
        for (int i = 0; i < certChainLength; i++) {
            certChain[i] = (X509Certificate) carr[startIdx + i];
        }
        
        return certChain;
    }
    
    /**
     * Parses the embedded PEM and checks its validity period against the current time. Expiry
     * becomes ExpiredLicenseException carrying notAfter so verify can apply the grace period; a
     * certificate not yet valid becomes SecurityException, which verify handles like a bad
     * signature.
     */
    private X509Certificate loadLicenseCertificate() throws ExpiredLicenseException, IOException, CertificateException{
        String licenseData = certificatePem;    
        try (ByteArrayInputStream licenseInputStream = new ByteArrayInputStream(licenseData.getBytes())) {
            CertificateFactory x509CertFactory = CertificateFactory.getInstance(decode(""));
            X509Certificate licenseCert = (X509Certificate) x509CertFactory.generateCertificate(licenseInputStream);
            try {
                licenseCert.checkValidity();
                return licenseCert;
            } catch (CertificateExpiredException cee) {
                throw new ExpiredLicenseException(licenseCert.getNotAfter());
            } catch (CertificateNotYetValidException cnyve) {
                throw new SecurityException(cnyve);
            }
        }        
    }
   
    /**
     * Lombok generates the constructor that takes expirationDate.
     */
    @AllArgsConstructor
    private static class ExpiredLicenseException extends Exception {
        private static final long serialVersionUID = 1L;
        private Date expirationDate;
        
        /**
         * Whole days from the expiry date to today, both as local dates in the system time zone,
         * positive once expired. Example: notAfter on the 1st and today the 15th gives 14, no
         * longer inside the grace period.
         */
        public long getDaysExpired() {
            LocalDate expDate = expirationDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return ChronoUnit.DAYS.between(expDate, LocalDate.now());
        }
        
    }
    
    /**
     * PEM certificate that each signed jar entry must have as its signer; its validity period
     * decides expiry.
     */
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


    /**
     * This method attempts to open the jar file from which current class was loaded.
     * @return {@link JarFile} if the jar could be opened, <code>null</code> if an exception occurred, e.g. the class was not loaded from a jar.
     */
    private JarFile openSelfJar() {
        try {
            // Location of the code source this class was loaded from, either a jar or a directory.
            URL jarUrl = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();            
            // A plain file URL is wrapped as jar:<url>!/ so openConnection yields a
            // JarURLConnection; if the location is a directory, opening it as a jar fails and null
            // is returned.
            if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) {
                jarUrl = new URL("jar:" + jarUrl.toString() + "!/");
            }
            
            JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
            // Caching is off so a fresh JarFile is opened rather than a shared cached one.
            conn.setUseCaches(false);
            
            return conn.getJarFile();
            
        } catch (URISyntaxException|IOException e) {
            //See JavaDoc for description
            return null;
        }
    }

}
