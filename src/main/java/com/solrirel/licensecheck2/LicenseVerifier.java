package com.solrirel.licensecheck2;

import static com.solrirel.common.i18n.Translator.UNTRANSLATED;
import static com.solrirel.common.licensecheck2.StringCrypt.ENCRYPT;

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
import java.time.temporal.ChronoUnit;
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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.DialogHost;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

/**
 * Singleton that checks once whether the running jar is signed with the
 * embedded certificate and whether that certificate is still valid.
 */
@RuntimeMarker
class LicenseVerifier {
    private static LicenseVerifier instance;

    // days after expiry during which only a warning is shown
    private final int expiryWarningDays = 14;

    // the PEM-encoded signing certificate
    final static String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

    private boolean verified = false;
    private boolean verificationPassed = false;

    private LicenseVerifier() {
    }

    public static LicenseVerifier getInstance() {
        if (instance == null) {
            instance = new LicenseVerifier();
        }
        return instance;
    }

    /**
     * Verifies the signature of the running jar. The check itself runs only
     * once; later calls only repeat the callback if the check did not pass.
     * Nothing is checked when the class is not loaded from a jar.
     * 
     * @param runnable callback run when the verification did not pass; may be
     *                 null
     */
    public void verify(Runnable runnable) {
        // random filler data that is never used
        Random random = new Random();
        int numElements = random.nextInt(14);

        Map<String, String> arrayMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numElements; i++) {
            sb.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String value = sb.toString();
            arrayMap.put(key, value);
        }

        List<Integer> arrayList = new ArrayList<>();
        for (int i = 0; i < numElements; i++) {
            arrayList.add(random.nextInt(1000));
        }
        arrayList.sort(Comparator.reverseOrder());

