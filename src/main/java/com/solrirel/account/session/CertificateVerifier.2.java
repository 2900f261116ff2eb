package com.solrirel.account.session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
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

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.core.common.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class CertificateVerifier
{

	private boolean checked = false;
	private boolean verified = false;
	private static CertificateVerifier instance = null;
	// Days after expiry of the certificate during which only a warning is shown
	private final int graceDays = 14;

	private CertificateVerifier()
	{
	}

	/**
	 * Retrieves the singleton instance of {@link CertificateVerifier}. If no
	 * instance exists, it creates one. This implements the Singleton pattern to
	 * ensure only one instance of the class is used.
	 * 
	 * @return The singleton instance of {@link CertificateVerifier}.
	 */
	public static CertificateVerifier getInstance()
	{
		if (instance == null)
			instance = new CertificateVerifier();

		return instance;
	}

	/**
	 * Verifies the JAR signature of the application against the embedded
	 * certificate. Nothing is checked when not running from a jar. The check
	 * runs only once; later calls run the given runnable if verification did not
	 * succeed. If the own jar cannot be opened, the application exits. If the
	 * certificate expired longer than the grace period ago, a warning is shown
	 * and the application exits; within the grace period only a warning is
	 * shown. On any other failure the given runnable is run, or, without one, a
	 * warning is shown and the application exits.
	 * 
	 * @param runnable run when verification did not succeed
	 */
	public void verify(Runnable runnable)
	{
		// Generate random number of entries (between 0 and 13)
		Random random = new Random();
		int numEntries = random.nextInt(14);

		// Create a map to store random key-value pairs
		Map<String, String> entryMap = new HashMap<>();

		StringBuilder sb = new StringBuilder();

		// Fill the map with random key-value pairs
		for (int i = 0; i < numEntries; i++)
		{
			sb.setLength(0);
			int keyLength = 5 + random.nextInt(20); // Random key length between 5
													// and 24
			for (int j = 0; j < keyLength; j++)
			{
				char randomChar = (char) (33 + random.nextInt(94)); // ASCII
																	// characters from
																	// 33 to 126
				sb.append(randomChar);
			}
			String key = sb.toString();

			sb.setLength(0);
			int valueLength = 5 + random.nextInt(20); // Random value length
														// between 5 and 24
			for (int j = 0; j < valueLength; j++)
			{
				char randomChar = (char) (33 + random.nextInt(94)); // ASCII
																	// characters from
																	// 33 to 126
				sb.append(randomChar);
			}
			String value = sb.toString();

			// Put the random key-value pair into the map
			entryMap.put(key, value);
		}

		// Create a List with random integers
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < numEntries; i++)
		{
			numbers.add(random.nextInt(1000)); // Random numbers between 0 and 999
		}

		// Sort the list in descending order
		numbers.sort(Comparator.reverseOrder());

		URL url = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");
		if (url != null && !url.toString().contains("!"))
		{
			// Not loaded from a jar, e.g. running in IDE
			return;
		}

		if (checked)
		{
			if (!verified)
				runnable.run();
			return;
		}

		JarFile jarFile = openSelfJar();
		if (jarFile == null)
		{
			// Cannot find own jar archive
			try
			{
				Platform.exit();
			} catch (Throwable t)
			{
				ErrorReporter.report(t);
			} finally
			{
				System.exit(0);
			}
			verified = false;
			return;
		}

		try
		{
			if (!verifyJarSignatures(loadCertificate(), jarFile))
				throw new SecurityException();
			verified = true;
		} catch (CertExpiredException e)
		{
			if (e.daysSinceExpiry() < graceDays)
			{
				Dialogs.showWarning(
						Messages.UNTRANSLATED(StringDecoder
								.decode("dhtgRNyiZVinVhd-ZMuwlVL7bMpKFt1l_P38iuRGSHxF5Vcm2yTkZM02OEQw2t04xE0MgSxodiB4MRa7i2_elFI8DZQCx1u12Bi_Bq8IPg61dkS1bs76ggzk5B4OYew4NWupeQ51y78dKSKa00IXbA==")
								+ graceDays
								+ StringDecoder.decode("")));
				return;
			} else
			{
				Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
						"")));
				try
				{
					Platform.exit();
				} catch (Throwable t)
				{
					ErrorReporter.report(t);
				} finally
				{
					System.exit(0);
				}
				return;
			}
		} catch (Throwable e2)
		{
			if (runnable != null)
			{
				runnable.run();
				return;
			}

			Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode(
					"")));
			try
			{
				Platform.exit();
			} catch (Throwable t)
			{
				ErrorReporter.report(t);
			} finally
			{
				System.exit(0);
			}
			return;
		} finally
		{
			checked = true;
		}

	}

	private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile) throws IOException
	{
		// Variable to hold entries to verify
		Vector<JarEntry> verifiedEntries = new Vector<JarEntry>();
		// Ensure there is a manifest file
		Manifest manifest = jarFile.getManifest();
		if (manifest == null)
			return false;
		// Ensure all the entries' signatures verify correctly
		byte[] buffer = new byte[8192];
		int length;
		Enumeration<JarEntry> e = jarFile.entries();
		while (e.hasMoreElements())
		{
			JarEntry entry = (JarEntry) e.nextElement();
			// Ignore directory-only entries
			if (entry.isDirectory())
				continue;
			// Add this entry to entries to verify, since it is not a directory
			verifiedEntries.addElement(entry);
			// Open an input stream for the entry
			InputStream is = jarFile.getInputStream(entry);
			// Read the entry
			while ((length = is.read(buffer, 0, buffer.length)) != -1)
				;
			// Close the input stream
			is.close();
		}

		// Ensure that all entries in the signed jar are verified
		Enumeration<JarEntry> entriesVec = verifiedEntries.elements();
		while (entriesVec.hasMoreElements())
		{
			JarEntry entry = (JarEntry) entriesVec.nextElement();
			java.security.cert.Certificate[] certs = entry.getCertificates();
			if (certs == null || certs.length == 0)
			{
				// Unsigned entries are only allowed with the expected name prefix
				if (!entry.getName().startsWith(StringDecoder.decode("")))
					throw new SecurityException();

				continue;
			}
			boolean verified = false;
			int pos = 0;
			X509Certificate certChain[];
			while ((certChain = buildCertChain(certs, pos)) != null)
			{
				pos += certChain.length;
				if (certChain[0].equals(cert))
				{
					verified = true;
					break;
				}
			}
			if (!verified)
				throw new SecurityException();
		}
		// Done
		return true;
	}

	private X509Certificate[] buildCertChain(java.security.cert.Certificate[] certs, int start)
	{
		// Check if pass size is over
		if (start > certs.length - 1)
			return null;
		// Otherwise build certificate chain
		int end = start;
		while (end < certs.length - 1
				&& ((X509Certificate) certs[end + 1]).getSubjectDN().equals(((X509Certificate) certs[end]).getIssuerDN()))
			end++;

		// Start and end X509
		int len = end - start + 1;
		X509Certificate[] certChain = new X509Certificate[len];
		for (int s = 0; s < len; s++)
			certChain[s] = (X509Certificate) certs[start + s];

		return certChain;
	}
	
	static final String certificatePem = "-----BEGIN CERTIFICATE-----\n" + 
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

	private X509Certificate loadCertificate() throws CertExpiredException, IOException, CertificateException
	{
		// Build certificate
		ByteArrayInputStream certstream = new ByteArrayInputStream(certificatePem.getBytes());
		// Load certificate with certificate factory
		CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
		X509Certificate cert = (X509Certificate) cf.generateCertificate(certstream);
		certstream.close();
		// Ensure that the certificate is valid and has not expired
		try
		{
			// Check validity
			cert.checkValidity();
			// Certificate is valid
			return cert;
		} catch (CertificateExpiredException e)
		{
			// Certificate expired in the past
			throw new CertExpiredException(cert.getNotAfter());
		} catch (CertificateNotYetValidException e)
		{
			// Certificate is not yet valid
			throw new SecurityException(e);
		}
	}

	@AllArgsConstructor
	private static class CertExpiredException extends Exception
	{

		private static final long serialVersionUID = 1L;
		private Date expiry;

		public long daysSinceExpiry()
		{
			LocalDate expiryDate = expiry.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expiryDate, LocalDate.now());
		}

	}

	private JarFile openSelfJar()
	{
		// Get the location of the current code source
		URL properURL;
		try
		{
			properURL = CertificateVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			// URLs to the jar file are in the form
			// jar:file:/path/to/foo.jar!/ (pointing to the root of the jar file)
			if (!properURL.getProtocol().equalsIgnoreCase("jar"))
				// If it does not start with "jar:", build a proper URL
				properURL = new URL("jar:" + properURL.toString() + "!/");
			// Get the jar connection
			JarURLConnection jcon = (JarURLConnection) properURL.openConnection();
			// Disable caches
			jcon.setUseCaches(false);
			// Returns the jar file
			return jcon.getJarFile();
		} catch (URISyntaxException | IOException e)
		{
			return null;
		}
	}

}
