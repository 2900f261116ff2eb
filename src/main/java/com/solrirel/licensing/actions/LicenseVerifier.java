/*
 * Checks, at most once per process, that the running jar is signed by the embedded certificate,
 * and answers a failed check by running a caller-supplied callback or by warning and shutting the
 * application down. verifyAndRun drives the work: it opens the jar behind this class's code
 * source, loads and date-checks the PEM certificate, reads every entry so the JarFile verifies its
 * digests, and then requires each signed entry to carry a chain that begins with that certificate.
 * The outcome is kept in the singleton's checked and verified flags, so later calls only repeat
 * the callback when the first check failed.
 */
package com.solrirel.licensing.actions;

import static com.solrirel.common.obfuscation.StringObfuscator.deobfuscate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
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
import java.util.jar.Manifest;

import javafx.application.Platform;

import com.solrirel.common.annotations.RuntimeProtect;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import lombok.AllArgsConstructor;

@RuntimeProtect
class LicenseVerifier {
    /**
     * Created on the first getInstance call; the checked and verified flags live on this one
     * instance, which is what lets the result carry over between calls.
     */
    private static LicenseVerifier instance;

    /**
     * Exclusive upper bound for the random pass count below, so pass lies in 0 to 13; the value
     * also goes into the text of the grace-period warning.
     */
    private final int maxPasses = 14;

    private LicenseVerifier() {

    }

    public static LicenseVerifier getInstance() {
        if (instance == null) {
            instance = new LicenseVerifier();
        }
        return instance;
    }

    /**
     * Becomes true in the finally block after the first verification attempt, whatever its
     * outcome, while verified is set only when every entry passed; checked true with verified
     * false therefore means the first attempt failed.
     */
    private boolean checked = false;
    private boolean verified = false;

