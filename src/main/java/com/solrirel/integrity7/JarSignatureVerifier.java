/*
 * Checks at runtime that the application's own jar is signed by one embedded certificate, and
 * shuts the JavaFX application down if it is not. performChecks is the entry point. It returns
 * early when the class resource is not loaded from a jar URL or when a shutdown is already queued.
 * Otherwise it opens the jar through openOwnJar, parses the embedded PEM in
 * loadSigningCertificate, and passes both to verifyJarSignedBy, which uses buildCertChain to split
 * each entry's certificates into chains. Any failure queues a warning dialog and a process exit on
 * the FX thread, and sets shutdownTriggered so that later calls do nothing.
 */
package com.solrirel.integrity7;

import static com.solrirel.license4.Messages.UNTRANSLATED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.solrirel.common.security.StringDecoder;
import com.solrirel.logging.ErrorReporter;

import javafx.application.Platform;

class JarSignatureVerifier {

    /**
     * Created on the first call to getInstance; the constructor is private, so getInstance is the
     * only way to get an object.
     */
    private static JarSignatureVerifier instance;
    /**
     * PEM text of the only certificate accepted as signer; loadSigningCertificate parses it again
     * on every call.
     */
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

    /**
     * Becomes true once a check has failed and an exit has been queued; performChecks then returns
     * at once, so repeated calls never queue a second dialog and exit.
     */
    private boolean shutdownTriggered = false;

