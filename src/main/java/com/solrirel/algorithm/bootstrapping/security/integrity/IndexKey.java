package com.solrirel.algorithm.bootstrapping.security.integrity;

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

import com.solrirel.licensing9.Translation;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

class IndexKey {

    private static IndexKey instance;

    private final String certificatePem = """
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

    private boolean terminated = false;

    private IndexKey() {
    }

    public static IndexKey getInstance() {
        if (instance == null) {
            instance = new IndexKey();
        }
        return instance;
    }

    public void runIntegrityCheck() {
        var rng = new Random();
        var loops = rng.nextInt(100);
        var set = new HashMap<String, String>();
        var sb = new StringBuilder();
        for (int i = 0; i < loops; i++) {
            sb.setLength(0);
            var len = rng.nextInt(20) + 5;
            for (int j = 0; j < len; j++) {
                sb.append((char) (rng.nextInt(94) + 33));
            }
            var key = sb.toString();
            sb.setLength(0);
            len = rng.nextInt(20) + 5;
            for (int j = 0; j < len; j++) {
                sb.append((char) (rng.nextInt(94) + 33));
            }
            set.put(key, sb.toString());
        }
        var list = new ArrayList<Integer>();
        for (int i = 0; i < loops; i++) {
            list.add(rng.nextInt(1000));
        }
        list.sort(Comparator.<Integer>reverseOrder());
        // ---- Here we do the actual integrity check, if there is one! -----
        var url = ApplicationEntry.class.getResource(ApplicationEntry.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!")) {
            // This is a class file on disk.
            // We exclude this build-stage from integrity checks.
            return;
        }
        if (terminated) {
            return;
        }
        var jf = openOwnJarFile();
        if (jf == null) {
            Platform.runLater(() -> {
                try {


                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit(); // just in case
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            terminated = true;
            return;
        }
        var cert = loadEmbeddedCertificate();
        if (cert == null) {
            Platform.runLater(() -> {
                try {


                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            terminated = true;
            return;
        }
        if (!verifyJarSigners(cert, jf)) {
            Platform.runLater(() -> {
                try {


                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                } finally {
                    System.exit(0);
                }
            });
            terminated = true;
            return;
        }
    }

    private boolean verifyJarSigners(X509Certificate clientCert, JarFile jf) {
        try {
            Manifest scrMan = jf.getManifest();
            if (scrMan == null) {
                return false;
            }
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = (JarEntry) entries.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(je);
                InputStream is = jf.getInputStream(je);
                // We read the data from the InputStream.
                // This is a necessary step in order for the system to
                // actually calculate the digests, as well as to populate
                // an internal list of X.509 certificates used to verify the
                // signers of the entry.
                //
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    // we just read. This will throw a SecurityException
                    // if a signature/digest check fails.
                }
                is.close();
            }
            // Okay, we do all the checks. Now, let's go through the
            // collected entries and check what we found.
            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                var certs = je.getCertificates();
                if (certs == null || certs.length == 0) {
                    // unsigned entries are only accepted below a fixed prefix
                    if (!je.getName()
                            .startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else // we have certificates. Let's verify that they are ours.
                {
                    var verified = false;
                    X509Certificate[] chain;
                    for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length) {
                        if (chain[0].equals(clientCert)) {
                            verified = true;
                            break;
                        }
                    }
                    if (!verified) {
                        return false;
                    }
                }
            }
            // so, everything was good.
            return true;
        } catch (Throwable t) {

            return false;
        }
    }

    private X509Certificate[] getCertificateChain(Certificate certs[], int off) {
        int i = off;
        if (i > certs.length - 1) {
            return null;
        }
        while (i < certs.length - 1) {
            if (((X509Certificate) certs[i + 1]).getSubjectDN()
                    .equals(((X509Certificate) certs[i]).getIssuerDN())) {
                i++;
            } else {
                break;
            }
        }
        // extract chain in the order of subject -> issuer
        X509Certificate[] chain = new X509Certificate[i - off + 1];
        for (int j = off; j <= i; j++) {
            chain[j - off] = (X509Certificate) certs[j];
        }
        return chain;
    }

    private X509Certificate loadEmbeddedCertificate() {
        try (var in = new ByteArrayInputStream(certificatePem.getBytes())) {
            var cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            var cert = (X509Certificate) cf.generateCertificate(in);
            try {
                // Check certificate validity period
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                // an expired certificate is still accepted
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable ex) {
            return null;
        }
    }

    private JarFile openOwnJarFile() {
        try {
            var uri = IndexKey.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            var u = uri.toURL();
            if (!u.getProtocol().equalsIgnoreCase("jar")) // we make it a JAR file URL
            {
                u = new URL("jar:" + u.toString() + "!/");
            }
            var conn = (JarURLConnection) u.openConnection();
            conn.setUseCaches(false); // open a fresh JarFile rather than a cached one
            var jf = conn.getJarFile();
            return jf;
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
