/*
 * Checks, once per process, that every file in the running jar is signed with the certificate
 * embedded as certificatePem, and ends the program or runs a caller-supplied fallback when the
 * check fails. verify is the only entry point: it skips the check when the class is loaded from a
 * directory, opens the jar through openJarFile, parses and date-checks the certificate in
 * loadCertificate, then has verifyJarSignatures inspect every entry, using getCertificateChain to
 * split each entry's signer certificates into chains. The singleton keeps verificationDone and
 * verified between calls, so later calls only repeat the first outcome. An expired certificate is
 * still accepted, with a warning, for a short grace period.
 */
package com.solrirel.diagram.core;

import static com.solrirel.diagram.i18n.Translations.UNTRANSLATED;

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
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.diagram.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

@RuntimeMarker
class JarIntegrityChecker {
    /**
     * Held statically so that verificationDone and verified survive between verify calls made from
     * different places.
     */
    private static JarIntegrityChecker instance;//singleton instance

    /**
     * Compared with strictly less than, so with 14 a certificate expired 13 days ago only produces
     * a warning, while one expired 14 days ago ends the program.
     */
    private final int retryLimit = 14;//days the program may still be used after the certificate expired

    //PEM-encoded X.509 certificate that the jar entries must be signed with.
    final static String certificatePem = """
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
    private boolean verificationDone = false;//commands that the verification should not be done again
    /**
     * Becomes true only when the certificate and every entry passed; after any failure or a
     * grace-period warning it stays false, so each later verify call runs the fallback again.
     */
    private boolean verified = false;

    private JarIntegrityChecker() {
    }

    public static JarIntegrityChecker getInstance() {
        if (instance == null) {
            instance = new JarIntegrityChecker();
        }
        return instance;
    }

    /**
     * runnable is the failure fallback: when it is non-null it runs instead of the warning and
     * exit for every failure except expiry, and it runs again on each later call after a failure.
     */
    public void verify(Runnable runnable) {
        //builds random data that is never used
        var r = new Random();
        int items = r.nextInt(retryLimit);
        Map<String, String> m = new HashMap<>();
        var sb = new StringBuilder();
        for (int itemNo = 0; itemNo < items; itemNo++) {
            sb.setLength(0);
            int keyLength = r.nextInt(20) + 5;
            for (int i = 0; i < keyLength; i++) {
                sb.append((char) (r.nextInt(126 - 32) + 33));
            }
            var key = sb.toString();
            sb.setLength(0);
            int valLength = r.nextInt(20) + 5;
            for (int i = 0; i < valLength; i++) {
                sb.append((char) (r.nextInt(126 - 32) + 33));
            }
            m.put(key, sb.toString());
        }
        var intList = new ArrayList<Integer>();
        for (int i = 0; i < items; i++) {
            intList.add(r.nextInt(1000));
        }
        intList.sort(Comparator.reverseOrder());


        //if the program is run from an unpacked path, we'll skip the verification
        URL resouceUrl = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
        // A class loaded from a jar has a jar: URL with "!" between the archive and the entry
        // name; without one the class comes from a directory, where no signatures exist. This
        // return comes before verificationDone is set, so such runs re-test on every call.
        var isUnpacked = resouceUrl != null && !resouceUrl
                .toString()
                .contains("!");
        if (isUnpacked) {
            return;
        }

        if (verificationDone) {
            if (!verified) {
                runnable.run();
            }
            return;
        }


        // A jar that cannot be opened ends the process: any error from Platform.exit is reported,
        // but System.exit in the finally block stops the JVM either way.
        JarFile jar = openJarFile();
        if (jar == null) {
            try {
                Platform.exit();
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
            } finally {
                System.exit(0);
            }
            verified = false;
            return;
        }

        // The certificate is loaded first so an expired one is handled before any entry is read;
        // the finally block marks the check as done whether it passed, warned or failed.
        try {
            var cert = loadCertificate();
            verifyJarSignatures(cert, jar);
            verified = true;
        } catch (ExpiredCertificateException e) {
            if (e.getDaysExpired() < retryLimit) {//allow usage for a few days
                Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("") + retryLimit
                        + StringDecoder.decode("")));
                return;
            } else {
                Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")
                ));
                try {
                    Platform.exit();
                } catch (Throwable e2) {
                    ErrorReporter.reportError(e2);
                } finally {
                    System.exit(0);
                }
                return;
            }
        } catch (Throwable e) {
            if (runnable != null) {
                runnable.run();
                return;
            }
            Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")
            ));
            try {
                Platform.exit();
            } catch (Throwable e2) {
                ErrorReporter.reportError(e2);
            } finally {
                System.exit(0);
            }
            return;
        } finally {
            verificationDone = true;
        }
    }

    /**
     * A JarEntry reports its certificates only after its data has been read to the end, so the
     * first loop drains every file entry into the buffer before the second loop inspects them;
     * directories are skipped throughout.
     */
    private boolean verifyJarSignatures(X509Certificate thatCert, JarFile jar) throws IOException {
        var entriesVector = new Vector<JarEntry>();

        var manifest = jar.getManifest();
        if (manifest == null) {
            return false;
        }

        byte[] buffer = new byte[8192];

        Enumeration<JarEntry> entries = jar.entries();

        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();

            if (entry.isDirectory()) {
                continue;
            }

            entriesVector.addElement(entry);
            InputStream is = jar.getInputStream(entry);
            while (is.read(buffer, 0, buffer.length) != -1) {
            }
            is.close();
        }

        Enumeration<JarEntry> e = entriesVector.elements();

        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();

            var certs = entry.getCertificates();
            if (certs == null || certs.length == 0) {
                // Unsigned entries are allowed only under the name prefix returned by
                // StringDecoder; any other unsigned file fails the whole check.
                if (!entry.getName().startsWith(StringDecoder.decode(""))) {
                    throw new SecurityException();
                }
            } else {
                boolean verified = false;

                // Accept the entry if any signer chain starts with the expected certificate
                int i = 0;
                // certs can hold several signers' chains back to back; each pass takes the chain
                // starting at i and jumps past it. With chains of lengths 2 and 1 the starts tried
                // are 0 and 2, and a start of 3 returns null to end the loop. Only the first
                // certificate of each chain is compared.
                while (true) {
                    X509Certificate[] cc = getCertificateChain(certs, i);
                    if (cc == null) {
                        break;
                    }
                    if (cc[0].equals(thatCert)) {
                        verified = true;
                        break;
                    }
                    i += cc.length;
                }

                if (!verified) {
                    throw new SecurityException();
                }
            }
        }
        return true;
    }

    /**
     * Extends the run from start while each next certificate's subject equals the current one's
     * issuer, then copies that run. With four certificates where only certs[1] issued certs[0],
     * the loop breaks at i 1 and a two-element chain is returned.
     */
    private X509Certificate[] getCertificateChain(final Certificate[] certs, final int start) {
        if (start > certs.length - 1) {
            return null;
        }
        int i;
        for (i = start; i < certs.length - 1; i++) {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN()
                    .equals(((X509Certificate) certs[i]).getIssuerDN())) {
                break;
            }
        }
        X509Certificate[] ret = new X509Certificate[i - start + 1];
        for (int j = 0; j < ret.length; j++) {
            ret[j] = (X509Certificate) certs[start + j];
        }
        return ret;
    }

    /**
     * Parses the PEM with a factory whose type comes from StringDecoder, then checks it against
     * the current time. Expiry becomes ExpiredCertificateException carrying the end date so verify
     * can count days past it; a not-yet-valid certificate becomes a SecurityException.
     */
    private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
        try (var bais = new ByteArrayInputStream(certificatePem.getBytes());) {
            var cf = CertificateFactory.getInstance(StringDecoder.decode(""));

            var cert = (X509Certificate) cf.generateCertificate(bais);

            try {
                cert.checkValidity();
                return cert;
            } catch (CertificateExpiredException e) {
                throw new ExpiredCertificateException(cert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
        }
    }

    /**
     * Uses the code source location of this class. A plain file URL is wrapped as jar:...!/ so
     * that it yields a JarURLConnection. Caching is turned off so that a fresh JarFile is opened.
     * Any URI or I/O error gives null, which verify treats as fatal.
     */
    private JarFile openJarFile() {
        JarFile jarFile;
        try {
            URL url = JarIntegrityChecker.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI().toURL();

            URL jarUrl = url;
            if (!jarUrl.getProtocol()
                    .equalsIgnoreCase("jar")) {
                jarUrl = new URL("jar:" + url.toString() + "!/");
            }

            JarURLConnection jucon = (JarURLConnection) jarUrl.openConnection();
            jucon.setUseCaches(false);

            jarFile = jucon.getJarFile();
            return jarFile;
        } catch (URISyntaxException | IOException e) {

        }
        return null;
    }

    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {
        private static final long serialVersionUID = 1L;
        private Date expiryDate;

        /**
         * Converts the end date to a local date in the system zone and counts whole calendar days
         * to today, so a certificate that ended yesterday gives 1.
         */
        public long getDaysExpired() {
            LocalDate eDate = expiryDate.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            return ChronoUnit.DAYS.between(eDate, LocalDate.now());
        }
    }
}