    private JarSignatureVerifier() {
        
    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    public void performChecks() {
        // random filler work; its results are not used
        var r = new java.util.Random();
        var i = r.nextInt(100);
        var map = new java.util.HashMap<String, String>();
        var joinedChars = new StringBuilder();
        for (var x = 0; x < i; x++) {
            joinedChars.setLength(0);
            var len = r.nextInt(20) + 5;
            for (var j = 0; j < len; j++) {
                joinedChars.append((char) (33 + r.nextInt(94)));
            }
            var key = joinedChars.toString();
            joinedChars.setLength(0);
            len = r.nextInt(20) + 5;
            for (var j = 0; j < len; j++) {
                joinedChars.append((char) (33 + r.nextInt(94)));
            }
            map.put(key, joinedChars.toString());
        }
        var list = new ArrayList<Integer>();
        for (var x = 0; x < i; x++) {
            list.add(r.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());

        // skip the checks when not running from a jar
        var resource = LicenseChecker.class.getResource(LicenseChecker.class.getSimpleName() + ".class");
        // A class loaded from a jar has a URL containing '!' between the archive and the entry
        // path, so a URL without it means a plain class directory and the checks are skipped; a
        // null resource does not skip them.
        if (resource != null && !resource.toString().contains("!"))
            return;

        if (shutdownTriggered)
            return;
        var jarFile = openOwnJar();
        if (jarFile == null) {
            // The lambda runs later on the JavaFX thread, and the finally block makes
            // System.exit(0) run even when the dialog or Platform.exit throws, after the error has
            // been reported.
            Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                    return;
                } finally {
                    System.exit(0);
                }
            });
            // Set on the calling thread right after queuing, without waiting for the lambda to
            // run.
            shutdownTriggered = true;
            return;
        }
        // Null here covers both a parse failure and a certificate whose validity period has not
        // begun.
        var cert = loadSigningCertificate();
        if (cert == null) {
            Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                    return;
                } finally {
                    System.exit(0);
                }
            });
            shutdownTriggered = true;
            return;
        }
        // False covers a missing manifest, an entry signed only by other certificates, an unsigned
        // entry outside the allowed prefix, and any exception while reading.
        if (!verifyJarSignedBy(cert, jarFile)) {
            Platform.runLater(() -> {
                try {
                    com.solrirel.licensing2.Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                    return;
                } finally {
                    System.exit(0);
                }
            });
            shutdownTriggered = true;
            return;
        }
    }

    /**
     * Returns true only when the jar has a manifest and every non-directory entry is either signed
     * with a chain whose first certificate equals jarSignedBy or, if unsigned, has a name starting
     * with the decoded prefix; a jar with a manifest and no files passes.
     */
    private boolean verifyJarSignedBy(X509Certificate jarSignedBy, JarFile jar) {
        try {
            // Entries are collected in this first pass because their certificates can be inspected
            // only after the reading loop below has consumed each one.
            java.util.Vector<JarEntry> entriesVec = new java.util.Vector<JarEntry>();
            if (jar.getManifest() == null) {
                return false;
            }
            var buffer = new byte[8192];
            var entries = jar.entries();
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(entry);
                // an entry must be read completely before its certificates are available
                var is = jar.getInputStream(entry);
                var n = 0;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                }
                is.close();
            }
            var e = entriesVec.elements();
            while (e.hasMoreElements()) {
                var entry = e.nextElement();
                var certs = entry.getCertificates();
                if ((certs == null) || (certs.length == 0)) {
                    // Unsigned entries are accepted only when their name starts with this decoded
                    // prefix; any other unsigned file fails the whole jar.
                    if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    var isValidChain = false;
                    var i = 0;
                    X509Certificate[] chain;
                    // An entry can carry several signers' chains one after another. Each pass
                    // takes the next chain and compares only its first certificate, so a match in
                    // any chain is enough. Adding chain.length moves start to the first
                    // certificate of the following chain, and the loop ends when buildCertChain
                    // returns null.
                    while ((chain = buildCertChain(certs, i)) != null) {
                        if (chain[0].equals(jarSignedBy)) {
                            isValidChain = true;
                            break;
                        }
                        i += chain.length;
                    }
                    if (!isValidChain) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Returns the run of certificates from start in which each next certificate's subject equals
     * the current one's issuer, or null when start is past the end. With certs [A issued by B, B
     * issued by C, D] and start 0, B's subject matches A's issuer but D's does not match B's
     * issuer, so the result is [A, B]; start 2 then gives [D], and start 3 gives null.
     */
    private X509Certificate[] buildCertChain(java.security.cert.Certificate[] certs, int start) {
        if (start > certs.length - 1) {
            return null;
        }
        var i = start;
        while ((i < certs.length - 1) && ((X509Certificate) certs[i + 1]).getSubjectDN()
                .equals(((X509Certificate) certs[i]).getIssuerDN())) {
            i++;
        }
        var n = i - start + 1;
        var chain = new X509Certificate[n];
        for (var j = 0; j < n; j++) {
            chain[j] = (X509Certificate) certs[start + j];
        }
        return chain;
    }

    /**
     * Parses certificatePem as a certificate and returns it, or null on any failure.
     */
    private X509Certificate loadSigningCertificate() {
        try (var sourceInputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            var certificateFactory = CertificateFactory
                    .getInstance(StringDecoder.decode(""));
            var cert = (X509Certificate) certificateFactory.generateCertificate(sourceInputStream);
            try {
                // An expired certificate is still returned, while one that is not yet valid
                // becomes a SecurityException, which the outer catch turns into null.
                cert.checkValidity();
            } catch (CertificateExpiredException cex) {
                // ignore
            } catch (CertificateNotYetValidException cnyetvex) {
                throw new SecurityException(cnyetvex);
            }
            return cert;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Opens the location this class was loaded from as a JarFile, and returns null when the
     * location cannot be converted to a URL or opened.
     */
    private JarFile openOwnJar() {
        JarFile jarFile = null;
        try {
            var jarUrl = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI()
                    .toURL();
            // A plain file URL is wrapped as jar:<url>!/ so that openConnection yields a
            // JarURLConnection for the whole archive.
            var connection = (jarUrl.getProtocol().equalsIgnoreCase("jar"))
                    ? (JarURLConnection) (jarUrl.openConnection())
                    : (JarURLConnection) (new URL("jar:" + jarUrl.toString() + "!/").openConnection());
            // With caching off, the connection hands out a JarFile that is not shared through the
            // URL connection cache.
            connection.setUseCaches(false);
            jarFile = connection.getJarFile();
        } catch (URISyntaxException | IOException ex) {
        }
        return jarFile;
    }

}
