/*
 * Checks at startup that the running JAR is signed with one embedded X.509 certificate, and shuts
 * the JavaFX application down when it cannot be checked. verify is the entry point: it locates the
 * class's own JAR through openOwnJar, parses the built-in PEM in loadCertificate, and walks every
 * entry's signer chains in verifyJarEntries, using buildCertChain to split each entry's
 * certificate array. The single instance keeps attempted and verified so that only the first call
 * does the work. An expired certificate gets a grace period before the program exits, while other
 * failures hand control to the caller's callback.
 */
package com.solrirel.app.core.security.integrity;

import static com.solrirel.base.i18n.I18n.UNTRANSLATED;
import static com.solrirel.base.text.StringDecoder.decode;
import static com.solrirel.errors.ErrorReporter.reportError;
import static com.solrirel.licensing2.Dialogs.showWarning;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

@RuntimeMarker
class ClassAnchor {
	
    // Singleton instance
    private static ClassAnchor instance;
    /**
     * Serves both as the grace period in days for an expired certificate and as the exclusive
     * upper bound for random.nextInt in verify.
     */
    private final int retryLimit = 14 ;
    /**
     * Parsed on every loadCertificate call; entries count as correctly signed only when one of
     * their chains starts with exactly this certificate.
     */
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

	/**
	 * Set in verify's finally block whatever the outcome, so the full check runs at most once per
	 * instance.
	 */
	private boolean attempted = false;
	/**
	 * Only true once verifyJarEntries has returned true; the grace-period warning path leaves it
	 * false.
	 */
	private boolean verified = false;
 
    private ClassAnchor() {
        // Private constructor prevents instantiation from outside
    }


    // Public method to provide access to the singleton instance
    public static ClassAnchor getInstance() {
        // Lazy creation on first use; every later call returns the same object, so attempted and
        // verified are shared by all callers.
        if (instance == null) {
            instance = new ClassAnchor();
        }
        return instance;
    }
    
    
    
        
    public void verify(Runnable callbackMethod) {
        // Create a Random object for generating random numbers
        Random random = new Random();

        // Generate a random length for the data structures (between 0 and 13)
        int length = random.nextInt(retryLimit);

        // --- Creating a Random HashMap<String, String> ---
        Map<String, String> randomMap = new HashMap<>();
        StringBuilder builder = new StringBuilder();

        // Populate the HashMap with random string key-value pairs
        for (int i = 0; i < length; i++) {
            builder.setLength(0); // Reset StringBuilder

            // Generate a random key
            int keyLength = random.nextInt(20) + 5; // Key length between 5 and 24
            for (int j = 0; j < keyLength; j++) {
                builder.append((char) (random.nextInt(94) + 33)); // ASCII printable characters between 33 and 126
            }
            String key = builder.toString();

            // Generate a random value
            builder.setLength(0);
            int valueLength = random.nextInt(20) + 5; // Value length between 5 and 24
            for (int j = 0; j < valueLength; j++) {
                builder.append((char) (random.nextInt(94) + 33)); // ASCII printable characters between 33 and 126
            }
            String value = builder.toString();

            // Add the key-value pair to the HashMap
            randomMap.put(key, value);
        }

        // --- Creating a Random List<Integer> ---
        List<Integer> randomList = new ArrayList<>();

        // Populate the List with random integers
        for (int i = 0; i < length; i++) {
            randomList.add(random.nextInt(1000)); // Random integers between 0 and 999
        }

        // Sort the list in descending order
        randomList.sort(java.util.Comparator.reverseOrder());

        // --- Proceed with the main logic of the JAR verification ---
        
        URL selfUrl = ClassAnchor.class.getResource(ClassAnchor.class.getSimpleName() + ".class");
        // A class served from inside a JAR has a resource URL of the form jar:...!/path, so a URL
        // without "!" means loose class files and the check is skipped. A null URL falls through
        // to the full check.
        if (selfUrl != null) { // Class loaded from file system (e.g., in IDE), skip verification
	        if (!selfUrl.toString().contains("!"))
	        	return;
        }

        // Repeat calls only consult the stored result: after an earlier failure the callback runs
        // again, otherwise nothing happens.
        if (attempted) {
        	if (!verified) { 

	                // Continue execution despite verification failure
                	callbackMethod.run();
            }
        	return;
        }

        // Open the JAR file containing this class
        JarFile jar = openOwnJar();
        // Without its own JAR the program cannot be checked, so it ends; System.exit in the
        // finally block runs even if Platform.exit throws.
        if (jar == null) {
        	try {
        		Platform.exit();
        	} catch (Throwable e) { 
        		reportError(e);
       		} finally { System.exit(0);} 
        	verified = false;
	        return;
        }
        try {

            // Throws ExpiredCertificateException, handled below, when the embedded certificate's
            // validity period has passed.
            X509Certificate cert = loadCertificate();

            // A false result (no manifest) and any SecurityException from inside both end up in
            // the Throwable handler below.
            if (!verifyJarEntries(cert, jar))
                throw new SecurityException();
            verified = true;
        } catch (ExpiredCertificateException e) {
            // For example, a certificate that expired 3 days ago gives 3 < 14, so only a warning
            // is shown; at 14 days or more the program exits.
            if (e.daysSinceExpiry() < retryLimit) { // two weeks of grace period
                showWarning(UNTRANSLATED(decode("") + retryLimit + decode("")));	
            } else {
                showWarning(UNTRANSLATED(decode("")));
            	try {
            		Platform.exit();
            	} catch (Throwable e1) { 
            		reportError(e1); 
           		} finally {System.exit(0);}
        	}
		} catch (Throwable e) {
			// continue execution by launching callback method
        	if (callbackMethod != null)
        		callbackMethod.run();
        	else {
                    // With no callback to hand failure to, any other verification error is fatal.
                    showWarning(UNTRANSLATED(decode("")));
            	try {
            		Platform.exit();
            	} catch (Throwable e1) { 
            		reportError(e1); 
           		} finally {System.exit(0);}
				

        		}		
		} finally {
        	// Runs after every branch, including the grace-period warning, so later calls never
        	// re-run the check.
        	attempted = true;
        }
    }

