package com.solrirel.licensing.client2.client2;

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

class NoLicenseProvider {

    private static NoLicenseProvider instance;

    private NoLicenseProvider() {
    }

    public static NoLicenseProvider getInstance() {
        if (instance == null) {
            instance = new NoLicenseProvider();
        }
        return instance;
    }

    public void checkIntegrity() {
        
        Random rnd = new Random();
        int n = rnd.nextInt(100);
        Map<String, String> map = new HashMap<String, String>();
        StringBuilder buf = new StringBuilder();
        for (int i=0; i<n; i++) {
            buf.setLength(0);
            int slen = rnd.nextInt(20)+5;
            for (int j=0; j<slen; j++) {
                char ch = (char)(rnd.nextInt(94)+33);
                buf.append(ch);
            }
            String key = buf.toString();
            buf.setLength(0);
            slen = rnd.nextInt(20)+5;
            for (int j=0; j<slen; j++) {
                char ch = (char)(rnd.nextInt(94)+33);
                buf.append(ch);
            }
            String value = buf.toString();
            map.put(key, value);
        }
        List<Integer> numbers = new ArrayList<Integer>();
        for (int i=0; i<n; i++) {
            numbers.add(rnd.nextInt(1000));
        }
        numbers.sort(Comparator.reverseOrder());
        
        // only check the integrity when in jarred mode
        java.net.URL url=JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName()+".class");
        
        // running in development mode
        if (url != null && !url.toString().contains("!"))
            return;
        
        if(failed)
            return;
        
        JarFile jarFile = openCodeSourceJar();
        if(jarFile == null) {
            Platform.runLater(()->{
                try {
                    com.solrirel.licensing.DialogHost.Dialogs.showWarning(
                            com.solrirel.common.i18n.Translations.UNTRANSLATED(
                                    com.solrirel.common.client2.StringCodec.decode(
                                            "")));
                    Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.errors.ErrorReporter.report(e);
                    return;
                } finally {
                    // if javaFX does not quit, we do exit here
                    System.exit(0);
                }
            });
                
            failed=true;
            return;
        }
        
        // now do the test
        X509Certificate cert = loadCertificate();
        if(cert == null) {
            Platform.runLater(()->{
                try {
                    com.solrirel.licensing.DialogHost.Dialogs.showWarning(
                            com.solrirel.common.i18n.Translations.UNTRANSLATED(
                                    com.solrirel.common.client2.StringCodec.decode(
                                            "")));
                    Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.errors.ErrorReporter.report(e);
                    return;
                } finally {
                    // if javaFX does not quit, we do exit here
                    System.exit(0);
                }
            });
                
            failed=true;
            return;
        }
        
        if(!verifySignedBy(cert, jarFile)) {
            Platform.runLater(()->{
                try {
                    com.solrirel.licensing.DialogHost.Dialogs.showWarning(
                            com.solrirel.common.i18n.Translations.UNTRANSLATED(
                                    com.solrirel.common.client2.StringCodec.decode(
                                            "")));
                    Platform.exit();
                } catch (Throwable e) {
                    com.solrirel.errors.ErrorReporter.report(e);
                    return;
                } finally {
                    // if javaFX does not quit, we do exit here
                    System.exit(0);
                }
            });
                
            failed=true;
            return;
        }
        
        // all is well if we get here
    }
    
    private boolean failed = false;
    

    /**
     * We do use a simple way of verifying the jar signing.
     */
    private boolean verifySignedBy(X509Certificate signer, JarFile f) {
        try {
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();
            // Ensure the jar file has a manifest.
            Manifest man = f.getManifest();
            if (man == null)
                return false;
            // Ensure all the entries' signatures verify correctly

            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> e = f.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = (JarEntry) e.nextElement();
                // Skip directories.
                if (entry.isDirectory()) continue;
                entriesVec.addElement(entry);
                InputStream is = f.getInputStream(entry);
                @SuppressWarnings("unused")
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {}
                is.close();
            }
            // Ensure the certificate that signed the file matches the passed
            // certificate.
            e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = (JarEntry) e.nextElement();

                Certificate[] certs = entry.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    // unsigned entries are only allowed under the accepted name prefix
                    if (!entry.getName().startsWith(com.solrirel.common.client2.StringCodec.decode(
                            ""))) {
                        return false;
                    }
                } else {
                    // we iterate over each signer of the certificates
                    X509Certificate[] chain;
                    boolean matched = false;
                    for (int i = 0; null != (chain = extractChain(certs, i)); i += chain.length) {
                        if (chain[0].equals(signer)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        return false;
                    }
                    
                }
            }
            // if we get here everything was passed
            return true;

        } catch (Throwable ex) {
            return false;
        }
    }

    private X509Certificate[] extractChain(Certificate[] under, int ix) {
        if (ix > (under.length - 1))
            return null;
        int i;
        for (i = ix; i < under.length - 1
                && ((X509Certificate) under[i + 1]).getSubjectDN()
                        .equals(((X509Certificate) under[i]).getIssuerDN()); ++i)
            ;
        int certChainMaxIx = i;
        X509Certificate[] chain = new X509Certificate[certChainMaxIx - ix + 1];
        for (int j = 0; j < chain.length; ++j)
            chain[j] = (X509Certificate) under[ix + j];
        return chain;
    }

    private final String certificatePem = 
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
    
    private X509Certificate loadCertificate() {
        try {
            try (ByteArrayInputStream bis=new ByteArrayInputStream(this.certificatePem.getBytes()))
            {
                CertificateFactory cf = CertificateFactory.getInstance(
                        com.solrirel.common.client2.StringCodec.decode(""));
                X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
                try {
                    cert.checkValidity();
                    // we are fine: fall through
                } catch (CertificateExpiredException ex) {
                    /* We don't check for certificate expiry dates. */
                } catch (CertificateNotYetValidException ex) {
                    throw new SecurityException(ex);
                }
                return cert;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    private JarFile openCodeSourceJar()  {
        try {
            URL url=NoLicenseProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar"))
                url= new URL("jar:" + url.toString() + "!/");
            final JarURLConnection conn = (JarURLConnection) url.openConnection();
            conn.setUseCaches(false);
            return conn.getJarFile();
        }
        catch(URISyntaxException | java.io.IOException e) {
            return null;
        }
    }
}