    /**
     * Checks once that the running jar is signed with the expected certificate
     * and runs the given runnable when the check did not succeed.
     */
    public void verifyAndRun(Runnable runnable) {
        Random random = new Random();
        int pass = random.nextInt(maxPasses);
        Map<String, String> properties = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pass; i++) {
            sb.setLength(0);
            // nextInt(20) yields 0 to 19, so each key and value is 5 to 24 characters long.
            int length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                // '~' minus '!' plus 1 is 94, so nextInt gives 0 to 93, and adding '!' (33) gives
                // code points 33 to 126.
                char c = (char) (random.nextInt('~' - '!' + 1) + '!'); // printable chars, excluding space and delete
                sb.append(c);
            }
            String k = sb.toString();
            sb.setLength(0);
            length = random.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                char c = (char) (random.nextInt('~' - '!' + 1) + '!'); // printable chars, excluding space and delete
                sb.append(c);
            }
            String v = sb.toString();
            properties.put(k, v);
        }
        // Draws pass numbers in 0 to 999 and sorts them largest first; the list and the map above
        // stay local to this method.
        List<Integer> runs = new ArrayList<>();
        for (int i = 0; i < pass; i++) {
            runs.add(random.nextInt(1000));
        }
        runs.sort(Comparator.reverseOrder());

        // Inside a jar the class resource URL has the form jar:<location>!/<path>, so the '!'
        // separator tells a jar run from a directory run; a null URL skips this test and goes on
        // to the jar check.
        URL url = LicenseVerifier.class.getResource(LicenseVerifier.class.getSimpleName() + ".class");
        if (url != null) {
            if(!url.toString().contains("!")) {
                // class not within a jar, e.g. started directly from an IDE, so skip the check
                return;
            }
        }

        // Repeat calls never reopen the jar: after a failed first attempt they only run the
        // callback again, after a successful one they return at once.
        if (checked) {
            if (!verified) {
                runnable.run();
            }
            return;
        }

        JarFile file = openOwnJar();
        // When the code source can't be opened as a jar, Platform.exit is tried first, any error
        // from it is reported, and System.exit(0) in the finally block ends the JVM regardless.
        if(file == null) {
            try {
                Platform.exit();
            } catch(Throwable t) {
                ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
            verified = false;
            return;
        }

        try {
            // An expired certificate arrives as ExpiredCertificateException and is handled below;
            // a not-yet-valid one (SecurityException) and parse errors (IOException,
            // CertificateException) all fall into the general Throwable handler.
            X509Certificate verifyingCertificate = loadCertificate();

            if (!verifyJarSignatures(verifyingCertificate, file)) {
                // a jar without a manifest can't be signed
                throw new SecurityException();
            }

            // Only reached when every entry checked out; a false result or any exception leaves
            // verified false.
            verified = true;
        } catch (ExpiredCertificateException expiredCertificateException) {
            // Grace period: an expiry less than 14 days ago only shows a warning and returns, with
            // verified still false, so this call continues normally and later calls run the
            // callback. Example: expired 10 days ago gives 10 < 14; expired 14 or more days ago
            // shows the other warning and exits.
            if(expiredCertificateException.getDaysExpired() < 14) {
                // just let it skate
                Dialogs.showWarning(Translation.UNTRANSLATED(deobfuscate("")+maxPasses+deobfuscate("")));
                return;
            }

            Dialogs.showWarning(Translation.UNTRANSLATED(deobfuscate("")));

            try {
                Platform.exit();
            } catch(Throwable t) {
                ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
        } catch (Throwable throwable) {
            // all other exceptions, verification mismatch, file not found, and everything
            if(runnable != null) {
                runnable.run();
            } else {
                Dialogs.showWarning(Translation.UNTRANSLATED(deobfuscate("")));
                try {
                    Platform.exit();
                } catch(Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } finally {
            // Runs even on the early return from the grace branch, so every attempt that reached
            // verification is recorded.
            checked = true;
        }
    }

    /**
     * Validate all Jar entries being signed with the expected certificate
     *
     * @return true, if all entries have been verified, and false in case the JAR has no manifest.
     */
    private boolean verifyJarSignatures(X509Certificate verifyingCertificate, JarFile myJar) throws IOException {
        // Collects the entries read in the first pass so the certificate pass visits exactly
        // those; JarEntry.getCertificates only reports signers once the entry's data has been read
        // to the end, which is why the read pass must come first.
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();

        // without a manifest the jar can't be signed
        Manifest manifest = myJar.getManifest();
        if (manifest == null) {
            return false;
        }

        // Ensure all the entries' signatures verify correctly
        byte[] buffer = new byte[8192];
        // Directories are skipped; each file entry is read fully into a reused buffer whose
        // contents are thrown away, since only the act of reading triggers verification.
        Enumeration<JarEntry> e = myJar.entries();
        while (e.hasMoreElements()) {
            JarEntry entry = e.nextElement();
            if (entry.isDirectory()) continue;

            entriesVec.addElement(entry);
            InputStream is = myJar.getInputStream(entry);

            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                // we just read. this will throw a SecurityException  if a signature/digest check fails
            }
            is.close();
        }

        Enumeration<JarEntry> entriesEnum = entriesVec.elements();
        while (entriesEnum.hasMoreElements()) {
            JarEntry entry = entriesEnum.nextElement();
            Certificate[] certs = entry.getCertificates();
            // A null array and an empty array both count as unsigned.
            if (certs == null || certs.length == 0) {
                if(!entry.getName().startsWith(deobfuscate(""))) {
                    // an unsigned entry is only allowed in the excluded folder, everything else has to be signed
                    throw new SecurityException();
                }
            } else {
                // the entry is signed by us if one of its certificate chains starts with verifyingCertificate
                boolean signed = false;
                // getCertificates returns the chains of all signers in one flat array, each chain
                // laid out consecutively starting with the signer's own certificate; extractChain
                // splits off the chain at idx and idx then skips past it, so only the first
                // certificate of each chain is compared.
                int idx = 0;
                X509Certificate[] cs;
                while((cs = extractChain(certs, idx)) != null) {
                    idx += cs.length;
                    X509Certificate cert = cs[0];
                    // Certificate.equals compares encoded forms, so only a byte-identical
                    // certificate counts as a match.
                    if(cert.equals(verifyingCertificate)) {
                        signed = true;
                        break;
                    }
                }
                if(!signed) {
                    // not signed with the expected certificate
                    throw new SecurityException();
                }
            }
        }
        // Reaching here means every signed entry matched and every unsigned one lay under the
        // allowed prefix; a mismatch throws rather than returning false.
        return true;

    }

    /**
     * Returns the run of certificates from index on in which each next certificate's subject
     * equals the previous one's issuer, or null once index is past the end. Example: with four
     * certificates where cert1 issued cert0 but cert2 did not issue cert1, index 0 yields [cert0,
     * cert1] and the next call at index 2 starts the following chain. Every element must be an
     * X509Certificate or the cast fails.
     */
    private X509Certificate[] extractChain(Certificate[] certs, int index) {
        if(index > certs.length - 1) {
            return null;
        }
        int i = index;
        while(i < certs.length - 1 && ((X509Certificate)certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
            i++;
        }

        // Both ends are counted, so a certificate without a matching successor forms a chain of
        // one.
        int l = i - index + 1;
        X509Certificate cs[] = new X509Certificate[l];
        for(int j = 0; j < l; j++) {
            cs[j] = (X509Certificate) certs[index + j];
        }
        return cs;
    }

    /**
     * Parses the embedded PEM text and checks its validity period against the current time; expiry
     * becomes ExpiredCertificateException carrying the notAfter date for the grace check, and a
     * certificate not yet valid becomes SecurityException.
     */
    private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
        X509Certificate cert;
        try (InputStream certificateInputStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            cert = (X509Certificate) CertificateFactory.getInstance(deobfuscate("")).generateCertificate(certificateInputStream);
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException expiredCertException) {
                throw new ExpiredCertificateException(cert.getNotAfter());
            } catch (CertificateNotYetValidException notYetValidCertException) {
                throw new SecurityException(notYetValidCertException);
            }
        }
        return cert;
    }

    /**
     * Gain access to our own jar
     */
    private JarFile openOwnJar() {
        try {
            ProtectionDomain protectionDomain = LicenseVerifier.class.getProtectionDomain();
            CodeSource codeSource = protectionDomain.getCodeSource();
            // A code source location that already uses the jar protocol is kept; any other, such
            // as a file URL, is wrapped as jar:<location>!/ so opening it yields a
            // JarURLConnection.
            URL jarLocation = codeSource.getLocation().toURI().toURL();
            URL jarURL = jarLocation.getProtocol().equalsIgnoreCase("jar") ? jarLocation : new URL("jar:" + jarLocation.toString() + "!/");
            JarURLConnection urlConnection = (JarURLConnection) jarURL.openConnection();
            // With caching off the connection opens its own JarFile rather than handing back a
            // shared cached one.
            urlConnection.setUseCaches(false);
            JarFile jarFile = urlConnection.getJarFile();
            return jarFile;
        } catch (URISyntaxException | IOException ioException ) {
            // the jar can't be opened, reported as null
        }
        return null;
    }

    /**
     * Carries the certificate's notAfter date; getDaysExpired counts whole calendar days from that
     * date, in the system time zone, to today. Example: notAfter on the 1st and today the 11th
     * gives 10, which is under the 14-day grace limit.
     */
    @AllArgsConstructor
    private static class ExpiredCertificateException extends Exception {
        private static final long serialVersionUID = 1;

        private Date expiryDate;

        public long getDaysExpired() {
            var datetime = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return ChronoUnit.DAYS.between(datetime, LocalDate.now());
        }
    }

    /**
     * The certificate used to verify the signature of our jar:
     */
    final static String certificatePem = "-----BEGIN CERTIFICATE-----\n" +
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
}
