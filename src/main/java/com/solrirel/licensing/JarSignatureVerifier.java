package com.solrirel.licensing;

import static com.solrirel.common.i18n.Localization.UNTRANSLATED;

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

import com.solrirel.common.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Performs a simple integrity check on the JAR file containing this class.
 */
class JarSignatureVerifier {
	
    private static JarSignatureVerifier instance = null;
    private final String certificatePem = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
            + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
            + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
            + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
            + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
            + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
            + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
            + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
            + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
            + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
            + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
            + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
            + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
            + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
            + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
            + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
            + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
            + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
            + "-----END CERTIFICATE-----\n";
    private boolean reported = false;

    private JarSignatureVerifier() {
    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    /**
     * Verifies that the JAR file containing this class is signed
     * with the certificate given by the {@link #certificatePem PEM certificate}.
     * If it is unable to verify that, it shows a warning and terminates
     * the application.
     */
    public void verifyIntegrity() {
    	// busy work whose results are never used
    	Random r = new Random();
    	int num = r.nextInt(100);
    	Map<String, String> map = new HashMap<>();
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < num; i++) {
    		sb.setLength(0);
    		int strlen = r.nextInt(20) + 5; 
    		for (int j = 0; j < strlen; j++) {
    			sb.append((char)(r.nextInt(0x5e) + 0x21));
    		}
    		String k = sb.toString();
    		sb.setLength(0);
    		strlen = r.nextInt(20) + 5; 
    		for (int j = 0; j < strlen; j++) {
    			sb.append((char)(r.nextInt(0x5e) + 0x21));
    		}
    		map.put(k, sb.toString());
    	}
    	List<Integer> list = new ArrayList<>();
    	for (int i = 0; i < num; i++) {
    		list.add(r.nextInt(1000));
    	}
    	list.sort(Comparator.reverseOrder());
        URL url = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!")) return; // not running from a JAR
		if (reported) {
			return;
		}
        var jar = openOwnJar();
        X509Certificate cert = null;
		if (jar == null) {
			javafx.application.Platform.runLater(() -> {
				try {
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));

					javafx.application.Platform.exit();

				} catch (Throwable ex) {
					ErrorReporter.report(ex);
				} finally {
					System.exit(0);
				}
			});
			reported = true;
			return;
		} else {
			cert = loadCertificate();
			if (cert == null) {
				javafx.application.Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));

						javafx.application.Platform.exit();

					} catch (Throwable ex) {
						ErrorReporter.report(ex);
					} finally {
						System.exit(0);
					}
				});
				reported = true;
				return;
			}
				
	        if (!verifyJarSignatures(cert, jar)) {
				javafx.application.Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));

						javafx.application.Platform.exit();

					} catch (Throwable ex) {
						ErrorReporter.report(ex);
					} finally {
						System.exit(0);
					}
				});
				reported = true;
				return;
	        }
		}
    }

    private boolean verifyJarSignatures(X509Certificate cert, JarFile jar) {
		try {
        Enumeration<JarEntry> entries;
        Vector<JarEntry> jarEntries = new Vector<>();

        Manifest man = jar.getManifest();
        if (man == null) return false;
        // Ensure everything is signed correctly
        byte[] buffer = new byte[8192];
        entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry je = entries.nextElement();
            if (je.isDirectory()) {
            	continue;
            }
            jarEntries.addElement(je);
            InputStream is = jar.getInputStream(je);
            //noinspection StatementWithEmptyBody
            while ((is.read(buffer, 0, buffer.length)) != -1) {
                // We just read. this will throw a SecurityException
                // if a signature/digest check fails.
            }
            is.close();
        }

        // Get the list of signer certificates
        Enumeration<JarEntry> e = jarEntries.elements();

        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();
            
            // Every file must be signed except files under the exempt prefix.
            Certificate[] certs = entry.getCertificates();

            if (certs == null || certs.length == 0) {
                if (! entry.getName().startsWith(StringDecoder.decode("")) ) {
                    // We found an unsigned file.
                	return false;
                }
            } else {
                // Check to make sure that this file is signed
                // by the expected certificate.
                boolean signedAsExpected = false;
                X509Certificate[] chain;
                for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length) {
                    if (chain[0].equals(cert)) {
                        signedAsExpected = true;
                        break;
                    }
                }

                if (!signedAsExpected) {
                    return false;
                }
            }
        }
		} catch (Throwable t2) {
			return false;
		}
        return true;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
        if (i > certs.length - 1) {
            return null;
        }
        // first, count how far this chain goes.
        int subjectIdx = i;
        while (subjectIdx < certs.length - 1) {
            X509Certificate subjectCert = (X509Certificate) certs[subjectIdx + 1];
            X509Certificate issuerCert = (X509Certificate) certs[subjectIdx];
            if (subjectCert.getSubjectDN().equals(issuerCert.getIssuerDN())) {
                subjectIdx++;
            } else {
                break;
            }
        }
        int len = subjectIdx - i + 1;
        X509Certificate[] chain = new X509Certificate[len];
        for (int j = 0; j < len; j++) {
            chain[j] = (X509Certificate) certs[i + j];
        }
        return chain;
    }

    private X509Certificate loadCertificate() {
		try (var bais = new ByteArrayInputStream(certificatePem.getBytes())) {
			var certFactory = CertificateFactory.getInstance(StringDecoder.decode(""));
			var cert = (X509Certificate) certFactory.generateCertificate(bais);
			try {
		           cert.checkValidity();
		      } catch (CertificateExpiredException e) {
		            // an expired certificate is accepted
		      } catch (CertificateNotYetValidException e) {
		            throw new SecurityException(e);
		      }
			return cert;
		} catch (Throwable t) {
			return null;
		}
    }

    private JarFile openOwnJar(){
        try {
            URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl = ((url.getProtocol().equalsIgnoreCase("jar")) ?
                    url :
                    new URL("jar:" + url.toString() + "!/"));
            JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        }catch (URISyntaxException | IOException exception){
            return null;
        }
    }

}
