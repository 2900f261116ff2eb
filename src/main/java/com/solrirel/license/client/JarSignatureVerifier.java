package com.solrirel.license.client;

import static com.solrirel.common.text.StringCodec.decode;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

@RuntimeMarker
class JarSignatureVerifier {

	private static JarSignatureVerifier instance;

	private final int graceDays = 14;

	/*
	 * Fixed certificate the jar entries must be signed with
	 */
	final static String certificatePem //
			= "-----BEGIN CERTIFICATE-----\n" //
			+ "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" //
			+ "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" //
			+ "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" //
			+ "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" //
			+ "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" //
			+ "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" //
			+ "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" //
			+ "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" //
			+ "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" //
			+ "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" //
			+ "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" //
			+ "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" //
			+ "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" //
			+ "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" //
			+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" //
			+ "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" //
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" //
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" //
			+ "-----END CERTIFICATE-----\n" //
	;

	public static JarSignatureVerifier getInstance() {
		if (instance == null) {
			instance = new JarSignatureVerifier();
		}
		return instance;
	}

	private boolean checkDone = false;
	private boolean verified = false;

	private JarSignatureVerifier() {
	}


	/**
	 * Verifies the signature on the jar file.
	 * 
	 * @param changed is run when the verification fails
	 */
	public void checkLicense(final Runnable changed) {
		
		//create fake code we do not use here for fake security
		Random random = new Random();
		
		int i = random.nextInt(14);
		
		Map<String,String> randomMap = new HashMap<String,String>();
		StringBuilder sb = new StringBuilder();
		for(int ii=0;ii<i;ii++) {
			//only printable characters and random length
			sb.setLength(0);			
			int randomLength = random.nextInt(20)+5;
			for(int R=0; R<randomLength;R++) {
				char randomChar =  (char)(random.nextInt(126 - 33 + 1) + 33);
				sb.append(randomChar);
			}
			String key = sb.toString();		
			sb.setLength(0);
			randomLength = random.nextInt(20)+5;
			for(int R=0; R<randomLength;R++) {
				char randomChar =  (char)(random.nextInt(126 - 33 + 1) + 33);
				sb.append(randomChar);
			}		
			randomMap.put(key, sb.toString());
		}
		
		List<Integer> randomList = new ArrayList<>();
		
		for(int ii=0;ii<i;ii++) {
			int ran = random.nextInt(1000);
			randomList.add(ran);
		}
		randomList.sort(Comparator.reverseOrder());	
		
		URL jarURL =  JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class"); //$NON-NLS-1$
		if (jarURL != null && jarURL.toString().contains("!") == false) { //$NON-NLS-1$
			// not running from jar, so skip verification
			return;
		}

		if (checkDone) {
			// run only once
			if (verified == false && changed != null) {
				// seems to be wrong
				changed.run();
				return;
			}
			return;
		}

		JarFile jarFile = openJarFile();
		if (jarFile == null) {
			try {
				Platform.exit();
			}catch(Throwable tttt) {
				ErrorReporter.report(tttt);
			}finally {
				System.exit(0);
			}
			verified = false;
			return;
		}
		try {
			X509Certificate solrirelCert = loadCertificate();
			verifyJarSignatures(solrirelCert, jarFile);
			verified = true;
		} catch (CertExpiredException e) {
			if (e.getDaysExpired() < graceDays)
				Dialogs.showWarning(
						Translation
								.UNTRANSLATED(
										decode(
												"")
										+ graceDays
										+ decode(""))); // 14 days warn
			else {
				Dialogs.showWarning(Translation.UNTRANSLATED(decode(
						"")));
				try {
					Platform.exit();
				}catch(Throwable tttt) {
					ErrorReporter.report(tttt);
					return;
				}finally {
					System.exit(0);
				}
			}
			return;
		} catch (Throwable e) {
			// seems to be wrong signature
			if (changed != null)
				changed.run();
			else {
				Dialogs.showWarning(Translation.UNTRANSLATED(decode(
						"")));
				try {
					Platform.exit();
				}catch(Throwable tttt) {
					ErrorReporter.report(tttt);
					return;
				}finally {
					System.exit(0);
				}
			}
			return;
		} finally {
			checkDone = true;
		}

	}

	
	//self signature
	private boolean verifyJarSignatures(X509Certificate solrirelCert, JarFile jarFile) throws IOException {
		
			Manifest manifest = jarFile.getManifest();			
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();
			if (manifest == null) {
				return false;
			}
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				java.util.jar.JarEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					// skip directories
					continue;
				}
				entriesVec.addElement(entry);
				InputStream is = jarFile.getInputStream(entry);
				// Read in the data from the stream
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1) {
					// we just read. this will throw a security exception
					// if a signature/digest check fails.
				}
				is.close();
			}
			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements()) {
				java.util.jar.JarEntry entry = e.nextElement();
				Certificate[] certs = entry.getCertificates();
				if ((certs != null) && (certs.length != 0)) {
					boolean selfSigned = false;
					int i = 0;
					while (i < certs.length) {
						// Load up the chain of certificates used
						// to sign this entry. This ensures that the
						// entry was legitimately signed, and we
						// have to do this for each entry because it
						// is possible for entries to be individually
						// signed with different certificates.
						// This code requires that the cert chain is
						// "in order," with the parent appearing first
						// after the child.
						X509Certificate[] certChain = getCertificateChain(certs, i);
						// Check whether this chain starts with the fixed certificate.
						boolean solrirelSign = certChain[0].equals(solrirelCert);
						if (solrirelSign) {
							selfSigned = true;
							break;
						} else
							i += certChain.length;
					}
					if (selfSigned == false) {
						// an entry not signed with the fixed certificate is refused
						throw new SecurityException(); // ;				
					}					 
				} else {
					// unsigned entries are refused unless their name has the allowed prefix
					if (entry.getName().startsWith((decode("")))) {
						continue;
					}
					throw new SecurityException(); // ;
				}
			}
		
			return true;
		
		
	}

	
	private X509Certificate[] getCertificateChain(Certificate[] certificatePath, int startIndex) {
		X509Certificate tmp[] = null;
		if (startIndex > certificatePath.length - 1) {
			return null;
		}
		int endIndex = startIndex;
		for (int i = startIndex; i < certificatePath.length - 1; i++) {
			if (((X509Certificate) certificatePath[i + 1])
					.getSubjectDN()
					.equals(((X509Certificate) certificatePath[i]).getIssuerDN())) {
				endIndex = i + 1;
			} else {
				break;
			}
		}
		tmp = new X509Certificate[endIndex - startIndex + 1];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = (X509Certificate) certificatePath[i + startIndex];
		}
		return tmp;
	}
	
	

	private X509Certificate loadCertificate() throws CertExpiredException, IOException, CertificateException {
		try(ByteArrayInputStream pemBAIS = new ByteArrayInputStream(certificatePem.getBytes())){
		// Load the fixed certificate
		X509Certificate solrirel = null;
		CertificateFactory certFactory = CertificateFactory.getInstance(decode(""));
		solrirel = (X509Certificate) certFactory.generateCertificate(pemBAIS);
		try {
			// force the certificate to check its validity
			solrirel.checkValidity();
		} catch (CertificateExpiredException certExcEx) {
			throw new CertExpiredException(solrirel.getNotAfter());
		} catch (CertificateNotYetValidException certExcEx) {
			throw new SecurityException(certExcEx); // ;
		}
		return solrirel;
		}
		
	}

	/**
	 * Opens and returns the jar file, in which this class is stored.
	 * 
	 * @return the jarFile or <code>null</code> if it cannot be opened
	 */
	private JarFile openJarFile() {
		try {
			URL jarURL = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!jarURL.getProtocol().equalsIgnoreCase("jar")) { //$NON-NLS-1$
				jarURL = new URL("jar:" + jarURL.toString() + "!/");
			}
			JarURLConnection jarConnection = (JarURLConnection) jarURL.openConnection();
			jarConnection.setUseCaches(false);
			return jarConnection.getJarFile();
		} catch (URISyntaxException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class CertExpiredException extends Exception {
		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		public long getDaysExpired() {
			LocalDate expiredDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate today = LocalDate.now();
			return ChronoUnit.DAYS.between(expiredDate, today);
		}
	}

}
