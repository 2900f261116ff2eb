package com.solrirel.app.common.security.license;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.security.StringCodec.decode;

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

import lombok.AllArgsConstructor;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class ZentitleProvider
{
	private static ZentitleProvider instance;
	private final int expiryThresholdDays = 14;

	static final String CERTIFICATE_PEM =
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
	
	private boolean checked =  false;
	private boolean verified = false;
	
	private ZentitleProvider()
	{
		
	}
	
	public static ZentitleProvider getInstance()
	{
		if (instance == null)
		{
			instance = new ZentitleProvider();
		}
		
		return instance;
	}
	
	public void check(Runnable runnable)
	{
		//Initiate some garbage code
		Random r = new Random();
		int j = r.nextInt(14);
		Map<String, String> x = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < j; i++)
		{
			sb.setLength(0);
			int fieldLength = r.nextInt(20) + 5;
			for (int h = 0; h < fieldLength; h++)
			{
				sb.append((char) (r.nextInt(94) + '!'));
			}

			String key = sb.toString();
			sb.setLength(0);

			fieldLength = r.nextInt(20) + 5;
			for (int h = 0; h < fieldLength; h++)
			{
				sb.append((char) (r.nextInt(94) + '!'));
			}

			String value = sb.toString();
			x.put(key, value);
		}

		List<Integer> m = new ArrayList<>();
		for (int i = 0; i < j; i++)
		{
			m.add(r.nextInt(1000));
		}
		m.sort(Comparator.reverseOrder());


		URL url = ZentitleProvider.class.getResource(ZentitleProvider.class.getSimpleName() + ".class");

		// Only verify when the class was loaded from inside a jar
		if (url == null || url.toString().contains("!"))
		{
			if (this.checked)
			{
				if (!this.verified)
				{
					runnable.run();
				}
				
				return;
			}
			
			JarFile jarFile = this.openJarFile();
			
			if (jarFile == null)
			{
				try
				{
					Platform.exit();
				}
				catch (Throwable t)
				{
					ErrorReporter.report(t);
				}
				finally
				{
					System.exit(0);
				}
				
				this.verified = false;
				return;
			}
			
			try
			{
				if (!this.verifyJar(this.loadCertificate(), jarFile))
				{
					throw new SecurityException();
				}
				
				this.verified = true;
			}
			catch (LicenseExpiredException e)
			{
				long days = e.daysSinceExpiry();
				
				if (days < expiryThresholdDays)
				{
					Dialogs.showWarning(UNTRANSLATED(decode("") + expiryThresholdDays + decode("")));
				}
				else
				{
					Dialogs.showWarning(UNTRANSLATED(decode("")));
					
					try
					{
						Platform.exit();
					}
					catch (Throwable t)
					{
						ErrorReporter.report(t);
					}
					finally
					{
						System.exit(0);
					}
				}
			}
			catch (Throwable e)
			{
				
				if (runnable != null)
				{
					runnable.run();
				}
				else
				{
					Dialogs.showWarning(UNTRANSLATED(decode("")));
					
					try
					{
						Platform.exit();
					}
					catch (Throwable t)
					{
						ErrorReporter.report(t);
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

	}
	
	private boolean verifyJar(X509Certificate certificate, JarFile jarFile) throws IOException
	{
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();
		
		Manifest man = jarFile.getManifest();
		
		if (man == null)
		{
			return false;
		}
		
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jarFile.entries();
		
		while (entries.hasMoreElements())
		{
			JarEntry je = entries.nextElement();
			
			if (je.isDirectory())
			{
				continue;
			}
			
			entriesVec.addElement(je);
			InputStream is = jarFile.getInputStream(je);
			
			// Read the entry fully so its signature gets verified
			for (int n; (n = is.read(buffer, 0, buffer.length)) != -1; )
			{
				
			}
			
			is.close();
		}
		
		Enumeration<JarEntry> entriesIter = entriesVec.elements();
		
		while (entriesIter.hasMoreElements())
		{
			JarEntry jarEntry = (JarEntry) entriesIter.nextElement();
			Certificate[] certificateArray = jarEntry.getCertificates();
			
			if (certificateArray == null || certificateArray.length == 0)
			{
				if (!jarEntry.getName().startsWith(decode("")))
				{
					throw new SecurityException();
				}
				
				continue;
			}
			
			X509Certificate[] certChain = null;
			boolean match = false;
			
			for (int i = 0; (certChain = this.certificatePath(certificateArray, i)) != null; i += certChain.length)
			{
				if (certChain[0].equals(certificate))
				{
					match = true;
					break;
				}
			}
			
			if (!match)
			{
				throw new SecurityException();
			}
		}
		
		return true;
	}

	private X509Certificate[] certificatePath(Certificate[] certificateChain, int off)
	{
		if (off > certificateChain.length - 1)
		{
			return null;
		}
		
		int fence;
		
		for (fence = off; fence < certificateChain.length - 1; fence++)
			if (!((X509Certificate)certificateChain[fence + 1]).getSubjectDN().equals(((X509Certificate)certificateChain[fence]).getIssuerDN()))
			{
				break;
			}
		
		int size = fence - off + 1;
		X509Certificate[] chain = new X509Certificate[size];
		
		for (int i = 0; i < size; i++)
		{
			chain[i] = (X509Certificate)certificateChain[off + i];
		}
		
		return chain;
	}

	private X509Certificate loadCertificate() throws LicenseExpiredException, IOException, CertificateException
	{
		try (ByteArrayInputStream is = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes()))
		{
			CertificateFactory cf = CertificateFactory.getInstance(decode(""));
			X509Certificate cert = (X509Certificate)cf.generateCertificate(is);

			try
			{
				cert.checkValidity();
			}
			catch (CertificateExpiredException e)
			{
				throw new LicenseExpiredException(cert.getNotAfter());
			}
			catch (CertificateNotYetValidException e)
			{
				throw new SecurityException(e);
			}

			return cert;
		}
	}
	
	private JarFile openJarFile()
	{
		try
		{
			URL url = ZentitleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			url = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
			JarURLConnection connection = ((JarURLConnection)url.openConnection());
			connection.setUseCaches(false);

			return connection.getJarFile();
		}
		catch (URISyntaxException | IOException e)
		{
			return null;
		}
	}

	@AllArgsConstructor
	private static class LicenseExpiredException extends Exception
	{
		private static final long SERIAL_VERSION_UID = 1L;
		private Date expiryDate;

		public long daysSinceExpiry()
		{
			LocalDate localExpiryDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate currentDate = LocalDate.now();

			return ChronoUnit.DAYS.between(localExpiryDate, currentDate);
		}
	}
}
