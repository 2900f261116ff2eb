package com.solrirel.api.resources;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

/*
 * Verifies that every entry of the running jar is signed with the embedded certificate
 * and exits the application otherwise.
 */
class JarIntegrityChecker
{
	private static JarIntegrityChecker instance;

	private final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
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
			+ "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
			+ "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
			+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
			+ "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

	private boolean checkFailed = false;

	private JarIntegrityChecker()
	{

	}

	public static JarIntegrityChecker getInstance()
	{
		if (instance == null)
		{
			instance = new JarIntegrityChecker();
		}

		return instance;
	}

	public void runChecks()
	{
		Random r = new Random();
		int loopLimit = r.nextInt(100);
		Map<String, String> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		int i, j;
		for (i = 0; i < loopLimit; i++)
		{
			sb.setLength(0);
			int keyLen = r.nextInt(20) + 5;
			for (j = 0; j < keyLen; j++)
			{
				sb.append((char) (33 + r.nextInt(127 - 33)));
			}
			String key = sb.toString();
			sb.setLength(0);
			int valLen = r.nextInt(20) + 5;
			for (j = 0; j < valLen; j++)
			{
				sb.append((char) (33 + r.nextInt(127 - 33)));
			}
			map.put(key, sb.toString());
		}

		List<Integer> list = new ArrayList<>();
		for (j = 0; j < loopLimit; j++)
		{
			list.add(r.nextInt(1000));
		}

		list.sort(Comparator.reverseOrder());

		URL location = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
		if (location != null && !location.toString().contains("!")) return;

		if (checkFailed) return;

		JarFile jarFile = openJarFile();

		if (jarFile == null)
		{
			Platform.runLater(() ->
			{
				try
				{
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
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
			checkFailed = true;
			return;
		}

		X509Certificate cert = loadCertificate();

		if (cert == null)
		{
			Platform.runLater(() ->
			{
				try
				{
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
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
			checkFailed = true;
			return;
		}

		if (!verifyJarSignatures(cert, jarFile))
		{
			Platform.runLater(() ->
			{
				try
				{
					Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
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
			checkFailed = true;
			return;
		}

		return;
	}

	private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile)
	{
		try
		{
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();

			if (jarFile.getManifest() == null)
			{
				return false;
			}

			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();

			while (entries.hasMoreElements())
			{
				JarEntry je = entries.nextElement();
				if (je.isDirectory()) continue;
				entriesVec.addElement(je);
				// entries must be read completely before their certificates are available
				InputStream is = jarFile.getInputStream(je);
				while (is.read(buffer, 0, buffer.length) != -1)
				{
				}
				is.close();
			}

			Enumeration<JarEntry> e = entriesVec.elements();
			while (e.hasMoreElements())
			{
				JarEntry je = (JarEntry) e.nextElement();
				Certificate[] certChains = je.getCertificates();

				if (certChains == null || certChains.length == 0)
				{
					if (!je.getName().startsWith(StringDecoder.decode("")))
					{
						return false;
					}
					continue;
				}

				// A jar entry may be signed by multiple certificate chains.
				// Each certificate chain may have more than two certificates.
				// For example, if the certificate chain of a CA is included,
				// then the signer certificate and the CA comprise a chain of
				// two certificates.
				boolean found = false;
				for (int i = 0; (getCertificateChain(certChains, i)) != null; i = i + (getCertificateChain(certChains, i)).length)
				{
					if ((getCertificateChain(certChains, i))[0].equals(cert))
					{
						found = true;
						break;
					}
				}
				if (found == false)
				{
					return false;
				}
			}
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex)
	{
		if (startIndex > certs.length - 1) return null;
		int i;
		for (i = startIndex; i < certs.length - 1; i++)
		{
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN()))
			{
				break;
			}
		}
		X509Certificate[] ret = new X509Certificate[i - startIndex + 1];
		for (int j = 0; j < ret.length; j++)
		{
			ret[j] = (X509Certificate) certs[startIndex + j];
		}
		return ret;
	}

	private X509Certificate loadCertificate()
	{
		try (ByteArrayInputStream bais = new ByteArrayInputStream(certificatePem.getBytes()))
		{
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(bais);
			try
			{
				certificate.checkValidity();
			}
			catch (CertificateNotYetValidException e)
			{
				throw new SecurityException(e);
			}
			catch (CertificateExpiredException e)
			{
			}
			return certificate;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	private JarFile openJarFile()
	{
		JarURLConnection conn = null;
		URL jarUrl = null;
		try
		{
			jarUrl = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (jarUrl.getProtocol().equalsIgnoreCase("jar")) //$NON-NLS-1$
			{
				conn = (JarURLConnection) jarUrl.openConnection();
			}
			else
			{
				URL u = new URL("jar:" + jarUrl.toString() + "!/"); //$NON-NLS-1$ //$NON-NLS-2$
				conn = (JarURLConnection) u.openConnection();
			}
			conn.setUseCaches(false);
			return conn.getJarFile();
		}
		catch (URISyntaxException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
