/*
 * Checks, at most once per process, that the jar this class was loaded from is signed by an
 * embedded X.509 certificate, and on failure either runs a caller-supplied callback or shows a
 * warning and exits. verify is the entry point: it returns early when the class is not inside an
 * archive, opens the jar through openOwnJar, parses the certificate with loadCertificate, and
 * passes both to verifyJarSignatures. verifyJarSignatures reads every entry and uses
 * getCertificateChain to split each entry's signer certificates into chains. The singleton keeps
 * the checked and verified flags, so later calls reuse the first outcome instead of rereading the
 * jar.
 */
package com.solrirel.licensecheck;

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
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

/**
 * Stateful singleton whose flags persist across verify calls for as long as the class stays
 * loaded.
 */
@RuntimeMarker
class IntegrityChecker {

    private static IntegrityChecker instance;

    /**
     * Also serves as the grace period in days for an expired certificate: with 14, a certificate
     * that expired 13 days ago only triggers a warning, while one that expired 14 or more days ago
     * triggers a warning followed by exit.
     */
    private final int maxAttempts = 14;
    /**
     * PEM text parsed by loadCertificate; every signed entry must have a signer certificate equal
     * to it.
     */
    final static String certificatePem = "-----BEGIN CERTIFICATE-----\n"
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
                    + "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
                    + "-----END CERTIFICATE-----\n";

    /**
     * Set by verify's finally block once a full check has run, whatever its outcome; verified
     * becomes true only when every entry passed the signature check.
     */
    private boolean checked = false;
    private boolean verified = false;

    private IntegrityChecker() {
    }

    /**
     * Creates the instance lazily on the first call, without synchronization.
     */
    public static IntegrityChecker getInstance() {
        if (instance == null) {
            instance = new IntegrityChecker();
        }
        return instance;
    }

    /**
     * Performs the real check only once; on later calls it replays the stored outcome, invoking
     * runnable when the first check did not verify the jar.
     */
    public void verify(Runnable runnable) {
        Random random = new Random();
        final var randomInt = random.nextInt(maxAttempts);
        final var data = new HashMap<String, String>();
        final var sb = new StringBuilder();
        for (var x = 0; x < randomInt; x++) {
            sb.setLength(0);
            final var length1 = random.nextInt(20) + 5;
            for (var j = 0; j < length1; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            final var key = sb.toString();
            sb.setLength(0);
            final var length2 = random.nextInt(20) + 5;
            for (var j = 0; j < length2; j++) {
                sb.append((char) (random.nextInt(94) + 33));
            }
            data.put(key, sb.toString());
        }

        final var list = new ArrayList<Integer>();
        for (var x = 0; x < randomInt; x++) {
            list.add(random.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());

        URL src = IntegrityChecker.class.getResource(IntegrityChecker.class.getSimpleName() + ".class");
        // A class resource inside an archive has a URL of the form jar:...!/path, with '!'
        // separating the archive from the entry; a plain file URL has no '!', so runs outside a
        // jar return before anything is checked or recorded.
        if (src != null && !src.toString().contains("!")) {
            // not running from a jar archive ==> nothing to verify
            return;
        }

        if (checked) {
            if (!verified) {
                runnable.run();
            }
            return;
        }

        final var jarFile = openOwnJar();
        // Without an open jar nothing can be checked, so the application is shut down; because
        // System.exit sits in finally, it runs even if Platform.exit throws.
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
            final var certificate = loadCertificate();
            // A false result, which happens only when the manifest is missing, is turned into an
            // exception so it takes the same generic failure path as a thrown SecurityException or
            // I/O error.
            if (!verifyJarSignatures(certificate, jarFile)) {
                throw new SecurityException();
            }
            verified = true;
        } catch (ExpiredCertificateException e) {
            // While the expiry is less than maxAttempts days old the user is only warned; the
            // finally block still marks the check as done and verified stays false, so later calls
            // run the runnable.
            if (e.getDaysExpired() < maxAttempts) {
                Dialogs.showWarning(
                        Translation.UNTRANSLATED(
                                StringDecoder.decode(""
                                        + ""
                                        + ""
                                        + "")
                                        + maxAttempts
                                        + StringDecoder.decode("")));
                return;
            }
            // Expired for maxAttempts days or more: warn, then terminate.
            Dialogs.showWarning(
                    Translation.UNTRANSLATED(
                            StringDecoder.decode(""
                                    + ""
                                    + ""
                                    + "")));
            try {
                Platform.exit();
            } catch (Throwable e2) {
                ErrorReporter.report(e2);
            } finally {
                System.exit(0);
            }
            return;
        } catch (Throwable e) {
            if (runnable != null) {
                runnable.run();
                return;
            }
            Dialogs.showWarning(
                    Translation.UNTRANSLATED(
                            StringDecoder.decode(""
                                    + ""
                                    + ""
                                    + "")));
            try {
                Platform.exit();
            } catch (Throwable e2) {
                ErrorReporter.report(e2);
            } finally {
                System.exit(0);
            }
            return;
        } finally {
            checked = true;
        }
    }

    /**
     * Returns false only when the jar has no manifest; every other failure surfaces as an
     * exception, so a true result means each non-directory entry was read completely and carried
     * the expected signer.
     */
    private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile) throws IOException {
        Vector<JarEntry> entriesVec = new Vector<>();
        Manifest manifest = jarFile.getManifest();
        if (manifest == null) {
            return false;
        }
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> jarEntries = jarFile.entries();
        // Each entry must be read to its end before getCertificates reports its signers, and
        // JarFile checks digests while the entry is streamed, which is why reading and signer
        // checks are done in two separate passes.
        while (jarEntries.hasMoreElements()) {
            JarEntry je = jarEntries.nextElement();
            if (je.isDirectory()) {
                continue;
            }
            entriesVec.addElement(je);
            InputStream is = jarFile.getInputStream(je);
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                // we just read. this will throw a SecurityException
                // if a signature/digest check fails.
            }
            is.close();
        }
        Enumeration<JarEntry> e = entriesVec.elements();
        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();
            Certificate[] certs = je.getCertificates();
            // Unsigned entries are accepted only when their name starts with the decoded prefix;
            // any other unsigned entry fails the whole jar.
            if ((certs == null) || (certs.length == 0)) {
                if (!je.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
            } else {
                // Check whether the file is signed by the expected
                // signer(s)
                boolean found = false;
                // certs holds the signer chains back to back, and the adjustment below plus the
                // loop increment moves i to the first certificate of the next chain. Example: for
                // [A, B, C] where B issued A and C is unrelated, the first chain is [A, B], i
                // moves from 0 to 1 and then to 2, and the next chain is [C].
                for (int i = 0; i < certs.length; i++) {
                    X509Certificate[] xcerts = getCertificateChain(certs, i);
                    i += xcerts.length - 1;
                    // Only each chain's first certificate, the signer's own, is compared; the
                    // entry passes if any one of its signers matches.
                    if (xcerts[0].equals(certificate)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new SecurityException();
                }
            }
        }
        return true;
    }

