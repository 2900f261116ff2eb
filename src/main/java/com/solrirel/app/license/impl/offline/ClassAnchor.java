/*
 * Checks that the jar holding this class is signed with the embedded certificate, and shuts the
 * application down if it is not. runIntegrityChecks is the entry point. It opens the jar through
 * openCurrentJar, parses the PEM text through loadEmbeddedCertificate, then calls
 * verifyJarSignedBy, which uses getCertificateChain to split each entry's certificates into
 * chains. Any failure queues a warning dialog and exit on the JavaFX thread and sets the tampered
 * flag. That flag lives on the shared singleton, so later calls return early.
 */
package com.solrirel.app.license.impl.offline;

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

import com.solrirel.license4.Messages;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import javafx.application.Platform;

/**
 * Checks that the running jar is signed with the embedded certificate and
 * shuts the application down otherwise.
 */
class ClassAnchor 
{
	/**
	 * Created lazily by getInstance; the tampered flag only carries across calls made through this
	 * shared object.
	 */
	private static ClassAnchor instance;

	/**
	 * Parsed by loadEmbeddedCertificate; verifyJarSignedBy compares each entry's leaf certificate
	 * to it with equals, so replacing it requires signing the jar with the matching certificate.
	 */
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

	/**
	 * Set as soon as a failure queues the exit, before the queued task runs; later calls then
	 * return before reopening the jar and queueing a second dialog.
	 */
	private boolean tampered = false;

	private ClassAnchor()
	{

	}

	public static ClassAnchor getInstance()
	{
		if (instance == null)
			instance = new ClassAnchor();

		return instance;
	}

