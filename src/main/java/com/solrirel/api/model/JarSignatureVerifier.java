package com.solrirel.api.model;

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

import lombok.AllArgsConstructor;

import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.core.strings.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.DialogHost;

/**
 * Checks that the JAR file running the application is signed with the
 * embedded certificate.
 */
@RuntimeMarker
class JarSignatureVerifier {

    private static JarSignatureVerifier instance;

    /**
     * Number of days after the certificate's expiry during which only a warning
     * is shown instead of exiting the application.
     */
    private final int graceDays = 14;

    static final String certificatePem = """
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
    private boolean attempted = false;
    private boolean passed = false;

    /**
     * Don't instantiate this class directly.
     */
    private JarSignatureVerifier() {
        // don't allow instantiating
    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    /*
     * Verifies the JAR signature once. On an unexpected failure the given callback
     * is run, or the application exits if there is none.
     */
    public void checkIntegrity(Runnable exectuionControl) {
		Random r = new Random();
		int l = r.nextInt(14);
		Map<String, String> m = new HashMap<>();
		StringBuilder sb = new StringBuilder();

		// key + value
		for (int i = 0; i < l; i++) {
			sb.setLength(0);
			int sl = r.nextInt(20) + 5;
			for (int j = 0; j < sl; j++) {
				int asciiInt = r.nextInt(94) + 33;

				char randomChar = (char) asciiInt;

				sb.append(randomChar);
			}

			String key = sb.toString();
			
			
			// value
			sb.setLength(0);
			int sl2 = r.nextInt(20) + 5;
			for (int j = 0; j < sl2; j++) {
				int asciiInt2 = r.nextInt(94) + 33;

				char randomChar2 = (char) asciiInt2;

				sb.append(randomChar2);
			}

			String value = sb.toString();

			m.put(key, value);
		}

		List<Integer> li2 = new ArrayList<>();

		for (int i = 0; i < l; i++) {
			int rn2 = r.nextInt(1000);
			li2.add(rn2);
		}

		li2.sort(Comparator.reverseOrder());

        // Don't execute this check when not running from a JAR (development instance) - otherwise,
        // it will be impossible to debug the application.
		URL url = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");

		if ((url != null) && !url.toString().contains("!")) {
			return;
		}

        if (attempted == true) {
            if (passed == false)
                exectuionControl.run();
            return;
        }

        JarFile jarFile = openJarFile();
        if (jarFile == null) {
            try {
                Platform.exit();

            } catch (Throwable ex) {
                ErrorReporter.report(ex);
            } finally {
                System.exit(0);
            }
            passed = false;
            return;
        }
        try {

            verifyJarSignatures(loadCertificate(), jarFile);
            passed = true;
        } catch (ExpiredCertificateException ex) {
            if (ex.daysSinceExpiry() < graceDays) {
                // Still within the grace period: only warn.
                DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("") + graceDays + StringDecoder.decode("")));
                return;
            }
            DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));

            try {
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
        } catch (Throwable ex) {
            if (exectuionControl != null)
                exectuionControl.run();
            else {
                DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));

                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } finally {
            attempted = true;
        }
    }

    /**
     * Verifies the signature of all JAR entries against the given certificate.
     */
    private boolean verifyJarSignatures(X509Certificate certificate, java.util.jar.JarFile jc) throws IOException {
        java.util.jar.JarEntry je = null;
        Vector<java.util.jar.JarEntry> entriesVec = new Vector<>();

        // Ensure there is a manifest file
        if (jc.getManifest() == null) {
            return false;
        }

        // Ensure all the entries' signatures verify correctly
        byte[] buffer = new byte[8192];
        Enumeration<java.util.jar.JarEntry> e = jc.entries();

        while (e.hasMoreElements()) {
            je = (java.util.jar.JarEntry) e.nextElement();

            // Skip directories.
            if (je.isDirectory())
                continue;
            entriesVec.addElement(je);
            InputStream is = jc.getInputStream(je);

            // Read in each jar entry. A security exception will
            // be thrown if a signature/digest check fails.
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                // Don't care
            }
            is.close();
        }

        boolean signatureChecksOut = true;

        // Get the list of signer certificates
        Enumeration<java.util.jar.JarEntry> entriesVecEnum = entriesVec.elements();
        while (entriesVecEnum.hasMoreElements() && signatureChecksOut) {
            je = (java.util.jar.JarEntry) entriesVecEnum.nextElement();

            // Every file must be signed - except files under the excluded name prefix
            Certificate[] certs = je.getCertificates();
            if ((certs == null) || (certs.length == 0)) {
                if (!je.getName().startsWith(StringDecoder.decode(""))) {
                    signatureChecksOut = false;
                }
            } else {
                // Check whether the file is signed using the correct key - i.e. our certificate
                // There may be multiple keys and certificates used to sign the file
                // Each key has a one or more corresponding certificates forming a certificate 
                // chain. The chain is encoded into an array starting with a key's certificate. 
                // Each subsequent certificate certifies the key represented by the 
                // previous certificate. The very last certificate represents the root certificate.
                // It's a self signed certificate and it certifies itself.
                X509Certificate[] certChain = null;
                int i = 0;
                boolean ownKey = false;
                while ((certChain = extractCertificateChain(certs, i)) != null) {
                    // Only the first certificate of each chain is compared.
                    X509Certificate rootCert = certChain[0];
                    if (rootCert.equals(certificate)) {
                        // We have found a key that is ours, this JAR is signed by the correct key
                        ownKey = true;
                        break;
                    }
                    i += certChain.length;
                }
                if (!ownKey) {
                    // Not our key
                    signatureChecksOut = false;
                    break;
                }
            }
        }

        if (signatureChecksOut == false) {
            // An unsigned or foreign-signed entry was found.
            throw new SecurityException();
        }

        return signatureChecksOut;
    }

    /**
     * Auxiliary method to extract the certificate chain
     */
    private X509Certificate[] extractCertificateChain(Certificate[] allCerts, int start) {
        if (start > allCerts.length - 1) {
            return null;
        }
        int i;
        // The first certificate is a key certificate
        for (i = start; i < allCerts.length - 1; i++) {
            if (!((X509Certificate) allCerts[i + 1]).getSubjectDN().equals(((X509Certificate) allCerts[i]).getIssuerDN())) {
                // A different certificate chain.
                break;
            }
        }
        // Extract the chain.
        X509Certificate[] ret = new X509Certificate[i - start + 1];
        for (int k = 0; k < ret.length; k++) {
            ret[k] = (X509Certificate) allCerts[start + k];
        }
        return ret;
    }

    /**
     * Loads our certificate. The {@link ExpiredCertificateException} is thrown if the
     * certificate has expired.
     */
    private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
        X509Certificate cert;

        try (ByteArrayInputStream fis = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            cert = (X509Certificate) cf.generateCertificate(fis);

            try {
                cert.checkValidity();
            } catch (CertificateExpiredException ex) {
                // The certificate has expired; the caller decides based on the grace period
                throw new ExpiredCertificateException(cert.getNotAfter());
            } catch (CertificateNotYetValidException ex) {
                // The certificate is not yet valid.
                // Stop here.
                throw new SecurityException(ex);
            }
        }

        return cert;
    }

    /**
     * Returns the JAR file currently running the application.
     */
    private JarFile openJarFile() {
        try {
            URL url = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {

        private static final long serialVersionUID = 1L;

        private Date expiryDate;

        public long daysSinceExpiry() {
            LocalDate expiryDate = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return ChronoUnit.DAYS.between(expiryDate, LocalDate.now());
        }

    }

}
