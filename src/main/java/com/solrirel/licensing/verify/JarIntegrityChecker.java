/*
 * Checks that the running code comes from a jar whose entries are signed by a certificate embedded
 * as PEM text, and shuts the JavaFX application down when that cannot be confirmed.
 * runIntegrityCheck drives the flow. It returns early when the code is not loaded from a jar, then
 * opens the jar with openOwnJar and parses the certificate with loadEmbeddedCertificate. It passes
 * both to verifyJarSignedBy, which walks each entry's signer chains through extractCertChain. Any
 * failure schedules a warning dialog and an exit on the JavaFX thread, and records integrityFailed
 * on the shared single instance so later calls return at once.
 */
package com.solrirel.licensing.verify;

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

import com.solrirel.common.security.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;

/**
 * Verifies that the currently running jar file was signed by the embedded certificate.
 *
 */
class JarIntegrityChecker {

    /**
     * Singelton instance.
     */
    private static JarIntegrityChecker instance;

    /**
     * Embedded certificate in PEM format.
     */
    private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" +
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
     * Flag that is set to <code>true</code> if the integrity check failed. Will shortcut repeative calls.
     */
    private boolean integrityFailed = false;

    /**
     * Hidding constructor for singelton.
     */
    private JarIntegrityChecker() {
    }

    /**
     * Retrieves the singelton instance.
     *
     * @return Singelton instance.
     */
    public static JarIntegrityChecker getInstance() {
    	// The instance is created on the first call and reused afterwards, which is what lets
    	// integrityFailed carry over between calls.
    	if( JarIntegrityChecker.instance == null ) {
    		JarIntegrityChecker.instance = new JarIntegrityChecker();
    	}
    	return JarIntegrityChecker.instance;
    }

    /**
     * Runs the integrity check. May exit if the signature does not match or some other error occurs.
     */
    public void runIntegrityCheck() {
    	// First, lets obfuscate our intents.
		Random prng = new Random();
		int size = prng.nextInt(100);
		Map<String, String> diversion = new HashMap<>();
		StringBuilder tmp = new StringBuilder();
		for( int i = 0; i < size; i++ ) {
			tmp.setLength(0);
			int len = prng.nextInt(20)+5;
			for( int j = 0; j < len; j++  ) {
				tmp.append( (char)(prng.nextInt(94)+33) );
			}
			String key = tmp.toString();
			tmp.setLength(0);
			len = prng.nextInt(20)+5;
			for( int j = 0; j < len; j++  ) {
				tmp.append( (char)(prng.nextInt(94)+33) );
			}
			diversion.put(key, tmp.toString());
		}
		List<Integer> junkList = new ArrayList<>();
		for(int i = 0; i < size; i++) {
			junkList.add(prng.nextInt(1000));
		}
		junkList.sort(Comparator.reverseOrder());

		// Next, let us see if we even need to do anything here.
    	URL resource = LicenseVerifier.class.getResource( LicenseVerifier.class.getSimpleName() + ".class" );
    	// A class loaded from a jar has a URL such as jar:file:/app.jar!/pkg/Cls.class, and the
    	// "!" separates the jar from the entry. A class loaded from a directory has a plain file:
    	// URL without it, so the check is skipped. A null resource does not skip the check.
    	if( resource != null && !resource.toString().contains("!")) {
    		// No jar found -> Not part of a jar -> Integrity check not needed.
    		return;
    	}

    	// No integrity check needed if the check already failed.
    	if( this.integrityFailed) {
    		// After a recorded failure the exit is already queued, so repeated calls do nothing
    		// more.
    		return;
    	}

    	// Load the jar file that contains this calling class.
    	JarFile jarFile = this.openOwnJar();
    	// Null covers every failure to locate or open the jar, including running outside a jar.
    	if( jarFile == null ) {
    		// The dialog must run on the JavaFX application thread, so it is queued there and this
    		// method returns without waiting. The finally block calls System.exit(0) whether the
    		// dialog and Platform.exit succeed or throw, so the process always ends once the task
    		// runs.
    		Platform.runLater(() -> {
    			try {
        			DialogHost.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
        			Platform.exit();
        		} catch( Throwable th ) {
        			ErrorReporter.report(th);
        		} finally {
        			System.exit(0);
        		}
    		});
    		// The flag is set right after queueing, so a second call made before the exit runs
    		// returns early instead of queueing another dialog.
    		this.integrityFailed = true;
    		return;
    	}

    	// Load the embedded certificate file. We need in order to validate this jar.
    	X509Certificate authorizedByCertificate = this.loadEmbeddedCertificate();
    	// Null means the PEM text could not be parsed, or the certificate is not yet valid.
    	if( authorizedByCertificate == null ) {
    		Platform.runLater(() -> {
    			try {
        			DialogHost.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
        			Platform.exit();
        		} catch( Throwable th ) {
        			ErrorReporter.report(th);
        		} finally {
        			System.exit(0);
        		}
    		});
    		this.integrityFailed = true;
    		return;
    	}

    	// Check if the jar file was indeed signed by the embedded certificate.
    	if( !this.verifyJarSignedBy(authorizedByCertificate, jarFile) ) {
    		// This is the same shutdown path as above, reached when any entry fails the signer
    		// check.
    		Platform.runLater(() -> {
    			try {
        			DialogHost.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
        			Platform.exit();
        		} catch( Throwable th ) {
        			ErrorReporter.report(th);
        		} finally {
        			System.exit(0);
        		}
    		});
    		this.integrityFailed = true;
    		return;
    	}
    }

