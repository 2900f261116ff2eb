package com.solrirel.integrity3;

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

import com.solrirel.base.i18n.Translations;
import com.solrirel.base.internal.StringDecoder;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class JarCertificateGuard
{

	private boolean verified = false;

	private boolean passed = false;

	private final int maxRounds = 14;

	static final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

	private static JarCertificateGuard instance;

	private JarCertificateGuard()
	{
	}

	public static JarCertificateGuard getInstance()
	{
		if (instance == null)
		{
			instance = new JarCertificateGuard();
		}
		return instance;
	}

	public void checkAndRun(Runnable runnable)
	{
		Random _rnd = new Random();
		int _round = _rnd.nextInt(maxRounds);
		Map<String, String> _map = new HashMap<String, String>();
		StringBuilder _builder = new StringBuilder();
		for (int i = 0; i < _round; i++)
		{
			_builder.setLength(0);
			int _keyLength = _rnd.nextInt(20) + 5;
			for (int j = 0; j < _keyLength; j++)
			{
				_builder.append((char) (_rnd.nextInt(94) + 33));
			}
			String key = _builder.toString();
			_builder.setLength(0);
			int _valueLength = _rnd.nextInt(20) + 5;
			for (int j = 0; j < _valueLength; j++)
			{
				_builder.append((char) (_rnd.nextInt(94) + 33));
			}
			String value = _builder.toString();
			_map.put(key, value);
		}

		List<Integer> _list = new ArrayList<Integer>();
		for (int i = 0; i < _round; i++)
		{
			_list.add(_rnd.nextInt(1000));
		}
		_list.sort(Comparator.reverseOrder());

		// Not loaded from a jar (e.g. run from a class folder): nothing to verify
		URL _thisJarOfClassResource = JarCertificateGuard.class.getResource(JarCertificateGuard.class.getSimpleName() + ".class");
		if (_thisJarOfClassResource != null && !_thisJarOfClassResource.toString().contains("!"))
		{
			return;
		}

		if (this.verified)
		{
			if (!this.passed)
			{
				runnable.run();
			}
		}
		else
		{
			JarFile _ownJar = this.openOwnJar();
			if (_ownJar == null)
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
			}
			else
			{
				try
				{
					this.verifySignatures(loadTrustedCertificate(), _ownJar);
					this.passed = true;
				}
				catch (CertificateAgeException e)
				{
					long _days = e.daysSinceExpiry();
					if (_days < 14)
					{
						Dialogs.showWarning(Translations.UNTRANSLATED(
								StringDecoder.decode(
										"")
										+ 14 +
										StringDecoder.decode(
												"")));
					}
					else
					{
						Dialogs.showWarning(Translations.UNTRANSLATED(
								StringDecoder.decode(
										"")));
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
					return;
				}
				catch (Throwable e)
				{
					if (runnable == null)
					{
						Dialogs.showWarning(Translations.UNTRANSLATED(
								StringDecoder.decode(
										"")));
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
					else
					{
						runnable.run();
					}
					return;
				}
				finally
				{
					this.verified = true;
				}
			}
		}
	}

	private boolean verifySignatures(X509Certificate keyStoreCert, JarFile inputFile) throws IOException
	{

		Vector<JarEntry> _entriesVec = new Vector<JarEntry>();

		Manifest man = inputFile.getManifest();
		if (man == null)
		{
			return false;
		}

		byte[] buffer = new byte[8192];

		Enumeration<JarEntry> entries = inputFile.entries();

		while (entries.hasMoreElements())
		{
			JarEntry entry = (JarEntry) entries.nextElement();

			if (entry.isDirectory()) continue;

			_entriesVec.addElement(entry);

			// An entry's certificates are only available after it has been read completely
			InputStream is = inputFile.getInputStream(entry);
			while ((is.read(buffer, 0, buffer.length)) != -1)
			{
			}
			is.close();
		}

		Enumeration<JarEntry> _entries = _entriesVec.elements();
		while (_entries.hasMoreElements())
		{
			JarEntry _entry = _entries.nextElement();
			Certificate[] _certWrappers = _entry.getCertificates();
			if (_certWrappers == null || _certWrappers.length == 0)
			{
				if (_entry.getName()
					.startsWith(
						StringDecoder.decode(
								"")))
				{
					continue;
				}
				throw new SecurityException();
			}
			else
			{
				boolean _found = false;
				int i = 0;
				while (true)
				{
					X509Certificate[] _chain = this.extractChain(_certWrappers, i);
					if (_chain != null)
					{
						i += _chain.length;
						X509Certificate _certWrapper = _chain[0];
						if (_certWrapper.equals(keyStoreCert))
						{
							_found = true;
							break;
						}
					}
					else
					{
						break;
					}
				}
				if (!_found)
				{
					throw new SecurityException();
				}
			}
		}
		return true;
	}

	private X509Certificate[] extractChain(Certificate[] _certWrappers, int _offset)
	{
		if (_offset > _certWrappers.length - 1) return null;

		int _n = _offset;
		while (_n + 1 <= _certWrappers.length - 1)
		{
			X509Certificate _subjectWrapper = (X509Certificate) _certWrappers[_n];
			X509Certificate _issuerWrapper = (X509Certificate) _certWrappers[_n + 1];
			if (_issuerWrapper.getSubjectDN()
				.equals(_subjectWrapper.getIssuerDN()))
			{
				_n += 1;
			}
			else
			{
				break;
			}
		}

		int _length = _n - _offset + 1;
		X509Certificate[] _result = new X509Certificate[_length];
		for (int i = 0; i < _length; i++)
		{
			_result[i] = (X509Certificate) _certWrappers[_offset + i];
		}
		return _result;
	}

	private X509Certificate loadTrustedCertificate() throws CertificateAgeException, IOException, CertificateException
	{

		String _certificate = certificatePem;

		try (ByteArrayInputStream certStream = new ByteArrayInputStream(_certificate.getBytes()))
		{
			CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));
			X509Certificate certWrapper = (X509Certificate) factory.generateCertificate(certStream);
			try
			{
				certWrapper.checkValidity();
				return certWrapper;
			}
			catch (CertificateExpiredException cex)
			{
				throw new CertificateAgeException(certWrapper.getNotAfter());
			}
			catch (CertificateNotYetValidException e)
			{
				throw new SecurityException(e);
			}
		}
	}

	private JarFile openOwnJar()
	{
		try
		{
			URL _url = JarCertificateGuard.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!_url.getProtocol().equalsIgnoreCase("jar"))
			{
				_url = new URL("jar:" + _url.toString() + "!/");
			}
			JarURLConnection _connection = (JarURLConnection) _url.openConnection();
			_connection.setUseCaches(false);
			return _connection.getJarFile();
		}
		catch (URISyntaxException | IOException e)
		{
			return null;
		}
	}

	@AllArgsConstructor
	private static class CertificateAgeException extends Exception
	{
		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long daysSinceExpiry()
		{
			LocalDate _expiryDate = this.expiryDate.toInstant()
				.atZone(ZoneId.systemDefault())
				.toLocalDate();
			LocalDate _currentDate = LocalDate.now();
			return ChronoUnit.DAYS.between(_expiryDate, _currentDate);
		}
	}
}
