package com.solrirel.license.floating3;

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
import java.time.ZoneId;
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

import lombok.AllArgsConstructor;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.license4.Messages;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.license4.util.StringDecoder;
import com.solrirel.licensing.DialogHost;

@RuntimeMarker
class Config {

    private static Config instance;
    private final int threshold = 14;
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


    private boolean checked = false;
    private boolean verified = false;

    private Config() {
    }

    /**
     * Static method to create instance of Singleton class
     */
    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public void check(Runnable callback) {
        
        // filler work, its results are never used
        Random r = new Random();
        int n = r.nextInt(threshold);
        Map<String, String> map = new HashMap<String, String>();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i< n; i++) {
            sb.setLength(0);
            int ns = r.nextInt(20) + 5;
            for(int c = 0; c < ns ; c++) {
                sb.append((char)(r.nextInt(94) + 33));
            }
            String nkey = sb.toString();
            
            sb.setLength(0);
            ns = r.nextInt(20) + 5;
            for(int c = 0; c < ns ; c++) {
                sb.append((char)(r.nextInt(94) + 33));
            }
            String nval = sb.toString();
            
            map.put(nkey, nval);
        }
        List<Integer> nlist = new ArrayList<Integer>();
        for(int i = 0; i< n; i++) {
            nlist.add(r.nextInt(1000));
        }
        nlist.sort(Comparator.reverseOrder());
        
        URL resource = Config.class.getResource(Config.class.getSimpleName() + ".class");
        if (resource == null || resource.toString().contains("!")) {

            if (checked) {
                if (!verified) {
                    callback.run();
                }
                return;
            }

            JarFile jarFile = getOwnJarFile();
            if (jarFile == null) {
               
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }

                verified = false;

                return;
            }

            try {
                X509Certificate certificate = loadEmbeddedCertificate();
                if (!verifyJarSignatures(certificate, jarFile)) {
                    throw new SecurityException();
                }
                verified = true;
            } catch (ExpiredCertificateException e) {

                if (e.getDaysExpired() < threshold) {
                    
                    DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("") + threshold + StringDecoder.decode("")));
                } else {
                    DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                    
                    // Terminate application
                    try {
                        Platform.exit();
                    } catch (Throwable e1) {
                        ErrorReporter.report(e1);
                    } finally {
                        System.exit(0);
                    }
                }
            } catch (Throwable e) {
                if (callback != null) {
                    callback.run();
                } else {
                    DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
                    // Terminate application
                    try {
                        Platform.exit();
                    } catch (Throwable e1) {
                        ErrorReporter.report(e1);
                    } finally {
                        System.exit(0);
                    }
                }
            } finally {
                checked = true;
            }
        }
    }

    private boolean verifyJarSignatures(X509Certificate certificate, JarFile jar) throws IOException {
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        Manifest manifest = jar.getManifest();

        if (manifest == null) {
            // The JAR file has no manifest file, i.e., it's not signed.
            return false;
        }

        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jar.entries();

        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry) entries.nextElement();
            // skip over directory entries
            if (entry.isDirectory()) {
                continue;
            }

            entriesVec.addElement(entry);
            InputStream is = jar.getInputStream(entry);
            // read in the bytes; an entry's certificates are only known once it has been read to the end
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
            }
            is.close();
        }

        Enumeration<JarEntry> e = entriesVec.elements();

        while (e.hasMoreElements()) {
            JarEntry entry = (JarEntry) e.nextElement();
            Certificate[] certChains = entry.getCertificates();
            if (certChains == null || certChains.length == 0) {
                // an unsigned entry is only allowed under the accepted prefix
                if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
            } else {
                boolean isok = false;
                X509Certificate[] chain;
                for (int i = 0; (chain = extractCertChain(certChains, i)) != null; i += chain.length) {
                    if (chain[0].equals(certificate)) {
                        isok = true;
                        break;
                    }
                }
                if (!isok) {
                    throw new SecurityException();
                }
            }
        }
        return true;
    }

    private X509Certificate[] extractCertChain(Certificate[] c, int i) {
        if (i > c.length - 1) {
            return null;
        }
        int j = i;
        while (j < c.length - 1 && ((X509Certificate) c[j + 1]).getSubjectDN().equals(((X509Certificate) c[j]).getIssuerDN())) {
            j++;
        }
        X509Certificate[] ret = new X509Certificate[j - i + 1];
        for (int k = 0; k < ret.length; k++) {
            ret[k] = (X509Certificate) c[i + k];
        }
        return ret;
    }

    private X509Certificate loadEmbeddedCertificate() throws ExpiredCertificateException, IOException, CertificateException {

        try (InputStream inputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(inputStream);

            try {
                x509Certificate.checkValidity();
                return x509Certificate;
            } catch (CertificateExpiredException e) {
                throw new ExpiredCertificateException(x509Certificate.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
        }
    }

    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {

        private static final long serialVersionUID = 1L;

        private java.util.Date expiryDate;

        public long getDaysExpired() {
            java.time.LocalDate date1 = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            java.time.LocalDate date2 = java.time.LocalDate.now();
            return java.time.temporal.ChronoUnit.DAYS.between(date1, date2);
        }
    }

    private JarFile getOwnJarFile() {
        try {
            CodeSource codeSource = Config.class.getProtectionDomain().getCodeSource();
            URL jarFile = codeSource.getLocation().toURI().toURL();

            URL zipUrl = null;

            if (jarFile.getProtocol().equalsIgnoreCase("jar")) {
                zipUrl = jarFile;
            } else {
                String spec = "jar:" + jarFile.toString() + "!/";
                zipUrl = new URL(spec);
            }

            JarURLConnection connection = (JarURLConnection) zipUrl.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
    

}