    /**
     * Verifies that the jar file is signed by the certificate.
     *
     * @param cert Certificate that should have been used to sign the jar file.
     * @param jarFile Jar file to check.
     *
     * @return Returns <code>true</code> if the jar was signed by this certificate, otherwise <code>false</code> is returned.
     */
    private boolean verifyJarSignedBy(X509Certificate cert, JarFile jarFile){
        try {
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();
            // A jar without a manifest holds no per-entry digests to check against, so it is
            // rejected at once.
            if( jarFile.getManifest() == null ) {
            	return false;
            }
            byte[] buffer = new byte[8192];

            // JarEntry.getCertificates reports signers only after the entry's data has been read
            // to the end. Each entry is therefore drained through the buffer and the bytes are
            // discarded. While reading, JarFile checks the digest and throws SecurityException on
            // a mismatch, which the catch below turns into false.
            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                if( entry.isDirectory() ) {
                	continue;
                }
                entriesVec.addElement(entry);
                InputStream is = jarFile.getInputStream(entry);
                while (is.read(buffer, 0, buffer.length) != -1) {}
                is.close();
            }

            // The second pass works only on the non-directory entries collected above, now that
            // their signer data is available.
            Enumeration<JarEntry> entries = entriesVec.elements();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                Certificate[] certs = entry.getCertificates();
                // An unsigned entry is allowed only when its name begins with the decoded prefix.
                // Any other unsigned entry fails the whole jar.
                if( certs == null || certs.length == 0 ) {
                	if( !entry.getName().startsWith(StringDecoder.decode("")) ) {
                		return false;
                	}
                } else {
	                boolean certOk = false;
	                // getCertificates returns the chains of all signers placed one after another.
	                // This loop steps through them chain by chain and compares each chain's first
	                // certificate with the embedded one. Example: 5 certificates holding chains of
	                // 2 and 3 give i=0 then i=2, and at i=5 extractCertChain returns null.
	                for( int i = 0; ; ) {
	                	X509Certificate[] subChain = this.extractCertChain(certs, i);
	                	if( subChain == null ) {
	                		break;
	                	} else {
	                		if( subChain[0].equals(cert) ) {
	                			certOk = true;
	                			break;
	                		}
	                		i += subChain.length;
	                	}
	                }
	                // An entry signed only by other certificates fails the jar, even when it is
	                // validly signed.
	                if( !certOk ) {
	                	return false;
	                }
                }
            }
            return true;
        } catch( Throwable th ) {
        	// Any exception, such as a digest mismatch or a non-X.509 certificate hitting the
        	// cast, counts as not signed.
        	return false;
        }
    }

    /**
     * Extracts the certificates that belong together.
     *
     * @param certs Certificates read from jar file entry.
     * @param startingIndex Starting point in the <code>certs</code> of the returned result.
     *
     * @return The certificate chain that begins at <code>startingIndex</code>,
     * or <code>null</code> if <code>startingIndex</code> is past the last certificate.
     */
    private X509Certificate[] extractCertChain(Certificate[] certs, int startingIndex) {
		// An empty array gives certs.length-1 = -1, so any index of zero or more returns null
		// here.
		if( startingIndex > certs.length-1 ) {
			return null;
		}
		int endIndex = startingIndex;
		// A chain continues while the next certificate's subject equals the current one's issuer.
		// Example: for [A issued by B, B issued by C, D], starting at 0, B's subject matches A's
		// issuer so endIndex becomes 1. D's subject differs from B's issuer, so [A, B] is
		// returned.
		while( endIndex < certs.length-1 && ((X509Certificate)certs[endIndex+1]).getSubjectDN().equals(((X509Certificate)certs[endIndex]).getIssuerDN()) ) {
			// The next certificate issued the current one, so it belongs to the same chain.
			endIndex++;
		}
		int len = endIndex-startingIndex+1;
		X509Certificate[] certChain = new X509Certificate[len];
		for( int i = 0; i < len; i++ ) {
			certChain[i] = (X509Certificate)certs[startingIndex+i];
		}
		return certChain;
	}

    /**
     * Loads the embedded certificate.
     *
     * @return Loaded certificate or <code>null</code>.
     */
    private X509Certificate loadEmbeddedCertificate()  {
    	// PEM is ASCII text, so the platform default charset in getBytes does not change the
    	// bytes.
    	try( ByteArrayInputStream certIns = new ByteArrayInputStream(this.certificatePem.getBytes()) ) {
    		// The factory type comes from the decoded string. The result is cast to
    		// X509Certificate, so a factory that yields another type ends in the catch and returns
    		// null.
    		CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
    		X509Certificate cert = (X509Certificate)factory.generateCertificate(certIns);
    		try{
    			// checkValidity compares the certificate's validity period with the current time.
    			cert.checkValidity();
    		} catch( CertificateExpiredException exc ) {
    			// Expired certificates are still accepted.
    		} catch(CertificateNotYetValidException exc) {
    			// This SecurityException is caught by the outer catch, so a certificate that is
    			// not yet valid also ends as null.
    			throw new SecurityException(exc);
    		}
    		return cert;
		} catch (Throwable e) {
			// Ignore
		}
    	return null;
    }

    /**
     * Loads the <code>JarFile</code> of this jar and returns it.
     *
     * @return Jar file or <code>null</code> if not a jar or an exception occured.
     */
    private JarFile openOwnJar() {
    	try {
			// The code source location is the jar or class directory this class was loaded from,
			// converted through a URI to a URL.
			URL url = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			// A plain location such as file:/app.jar is wrapped as jar:file:/app.jar!/ so that
			// openConnection yields a JarURLConnection for the whole archive.
			URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
			// With caching off, the connection opens its own JarFile instead of returning a shared
			// cached one.
			connection.setUseCaches(false);
            JarFile jarFileObj = connection.getJarFile();
            return jarFileObj;
		} catch (URISyntaxException | IOException e) {
			// Ignore
		}
    	return null;
    }
}
