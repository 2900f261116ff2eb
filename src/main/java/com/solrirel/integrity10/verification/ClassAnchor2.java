/*
 * Checks that the jar this class was loaded from is signed with the certificate embedded below,
 * and decides what happens when it is not. verifyAndRun is the entry point: it opens the jar via
 * openOwnJar, parses the certificate with loadCertificate, then verifyJarSignatures reads every
 * entry and matches each entry's signer chains against it with getCertificateChain. The outcome is
 * kept in the shared singleton's finished and verified flags. The check therefore runs at most
 * once, and later calls only consult verified. An expired certificate gets a grace period before
 * the application is shut down.
 */
package com.solrirel.integrity10.verification;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.license4.strings.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ExceptionLogger;
import com.solrirel.licensing2.Dialogs;

/**
 * Integrität sicherstellen
 */
@RuntimeMarker
class ClassAnchor2 {
	/**
	 * Created on the first getInstance call and reused afterwards, so the finished and verified
	 * flags carry over between verifyAndRun calls.
	 */
	private static ClassAnchor2 instance;
	/**
	 * Number of days after the certificate's expiry during which verifyAndRun only warns instead
	 * of ending the application.
	 */
	private final int graceDays = 14;
	/**
	 * Zertifikat für Signaturprüfung.
	 */
	final static String certificatePem = 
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
	/**
	 * true, wenn bereits zuvor verifyAndRun die Signaturpruefung durchgefuehrt hat
	 */
	private boolean finished = false;
	/**
	 * true, wenn Signatur bereits geprueft und in Ordnung
	 */
	private boolean verified = false;
	
	/**
	 * Private so that getInstance is the only way to obtain the shared object.
	 */
	private ClassAnchor2() {
	}
	
	public static ClassAnchor2 getInstance() {
		if (instance==null) {
			instance = new ClassAnchor2();
		}
		return instance;
	}
	
