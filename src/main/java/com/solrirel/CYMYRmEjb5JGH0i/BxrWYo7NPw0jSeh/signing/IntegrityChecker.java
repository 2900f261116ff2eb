package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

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

import javafx.application.Platform;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.common.i18n.Translations;
import com.solrirel.common.strings.StringCipher;
import com.solrirel.errors.ErrorReporter;

class IntegrityChecker {
    private static IntegrityChecker instance;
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
    private boolean tamperDetected = false;

    private IntegrityChecker() {
    }

    public static IntegrityChecker getInstance() {
        if (instance == null) {
            instance = new IntegrityChecker();
        }
        return instance;
    }

    public void verifyIntegrity() {
	Random r = new Random();
	
	int mapSize = r.nextInt(100);
	Map<String, String> randomJunkMap = new HashMap<>();
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < mapSize; i++) {
	    sb.setLength(0);
	    int key_length = 5 + r.nextInt(20);
	    for (int j = 0; j < key_length; j++) {
		sb.append((char)(33 + (int)(r.nextInt(127-33))));
	    }
	    String key = sb.toString();
	    
	    sb.setLength(0);
	    int value_length = 5 + r.nextInt(20);
	    for (int j = 0; j < value_length; j++) {
		sb.append((char)(33 + (int)(r.nextInt(127-33))));
	    }
	    String value = sb.toString();

	    randomJunkMap.put(key, value);
	}
	
	List<Integer> randomSnakeOil = new ArrayList<>();
	for (int i = 0; i < mapSize; i++)
	    randomSnakeOil.add(r.nextInt(1000));
	randomSnakeOil.sort(Comparator.reverseOrder());
	
	// Lets see if we are using the class file or jar file
	URL classPath = SignatureChecker.class.getResource(SignatureChecker.class.getSimpleName() + ".class");
	if (classPath != null && !classPath.toString().contains("!"))
	    return; // Using class files; (e.g. in IDE / debugger)

	if (tamperDetected)
	    return;

	JarFile jarFile = getRunningJarFile();
	if (jarFile == null) {
	    Platform.runLater(() -> {
		try {
		    Dialogs.showWarning(Translations.UNTRANSLATED(StringCipher.decrypt("")));
		    Platform.exit();
		} catch (Throwable t) {
		    ErrorReporter.report(t);
		} finally {
		    System.exit(0);
		}
	    });
	    tamperDetected = true;
	    return;
	}
	X509Certificate cert = loadCertificate();
	if (cert == null) {
	    Platform.runLater(() -> {
		try {
		    Dialogs.showWarning(Translations.UNTRANSLATED(StringCipher.decrypt("")));
		    Platform.exit();
		} catch (Throwable t) {
		    ErrorReporter.report(t);
		} finally {
		    System.exit(0);
		}
	    });
	    tamperDetected = true;
	    return;
	}
	if (!verifyJarSignedBy(cert, jarFile)) {
	    Platform.runLater(() -> {
		try {
		    Dialogs.showWarning(Translations.UNTRANSLATED(StringCipher.decrypt("")));
		    Platform.exit();
		} catch (Throwable t) {
		    ErrorReporter.report(t);
		} finally {
		    System.exit(0);
		}
	    });
	    tamperDetected = true;
	    return;
	}
    }

    private boolean verifyJarSignedBy(X509Certificate trustedCert, JarFile jf) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest man = jf.getManifest();
            if (man == null)
                return false;
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if (je.isDirectory())
                    continue;
                entriesVec.addElement(je);
                InputStream is = jf.getInputStream(je);

                while (is.read(buffer, 0, buffer.length) != -1) {
                    // we just read. this will throw a SecurityException
                    // if a signature/digest check fails.
                }
                is.close();
            }
            Enumeration<JarEntry> e = entriesVec.elements();

            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();

                // Unsigned entries are only accepted under the allowed name prefix.
                Certificate[] certs = je.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    if (!je.getName().startsWith(StringCipher.decrypt(""))) {
                        return false;
                    }
                } else {
                    // Check whether the file is signed by the expected
                    // signer. The jar may be signed by multiple signers.
                    // See if one of the signers is 'trustedCert'.
                    boolean foundCert = false;
                    int i = 0;
                    X509Certificate[] newCerts;
                    while ((newCerts = buildCertificateChain(certs, i)) != null) {
                        if (newCerts[0].equals(trustedCert)) {
                            foundCert = true;
                            break;
                        }
                        i += newCerts.length;
                    }
                    if (!foundCert) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private X509Certificate[] buildCertificateChain(Certificate[] certs, int startIndex) {
        // Returns the chain starting at startIndex, or null when no certificates are left
        if (startIndex > certs.length - 1) {
            return null;
        }
        int i;
        for (i = startIndex; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(
                    ((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }

        int certChainSize = (i - startIndex) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];

        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }
        return ret;
    }

    private X509Certificate loadCertificate() {
        try (ByteArrayInputStream pemStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory factory = CertificateFactory.getInstance(StringCipher.decrypt(""));
            X509Certificate cert = (X509Certificate) factory.generateCertificate(pemStream);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException ex) {
                // Ignore
            } catch (CertificateNotYetValidException ex) {
                throw new SecurityException(ex);
            }
            return cert;
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile getRunningJarFile() {
        try {
            URL codeURL = IntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            String codeURLStr = codeURL.toString();
            URL jarURL = codeURL;
            if (!codeURL.getProtocol().equalsIgnoreCase("jar")) {
                jarURL = new URL("jar:" + codeURLStr + "!/");
            }
            JarURLConnection juc = (JarURLConnection) jarURL.openConnection();
            juc.setUseCaches(false);
            return juc.getJarFile();
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }
}
