/*
 * Checks at run time that the jar holding this class is signed with the certificate embedded here
 * as PEM text, and shuts the application down when it is not. verify is the entry point: it opens
 * the running jar with getRunningJarFile, parses the embedded certificate with
 * loadEmbeddedCertificate, then has verifyJarSignatures read every entry and match its signers,
 * using getCertificateChain to split each entry's certificates into chains. The single shared
 * instance keeps verificationDone and verified, so only the first call reads the jar and later
 * calls only replay the failure handler. An expired embedded certificate becomes
 * LicenseExpiredException, which allows a grace period counted in days.
 */
package com.solrirel.security.util;

import static com.solrirel.common.util.I18n.UNTRANSLATED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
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

import com.solrirel.common.security.Hardened;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.error.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@Hardened
class ClassAnchor2 {

    /**
     * Created on the first getInstance call; the two verification flags live on this object, so
     * they persist only as long as the same instance is used.
     */
    private static ClassAnchor2 instance;
    private final int entryCount = 14;
    // Public certificate that every signed entry of the running jar must be signed with.
    static final String CERTIFICATE_PEM =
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
     * Set in the finally block of verify, so it becomes true after any attempt that reaches the
     * check, including failed ones and the grace-period return.
     */
    private boolean verificationDone = false;
	private boolean verified = false;

    /**
     * Private so that getInstance is the only way to obtain an object and all callers share the
     * same flags.
     */
    private ClassAnchor2() {
    }

    public static ClassAnchor2 getInstance() {
        if (instance == null) {
            instance = new ClassAnchor2();
        }
        return instance;
    }

    /**
     * The handler, when given, replaces the warning dialog and exit for every failure except an
     * expired certificate; on repeated calls it is run again whenever the first check did not set
     * verified.
     */
    public void verify(final Runnable failedVerificationHandler) {
        final Random random = new Random();

        // Generate random number of entries
        int numberOfEntries = random.nextInt(entryCount);

        // Create a random map of strings
        Map<String, String> randomMap = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < numberOfEntries; i++) {
            stringBuilder.setLength(0);
            int keyLength = random.nextInt(20) + 5; // Keys will be 5-24 characters long
            for (int j = 0; j < keyLength; j++) {
                char randomChar = (char) (random.nextInt(94) + 33); // Random character from printable ASCII (33-126)
                stringBuilder.append(randomChar);
            }
            String randomKey = stringBuilder.toString();

            stringBuilder.setLength(0);
            int valueLength = random.nextInt(20) + 5; // Values will be 5-24 characters long
            for (int j = 0; j < valueLength; j++) {
                char randomChar = (char) (random.nextInt(94) + 33);
                stringBuilder.append(randomChar);
            }
            String randomValue = stringBuilder.toString();

            randomMap.put(randomKey, randomValue);
        }

        // Create a random list of integers
        List<Integer> randomList = new ArrayList<>();

        for (int i = 0; i < numberOfEntries; i++) {
            int randomInteger = random.nextInt(1000); // Random integer between 0 and 999
            randomList.add(randomInteger);
        }

        // Sort the list in descending order
        randomList.sort(Comparator.reverseOrder());

        // A class loaded from a jar has a URL such as jar:file:/app.jar!/pkg/Name.class, where the
        // "!" separates archive and entry; a class loaded from a directory has none, so the check
        // is skipped. A null URL does not skip it.
        URL resURL = ClassAnchor2.class.getResource(
            ClassAnchor2.class.getSimpleName() + ".class");
        if(resURL != null && !resURL.toString().contains("!")) {

            return;
        }
        // Repeated calls never reread the jar; a previous failure or grace-period return left
        // verified false, so the handler runs again.
        if (verificationDone) {
			// Run failsave again in case the verification was not verified at that time
			if (!verified) {
				failedVerificationHandler.run();
			}
			return;
		}

        // When the jar cannot be opened the application is ended: Platform.exit stops JavaFX, any
        // error from it is reported, and System.exit in finally runs in every case.
        JarFile jarFile = getRunningJarFile();
        if (jarFile == null) {
            try {
				Platform.exit();
			} catch (Throwable e) {
				ErrorReporter.reportError(e);
			} finally {
				System.exit(0);
			}
            verified = false;
            return;
        }