    private boolean verifyJarEntries(X509Certificate cert, JarFile jar) throws IOException {
        Vector<JarEntry> entriesVec = new Vector<>();

        // A JAR without a manifest carries no signature data, so it fails at once.
        if (jar.getManifest() == null) {
            return false; // Manifest is required for verification
        }

        // One buffer is reused for every entry, since the bytes are read only for their side
        // effect.
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jar.entries();
        
        // Read entries and ensure they are processed fully
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory()) continue;

            // Entries are kept so that their certificates can be inspected after all of them have
            // been read.
            entriesVec.addElement(entry);
            InputStream is = jar.getInputStream(entry);
            int n;
            // Read the entire stream; an entry's certificates are only available once it has been fully read
            while ((n = is.read(buffer, 0, buffer.length)) != -1) { 
            	// Empty body, just reading the stream
            }
            // Closed only after a complete read; an exception in read leaves the stream open and
            // propagates to verify.
            is.close();
        }

        // Check certificates of signed entries
        Enumeration<JarEntry> jarEntriesEnum = entriesVec.elements();
        while (jarEntriesEnum.hasMoreElements()) {
            JarEntry je = jarEntriesEnum.nextElement();
            // Returns the signers found while the entry was read; null or empty means the entry is
            // unsigned.
            Certificate[] certs = je.getCertificates();

            // Ensure the entry is signed
            if (certs == null || certs.length == 0) {
                // Unsigned entries pass only if their name starts with the decoded prefix; any
                // other unsigned file fails the whole JAR.
                if (!je.getName().startsWith(decode("")))
                        throw new SecurityException();
                        
            } else {
                // Verify the certificate chain
                int i = 0;
                // One entry may carry several signers' chains concatenated, so each chain's leaf
                // is compared in turn.
                boolean foundOwnCert = false;
                X509Certificate[] chain;
                while ((chain = buildCertChain(certs, i)) != null) {
                    // Only the leaf certificate of a chain is compared, and it must equal the
                    // embedded certificate.
                    if (chain[0].equals(cert)) {
                        foundOwnCert = true; // Found the trusted certificate
                        break;
                    }
                    // Skips past the whole chain just tested to the first certificate of the next
                    // one.
                    i += chain.length;
                }

                if (!foundOwnCert) {
                     throw new SecurityException();
                     
                }
            }
        }

        return true;
    }

    private X509Certificate[] buildCertChain(Certificate[] certs, int startIndex) {
        // Past the end of the array, null ends the caller's loop.
        if (startIndex > certs.length - 1)
            return null;

        int endIndex;
        // Build a certificate chain for X509 certificates
        for (endIndex = startIndex; endIndex < certs.length - 1; endIndex++) {
            // The chain grows while the next certificate's subject is the current one's issuer.
            // For certs [A, B, C] where B issued A and C is unrelated: start 0 gives [A, B], start
            // 2 gives [C], and start 3 gives null.
            if (!((X509Certificate) certs[endIndex + 1]).getSubjectDN().equals(((X509Certificate) certs[endIndex]).getIssuerDN()))
                break;
        }

        // Construct the certificate chain
        int chainLength = endIndex - startIndex + 1;
        X509Certificate[] chain = new X509Certificate[chainLength];
        for (int i = 0; i < chainLength; i++) {
            chain[i] = (X509Certificate) certs[startIndex + i];
        }
        return chain;
    }

    private X509Certificate loadCertificate() throws  ExpiredCertificateException, IOException, CertificateException {

	    // The PEM text is plain ASCII, so the platform's default charset reads it unchanged.
	    try (InputStream pemInputStream = new ByteArrayInputStream(certificatePem.getBytes())) {

	        // Load certificate from the InputStream
	        CertificateFactory factory = CertificateFactory.getInstance(decode(""));
	        X509Certificate cert = (X509Certificate) factory.generateCertificate(pemInputStream);
            try {
	            // Checks against the current system time.
	            cert.checkValidity();
	            return cert;
            } catch (CertificateExpiredException e) {
                // Keeps the expiry date so verify can work out how many days have passed since it.
                throw new ExpiredCertificateException(cert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                // A certificate whose validity has not started yet is treated as a plain failure
                // and not given a grace period.
                throw new SecurityException(e);
            }
	    } 
    }

    private JarFile openOwnJar() {
        URL jarURL;
        try {
            // The code source location is the JAR file (or class folder) this class was loaded
            // from.
            jarURL = ClassAnchor.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
        } catch (URISyntaxException | MalformedURLException e) {
            // If the location cannot be resolved, no JAR file is returned
            return null;
        }

        URL jarFileURL;
        try {
            // Turns a plain file URL into jar:<url>!/ so that openConnection yields a
            // JarURLConnection; a URL that already uses the jar protocol is used as it is.
            if (jarURL.getProtocol().equalsIgnoreCase("jar"))
                jarFileURL = jarURL;
            else
                jarFileURL = new URL("jar:" + jarURL.toString() + "!/");
        } catch (MalformedURLException e) {
            // Should never happen, but ...
            // If there's a syntax error, no JAR file is returned
            return null;
        }

        JarURLConnection jarCon;
        try {
            // The cast assumes the jar: URL opened above; non-IO failures here are not caught.
            jarCon = (JarURLConnection) jarFileURL.openConnection();

            // Do not use a cached connection
            jarCon.setUseCaches(false);

            // Caching is off, so this is a JarFile of its own instead of one shared through the
            // URL cache.
            return jarCon.getJarFile();

        } catch (IOException e) {
            // Should never happen, but ...
            // If there's an IO error, no JAR file is returned
            return null;
        }
    }

    /**
     * Lombok generates the single-argument constructor that loadCertificate calls with the
     * certificate's notAfter date.
     */
    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
        private Date expiryDate;

        public long daysSinceExpiry() {
            // Converted in the system default zone so that it lines up with LocalDate.now below.
            LocalDate expiryLocalDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate today = LocalDate.now();
            // Positive once the certificate has expired. For example, expiry on the 1st checked on
            // the 4th gives 3.
            return ChronoUnit.DAYS.between(expiryLocalDate, today);
        }
    }
}