	public void runIntegrityChecks()
	{
		Random random = new Random();

		int size = random.nextInt(100);
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++)
		{
			sb.setLength(0);
			int len = random.nextInt(20) + 5;
			for (int j = 0; j < len; j++)
			{
				char c = (char) (random.nextInt(94) + 33);
				sb.append(c);
			}
			String key = sb.toString();
			sb.setLength(0);
			len = random.nextInt(20) + 5;
			for (int j = 0; j < len; j++)
			{
				char c = (char) (random.nextInt(94) + 33);
				sb.append(c);
			}
			String value = sb.toString();
			map.put(key, value);
		}

		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < size; i++)
		{
			int x = random.nextInt(1000);
			list.add(x);
		}

		list.sort(Comparator.reverseOrder());

		// A class loaded from a jar has a URL of the form jar:file:...!/path, so a URL without "!"
		// means a directory on the class path; a null URL does not skip the check.
		URL url = CertificateVerifier.class
				.getResource(CertificateVerifier.class.getSimpleName() + ".class");
		if (url != null)
		{
			if (!url.toString().contains("!"))
			{
				// Skip the check when the class is not loaded from a jar.
				return;
			}
		}
		if (tampered)
			return;
		// Null when the code source location cannot be opened as a jar connection.
		JarFile jarFile = openCurrentJar();
		if (jarFile == null)
		{
			// The dialog and Platform.exit run on the JavaFX application thread; the finally block
			// still calls System.exit(0) if either throws, after the error has been reported.
			Platform.runLater(() -> {
				try
				{
					DialogHost.Dialogs.showWarning(
							Messages.UNTRANSLATED(StringDecoder.decrypt("")));
					Platform.exit();
				} catch (Throwable t)
				{
					ErrorReporter.reportError(t);
				}
				 finally
				{
					System.exit(0);
				}

			});
			tampered = true;
			return;
		}
		// Null when parsing fails or the certificate is not yet valid; an expired certificate is
		// still returned.
		X509Certificate certificate = loadEmbeddedCertificate();

		if (certificate == null)
		{
			Platform.runLater(() -> {
				try
				{
					DialogHost.Dialogs
							.showWarning(Messages.UNTRANSLATED(StringDecoder.decrypt("")));
					Platform.exit();
				} catch (Throwable t)
				{
					ErrorReporter.reportError(t);
				}
				 finally
				{
					System.exit(0);
				}

			});
			tampered = true;
			return;
		}

		boolean verified = verifyJarSignedBy(certificate, jarFile);
		if (!verified)
		{
			Platform.runLater(() -> {
				try
				{
					DialogHost.Dialogs.showWarning(
							Messages.UNTRANSLATED(StringDecoder.decrypt("")));
					Platform.exit();
				} catch (Throwable t)
				{
					ErrorReporter.reportError(t);
				}
				 finally
				{
					System.exit(0);
				}

			});
			tampered = true;

			return;
		}
	}

	/**
	 * Returns true if the given jar file has a manifest and every signed entry
	 * carries a certificate chain that starts with the given certificate.
	 */
	private boolean verifyJarSignedBy(X509Certificate certificate, JarFile jarFile)
	{
		try
		{
			// Keeps the non-directory entries so the second pass can read their certificates after
			// the first pass has read every stream.
			Vector<JarEntry> entriesVec = new Vector<>();
			// Ensure the jar file has a manifest.
			Manifest man = jarFile.getManifest();
			if (man == null)
				return false;

			// Read all entries so that their signatures get verified
			byte[] buffer = new byte[8192];

			Enumeration<?> enumeration = jarFile.entries();
			while (enumeration.hasMoreElements())
			{
				JarEntry jarEntry = (JarEntry) enumeration.nextElement();
				if (jarEntry.isDirectory())
					continue;
				entriesVec.addElement(jarEntry);
				// JarFile only verifies an entry's digest, and fills in its certificates, once its
				// stream has been read to the end; a modified entry makes the read throw, which
				// the outer catch turns into false.
				InputStream is = jarFile.getInputStream(jarEntry);
				while (true)
				{
					int n = is.read(buffer, 0, buffer.length);
					if (n == -1)
						break;
				}
				is.close();
			}

			enumeration = entriesVec.elements();
			while (enumeration.hasMoreElements())
			{
				JarEntry jar = (JarEntry) enumeration.nextElement();
				// Null or empty means the entry is unsigned.
				Certificate chainsToCert[] = jar.getCertificates();

				// Unsigned entries are only allowed under the given prefix.
				if (chainsToCert == null || chainsToCert.length == 0)
				{
					// Entries whose name starts with the decoded prefix may be unsigned; any other
					// unsigned entry fails the whole jar.
					if (jar.getName().startsWith(StringDecoder.decrypt("")))
						continue;
					return false;
				}

				// Check whether one of the chains starts with the given
				// certificate

				boolean signedByCertificate = false;
				// Walks consecutive chains by advancing startIndex by the previous chain's length
				// j. For example, five certificates forming chains of 3 and 2 give calls at 0, 3
				// and then 5, which returns null and ends the loop.
				for (int j = 0, startIndex = 0; true; startIndex += j)
				{
					X509Certificate certChain[] = getCertificateChain(chainsToCert, startIndex);
					if (certChain == null)
						break;
					j = certChain.length;
					// Only the first certificate of each chain is compared; the issuers after it
					// are not checked.
					boolean chainVerified = certChain[0].equals(certificate);
					if (chainVerified)
					{
						signedByCertificate = true;
						break;
					}
				}
				if (!signedByCertificate)
					return false;

			}

			return true;
		} catch (Throwable t)
		{
			return false;
		}

	}

	/**
	 * Starting at startIndex, extends the chain while the next certificate's subject equals the
	 * current one's issuer, and returns null once startIndex is past the end. For [leafA, caA,
	 * leafB], where caA issued leafA but not leafB, start 0 returns [leafA, caA] and start 2
	 * returns [leafB].
	 */
	private X509Certificate[] getCertificateChain(Certificate[] certArray, int startIndex)
	{
		if (startIndex > certArray.length - 1)
			return null;

		// Extend the chain while the next certificate issued the current one
		int lastIndex = startIndex;
		while (lastIndex < certArray.length - 1)
		{
			X509Certificate ct1 = (X509Certificate) certArray[lastIndex + 1];
			X509Certificate ct0 = (X509Certificate) certArray[lastIndex];
			if (ct1.getSubjectDN().equals(ct0.getIssuerDN()))
				++lastIndex;
			else
			{
				break;
			}
		}

		// Always at least 1, so certChain[0] exists for the caller.
		int length = lastIndex - startIndex + 1;
		X509Certificate certChain[] = new X509Certificate[length];
		for (int k = 0; k < length; k++)
			certChain[k] = (X509Certificate) certArray[startIndex + k];
		return certChain;
	}

	/**
	 * Loads the certificate embedded in this class into memory.
	 */
	private X509Certificate loadEmbeddedCertificate()
	{
		// The PEM text is ASCII, so the platform default charset used by getBytes gives the same
		// bytes.
		try (ByteArrayInputStream certStream = new ByteArrayInputStream(certificatePem.getBytes()))
		{
			CertificateFactory cf = CertificateFactory
					.getInstance(StringDecoder.decrypt(""));

			X509Certificate certificate = (X509Certificate) cf.generateCertificate(certStream);
			try
			{
				certificate.checkValidity(); // Only a certificate that is not
												// yet valid is rejected
			} catch (CertificateExpiredException exp)
			{

			} catch (CertificateNotYetValidException exp)
			{
				// The outer catch turns this into a null result.
				throw new SecurityException(exp);
			}
			return certificate;
		} catch (Throwable t)
		{
		}
		return null;
	}

	private JarFile openCurrentJar()
	{
		try
		{
			// For a jar on disk this is a file: URL, which is wrapped as jar:...!/ so that
			// openConnection yields a JarURLConnection for the whole archive.
			URL location = ClassAnchor.class.getProtectionDomain().getCodeSource().getLocation()
					.toURI().toURL();
			URL jarLocation = location;
			if (!location.getProtocol().equalsIgnoreCase("jar"))
				jarLocation = new URL("jar:" + location.toString() + "!/");

			JarURLConnection urlConnection = (JarURLConnection) jarLocation.openConnection();
			// Without caching, getJarFile opens a new JarFile instead of one shared through the
			// URL connection cache.
			urlConnection.setUseCaches(false);
			return urlConnection.getJarFile();
		} catch (URISyntaxException | IOException e)
		{

		}
		return null;
	}

	
}