    // This helper method returns the certificate chain that starts at
    // position i, or null if i is past the end of the array.
    private X509Certificate[] getCertificateChain(Certificate[] certs, int i) {
        if (i > certs.length - 1) {
            return null;
        }
        int endIndex = i;
        // The chain grows while the next certificate is the issuer of the current one, that is,
        // while the next one's subject equals the current one's issuer.
        while (endIndex < certs.length - 1) {
            X509Certificate x = (X509Certificate) certs[endIndex + 1]; // next in
                                                                       // chain
            X509Certificate y = (X509Certificate) certs[endIndex]; // current in
                                                                   // chain
            if (x.getSubjectDN().equals(y.getIssuerDN())) {
                endIndex++;
            } else {
                break;
            }
        }
        // Both ends are inclusive: i = 0 and endIndex = 1 give two certificates. A certificate
        // that is not X.509 causes a ClassCastException here.
        X509Certificate[] output = new X509Certificate[endIndex - i + 1];
        for (int x = 0; x < output.length; x++) {
            output[x] = (X509Certificate) certs[i + x];
        }
        return output;
    }

    /**
     * Parses the embedded PEM with the factory type named by the decoded string and checks its
     * validity window against the current time. An expired certificate becomes
     * ExpiredCertificateException carrying the end date; a certificate that is not yet valid
     * becomes a SecurityException, which verify's generic handler catches.
     */
    @SuppressWarnings("resource")
    private X509Certificate loadCertificate() throws IOException, CertificateException, ExpiredCertificateException {
        // extract the certificate
        final InputStream inStream;
        X509Certificate cer;
        // the certificate is embedded as a PEM constant
        inStream = new ByteArrayInputStream(certificatePem.getBytes());
        cer = (X509Certificate) CertificateFactory.getInstance(StringDecoder.decode("")).generateCertificate(inStream);
        // check expiry date of the certificate
        try {
            cer.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new ExpiredCertificateException(cer.getNotAfter());
        } catch (CertificateNotYetValidException e) {
            throw new SecurityException(e);
        }
        return cer;
    }

    /**
     * Locates the jar through this class's code source location; a location that is not already a
     * jar URL is wrapped as jar:<location>!/ so that a JarURLConnection can open it. Returns null
     * on URI or I/O errors.
     */
    @SuppressWarnings("deprecation")
    private JarFile openOwnJar() {
        JarFile jarFile = null;
        try {
            var url = IntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            if (!url.getProtocol().equalsIgnoreCase("jar")) {
                url = new URL("jar:" + url.toString() + "!/");
            }
            final var conn = (JarURLConnection) url.openConnection();
            // With caching off, getJarFile opens a new JarFile instead of reusing a cached one.
            conn.setUseCaches(false);
            jarFile = conn.getJarFile();
        } catch (final URISyntaxException | IOException e) {
            return null;
        }
        return jarFile;
    }

    /**
     * Carries the certificate's end date; Lombok generates the constructor that takes expiryDate.
     */
    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {

        private static final long serialVersionUID = 1L;

        private Date expiryDate;

        /**
         * Converts the end date to a calendar date in the system zone and counts whole days up to
         * today: an end date three days ago gives 3, and the same day gives 0.
         */
        public long getDaysExpired() {
            var localDate = expiryDate.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            return ChronoUnit.DAYS.between(localDate, LocalDate.now());
        }
    }
}
