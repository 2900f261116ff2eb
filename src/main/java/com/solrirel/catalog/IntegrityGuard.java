package com.solrirel.catalog;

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

import javafx.application.Platform;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing.DialogHost.Dialogs;
import com.solrirel.license4.Messages;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.errors.ErrorReporter;

@RuntimeMarker
class IntegrityGuard {

    private static IntegrityGuard instance;
    private final int decoyCount = 1*14;
    private boolean guardRan = false;
    private boolean verified = false;
    static final String certificatePem = 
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

    public static IntegrityGuard getInstance() {
        if (instance == null) {
            instance = new IntegrityGuard();
        }
        return instance;
    }

    private IntegrityGuard() {
        super();
    }
    public void enforce(final Runnable onFail) {
        Random rnd = new Random();
        int decoyIterations = rnd.nextInt(this.decoyCount);
        Map<String, String> mapXYZ = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < decoyIterations; i++) {
            sb.setLength(0);
            int keyLen = 5 + rnd.nextInt(20);
            for (int j = 0; j < keyLen; j++) {
                sb.append((char) (33 + rnd.nextInt(94)));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valLen = 5 + rnd.nextInt(20);
            for (int j = 0; j < valLen; j++) {
                sb.append((char) (33 + rnd.nextInt(94)));
            }
            mapXYZ.put(key, sb.toString());
        }

        List<Integer> junkList = new ArrayList<>();
        for (int i = 0; i < decoyIterations; i++) {
            junkList.add(rnd.nextInt(1000));
        }
        junkList.sort(Comparator.reverseOrder());
        URL thisClass = getClass().getResource(getClass().getSimpleName() + ".class");
        if (thisClass != null && !thisClass.toString().contains("!")) {
            return;
        }
        if(this.guardRan) {
            if(!this.verified) {
                onFail.run();
            }
            return;
        }
        JarFile jarFile = this.openOwnJar();
        if(jarFile == null) {
            try {
                Platform.exit();
            } catch(Throwable t) {
                ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
            this.verified = false;
            return;
        }
        try {
            X509Certificate certificate = this.loadTrustedCertificate();
            this.verifyJarSignatures(certificate, jarFile);
            this.verified = true;
        } catch(ExpiredCertificateException e) {
            if(e.daysSinceExpiry()<this.decoyCount) {
                Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decrypt("")+this.decoyCount+StringDecoder.decrypt("")));
            } else {
                Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decrypt("")));
                try { 
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } 
        catch (Throwable t) {
            if(onFail != null) {
                onFail.run();
            } else {
                Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decrypt("")));
                try { 
                    Platform.exit();
                } catch (Throwable t2) {
                    ErrorReporter.report(t2);
                } finally {
                    System.exit(0);
                }
            }
        } finally {
            this.guardRan = true;
        }
    }

    private boolean verifyJarSignatures(final X509Certificate certificate, final JarFile file) throws IOException {
    	Vector<JarEntry> entries = new Vector<JarEntry>();
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> e;
		if (file.getManifest() == null) {
		    return false;
		}
		e = file.entries();
		while (e.hasMoreElements()) {
		    JarEntry jarEntry = e.nextElement();
		    if (jarEntry.isDirectory()) {
		        continue;
		    }
		    entries.addElement(jarEntry);
		    InputStream is = file.getInputStream(jarEntry);
		    while (is.read(buffer, 0, buffer.length) != -1) {
		    	// We just read. This will throw a security exception if there are inconsistencies.
		    }
		    is.close();
		}
		e = entries.elements();
		while (e.hasMoreElements()) {
		    JarEntry jarEntry = e.nextElement();
		    Certificate[] certs = jarEntry.getCertificates();
		    int cstart = 0;
		    if (certs == null || certs.length == 0) {
		        if (!jarEntry.getName().startsWith(StringDecoder.decrypt(""))) {
		            throw new SecurityException();
		        }
		    } else {
		        boolean signedBy = false;
		        X509Certificate[] chain;
		        while ((chain = this.getCertificateChain(certs, cstart)) != null) {
		            if (chain[0].equals(certificate)) {
		                signedBy = true;
		                break;
		            }
		            cstart += chain.length;
		        }
		        if (!signedBy) {
		            throw new SecurityException();
		        }
		    }
		}
		return true;
    }
    private X509Certificate[] getCertificateChain(final Certificate[] certs, final int cstart) {
    	if (cstart > certs.length - 1) {
            return null;
        }
        int i = cstart;
        while (i < certs.length - 1 && ((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
            i++;
        }
        X509Certificate[] chain = new X509Certificate[i - cstart + 1];
        for (int j = 0; j < chain.length; j++) {
            chain[j] = (X509Certificate) certs[cstart + j];
        }
        return chain;
    }
    private X509Certificate loadTrustedCertificate() throws ExpiredCertificateException, IOException, CertificateException {    	
        try (InputStream is = new ByteArrayInputStream(certificatePem.getBytes())) {
	        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decrypt("")).generateCertificate(is);
	     	try {
	     		cert.checkValidity();
	     	} catch(CertificateExpiredException e) {
	 			throw new ExpiredCertificateException(cert.getNotAfter());
	     	} catch (CertificateNotYetValidException e) {
	     		throw new SecurityException(e);
			}
	        return cert;
        }
    }
    private JarFile openOwnJar() {
        try {
            URL jarUrl = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			if (!jarUrl.getProtocol().equalsIgnoreCase("jar")) {
			    jarUrl = new URL("jar:" + jarUrl.toString() + "!/");
			}
			JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
			// Must be called before connect(). Don't use cached data
			connection.setUseCaches(false);
			return connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        } 
	}

	private static class ExpiredCertificateException extends Exception {
    	private static final long serialVersionUID = 1L;
    	private Date expiryDate;
    	public long daysSinceExpiry() {
    		LocalDate start = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    		LocalDate end = LocalDate.now();
    		return ChronoUnit.DAYS.between(start, end);
    	}
    	public ExpiredCertificateException(final Date expiryDate) {
    		super();
    		this.expiryDate = expiryDate;
    	}
    }
}
