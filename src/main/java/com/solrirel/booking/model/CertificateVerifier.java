package com.solrirel.booking.model;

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

import javafx.application.Platform;

import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;

/**
 * Validate our own certificate: every entry of the jar has to be signed with
 * the embedded certificate. The issuing certificates are not validated.
 */
class CertificateVerifier {

	private static CertificateVerifier instance;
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
			+ "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
			+ "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
			+ "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
			+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
			+ "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + "-----END CERTIFICATE-----\n";

    private boolean checked = false;

    private CertificateVerifier() {
    }

    public static CertificateVerifier getInstance() {
        if (instance == null) {
            instance = new CertificateVerifier();
        }
        return instance;
    }

    public void runChecks() {
        Random r = new Random();
        int nObj = r.nextInt(100);
        Map<String, String> kv = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nObj; i++) {
            sb.setLength(0);
            int strSz = r.nextInt(20) + 5;
            for (int j = 0; j < strSz; j++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            strSz = r.nextInt(20) + 5;
            for (int j = 0; j < strSz; j++) {
                sb.append((char) (r.nextInt(94) + 33));
            }
            kv.put(key, sb.toString());
        }
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < nObj; i++) {
            l.add(r.nextInt(1000));
        }
        l.sort(Comparator.reverseOrder());

        URL installerResource = JarIntegrityChecker.class.getResource(
                JarIntegrityChecker.class.getSimpleName() + ".class");
        if (installerResource == null || installerResource.toString().contains("!")) {
            if (!checked) {
                JarFile jarFile = openOwnJarFile();
                if (jarFile == null) {
                    Platform.runLater(() -> {
                        try {
                            Dialogs.showWarning(Translation.UNTRANSLATED(
                                    StringDecoder.decode("")));
                            Platform.exit();
                        } catch (Throwable e) {
                            ErrorReporter.report(e);
                        } finally {
                            System.exit(0);
                        }
                    });
                    checked = true;
                    return;
                }
                X509Certificate ourCert = loadEmbeddedCertificate();
                if (ourCert == null) {
                    Platform.runLater(() -> {
                        try {
                            Dialogs.showWarning(Translation.UNTRANSLATED(
                                    StringDecoder.decode("")));
                            Platform.exit();
                        } catch (Throwable e) {
                            ErrorReporter.report(e);
                        } finally {
                            System.exit(0);
                        }
                    });
                    checked = true;
                    return;
                }
                if (!verifyJarSignatures(ourCert, jarFile)) {
                    Platform.runLater(() -> {
                        try {
                            Dialogs.showWarning(Translation.UNTRANSLATED(
                                    StringDecoder.decode("")));
                            Platform.exit();
                        } catch (Throwable e) {
                            ErrorReporter.report(e);
                        } finally {
                            System.exit(0);
                        }
                    });
                    checked = true;
                    return;
                }
            }
        }
    }

    private boolean verifyJarSignatures(X509Certificate ourCert, JarFile jarFile) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            if (jarFile.getManifest() == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> jarEntries = jarFile.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry je = jarEntries.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(je);
                InputStream is = jarFile.getInputStream(je);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) ;
                is.close();
            }
            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                Certificate[] certs = je.getCertificates();
                if (certs == null || certs.length == 0) {
                    if (je.getName().startsWith(StringDecoder.decode(""))) {
                        continue;
                    }
                    return false;
                } else {
                    boolean found = false;
                    Certificate[] newCerts;
                    for (int i = 0; (newCerts = getCertificateChain(certs, i)) != null; i += newCerts.length) {
                        if (newCerts[0].equals(ourCert)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return true;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certLists, int index) {
        if (index > certLists.length - 1)
            return null;
        int endIndex = index;
        do {
            // extend the chain while the next certificate's subject is the current one's issuer
            if (endIndex < certLists.length - 1 && ((X509Certificate) certLists[endIndex + 1]).getSubjectDN()
                    .equals(((X509Certificate) certLists[endIndex]).getIssuerDN()))
                endIndex++;
            else
                break;
        } while (true);
        int certChainMaxCount = endIndex - index + 1;
        X509Certificate[] ret = new X509Certificate[certChainMaxCount];
        for (int i = 0; i < certChainMaxCount; i++)
            ret[i] = (X509Certificate) certLists[index++];
        return ret;
    }

    private X509Certificate loadEmbeddedCertificate() {
        try (ByteArrayInputStream bs = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory factory = CertificateFactory.getInstance(
                    StringDecoder.decode(""));
            X509Certificate c = (X509Certificate) factory.generateCertificate(bs);
            try {
                c.checkValidity();
            } catch (CertificateExpiredException ignored) {
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return c;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private JarFile openOwnJarFile() {
        try {
            URL o = CertificateVerifier.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .toURL();
            URL jar = o.getProtocol().equalsIgnoreCase("jar") ? o : new URL("jar:" + o.toString() + "!/");
            JarURLConnection jarcon = (JarURLConnection) jar.openConnection();
            jarcon.setUseCaches(false);
            return jarcon.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

}