        // check if we are running in a jar
        URL url = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!")) {
            // not in a jar
            return;
        }

        // the check has already run
        if (this.verified) {
            if (!verificationPassed) {
                // repeat the callback of the failed check
                runnable.run();
            }
            return;
        }

        // open jar file
        JarFile jarFile = openJarFile();
        if (jarFile == null) {
            try {
                // we do not even have a jar file loaded
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
            verificationPassed = false;
            return;
        }

        try {
            X509Certificate cert = loadCertificate();
            if (!verifyJarSignatures(cert, jarFile)) {
                // a jar without a manifest carries no signatures
                throw new SecurityException();
            }
            verificationPassed = true;
        } catch (ExpiredCertificateException ece) {
            // show warning
            if (ece.getDaysSinceExpiry() < expiryWarningDays) {
                // expired less than expiryWarningDays ago
                DialogHost.Dialogs.showWarning(UNTRANSLATED(ENCRYPT("")+expiryWarningDays+ENCRYPT("")));
            } else {
                // expired for too long: show message and terminate
                DialogHost.Dialogs.showWarning(UNTRANSLATED(ENCRYPT("")));
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } catch (Throwable t) {
            if (runnable != null) {
                // let the caller handle the failure
                runnable.run();
            } else {
                // print error, terminate program
                DialogHost.Dialogs.showWarning(UNTRANSLATED(ENCRYPT("")));
                try {
                    Platform.exit();
                } catch (Throwable t2) {
                    ErrorReporter.report(t2);
                } finally {
                    System.exit(0);
                }
                return;
            }
        } finally {
            verified = true;
        }
    }

    /**
     * Verify that the signature of all files in the jar archive match that of
     * the given certificate.
     * 
     * @param cert     certificate to check
     * @param jarFile  jar file to verify
     * @return false if the jar has no manifest, true otherwise
     * @throws SecurityException if an entry is unsigned or signed with another
     *                           certificate
     */
    private boolean verifyJarSignatures(final X509Certificate cert, final JarFile jarFile) throws IOException {
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        Manifest man = jarFile.getManifest();

        if(man == null) {
            return false;
        }

        final byte[] buf = new byte[8192];
        Enumeration<JarEntry> entries = jarFile.entries();
        while(entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if(entry.isDirectory()) {
                // Directories are ignored
                continue;
            }
            entriesVec.addElement(entry);
            InputStream is = jarFile.getInputStream(entry);

            //read contents of jar file before verification, that is necessary.
            while(is.read(buf, 0, buf.length) != -1) {
                //digests are calculated while reading...
            }
            is.close();
        }

        //go through all files
        Enumeration<JarEntry> jarEntries = entriesVec.elements();

        while(jarEntries.hasMoreElements()) {
            final JarEntry entry = (JarEntry) jarEntries.nextElement();

            Certificate[] certs = entry.getCertificates();

            //every file must be signed except files under the exempt prefix
            if(certs == null || certs.length == 0) {
                if(!entry.getName().startsWith(ENCRYPT(""))) {
                    //we throw a SecurityException if there is an entry that isn't signed
                    throw new SecurityException();
                }
            } else {
                // ok, we have a signed entry. Let's check the signature
                // first loop through all the certs
                boolean certMatch = false;
                for(int start = 0; true;) {
                    final X509Certificate[] chain = getCertificateChain(certs, start);
                    if(chain == null) {
                        break;
                    }
                    if(chain[0].equals(cert)) {
                        certMatch = true;
                        break;
                    }
                    start += chain.length;
                }
                if(!certMatch) {
                    //we throw a SecurityException if there is an entry that is signed with the wrong certificate
                    throw new SecurityException();
                }
            }
        }
        return true;
    }

    /**
     * Extracts a chain of certificates from the list of all certificates.
     * The chain goes on as long as the next certificate is the issuer of the
     * current one.
     * 
     * @param certs      All certificates in one array, the chains following each
     *                   other.
     * @param firstIndex index where the chain starts
     * @return the certificate chain starting at firstIndex, or null if
     *         firstIndex is past the end
     */
    private X509Certificate[] getCertificateChain(final Certificate[] certs, final int firstIndex) {
        if(firstIndex > certs.length - 1) {
            return null;
        }
        int i;
        for(i = firstIndex; i < certs.length - 1; i++) {
            if(!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }
        final X509Certificate[] chain = new X509Certificate[i - firstIndex + 1];
        for(int c = 0; c < chain.length; c++) {
            chain[c] = (X509Certificate) certs[firstIndex + c];
        }
        return chain;
    }

    /**
     * Load the embedded certificate.
     * 
     * @return X509Certificate instance
     * @throws ExpiredCertificateException Exception if the certificate is already expired
     * @throws IOException                 on I/O error
     * @throws CertificateException        something wrong with the certificate
     */
    private X509Certificate loadCertificate()
            throws ExpiredCertificateException, IOException, CertificateException {
        // load the embedded certificate
        X509Certificate cert = null;
        try (InputStream in = new ByteArrayInputStream(certificatePem.getBytes());) {
            cert = (X509Certificate) CertificateFactory.getInstance(ENCRYPT("")).generateCertificate(in);

            // check certificate validity
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                throw new ExpiredCertificateException(cert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                // this certificate is not yet valid
                throw new SecurityException(e);
            }
        }
        return cert;
    }

    /**
     * Open main jar file
     * 
     * @return JarFile of main jar, or null if it cannot be opened
     */
    private JarFile openJarFile() {
        try {
            URL codeSource = LicenseVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI()
                    .toURL();

            URL jar = codeSource;
            if(!jar.getProtocol().equalsIgnoreCase("jar")) {
                jar = new URL("jar:"+codeSource.toString()+"!/");
            }
            JarURLConnection jarUrlConnection = (JarURLConnection) jar.openConnection();
            jarUrlConnection.setUseCaches(false);
            JarFile jarFile = jarUrlConnection.getJarFile();
            return jarFile;
        } catch (URISyntaxException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Thrown if the certificate has already expired when it is loaded.
     */
    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {
        private static final long serialVersionUID = 1L;

        private java.util.Date expiryDate;

        public long getDaysSinceExpiry() {
            java.time.Instant instant = this.expiryDate.toInstant();
            java.time.ZonedDateTime zdt = instant.atZone(java.time.ZoneId.systemDefault());
            java.time.LocalDate expDate = zdt.toLocalDate();
            return ChronoUnit.DAYS.between(expDate, java.time.LocalDate.now());
        }
    }
}
