/*
 * Decides at run time whether this program's jar is signed by the embedded certificate, and
 * whether that certificate is still within its validity period. It then continues, runs a supplied
 * fallback, warns, or shuts the application down. checkLicense drives the check: getJarFile opens
 * the jar, loadCertificate parses the PEM text, and verifySignature reads every entry and matches
 * each signer chain (split by getCertificateChain) against that certificate. The single shared
 * instance keeps attempted and verified, so only the first call scans the jar.
 */
package com.solrirel.licensing8;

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

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.strings.StringDecoder.decode;
import static com.solrirel.errors.ErrorReporter.report;

@RuntimeMarker
class LicenseChecker2 {

    /**
     * Created on the first getInstance call; because every caller shares it, attempted and
     * verified carry over between checks.
     */
    private static LicenseChecker2 instance;
    private final int attemptLimit = 14;
    /**
     * A signed entry passes only if one of its signer chains starts with a certificate equal to
     * this one; its validity period also decides expiry.
     */
    static final String CERTIFICATE_PEM = """
            -----BEGIN CERTIFICATE-----
            MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV
            BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu
            a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx
            MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu
            b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq
            hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb
            xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z
            tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6
            yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj
            N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv
            bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw
            HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD
            ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF
            aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i
            pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4
            vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb
            OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl
            NYJ8EG11aR0u2aAH0H82eyLdfTQ=
            -----END CERTIFICATE-----
            """;


    private LicenseChecker2() {
    }

    public static LicenseChecker2 getInstance() {
        if (instance == null) {
            instance = new LicenseChecker2();
        }
        return instance;
    }

    // attempted: the check has already run once; verified: that run succeeded
    private boolean attempted = false;
    private boolean verified = false;

    /**
     * functionality is the fallback; it runs when the check fails for a reason other than expiry,
     * and on later calls after a first check that did not verify.
     */
    public void checkLicense(Runnable functionality) {

	// throwaway random data; nothing below uses it
	Random random = new Random();
	int maxSize = random.nextInt(attemptLimit);
	Map<String, String> longLasting = new HashMap<>();
	StringBuilder keyBuilder = new StringBuilder();
	for (int i = 0; i < maxSize; i++) {
	    keyBuilder.setLength(0);
	    int keyLength = random.nextInt(20) + 5;
	    for (int j = 0; j < keyLength; j++) {
		char c = (char) (random.nextInt(94) + 33);
		keyBuilder.append(c);
	    }
	    String key = keyBuilder.toString();
	    keyBuilder.setLength(0);
	    int valueLength = random.nextInt(20) + 5;
	    for (int k = 0; k < valueLength; k++) {
		char c = (char) (random.nextInt(94) + 33);
		keyBuilder.append(c);
	    }
	    longLasting.put(key, keyBuilder.toString());
	}

	List<Integer> runningList = new ArrayList<>();
	for (int i = 0; i < maxSize; i++) {
	    runningList.add(random.nextInt(1000));
	}

	runningList.sort(Comparator.reverseOrder());

	// skip the check when the class is not loaded from a jar
	URL clazz = (LicenseChecker2.class).getResource(LicenseChecker2.class.getSimpleName() + ".class");
	// A class read from a jar has a URL of the form jar:...!/..., so a URL without "!" means
	// classes loaded from a directory; the method then returns early and attempted stays false.
	if (clazz != null && !clazz.toString().contains("!")) { // we are outside the Jar!!
	    return;
	}

	// After the first run, later calls never rescan; they run the fallback whenever the first run
	// ended without verified, e.g. after a grace-period warning.
	if (this.attempted) {
	    if (!this.verified) {
		functionality.run();
	    }
	    return;
	}

	JarFile jarFile = getJarFile();
	if (jarFile == null) {
	    try {
		Platform.exit();
	    } catch (Throwable e) {
		report(e);
	    } finally {
		System.exit(0);
	    }
	    this.verified = false;
	    return;
	}
	try {
	    // Failure arrives only as exceptions: LicenseExpiredException from loadCertificate, or
	    // SecurityException from verifySignature for an entry it cannot match.
	    verifySignature(loadCertificate(), jarFile);

	    verified = true;
	} catch (LicenseExpiredException e) {
	    // Grace period: fewer than 14 whole days since expiry, e.g. 3, shows a warning and returns
	    // without exiting; 14 or more shows a warning and then exits.
	    if (e.getDaysSinceExpiry() < 14) {
		com.solrirel.licensing.DialogHost.Dialogs.showWarning(
			UNTRANSLATED(decode("")
				+ 14 + decode("")));
		return;
	    }
	    com.solrirel.licensing.DialogHost.Dialogs.showWarning(UNTRANSLATED(
		    decode("")));
	    try {
		Platform.exit();
	    } catch (Throwable eq) {
		report(eq);
	    } finally {
		System.exit(0);
	    }

	    return;

	} catch (Throwable ignored) {
	    // Reached on IOException, CertificateException or SecurityException; with a fallback the
	    // program goes on, and with null it warns and exits.
	    if (functionality != null) {
		functionality.run();
		return;
	    }
	    com.solrirel.licensing.DialogHost.Dialogs.showWarning(UNTRANSLATED(
		    decode("")));
	    try {
		Platform.exit();
	    } catch (Throwable eq) {
		report(eq);
	    } finally {
		System.exit(0);
	    }
	    return;

	} finally {
	    // Runs on every normal exit from the try, including the grace-period return, so later
	    // calls take the early branch above.
	    this.attempted = true;
	}

    }

