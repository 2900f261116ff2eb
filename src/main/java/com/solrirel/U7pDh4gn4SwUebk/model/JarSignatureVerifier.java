package com.solrirel.U7pDh4gn4SwUebk.model;

import static com.solrirel.common.crypto.StringDecoder.decode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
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

import lombok.AllArgsConstructor;

import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class JarSignatureVerifier
{
	private static JarSignatureVerifier instance;
	
	private final int maxChecks = 14;
	
	private boolean checked = false;
	
	private boolean passed = false;
	
	private JarSignatureVerifier()
	{
	}
	
	public static JarSignatureVerifier getInstance()
	{
		if (instance == null)
		{
			instance = new JarSignatureVerifier();
		}
		
		return instance;
	}
	
	public void verify(final Runnable runnable)
	{
		// Filler work whose results are never used
		final Random rand = new Random();
		
		final int checks = rand.nextInt(maxChecks);
		
		final Map<String, String> map = new HashMap<>();
		final StringBuilder b = new StringBuilder();
		for (int i = 0 ; i < checks ; i++)
		{
			b.setLength(0);
			final int length = rand.nextInt(20) + 5;
			for (int j = 0 ; j < length ; j++)
			{
				final char c = (char) (rand.nextInt(94) + 33);
				b.append(c);
			}
			final String key = b.toString();
			
			b.setLength(0);
			final int length2 = rand.nextInt(20) + 5;
			for (int j = 0 ; j < length2 ; j++)
			{
				final char c = (char) (rand.nextInt(94) + 33);
				b.append(c);
			}
			final String value = b.toString();
			
			map.put(key, value);
		}
		
		final List<Integer> list = new ArrayList<Integer>();
		for (int i = 0 ; i < checks ; i++)
		{
			final int value = rand.nextInt(1000);
			list.add(value);
		}
		list.sort(Comparator.reverseOrder());
		
		// Only verify when the class was loaded from a jar
		final URL res = JarSignatureVerifier.class
				.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
		if (res != null)
		{
			final String s = res.toString();
			if (!s.contains("!"))
			{
				return;
			}
		}
		
		if (this.checked)
		{
			if (!this.passed)
			{
				runnable.run();
			}
				
			return;
		}
		
		JarFile jarFile = this.openSelfJar();
		if (jarFile == null)
		{
			try
			{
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
			
			this.passed = false;
			
			return;
		}
		
		X509Certificate cert;
		try
		{
			cert = this.loadCertificate();
			verifyJarEntries(cert, jarFile);
			
			this.passed = true;
		}
		catch (final ExpiredCertificateException e)
		{
			if (e.getDaysExpired() < 14)
			{
				final String string = 
						Messages.Translation
								.UNTRANSLATED(
										decode("")
												+ 14
												+ decode(""));
				Dialogs.showWarning(string);
			}
			else
			{
				final String string = 
						Messages.Translation
								.UNTRANSLATED(
										decode(""));
				Dialogs.showWarning(string);
				
				try
				{
					Platform.exit();
				}
				catch (Throwable e2)
				{
					ErrorReporter.report(e2);
				}
				finally
				{
					System.exit(0);
				}
			}
		}
		catch (final Throwable e)
		{
			if (runnable != null)
			{
				runnable.run();
			}
			else
			{
				final String string = 
						Messages.Translation
								.UNTRANSLATED(
										decode(""));
				Dialogs.showWarning(string);
				
				try
				{
					Platform.exit();
				}
				catch (Throwable e2)
				{
					ErrorReporter.report(e2);
				}
				finally
				{
					System.exit(0);
				}
			}
		}
		finally
		{
			this.checked = true;
		}
	}
	
	private boolean verifyJarEntries(final X509Certificate cert, final JarFile jarFile) throws IOException
	{
		final Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		
		Manifest man = jarFile.getManifest();
		if (man == null)
		{
			return false;
		}
		
		// Entries must be read completely before their certificates are available
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements())
		{
			final JarEntry je = entries.nextElement();
			
			if (je.isDirectory())
			{
				continue;
			}
			
			entriesVec.addElement(je);
			InputStream is = jarFile.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) { }
			is.close();
		}
		
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements())
		{
			JarEntry je = (JarEntry) e.nextElement();
			
			Certificate[] certs = je.getCertificates();
			if ((certs == null) || (certs.length == 0))
			{
				String name = je.getName();
				if (name.startsWith(decode("")))
				{
					continue;
				}
				else
				{
					throw new SecurityException();
				}
			}
			else
			{
				boolean found = false;
				X509Certificate[] chain;
				final int length = 0;
				for (int i = length ; (chain = this.getCertificateChain(certs, i)) != null ; i += chain.length)
				{
					if (chain[0].equals(cert))
					{
						found = true;
						break;
					}
				}
				
				if (!found)
				{
					throw new SecurityException();
				}
			}
		}
		
		return true;
	}
	
	private X509Certificate[] getCertificateChain(final Certificate[] certs, int idx)
	{
		if (idx > certs.length - 1)
		{
			return null;
		}
		
		int i;
		for (i = idx ; i < certs.length - 1 ; i++)
		{
			if (!((X509Certificate) certs[i + 1]).getSubjectDN()
					.equals(((X509Certificate) certs[i]).getIssuerDN()))
			{
				break;
			}
		}
		
		int certChainSize = (i - idx) + 1;
		final X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0 ; j < certChainSize ; j++)
		{
			ret[j] = (X509Certificate) certs[idx + j];
		}
		
		return ret;
	}
	
	private X509Certificate loadCertificate()
			throws ExpiredCertificateException, IOException, CertificateException
	{
		final String certificate = CERT_PEM;
		try (ByteArrayInputStream certificateStream = new ByteArrayInputStream(certificate.getBytes()))
		{
			CertificateFactory factory = CertificateFactory.getInstance(decode(""));
			
			X509Certificate cert = (X509Certificate) factory.generateCertificate(certificateStream);
			try
			{
				cert.checkValidity();
			}
			catch (final CertificateExpiredException e)
			{
				throw new JarSignatureVerifier.ExpiredCertificateException(cert.getNotAfter());
			}
			catch (final CertificateNotYetValidException e)
			{
				throw new SecurityException(e);
			}
			
			return cert;
		}
	}
	
	private JarFile openSelfJar()
	{
		try
		{
			CodeSource codeSource = JarSignatureVerifier.class.getProtectionDomain().getCodeSource();
			URL jar = codeSource.getLocation().toURI().toURL();
			URL jarUrl = jar.getProtocol().equalsIgnoreCase("jar") ? jar : new URL("jar:" + jar.toString() + "!/");
			JarURLConnection jarConnection = (JarURLConnection) jarUrl.openConnection();
			jarConnection.setUseCaches(false);
			JarFile jarFile = jarConnection.getJarFile();
			return jarFile;
			
		}
		catch ( URISyntaxException | IOException e )
		{
			return null;
		}
	}
	
	@AllArgsConstructor
	private static class ExpiredCertificateException extends Exception
	{
		private static final long	serialVersionUID	= 1L;
		
		private Date notAfter;
		
		public long getDaysExpired()
		{
			return ChronoUnit.DAYS.between(
					notAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now());
		}
	}
	
	static final String CERT_PEM = "-----BEGIN CERTIFICATE-----\n"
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
}