	/**
	 * Prueft die Signatur der Jar-Datei. Bricht die Pruefung mit einem unerwarteten Fehler ab oder war sie
	 * bei einem frueheren Aufruf nicht erfolgreich, wird runnable ausgefuehrt; sonst wird ggf. die Anwendung beendet.
	 * @param runnable wird ausgefuehrt, wenn die Signatur nicht verifiziert werden konnte
	 */
	public void verifyAndRun(Runnable runnable)
	{
	    // Random data without any effect on the verification
	    Random random = new Random();
	    
	    // Generate some random data structures and operations
	    int complexity = random.nextInt(graceDays);  // Use graceDays as part of complexity
	    Map<String, String> dummyMap = new HashMap<>();
	    StringBuilder dummyBuilder = new StringBuilder();
	    
	    // Generate some dummy data
	    for (int i = 0; i < complexity; i++) {
	        dummyBuilder.setLength(0);
	        int strLen = random.nextInt(20) + 5;
	        for (int j = 0; j < strLen; j++) {
	            dummyBuilder.append((char) (random.nextInt(94) + 33));
	        }
	        String key = dummyBuilder.toString();
	        
	        dummyBuilder.setLength(0);
	        strLen = random.nextInt(20) + 5;
	        for (int j = 0; j < strLen; j++) {
	            dummyBuilder.append((char) (random.nextInt(94) + 33));
	        }
	        String value = dummyBuilder.toString();
	        
	        dummyMap.put(key, value);
	    }
	    
	    // Perform some pointless operations
	    List<Integer> dummyList = new ArrayList<>();
	    for (int i = 0; i < complexity; i++) {
	        dummyList.add(random.nextInt(1000));
	    }
	    dummyList.sort(Comparator.reverseOrder());
	    
	    X509Certificate signingCert = null;
		// A class loaded from a jar has a resource URL with "!" between the jar location and the
		// entry path. A URL without it means the class came from a directory, so the method
		// returns without checking and without running runnable.
		URL resource = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		if(resource!=null && !resource.toString().contains("!")) {
			// Klasse nicht aus einer Jar geladen: Signatur nicht ueberpruefen
			return;
		}
		else {
			// Signaturpruefung nur, wenn nicht schon durchgefuehrt
			if (!finished) {
				// openOwnJar swallows URI and IO errors and returns null, which is handled here by
				// ending the application.
				JarFile pathToJar = this.openOwnJar();
				if (pathToJar==null) {
					// eigene Jar nicht zu oeffnen: Anwendung beenden
					try {
						// System.exit(0) sits in finally so the JVM ends even if Platform.exit
						// throws.
						Platform.exit();
			        } catch (Throwable e) {
			        	ExceptionLogger.log(e);
					} finally {
						System.exit(0);
					}
					verified = false;
			        return;
				}
				try {
					// The certificate is loaded before the jar is scanned, so an expired
					// certificate is reported through ExpiredCertificateException before any entry
					// is read. verifyJarSignatures signals a bad signature by throwing
					// SecurityException, which lands in the Throwable handler below.
					signingCert = this.loadCertificate();
					verifyJarSignatures(signingCert, pathToJar);
					verified = true;
				}
				catch (ExpiredCertificateException ex) {
					// Example: the certificate expired 5 days ago, and 5 < 14, so only a warning
					// is shown and the method returns. The finally block still sets finished while
					// verified stays false, so the next call skips the check and runs its
					// runnable.
					if (ex.daysSinceExpiry()<graceDays) {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + graceDays + StringDecoder.decode("")));
						return;
					}
					else {
						// When 14 or more days have passed since expiry, the user is warned and
						// the application is ended.
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
						try {
							Platform.exit();
				        } catch (Throwable e) {
				        	ExceptionLogger.log(e);
				        	return;
						} finally {
							System.exit(0);
						}
						return;
					}
				}
				catch (Throwable ex2) {
					// Any other failure, including SecurityException from the signature scan, runs
					// the caller's fallback if one was given. Otherwise the user is warned and the
					// application is ended.
					if (runnable!=null) {
						runnable.run();
						return;
					}
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
					try {
						Platform.exit();
			        } catch (Throwable e) {
			        	ExceptionLogger.log(e);
			        	return;
					} finally {
						System.exit(0);
					}
					return;
				}
				finally {
					// Runs on every way out of the try, so a failed check is never repeated on
					// this instance.
					finished = true;
				}
				
			}
		}
		// Reached on the first call after a successful check, and on every later call. Later calls
		// run runnable whenever the first check did not end with verified set.
		if (!verified) {
			runnable.run();
		}
	}
	
	/**
	 * Prueft, dass alle Eintraege der Jar-Datei mit dem angegebenen Zertifikat signiert sind
	 * @return false, wenn die Jar-Datei kein Manifest hat
	 */
	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile)
            throws IOException {

        // Keeps the non-directory entries so their certificates can be inspected after every
        // stream has been read.
        Vector<JarEntry> entriesVec = new Vector<>();

        Manifest man = jarFile.getManifest();
        // A jar without a manifest carries no signature data, so no entry is checked.
        if (man == null)  return false;

        byte[] buffer = new byte[8 * 1024];

        /*
         * Ensure the jar file is fully signed.
         */
        for (Enumeration<JarEntry> entries = jarFile.entries(); entries
                .hasMoreElements();) {
            JarEntry je = entries.nextElement();
            if (je.isDirectory())
                continue;
            entriesVec.addElement(je);
            // JarFile verifies an entry's signature only while its stream is read to the end.
            // getCertificates returns meaningful results only after that, which is why each entry
            // is read fully and the data discarded.
            InputStream is = jarFile.getInputStream(je);
            //noinspection StatementWithEmptyBody
            while (is.read(buffer, 0, buffer.length) != -1) {
            }
            is.close();
        }

        for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
            JarEntry je = e.nextElement();
            Certificate[] cs = je.getCertificates();
            // Unsigned entries are tolerated only when their name starts with the prefix from
            // StringDecoder. Any other unsigned entry fails the whole check.
            if ((cs == null || cs.length == 0)) {
                if (je.getName().startsWith(StringDecoder.decode("")))
                    continue;
                throw new SecurityException();
            }

            boolean signedAsExpected = false;
            int i = 0;
            // Walks the entry's certificates chain by chain, advancing i past each chain, and
            // compares only the leaf chain[0] with the expected certificate. Example: cs = [A, B,
            // C], where B issued A and C is unrelated. The first chain is [A, B] with i becoming
            // 2, the second is [C] with i becoming 3, and then null ends the loop.
            for (X509Certificate[] chain; (chain = getCertificateChain(cs, i)) != null; i+=chain.length) {
                if (chain[0].equals(certificate)) {
                    signedAsExpected = true;
                    break;
                }
            }
            if (!signedAsExpected) {
                throw new SecurityException();
            }

        }

        return true;
    }
	
	/**
	 * Liefert die Zertifikatskette ab startIndex, oder null, wenn startIndex hinter dem Ende liegt
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certs,
                                                         int startIndex) {
            // Returning null once startIndex passes the end stops the caller's loop.
            if (startIndex > certs.length - 1) {
                return null;
            }
            int i;
            // Extends the chain while the next certificate's subject equals the current one's
            // issuer, and stops at the first certificate that did not issue its predecessor.
            for (i = startIndex; i < certs.length - 1; i++) {
                if (!((X509Certificate)certs[i + 1]).getSubjectDN().equals(
                        ((X509Certificate)certs[i]).getIssuerDN())) {
                    break;
                }
            }
            // Example: startIndex 0 with a break at i = 1 gives a chain of 2 certificates.
            int certChainSize = (i-startIndex) + 1;

            X509Certificate[] ret = new X509Certificate[certChainSize];
            for (int j = 0; j < certChainSize; j++ ) {
                ret[j] = (X509Certificate)certs[startIndex + j];
            }
            return ret;
        }
	
	/**
	 * Lädt das Signaturzertifikat
	 */
	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException
	{
		// Parses the embedded PEM text with CertificateFactory. The factory type name comes from
		// StringDecoder.
		try (final var inputstream = new ByteArrayInputStream(certificatePem.getBytes())) {
           	final var cert = ((X509Certificate)CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(inputstream));
           	try {
               	// Checks validity against the current time. Expiry is turned into
               	// ExpiredCertificateException carrying the notAfter date for the grace
               	// computation. Not-yet-valid becomes SecurityException, which verifyAndRun treats
               	// like any other failure.
               	cert.checkValidity();
   			}
   			catch (CertificateExpiredException e) {
   				throw new ExpiredCertificateException(cert.getNotAfter());
   			}
   			catch (CertificateNotYetValidException e) {
   				throw new SecurityException(e);
   			}
           	return cert;
		}
	}
	
	
	/**
	 * Datei der aktuellen Klasse öffnen (d.h. die Jar)
	 * @return null, wenn die Jar-Datei nicht geöffnet werden kann
	 */
	private JarFile openOwnJar() {
		JarFile ownJarFile = null;
		try {
			// Uses the code source location of this class, which for a packaged application is the
			// jar itself.
			final URL url = ClassAnchor2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			// A plain file URL is wrapped as "jar:<url>!/" so openConnection yields a
			// JarURLConnection.
			final URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			final var connection = (JarURLConnection)jarUrl.openConnection();
	        // Turns off caching so the connection does not hand back a cached JarFile instance.
	        connection.setUseCaches(false);
	        ownJarFile = connection.getJarFile();
		}
		catch (URISyntaxException ex) {
			
		}
		catch (IOException ex) {
			
		}
		return ownJarFile;
	}
	
	/**
	 * Lombok generates the constructor taking expiryDate, which loadCertificate fills with the
	 * certificate's notAfter.
	 */
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception
	{
		private final static long serialVersionUID = 1L;
		private Date expiryDate;
		
		public long daysSinceExpiry()
		{
			// Converts the expiry date to a calendar date in the system time zone. Example: expiry
			// on the 1st and today the 10th gives 9 days, still within the 14-day grace.
			final LocalDate expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiryLocalDate, LocalDate.now());
		}
	}
	
}
