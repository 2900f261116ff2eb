package com.solrirel.U7pDh4gn4SwUebk.licensing;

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

import lombok.Generated;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;

@RuntimeMarker
class JarIntegrityChecker {
	private static class ExpiredCertificateException extends Exception {
		private static final long serialVersionUID = 1L;


		@Generated
		public ExpiredCertificateException(Date certificateExpiredDate) {
			super();
			this.expiryDate = certificateExpiredDate;
		}


		public long getDaysSinceExpiry() {
			LocalDate d = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(d, LocalDate.now());
		}

		private Date expiryDate;

	}

	private static JarIntegrityChecker instance;
	private final int warningDays=14;
	private boolean attempted = false;
	private boolean verified = false;
	static final String CERTIFICATE_PEM =
		    """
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

	private JarIntegrityChecker() {
	}

	public static JarIntegrityChecker getInstance() {
		if (instance == null)
			instance = new JarIntegrityChecker();
		return instance;
	}

	public void checkLicense(Runnable iv) {

		// Throwaway random data; the results are not used.
		Random rnt=new Random();
        int size=rnt.nextInt(14);
		Map<String,String> modelSet=new HashMap<>();
		StringBuilder sb=new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.setLength(0);
			int ks=rnt.nextInt(20)+5;
			for (int j = 0; j < ks; j++) {
				sb.append((char) (rnt.nextInt(94)+33));
			}
			String k=sb.toString();
			sb.setLength(0);
			int vs=rnt.nextInt(20)+5;
			for (int j = 0; j < vs; j++) {
				sb.append((char) (rnt.nextInt(94)+33));
			}
			modelSet.put(k,sb.toString());
		}
		List<Integer> indexSet=new ArrayList<>();
		for (int i = 0; i < size; i++) {
			indexSet.add(rnt.nextInt(1000));
		}
		indexSet.sort(Comparator.reverseOrder());

		URL url = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");

		if (url != null) {
			if(!url.toString().contains("!")) {
				return;// not running from a jar, so nothing to check
			}
		}

		if(attempted) {
			if (verified) {
				return;
			} else {
				iv.run();
				return;
			}
		}
		JarFile jar = openJarFile();
		if(jar == null) {
		      try {
		          Platform.exit();
		        } catch (Throwable e) {
		          ErrorReporter.report(e);
		        } finally {
		          System.exit(0);
		        }
			verified = false;
			return;
		}
		try {
			X509Certificate xc = loadCertificate();
			if (!verifyJarSignatures(xc, jar)) {
				throw new SecurityException();
			}
			verified = true;
		} catch(ExpiredCertificateException e) {
			if (e.getDaysSinceExpiry() < warningDays) {
				Dialogs.showWarning(Messages.UNTRANSLATED(
						StringDecoder.decode(
								"")
								+ warningDays+ StringDecoder.decode("")));
			}
			else {
				Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
				
			      try {
			          Platform.exit();
			        } catch (Throwable e1) {
			          ErrorReporter.report(e1);
			          return;
			        } finally {
			          System.exit(0);
			        }
			}
		} catch(Throwable e) {
			if(iv != null) {
				iv.run();
			} else {
				Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("" 

						)));
				
			      try {
			          Platform.exit();
			        } catch (Throwable e1) {
			          ErrorReporter.report(e1);
			          return;
			        } finally {
			          System.exit(0);
			        }
			}
		} finally {
			attempted = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate cert, JarFile jar) throws IOException {
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		Manifest man = jar.getManifest();
		if(man == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		// Ensure all the entries' signatures verify correctly
		for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
			JarEntry entry = (JarEntry) e.nextElement();
			if (entry.isDirectory()) {
				continue;
			}
			// Add to list for integrity check
			entriesVec.addElement(entry);
			InputStream is = jar.getInputStream(entry);

			// Read in each jar entry. A security exception
			// will be thrown if a signature/digest check fails.
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// Don't care
			}
			is.close();
		}
		// Get the list of signer certificates
		for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
			Certificate[] certs = entry.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!entry.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				boolean hasCert = false;
				int i = 0;
				X509Certificate[] chain;
				while ((chain = buildCertificateChain(certs, i)) != null) {
					if (chain[0].equals(cert)) {
						hasCert = true;
						break;
					}
					i += chain.length;
				}
				if (!hasCert) {
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	private X509Certificate[] buildCertificateChain(Certificate[] certs, int i) {
		if (i > certs.length - 1) {
			return null;
		}
		int first = i;
		while ((i < certs.length - 1)
				&& ((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
			i++;
		}
		int size = i - first + 1;
		X509Certificate[] chain = new X509Certificate[size];
		for (int j = 0; j < size; j++) {
			chain[j] = (X509Certificate) certs[j + first];
		}
		return chain;
	}

	private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate x509 = (X509Certificate) cf.generateCertificate(bais);
			try {
				x509.checkValidity();
			} catch (CertificateExpiredException ce) {
				throw new ExpiredCertificateException(x509.getNotAfter());
			} catch (CertificateNotYetValidException ce) {
				throw new SecurityException(ce);
			}
			return x509;
		}
	}

	private JarFile openJarFile() {
		try {
			URL url = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL absolute = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			JarURLConnection conn = (JarURLConnection) absolute.openConnection();
			conn.setUseCaches(false);
			return conn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}
}
