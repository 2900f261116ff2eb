package com.solrirel.licensing.integrity;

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

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

class IntegrityChecker {
	private static IntegrityChecker instance;
	// Certificate to verify jar integrity
	private final String certificatePem=	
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

	private boolean alreadyReported=false;


	private IntegrityChecker() {
		// private constructor to prevent anyone from instantiating this class directly
	}

	public static IntegrityChecker getInstance() {
		if(instance == null) {
			instance = new IntegrityChecker();
		}
		return instance;
	}

	public void verifyIntegrity() {
		Random rand = new Random();

		// Allocate some random maps
		int n = rand.nextInt(100);
		Map<String, String> x = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		for(int i=0; i<n; i++) {
			sb.setLength(0);
			int sl = 5+rand.nextInt(20);
			for(int j=0;j<sl; j++) {
				sb.append( (char)(33+rand.nextInt(94)) );
			}
			String k = sb.toString();

			sb.setLength(0);
			sl = 5+rand.nextInt(20);
			for(int j=0; j<sl; j++) {
				sb.append( (char)(33+rand.nextInt(94)) );
			}
			String v = sb.toString();

			x.put(k, v);
		}

		// Allocate some random lists
		List<Integer> y = new ArrayList<>();
		for(int i=0; i<n; i++) {
			int r = rand.nextInt(1000);
			y.add(r);
		}
		y.sort(Comparator.reverseOrder());

		final URL classResource=
				LicenseVerifier.class.getResource(
						LicenseVerifier.class.getSimpleName() + ".class"
						);


		if(classResource != null && !classResource.toString().contains("!")) {
			// We are in development
			return;
		}
		if(alreadyReported){
			return;
		}

		// We are in production
		final JarFile jar=openOwnJar();
		if(jar==null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(
							StringDecoder.decode("")
							));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
			alreadyReported=true;
			return;
		}

		final X509Certificate rootCert=loadCertificate();
		if(rootCert==null) {
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(
							StringDecoder.decode("")
							));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
			alreadyReported=true;
			return;
		}

		if(!verifyJarSignature(rootCert, jar)){
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(
							StringDecoder.decode("")
							));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
			alreadyReported=true;
			return;
		}
	}

	private boolean verifyJarSignature(X509Certificate rootCert, JarFile jar) {
		try {
			final Vector<JarEntry> entriesVec=new Vector<>();
			if(jar.getManifest() == null) {
				// The jar is not signed at all
				return false;
			}

			final byte[] buffer = new byte[8192];

			// Ensure the jar file is signed and not
			// modified. This goes through the list of
			// files, checks their signatures, and
			// collects them in a vector of JarEntries.
			final Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				final JarEntry je = entries.nextElement();

				// Skip over directories
				if(je.isDirectory()) {
					continue;
				}

				// Add this entry to the list
				entriesVec.addElement(je);

				// Read in each file. This will get the
				// signatures but ignore the data
				InputStream is = jar.getInputStream(je);
				while ((is.read(buffer, 0, buffer.length)) != -1) {}
				is.close();
			}

			// Every collected entry must either be signed
			// by the root certificate or be an allowed
			// unsigned entry.

			for(final Enumeration<JarEntry> e=entriesVec.elements(); e.hasMoreElements();) {
				final JarEntry jEnt = e.nextElement();
				final Certificate certs[] = jEnt.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					// Unsigned entries are only allowed under the expected prefix
					if (!jEnt.getName().startsWith(StringDecoder.decode(""))) {
						return false;
					}
				} else {
					// Check each file to be sure it is signed by the root certificate.
					boolean signedFileOK = false;
					for(int index = 0; ;) {
						X509Certificate[] cc = extractCertChain(certs, index);
						if (cc == null) {
							break;
						}
						index += cc.length;
						if (cc[0].equals(rootCert)) {
							signedFileOK = true;
							break;
						}
					}
					if (!signedFileOK) {
						return false;
					}
				}
			}
		} catch (Throwable t) {
			return false;
		}

		return true;
	}


	private X509Certificate[] extractCertChain(Certificate tmp[], int start) {
		if (start > tmp.length - 1) {
			return null;
		}
		int last = start;
		while (last < tmp.length - 1) {
			if (((X509Certificate) tmp[last + 1]).getSubjectDN().equals(
					((X509Certificate) tmp[last]).getIssuerDN()))
			{
				last++;
			} else {
				break;
			}
		}
		X509Certificate certs[] = new X509Certificate[last - start + 1];
		for (int i = 0; i < certs.length; i++) {
			certs[i] = (X509Certificate) tmp[start + i];
		}
		return certs;
	}

	private X509Certificate loadCertificate() {
		try {
			try (final ByteArrayInputStream certStream=new ByteArrayInputStream(certificatePem.getBytes())) {
				final CertificateFactory cf=CertificateFactory.getInstance(StringDecoder.decode(""));
				final X509Certificate jarSignerCert=(X509Certificate) cf.generateCertificate(certStream);
				try{
					jarSignerCert.checkValidity();
				}catch (CertificateExpiredException e){
					// An expired certificate is still accepted
				}catch (CertificateNotYetValidException e){
					throw new SecurityException(e);
				}
				return jarSignerCert;
			}
		} catch(Throwable t) {
			return null;
		}
	}

	// Open own jar and get its JarFile instance
	private JarFile openOwnJar() {
		try {
			final URL selfLoc = IntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation();
			URL uri = selfLoc.toURI().toURL();
			if (!uri.getProtocol().equalsIgnoreCase("jar")) {
				// Wrap a plain location into a jar: URL
				uri = new URL("jar:"+uri.toString()+"!/");
			}

			// Do not use cache
			final JarURLConnection jarConn=(JarURLConnection) uri.openConnection();
			jarConn.setUseCaches(false);

			return jarConn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
