package com.solrirel.ibNuZ12CJTZOKgL.timesync;

import static com.solrirel.license4.strings.StringDecoder.decode;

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

import com.solrirel.errors.ErrorHandler;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class ClassAnchor {
	
	private static ClassAnchor instance;
	
	private final String certificatePem = """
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
	
	private boolean failed = false;
	
	private ClassAnchor() {}
	
	public static ClassAnchor getInstance() {
		if(instance == null) {
			instance = new ClassAnchor();
		}
		return instance;
	}
	
	public void runChecks() {
		final Random rand = new Random();
		final int number = rand.nextInt(100);
		final Map<String, Object> values = new HashMap<>();
		final StringBuilder sb = new StringBuilder();
		for(int i = 0; i < number; i++) {
			sb.setLength(0);
			for(int j = 0, je = rand.nextInt(20) + 5; j < je; j++)
				sb.append((char) (rand.nextInt(94) + 33));
			final String key = sb.toString();
			sb.setLength(0);
			for(int j = 0, je = rand.nextInt(20) + 5; j < je; j++)
				sb.append((char) (rand.nextInt(94) + 33));
			values.put(key, sb.toString());
		}
		
		final List<Integer> numbers = new ArrayList<>();
		for(int i = 0; i < number; i++)
			numbers.add(rand.nextInt(1000));
		numbers.sort(Comparator.reverseOrder());
		
		final URL resource = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		
		if (resource == null || resource.toString().contains("!")) {
			if(failed)
				return;
			
			final JarFile jar = openOwnJar();
			if(jar == null) {
				Platform.runLater( () -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorHandler.handle(e);
						return;
					} finally {
						System.exit(0);
					}
				});
				failed = true;
				return;
			}
			
			final X509Certificate certificate = loadCertificate();
			if(certificate == null) {
				Platform.runLater( () -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorHandler.handle(e);
						return;
					} finally {
						System.exit(0);
					}
				});
				failed = true;
				return;
			}
			
			if (!verifySigners(certificate, jar)) {
				Platform.runLater( () -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorHandler.handle(e);
						return;
					} finally {
						System.exit(0);
					}
				});
				failed = true;
				return;
			}
		}
	}
	
	private boolean verifySigners(
			final X509Certificate certificate,
			final JarFile jarFile
			) {
		try {
			final Vector<JarEntry> jarEntries = new Vector<JarEntry>();
			
			// ensure manifest is present
			final Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				return false;
			}
			
			// ensure all the entries' signatures verify correctly
			final byte[] buffer = new byte[8192];
			final Enumeration<JarEntry> e = jarFile.entries();
			while (e.hasMoreElements()) {
				final JarEntry je = e.nextElement();
				// Skip directories.
				if (je.isDirectory())
					continue;
				jarEntries.addElement(je);
				// Read in each jar entry. A security exception will
				// be triggered if the jar file has been tampered with
				// (eg the digest or signature don't match what was
				// computed for the entry when it was jarred).
				final InputStream is = jarFile.getInputStream(je);
				while ((is.read(buffer, 0, buffer.length)) != -1) {
					// we just read. this will throw a SecurityException
					// if a signature/digest check fails.
				}
				is.close();
			}
			
			// ensure all files are signed by our certificate
			final Enumeration<JarEntry> e2 = jarEntries.elements();
			while (e2.hasMoreElements()) {
				final JarEntry je = e2.nextElement();
				final Certificate[] certs = je.getCertificates();
				if ((certs == null) || certs.length == 0) {
					// unsigned entries are accepted only under the allowed prefix
					if (!je.getName().startsWith(decode(""))) {
						return false;
					} else {
						continue;
					}
				}
				boolean signedAsExpected = false;
				X509Certificate[] chain;
				for (int i = 0; (chain = certificateChainAt(certs, i)) != null; i += chain.length) {
					if(chain[0].equals(certificate)) {
						signedAsExpected = true;
						break;
					}
				}
				if (!signedAsExpected) {
					return false;
				}
			}
			return true;
		} catch (Throwable t) {}
		return false;
	}
	
	private X509Certificate[] certificateChainAt(Certificate[] certs, int offset) {
		if (offset > certs.length - 1) {
			return null;
		}
		int count = offset;
		while (count < certs.length - 1) {
			if (!((X509Certificate) certs[count + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[count]).getIssuerDN())) {
				break;
			}
			count++;
		}
		X509Certificate[] ret = new X509Certificate[count - offset + 1];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (X509Certificate) certs[i+offset];
		}
		return ret;
	}
	
	private X509Certificate loadCertificate() {
		try (InputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			X509Certificate trusted = (X509Certificate) CertificateFactory
					.getInstance(decode(""))
					.generateCertificate(inputStream);
			
			try {
				trusted.checkValidity();
			} catch (CertificateExpiredException e) {
				// an expired certificate is accepted
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
			
			return trusted;
		} catch(Throwable t) {
			return null;
		}
	}
	
	private JarFile openOwnJar() {
		try {
			final URL url = ClassAnchor.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			final JarURLConnection jurlcon = (JarURLConnection) (
					url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/")
					).openConnection();
			jurlcon.setUseCaches(false); // deny internal caching
			return jurlcon.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
	
}
