package com.solrirel.api.matrix;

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
import java.util.jar.Manifest;

import javafx.application.Platform;

class JarIntegrityChecker {

	private static JarIntegrityChecker instance;

	private final String certificatePem =
	""+
    "-----BEGIN CERTIFICATE-----"+"\n"+
	"MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV"+"\n"+
	"BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu"+"\n"+
	"a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx"+"\n"+
	"MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu"+"\n"+
	"b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq"+"\n"+
	"hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb"+"\n"+
	"xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z"+"\n"+
	"tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6"+"\n"+
	"yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj"+"\n"+
	"N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv"+"\n"+
	"bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw"+"\n"+
	"HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD"+"\n"+
	"ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF"+"\n"+
	"aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i"+"\n"+
	"pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4"+"\n"+
	"vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb"+"\n"+
	"OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl"+"\n"+
	"NYJ8EG11aR0u2aAH0H82eyLdfTQ="+"\n"+
	"-----END CERTIFICATE-----"+"\n";

	private boolean violationReported = false;

	private JarIntegrityChecker() {
	}

	public static JarIntegrityChecker getInstance() {
		if (instance == null) {
			instance = new JarIntegrityChecker();
		}
		return instance;
	}

	public void verifyIntegrity() {
		
		// busy work; the results are never used
		Random random = new Random();
		int  hashmapctr = random.nextInt(100);
		Map<String, String> a = new HashMap<>();
		StringBuilder b = new StringBuilder();
		
		for (int i = 0; i < hashmapctr; i++) {
		    b.setLength(0);
		    int klen = random.nextInt(20) + 5;
		    for (int j = 0; j < klen; j++) {
		        char ch = (char) (random.nextInt(94) + 33); // caractere ASCII “normal”
		        b.append(ch);
		    }
		    String k = b.toString();

		    b.setLength(0);
		    int vlen = random.nextInt(20) + 5;
		    for (int j = 0; j < vlen; j++) {
		        char ch = (char) (random.nextInt(94) + 33);
		        b.append(ch);
		    }
		    String v = b.toString();
		    a.put(k, v);
		}
		
		List<Integer> l = new ArrayList<>();
	    for (int j = 0; j < hashmapctr; j++) {
	        l.add(random.nextInt(1000));
	    }
	    l.sort(Comparator.reverseOrder());
		
	    
	    // skip the check when not running from a jar
		URL url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		if(url != null && !url.toString().contains("!")) {
			return;
		}					
		
		if (violationReported) {
			return;
		}

		JarFile runningJar = openRunningJar();
		if (runningJar == null) {

			// the running jar could not be opened, stop the program
			Platform.runLater(() -> {
				try {
					com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.licensing9.crypto.StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e1) {
					com.solrirel.license5.ErrorReporter.report(e1);
				}finally {
					System.exit(0);
				}
			});

			violationReported = true;
			return;
		}

		X509Certificate certificate = loadCertificate();
		if (certificate == null) {

			// Invalid public certificate(s) found, stop the program
			Platform.runLater(() -> {
				try {
					com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.licensing9.crypto.StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					com.solrirel.license5.ErrorReporter.report(e);
				}finally {
					System.exit(0);
				}
			});

			violationReported = true;
			return;
		}

		if (!verifyJarSignatures(certificate, runningJar)) {

			// invalid signature(s) found, stop the program
			Platform.runLater(() -> {
				try {
					com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.licensing9.crypto.StringDecoder.decode("")));
					Platform.exit();
				} catch (Throwable e) {
					com.solrirel.license5.ErrorReporter.report(e);
				}finally {
					System.exit(0);
				}
			});

			violationReported = true;
			return;
		}
	}

	private boolean verifyJarSignatures(X509Certificate cert, JarFile runningJar) {

		try {
		    Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		    // Ensure there is a manifest file
		    Manifest man = runningJar.getManifest();
		    if (man == null) {
		        // There is no Manifest. This is could be a plain jar
		        return false;
		    }

		    // Iterate over all entries
		    byte[] buffer = new byte[8192];
		    Enumeration<JarEntry> entries = runningJar.entries();
		    while (entries.hasMoreElements()) {
		        JarEntry je = entries.nextElement();

		        // Skip directories
		        if (je.isDirectory()) continue;
		        entriesVec.addElement(je);
		        
		        InputStream is = runningJar.getInputStream(je);

		        // Read in data.
		        while (is.read(buffer, 0, buffer.length) != -1) {}

		        // Close the input stream
		        is.close();
		    }

		    // Ensure all the entries certificates match the given cert
		    Enumeration<JarEntry> e = entriesVec.elements();
		    int i; // Needed for interation when looking for a cert that matches
		    while (e.hasMoreElements()) {
		        JarEntry je = e.nextElement();
		        // Every file must be signed except files under the exempt prefix
		        Certificate[] certs = je.getCertificates();
		        if ((certs == null) || (certs.length == 0)) {
		            if (!je.getName().startsWith(com.solrirel.licensing9.crypto.StringDecoder.decode(""))) {
		                // Unsigned files found, this jar has been tampered with
		                return false;
		            }
		            // Unsigned but exempt, nothing more to check
		            continue;
		        }
		        // Walk the certificate chains; the first certificate of a chain is the signer
		        // and must be the given certificate
		        boolean signedByCert = false;
		        for (i = 0; i < certs.length;) {
		            X509Certificate[] chain = getCertificateChain(certs, i);
		            if (chain == null) break;
		            if(chain[0].equals(cert)) {
		            	signedByCert = true;
		            	break;
		            }
		            i += chain.length;
		        }
		        if (!signedByCert) {
		            return false;
		        }
		    }
		    return true;

        }catch(Throwable t1) {}
		return false;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int index) {
		if (index > certs.length - 1) return null;
		int i;
		for (i = index; i < certs.length - 1; i++) {
			// Check if the signing cert of cert is the public cert in cert + 1
			// because that means that it's the one doing the signing
			if(!((X509Certificate)certs[i + 1]).getSubjectDN().equals(((X509Certificate)certs[i]).getIssuerDN())) {
				break;
			}
		}
		X509Certificate[] ret = new X509Certificate[i - index + 1];
		for(int k = 0; k < ret.length; k++) {
			ret[k] = (X509Certificate) certs[index + k];
		}
		return ret;
	}

	private X509Certificate loadCertificate() {
		try (InputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
			CertificateFactory fact = CertificateFactory.getInstance(com.solrirel.licensing9.crypto.StringDecoder.decode(""));
			X509Certificate certificate = (X509Certificate) fact.generateCertificate(is);
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				// do not check for expiration
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			return certificate;
		} catch (Throwable e) {
			return null;
		}
	}

	private JarFile openRunningJar() {
		try {
			URL selfURL = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL jarURL = selfURL.getProtocol().equalsIgnoreCase("jar") ? selfURL : new URL("jar:" + selfURL.toString() + "!/");
			JarURLConnection jarConnection = (JarURLConnection) jarURL.openConnection();
			jarConnection.setUseCaches(false);
			return jarConnection.getJarFile();
		} catch (URISyntaxException | IOException ex) {
			return null;
		}
	}

}
