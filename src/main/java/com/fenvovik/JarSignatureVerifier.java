package com.fenvovik;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.logging.ErrorReporter.reportError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.common.security.StringDecoder;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

@RuntimeMarker
class JarSignatureVerifier
{
	private final int warningDays = 14; 
	
	private static JarSignatureVerifier instance;
	
	private boolean ranOnce = false;
	private boolean verifiedOk = false;

	
    private JarSignatureVerifier()
    {
    }
    
    public static JarSignatureVerifier getInstance()
    {
    	if(instance == null)
    	{
    		instance = new JarSignatureVerifier();
    	}
    	
    	return instance;
    }
    
    public void checkAndRun(Runnable runnable)
    {
    	// Throwaway work whose results are never used
    	final Random random = new Random();
    	int k = random.nextInt(warningDays);
    	
    	Map<String, String> kk = new HashMap<>();
    	StringBuilder builder = new StringBuilder(); 
    	for(int i = 0; i < k; i++)
    	{
    		builder.setLength(0);
    		int flippingCount = 5 + random.nextInt(20);
    		for(int j = 0; j < flippingCount; j++)
    		{	
    			builder.append((char) (33 + random.nextInt(127 - 33)));
    		}
    		
    		String key = builder.toString();
    		builder.setLength(0);
    		flippingCount = 5 + random.nextInt(20);
    		for(int j = 0; j < flippingCount; j++)
    		{	
    			builder.append((char) (33 + random.nextInt(127 - 33)));
    		}
    		
    		kk.put(key, builder.toString());
    	}
    	
    	List<Integer> l = new ArrayList<>();
    	for(int i = 0; i < k; i++)
    	{
    		l.add(random.nextInt(1000));
    	}
    	
    	l.sort(Comparator.reverseOrder());
    	
    	URL url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
    	if(url != null && !url.toString().contains("!")) //then our JAR is extracted and we are just running in IDE
    	{
    		return;
    	}
    	else
    	{    	
	    	//did we already verify? 
	    	if(ranOnce)
	    	{
	    		if(verifiedOk)
	    		{
	    			//ok, go back, and go normally on
	    		}
	    		else 
	    		{
	    			runnable.run();
	    		}
	    		
	    		return;
	    	}
	    	
	    	JarFile jarFile = getRunningJarFile();
	    	if(jarFile == null)
	    	{
	    		//the running JAR cannot be opened: quit
    			try
    			{
    				Platform.exit();    			
				}
				catch (Throwable e)
				{
					reportError(e);
				}
				finally
    			{
    				System.exit(0);
    			}
	    		
	    		verifiedOk = false;
	    		return;
	    	}    	
	    	
			try
			{
				if(!verifyJarSignatures(loadExpectedCertificate(), jarFile))
				{
					throw new SecurityException();
				}
				verifiedOk = true;
			}
			catch (CertificateAgeException e)
			{
				if(e.getDaysSinceExpiry() < warningDays)
				{
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("") + warningDays + StringDecoder.decode("")));
				}
				else
				{
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
				
					try
					{
						Platform.exit();
					}
					catch (Throwable ex)
					{
						reportError(ex);
					}
					finally
					{
						System.exit(0);
					}
					
					return;
				}
				
			}
			catch (Throwable e)
			{
				if(runnable != null)
				{
					runnable.run();
				}
				else
				{
					Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
					
					try
					{
						Platform.exit();
					}
					catch (Throwable ex)
					{
						reportError(ex);
					}
					finally
					{
						System.exit(0);
					}
					
					return;
				}
			}
			finally
			{
				ranOnce = true;
			}
    	}
    }
    
	// Verifies all entries in the JarFile against the expected certificate.
	// Returns false if the Jar file has no manifest, true otherwise.
	// Throws a SecurityException if a signed entry has no certificate chain
	// starting with the expected certificate, or if an unsigned entry lies
	// outside the allowed prefix.
	private boolean verifyJarSignatures(X509Certificate expectedCert, JarFile jar) throws IOException
	{
		// Without a manifest the jar cannot be signed
		if (jar.getManifest() == null) {
			return false;
		}

		// Collects all non-directory jar entries.
		Vector<JarEntry> entriesVec = new Vector<JarEntry>();

		// Read in each jar entry. A signed entry has the signature attached.
		byte[] buffer = new byte[8192];

		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = (JarEntry) entries.nextElement();

			// Skip directories
			if (entry.isDirectory()) {
				continue;
			}

			// Add to the list of jar entries
			entriesVec.addElement(entry);

			InputStream is = jar.getInputStream(entry);

			// Read the entry through the stream
			while (is.read(buffer, 0, buffer.length) != -1) {
				// Don't care
			}

			is.close();

			// Reading the entry completely makes the JarFile verify its signature.
		}

		// Extract each entry's certificates
		// to see if they match the expected certificate
		for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements();) {
			JarEntry entry = (JarEntry) e.nextElement();
			Certificate[] certs = entry.getCertificates();

			if ((certs == null) || (certs.length == 0)) {
				// Unsigned entries are only allowed under the decoded prefix
				if (!entry.getName().startsWith(StringDecoder.decode("")))
				{
					// We don't accept unsigned files
					throw new SecurityException();
				}
			}
			else // Scan each set of certs to see if one matches
			{
				boolean ok = false;
				X509Certificate[] chain;

				for (int index = 0; (chain = getCertificateChain(certs, index)) != null; index += chain.length) {
					if (chain[0].equals(expectedCert)) {
						ok = true;
						break;
					}
				}

				if (!ok) {
					throw new SecurityException();
				}
			}

		}

		return true;
	}

	// Returns the certificate chain starting at startIndex, or null past the end.
	private X509Certificate[] getCertificateChain(Certificate[] rawCertchain, int startIndex) {
		// A chain continues while each next certificate's subject
		// is the issuer of the current one.
		if (startIndex > rawCertchain.length - 1) {
			return null;
		}
		int i;
		for (i = startIndex; i < rawCertchain.length - 1; i++) {
			X509Certificate cert = (X509Certificate) rawCertchain[i + 1];
			Principal issuer = cert.getSubjectDN();
			Principal subject = ((X509Certificate) rawCertchain[i]).getIssuerDN();

			if (issuer.equals(subject)) {
				continue;
			}
			break;
		}

		// Construct and populate an X509 certificate array for the cert chain
		int certChainSize = (i - startIndex) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (i = 0; i < certChainSize; i++) {
			ret[i] = (X509Certificate) rawCertchain[startIndex + i];
		}
		return ret;
	}
	
	private X509Certificate loadExpectedCertificate() throws CertificateAgeException, IOException, CertificateException {	
		X509Certificate certificate;
		try (InputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
			certificate = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(inputStream);
	        try {
				certificate.checkValidity();
			} 
	        catch (CertificateExpiredException e) 
	        {
				throw new CertificateAgeException(certificate.getNotAfter());
			}
	        catch (CertificateNotYetValidException e) 
	        {
				throw new SecurityException(e);
			}
		}
		return certificate;
	}
    
    private JarFile getRunningJarFile()
    {
       try
       {    	   
           URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();       

           URL jarUrl;
           if(url.getProtocol().equalsIgnoreCase("jar"))
           {
               jarUrl = url;
           }
           else
           {
        	   jarUrl = new URL("jar:" + url.toString() + "!/");
           }

           JarURLConnection jarConnection = (JarURLConnection)jarUrl.openConnection();
           jarConnection.setUseCaches(false);    
           
           return jarConnection.getJarFile();           
       } 
       catch (URISyntaxException | IOException e)
       {
    	   return null;
       }
    }

    /**
     * Expected signer certificate
     */
	static final String certificatePem = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
			+ "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
			+ "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
			+ "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
			+ "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
			+ "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
			+ "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
			+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

    @AllArgsConstructor
    private static class CertificateAgeException extends Exception
    {
        private static final long serialVersionUID = 1L;
        private Date expiryDate;
        
        public long getDaysSinceExpiry()
        {
        	return ChronoUnit.DAYS.between(expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now());
        }
    }
    
}
