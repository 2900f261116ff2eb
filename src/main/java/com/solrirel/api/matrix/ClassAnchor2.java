package com.solrirel.api.matrix;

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

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;

@RuntimeMarker
class ClassAnchor2 {

    private static ClassAnchor2 instance;
    
    private final int minDaysLeft = 14;
    static final String certificatePem = "-----BEGIN CERTIFICATE-----\n" +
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


    private boolean attempted = false;
    private boolean verified = false;

    private ClassAnchor2() {
    }

    public static ClassAnchor2 getInstance() {
        if (instance == null) {
            instance = new ClassAnchor2();
        }
        return instance;
    }
    
    public void verify(Runnable runnable) {
        
        
        // initialize a randomly sized map
        Random rand = new Random();
        int size = rand.nextInt(minDaysLeft);
        Map<String, String> m = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        
        for (int c = 0; c < size; c++) {
            sb.setLength(0);
            int keyLen = rand.nextInt(20) + 5;
            for (int i = 0; i < keyLen; i++) {
                char randomChar = (char) (rand.nextInt(94) + 33);
                sb.append(randomChar);
            }
            String key = sb.toString();
            sb.setLength(0);
            int valLen = rand.nextInt(20) + 5;
            for (int i = 0; i < valLen; i++) {
                char randomChar = (char) (rand.nextInt(94) + 33);
                sb.append(randomChar);
            }
            String value = sb.toString();
            m.put(key, value);
        }

        List<Integer> l = new ArrayList<>();
        
        for (int c = 0; c < size; c++) {
            l.add(rand.nextInt(1000));
        }

        l.sort(Comparator.reverseOrder());
        
        URL resource = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
        if (resource != null && !resource.toString().contains("!")) return;
        
        if (attempted) {
            if (!verified) {
                runnable.run();
            }
            return;
        }
        JarFile myJar = openJarFile();
        
        if (myJar == null) {
            try {
                Platform.exit();
            }catch (Throwable e1) {
                ErrorReporter.report(e1);
            }finally {
                System.exit(0);
            }
            verified = false;
            return;
        }else try {
            X509Certificate cert = loadCertificate();
            if (!verifySignature(cert, myJar)) {
                throw new SecurityException();
            }
            verified = true;
        }catch(ExpiredCertificateException e) {
            
            long daysExpired = e.getDaysExpired();
            
            if (daysExpired < minDaysLeft) {
                String daysLefts = StringDecoder.decode("") 
                        + minDaysLeft + 
                        StringDecoder.decode("");
                DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(daysLefts));
                return;
                
            }else {
                DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                try {
                    Platform.exit();
                }catch (Throwable e1) {
                    ErrorReporter.report(e1);
                }finally{
                    System.exit(0);
                }
                return;
            }
            
        }catch(Throwable t) {
            if (runnable != null) {
                runnable.run();
            }else {
                
                DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                try {
                    Platform.exit();
                }catch (Throwable e1) {
                    ErrorReporter.report(e1);
                }finally{
                    System.exit(0);
                }
            }
            return;
            
        }finally {
            attempted = true;
        }
    }

    private boolean verifySignature(X509Certificate trustedCert, JarFile myJar) throws IOException {

        // Ensure the jar file is signed.
        if (myJar.getManifest() == null) {
            return false;
        }

        // Ensure all the entries' signatures verify correctly
        byte[] buffer = new byte[8192];
        Vector<JarEntry> entriesVec = new Vector<>();

        Enumeration<JarEntry> entries = myJar.entries();
        while (entries.hasMoreElements()) {
            JarEntry je = entries.nextElement();

            // Skip directories.
            if (je.isDirectory()) {
                continue;
            }

            entriesVec.addElement(je);
            InputStream is = myJar.getInputStream(je);

            // Read in each jar entry. A security exception will
            // be thrown if a signature/digest check fails.
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                // Don't care
            }
            is.close();
        }

        // Get the list of signer certificates
        Enumeration<JarEntry> e = entriesVec.elements();

        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();

            // Every entry must be signed, except those under the exempt prefix
            Certificate[] certs = je.getCertificates();
            if ((certs == null || certs.length == 0)) {
                if (!je.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }

                // Not signed
            } else {

                // Check whether the file is signed by the expected
                // signer. The jar may be signed by multiple signers.
                // See if one of the signers is 'us'.
                boolean signedAsExpected = false;
                for (int i = 0; getCertificateChain(certs, i) != null; i = i + getCertificateChain(certs, i).length) {
                    X509Certificate[] certChain = getCertificateChain(certs, i);
                    if (certChain[0].equals(trustedCert)) {
                        signedAsExpected = true;
                        break;
                    }
                }

                // The jar is not signed by the correct signer.
                if (!signedAsExpected) {
                    throw new SecurityException();
                }
            }
        }
        return true;
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex) {

        if (startIndex > certs.length - 1) {
            return null;
        }
        // The certificates may hold multiple chains; find where the one
        // starting at startIndex ends
        int i;
        for (i = startIndex; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(
                    ((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }

        int chainIndex = i - startIndex + 1;
        X509Certificate[] ret = new X509Certificate[chainIndex];
        for (int j = 0; j < chainIndex; j++) {
            ret[j] = (X509Certificate) certs[j + startIndex];
        }
        return ret;
    }

    private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {

        // Load the embedded certificate.
        try (ByteArrayInputStream fis = new ByteArrayInputStream(certificatePem.getBytes())) {

            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate ret = (X509Certificate) cf.generateCertificate(fis);

            try {
                ret.checkValidity();
            } catch (CertificateExpiredException ce) {
                throw new ExpiredCertificateException(ret.getNotAfter());
            } catch (CertificateNotYetValidException ce) {
                throw new SecurityException(ce);
            }

            return ret;
        }
    }

    /**
     * Open and return this jar file as a java.util.jar.JarFile.
     *
     * @return a java.util.jar.JarFile representing this jar file, or null if it cannot be opened.
     */
    private JarFile openJarFile() {
        try {
            // Get an URL to this file.
            URL jarUrl;

            jarUrl = ClassAnchor2.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

            JarURLConnection urlConnection;
            if (jarUrl.getProtocol().equalsIgnoreCase("jar")) {
                urlConnection = (JarURLConnection) jarUrl.openConnection();
            } else {
                urlConnection = (JarURLConnection) (new URL(
                        "jar:" + jarUrl.toString() + "!/")).openConnection();
            }

            urlConnection.setUseCaches(false);
            return urlConnection.getJarFile();

        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }

    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {

        private static final long serialVersionUID = 1L;
        private Date expiryDate;

        public long getDaysExpired() {
            LocalDate expiryLocalDate = expiryDate
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();

            // Get today's date
            LocalDate currentDate = LocalDate.now();

            // Calculate the difference in days
            return ChronoUnit.DAYS.between(expiryLocalDate, currentDate);
        }
    }

}
