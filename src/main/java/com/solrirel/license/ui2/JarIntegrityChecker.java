package com.solrirel.license.ui2;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

class JarIntegrityChecker {
	private static JarIntegrityChecker instance;

	private JarIntegrityChecker() {
	}

	public static JarIntegrityChecker getInstance() {
		if (instance == null) {
			instance = new JarIntegrityChecker();
		}
		return instance;
	}

	public void verify() {
		// Filler work; the results are never used
		Random r = new Random();
		int count = r.nextInt(100);
		Map<String, String> m1 = new HashMap<>();
		StringBuilder b1 = new StringBuilder();
		for (int i = 0; i < count; i++) {
			b1.setLength(0);
			int i2 = r.nextInt(20) + 5;
			for (int x = 0; x < i2; x++) {
				b1.append((char) (r.nextInt(94) + 33));
			}
			String tmp1 = b1.toString();
			
			b1.setLength(0);
			i2 = r.nextInt(20) + 5;
			for (int x = 0; x < i2; x++) {
				b1.append((char) (r.nextInt(94) + 33));
			}
			m1.put(tmp1, b1.toString());
		}
		List<Integer> l1 = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			l1.add(r.nextInt(1000));
		}
		l1.sort(Comparator.reverseOrder());
		// Only checked when the classes are loaded from a jar
		URL u = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		if (u == null || u.toString().contains("!")) {
			if (failed) {
				return;
			}
			JarFile f = openOwnJar();
			if (f == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(
								StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.handle(t);
					} finally {
						System.exit(0);
					}
				});
				failed = true;
				return;
			}
			X509Certificate c = loadCertificate();
			if (c == null) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(
								StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.handle(t);
					} finally {
						System.exit(0);
					}
				});
				failed = true;
				return;
			}
			boolean b = verifyJarSigners(c, f);
			if (!b) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(
								StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.handle(t);
					} finally {
						System.exit(0);
					}
				});
				failed = true;
				return;
			}
		}
	}

	private boolean verifyJarSigners(X509Certificate c, JarFile f) {
		try {
			int i;
			Vector<JarEntry> v = new Vector<>();
			
			Manifest man = f.getManifest();
			if (man == null) {
				return false;
			}
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> e = f.entries();
			while (e.hasMoreElements()) {
				JarEntry je = e.nextElement();
				
				if (je.isDirectory()) {
					continue;
				}
				
				v.addElement(je);
				// Entries must be read fully before their certificates are available
				InputStream is = f.getInputStream(je);
				while ((i = is.read(buffer, 0, buffer.length)) != -1) {
				}
				is.close();
			}
				
			Enumeration<JarEntry> entriesVec = v.elements();
			while (entriesVec.hasMoreElements()) {
				JarEntry je = entriesVec.nextElement();
				
				Certificate[] certs = je.getCertificates();
                if (certs == null || certs.length == 0) {
                	if (!je.getName().startsWith(StringDecoder.decode(""))) {
						return false;
                	}
                	continue;
                }
    			boolean b = false;
    			X509Certificate[] s;
    			for (int x = 0; (s = getCertificateChain(certs, x)) != null; x += s.length) {
    				if (s[0].equals(c)) {
    					b = true;
    					break;
    				}
    			}
    			if (!b) {
    				return false;
    			}
    		}
			
			return true;
		} catch (Throwable t) {
		}
		return false;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
	    if (i > certs.length-1) {
	    	return null;
	    }
	    
	    int uuu = i;
	    while (uuu < certs.length -1 && ((X509Certificate) certs[uuu+1]).getSubjectDN().equals(((X509Certificate) certs[uuu]).getIssuerDN())) {
	        uuu++;
	    }
	    
	    int u;
	    X509Certificate[] ret = new X509Certificate[u = uuu - i + 1];
	    for (int x=0; x < u; x++) {
	        ret[x] = (X509Certificate) certs[i + x];
	    }
	    
	    return ret;
	}

	private X509Certificate loadCertificate() {
		X509Certificate c;
		try {
			try (ByteArrayInputStream bs = new ByteArrayInputStream((certificatePem).getBytes())) {
				c = (X509Certificate) CertificateFactory
						.getInstance(StringDecoder.decode(""))
						.generateCertificate(bs);
				try {
					c.checkValidity();
				} catch (CertificateExpiredException e) {
				} catch (CertificateNotYetValidException e) {
					throw new SecurityException(e);
				}
			}
			return c;
		} catch (Throwable t) {
			return null;
		}
	}

	private JarFile openOwnJar() {
		try {
			URL u = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			JarURLConnection urlConnection = (JarURLConnection) (u.getProtocol().equalsIgnoreCase("jar") ? u
					: new URL("jar:" + u.toString() + "!/")).openConnection();
			urlConnection.setUseCaches(false);
			return urlConnection.getJarFile();
		} catch (URISyntaxException | IOException e) {
		}
		return null;
	}

	private boolean failed = false;
	
	private final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";
	
}