        try {
            X509Certificate cert = loadEmbeddedCertificate();
            // A false result is turned into an exception so that it takes the same failure path as
            // a rejected entry.
            if (!verifyJarSignatures(cert, jarFile))
                throw new SecurityException();

            verified = true;

        } catch (LicenseExpiredException e) {
        	// Allow until 14 days gone. Reminder in the meantime
        	if(e.getDaysExpired() < 14) {
        		Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("") + "14" + StringDecoder.decode("")));
        		return;
        	}
            Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
            try {
				Platform.exit();
			} catch (Throwable e1) {
				ErrorReporter.reportError(e1);
			} finally {
				System.exit(0);
			}
        } catch (Throwable e) {
        	// Reached by SecurityException from rejected entries or a not-yet-valid certificate,
        	// by I/O errors while reading the jar and by certificate parsing errors.
        	if(failedVerificationHandler != null) {
        		failedVerificationHandler.run();
        		return;
        	}
            Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode(
                "")));
            try {
				Platform.exit();
			} catch (Throwable e1) {
				ErrorReporter.reportError(e1);
			} finally {
				System.exit(0);
			}
        } finally {
			verificationDone = true;
        }

    }

    /**
     * Reads every entry of the jar and checks that each signed entry is signed
     * with the embedded certificate.
     */
    private boolean verifyJarSignatures(X509Certificate embeddedCertificate, JarFile jarFile)
        throws IOException {
        // Entries are kept for a second pass because an entry's certificates are only available
        // after its data has been read to the end.
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();

        // A jar without a manifest carries no signature information, so it is rejected at once.
        if (jarFile.getManifest() == null) {
            // This is NOT a signed jar.
            return false;
        }

        // The bytes read are discarded; only reading through each entry matters, because that is
        // what triggers the digest check.
        byte[] buffer = new byte[8192];

        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry jarEntry = entries.nextElement();
            // Skip directories. We just want files
            if (jarEntry.isDirectory())
                continue;

            entriesVec.addElement(jarEntry);
            InputStream is = jarFile.getInputStream(jarEntry);
            // Read in each jar entry. A security exception will
            // be thrown if a signature/digest check fails.
            while (is.read(buffer, 0, buffer.length) != -1) {}
            is.close();
        }

        // Second pass over the file entries, now that all of them have been fully read and their
        // signers are known.
        Enumeration<JarEntry> e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry jarEntry = e.nextElement();
            Certificate[] certs = jarEntry.getCertificates();

            if (certs == null || certs.length == 0) {
                // unsigned entries are only allowed below a fixed prefix
                if (!jarEntry.getName().startsWith(StringDecoder.decode("")))
                    throw new SecurityException();
            } else {
                boolean fOK = false;
                // Each step takes the chain that starts at i and moves i past it; the loop ends
                // when i passes the last certificate and getCertificateChain returns null.
                // Example: [A, B, C] where B issued A and C is unrelated gives [A, B] with i
                // becoming 2, then [C] with i becoming 3, then null.
                for (int i = 0; getCertificateChain(certs, i) != null; i += getCertificateChain(certs, i).length) {
                    X509Certificate[] chain = getCertificateChain(certs, i);
                    // Only the first certificate of each chain, the one that signed the entry, is
                    // compared; one matching signer is enough for the entry to be accepted.
                    if (chain[0].equals(embeddedCertificate)) {
                        fOK = true;
                        break;
                    }
                }
                if (!fOK)
                    throw new SecurityException();
            }
        }

        return true;
    }

    /**
     * Returns the run of consecutive certificates starting at startIndex in which each next
     * certificate's subject equals the current one's issuer, or null once startIndex is past the
     * end.
     */
    private X509Certificate[] getCertificateChain(Certificate[] in, int startIndex) {
        if (startIndex > in.length - 1)
            return null;

        int endIndex = startIndex;

        while (endIndex < in.length - 1) { // loop until last element or break
            if (((X509Certificate) in[endIndex + 1]).getSubjectDN()
                .equals(((X509Certificate) in[endIndex]).getIssuerDN()))
                endIndex++;
            else
                break;
        }

        // Example: startIndex 2 and endIndex 4 give a chain of 3 certificates copied from
        // positions 2 to 4.
        int returnArrayLength = (endIndex - startIndex) + 1;
        X509Certificate[] ret = new X509Certificate[returnArrayLength];

        for (int i = 0; i < returnArrayLength; i++)
            ret[i] = (X509Certificate) in[startIndex + i];

        return ret;
    }

    private X509Certificate loadEmbeddedCertificate()
        throws LicenseExpiredException, IOException, CertificateException {
        // The PEM text is plain ASCII, so the default charset used by getBytes yields the same
        // bytes under any common encoding.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes());) {

            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
            try {
                // Compares the current time with the certificate's validity period.
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                // Carries the certificate's end date so that verify can work out how many days
                // have passed since expiry.
                throw new LicenseExpiredException(cert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                // Wrapped as a SecurityException, so verify treats it as an ordinary verification
                // failure with no grace period.
                throw new SecurityException(e);
            }
            return cert;
        }
    }

    /**
     * Returns the jar this class was loaded from, or null when its location cannot be resolved or
     * opened as a jar.
     */
    private JarFile getRunningJarFile() {
        URI uri;
        try {
            uri = ClassAnchor2.class.getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .toURI();
            URL url = uri.toURL();
            URLConnection urlConnection;
            // A location that is already a jar URL is opened as it is; a plain location such as
            // file:/app.jar is wrapped as jar:file:/app.jar!/ so that openConnection returns a
            // JarURLConnection.
            if (url.getProtocol()
                .equalsIgnoreCase("jar"))
                urlConnection = url.openConnection();
            else
                urlConnection = (new URL("jar:" + url.toString() + "!/")).openConnection();
            JarURLConnection jarConnection = (JarURLConnection) urlConnection;
            // Without the cache, getJarFile opens its own JarFile instead of sharing one held by
            // the URL cache.
            jarConnection.setUseCaches(false);
            return jarConnection.getJarFile();
        } catch (URISyntaxException | IOException e) {
        }
        return null;
    }

    /**
     * Lombok generates a constructor that takes notAfter, which loadEmbeddedCertificate uses.
     */
    @lombok.AllArgsConstructor
    private static class LicenseExpiredException extends Exception {
		private static final long serialVersionUID = 1L;
        private Date notAfter;
        
        /**
         * Counts whole days from the expiry date in the system time zone to today; for example, an
         * expiry date ten local days ago gives 10, and a date in the future gives a negative
         * value.
         */
        public long getDaysExpired() {
         // Convert Date to LocalDate
            LocalDate expirationDate = notAfter.toInstant()
                                               .atZone(ZoneId.systemDefault())
                                               .toLocalDate();

            // Calculate the difference in days between today and the expiration date
            return ChronoUnit.DAYS.between(expirationDate, LocalDate.now());
        }
    }
}
