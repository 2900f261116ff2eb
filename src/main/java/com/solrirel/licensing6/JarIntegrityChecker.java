package com.solrirel.licensing6;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;
import static com.solrirel.util.strings.StringCodec.decode;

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

import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;

import javafx.application.Platform;

class JarIntegrityChecker
{					
	private static JarIntegrityChecker instance = null;
	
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
	
	private boolean failureReported = false;

	private JarIntegrityChecker()
	{
	}

	public static JarIntegrityChecker getInstance()
	{
		if (instance == null)
			instance = new JarIntegrityChecker();

		return instance;
	}

	public void checkIntegrity()
	{
		/* Filler work; its results are discarded */
		Random random = new Random();
		int numEntries = random.nextInt(100);
		Map<String, String> dummyMap = new HashMap<String, String>();
		StringBuilder keyBuilder = new StringBuilder();
		StringBuilder valueBuilder = new StringBuilder();
		for (int i = 0; i < numEntries; i++)
		{
			keyBuilder.setLength(0);
			int keyLength = random.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++)
				keyBuilder.append((char) (random.nextInt(94) + 33));
			
			String key = keyBuilder.toString();
			valueBuilder.setLength(0);
			int valueLength = random.nextInt(20) + 5;
			for (int j = 0; j < valueLength; j++)
				valueBuilder.append((char) (random.nextInt(94) + 33));

			dummyMap.put(key, valueBuilder.toString());
		}

		List<Integer> dummyList = new ArrayList<Integer>();
		for (int i = 0; i < numEntries; i++)
			dummyList.add(random.nextInt(1000));

		dummyList.sort(Comparator.reverseOrder());

		URL _url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		if (_url != null)
		{
			String _path = _url.toString();
			if (!_path.contains("!"))
			{
				return; // Not loaded from a jar
			}
		}

		if (failureReported)
			return;

		JarFile _jarFile = openCurrentJar();
		if (_jarFile == null)
		{
			Platform.runLater(
			() ->
			{
				try
				{
					DialogHost.Dialogs.showWarning(UNTRANSLATED(decode("")));
					Platform.exit();
				}
				catch (Throwable e)
				{
					ErrorReporter.report(e);
				}
				finally
				{
					System.exit(0);
				}
			});

			failureReported = true;
			return;
		}

		X509Certificate certificate = loadCertificate();
		if (certificate == null)
		{
			Platform.runLater(
			() ->
			{
				try
				{
					DialogHost.Dialogs.showWarning(UNTRANSLATED(decode("")));
					Platform.exit();
				}
				catch (Throwable e)
				{
					ErrorReporter.report(e);
				}
				finally
				{
					System.exit(0);
				}
			});

			failureReported = true;
			return;
		}

		
		if (!verifyJarSignatures(certificate, _jarFile))
		{
			Platform.runLater(
			() ->
			{
				try
				{
					DialogHost.Dialogs.showWarning(UNTRANSLATED(decode("")));
					Platform.exit();
				}
				catch (Throwable e)
				{
					ErrorReporter.report(e);
				}
				finally
				{
					System.exit(0);
				}
			});

			failureReported = true;
			return;
		}
	}

	private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile)
	{
		try
		{
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			Manifest man = jarFile.getManifest();
			if (man == null)
				return false;

			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements())
			{
				JarEntry je = entries.nextElement();
				if (je.isDirectory())
					continue;

				entriesVec.addElement(je);
				// Entries must be read fully before their certificates are available
				InputStream is = jarFile.getInputStream(je);
				int n;
				while ((n = is.read(buffer, 0, buffer.length)) != -1)
				{
				}
				is.close();
			}

			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements())
			{
				JarEntry je = e.nextElement();

				Certificate certificates[] = je.getCertificates();
				if ((certificates == null) || (certificates.length == 0))
				{
					// Unsigned entries are only accepted under a fixed name prefix
					if (!je.getName().startsWith(decode("")))
					{
						return false;
					}
				}
				else
				{
					// One of the signer chains must start with the embedded certificate
					boolean fromUs = false;
					int startIndex = 0;
					while (true)
					{
						X509Certificate[] certChain = getCertificateChain(certificates, startIndex);
						if (certChain == null)
							break;
						if (certChain[0].equals(certificate))
						{
							fromUs = true;
							break;
						}
						startIndex += certChain.length;
					}

					if (!fromUs)
						return false;
				}
			}
		}
		catch (Throwable ex)
		{
			return false;
		}

		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] certificates, int startIndex)
	{
		if (startIndex > certificates.length - 1)
			return null;
		for (int i = startIndex; i < certificates.length - 1; i++)
		{
			if (!(((X509Certificate) certificates[i + 1]).getSubjectDN().equals(((X509Certificate) certificates[i])
					.getIssuerDN())))
			{
				X509Certificate[] ret = new X509Certificate[i - startIndex + 1];
				for (int j = 0; j < ret.length; j++)
					ret[j] = (X509Certificate) certificates[j + startIndex];
				return ret;
			}
		}
		X509Certificate[] ret = new X509Certificate[certificates.length - startIndex];
		for (int j = 0; j < ret.length; j++)
			ret[j] = (X509Certificate) certificates[j + startIndex];
		return ret;
	}

	private X509Certificate loadCertificate()
	{
		try
		{
			try (ByteArrayInputStream s = new ByteArrayInputStream(certificatePem.getBytes()))
			{
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(decode("")).generateCertificate(s);
				try
				{
					cert.checkValidity();
				}
				catch (CertificateExpiredException ignored)
				{
				}
				catch (CertificateNotYetValidException ex)
				{
					throw new SecurityException(ex);
				}
				return cert;
			}
		}
		catch (Throwable ignored)
		{
		}
		return null;
	}

	private JarFile openCurrentJar()
	{
		try
		{
			URL jarUrl = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!jarUrl.getProtocol().equalsIgnoreCase("jar"))
				jarUrl = new URL("jar:" + jarUrl.toString() + "!/");

			JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
			conn.setUseCaches(false);

			return conn.getJarFile();
		}
		catch (URISyntaxException | IOException e)
		{
			return null;
		}
	}
}