    /**
     * Works in two passes. The first reads every non-directory entry to its end, because a JarFile
     * reports an entry's certificates only once its data has been read. The second pass accepts an
     * unsigned entry only under the name prefix and rejects any signed entry with no matching
     * chain.
     */
    private boolean verifySignature(X509Certificate certificateChain, JarFile jarFile) throws IOException {
	Vector<JarEntry> entriesVec = new Vector<JarEntry>();
	Manifest man = jarFile.getManifest();
	// A jar without a manifest carries no signatures, so the method returns false at once without
	// reading any entry.
	if (man == null) {
	    return false;
	}
	byte[] buffer = new byte[8192];
	Enumeration<JarEntry> entries = jarFile.entries();
	while (entries.hasMoreElements()) {
	    JarEntry entry = entries.nextElement();
	    if (entry.isDirectory()) {
		continue;
	    }
	    entriesVec.addElement(entry);
	    InputStream is = jarFile.getInputStream(entry);
	    int n;
	    // reading each entry fully makes the jar verify its signature
	    while ((n = is.read(buffer, 0, buffer.length)) != -1) {

	    }
	    is.close();
	}
	Enumeration<JarEntry> e = entriesVec.elements();
	while (e.hasMoreElements()) {
	    JarEntry entry = e.nextElement();
	    Certificate[] certs = entry.getCertificates();

	    if (certs == null || certs.length == 0) {

		if (!(entry.getName().startsWith(decode("")))) {
		    throw new SecurityException();
		}

	    } else {

		boolean hasValidCertificate = false;
		int i = 0;
		X509Certificate[] certChain;
		// i moves by the length of each chain to the first certificate of the next signer.
		// Example: certs [A, B, C], where B issued A and C is unrelated, gives [A, B], then i = 2
		// gives [C], then i = 3 gives null.
		while ((certChain = getCertificateChain(certs, i)) != null) {
		    if (certChain[0].equals(certificateChain)) {
			hasValidCertificate = true;
			break;
		    }
		    i += certChain.length;
		}
		if (!hasValidCertificate) {
		    throw new SecurityException();
		}
	    }
	}

	return true;
    }

    /**
     * Starting at pos, the chain grows while the next certificate's subject equals the current
     * one's issuer, so each chain lists the leaf first, then its issuers; a pos past the end gives
     * null.
     */
    private X509Certificate[] getCertificateChain(Certificate[] certs, int pos) {
	if (pos > certs.length - 1) {
	    return null;
	}
	int last = pos;
	while (last < certs.length - 1) {
	    X509Certificate cert2 = (X509Certificate) certs[last + 1];
	    X509Certificate cert1 = (X509Certificate) certs[last];
	    if (!cert2.getSubjectDN().equals(cert1.getIssuerDN())) {
		break;
	    }
	    last++;
	}
	int size = last - pos + 1;
	X509Certificate[] certChain = new X509Certificate[size];
	for (int i = 0; i < certChain.length; i++) {
	    certChain[i] = (X509Certificate) certs[i + pos];
	}
	return certChain;
    }

    @AllArgsConstructor
    private static class LicenseExpiredException extends Exception {

        private static final long serialVersionUID = 1L;
      private Date expiryDate;

		/**
		 * Turns the expiry instant into a calendar date in the default time zone and counts whole
		 * days to today; expiry on the 1st and today the 4th gives 3.
		 */
		public long getDaysSinceExpiry() {
	    LocalDate expiryDate = this.expiryDate.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
	    LocalDate todayDate = LocalDate.now();
	    return java.time.temporal.ChronoUnit.DAYS.between(expiryDate, todayDate);
	}
    }


    private X509Certificate loadCertificate() throws LicenseExpiredException, IOException, CertificateException {
        X509Certificate certificate;
        // The PEM text is ASCII, so the platform default charset yields the same bytes.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(decode(""));
            certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                // The expiry date travels with the exception so checkLicense can measure how long
                // ago expiry happened.
                throw new LicenseExpiredException(certificate.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                // A not-yet-valid certificate becomes an unchecked failure, which checkLicense
                // handles like any other failure rather than as expiry.
                throw new SecurityException(e);
            }
        }
        return certificate;
    }

    private JarFile getJarFile() {
        try {
            // This class's code-source location; a plain file URL is then wrapped as jar:<url>!/
            // so that openConnection yields a JarURLConnection.
            URL url = LicenseChecker2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            url = (url.getProtocol().equalsIgnoreCase("jar")) ? url : new URL("jar:" + url.toString() + "!/");
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            // With caching off, getJarFile returns a JarFile that is not shared with other
            // connections.
            conn.setUseCaches(false);
            return conn.getJarFile();
        } catch (URISyntaxException | IOException e) {
            // A null result makes checkLicense exit the application.
            return null;
        }
    }
}
