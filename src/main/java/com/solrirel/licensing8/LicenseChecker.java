/*
 * Verifies at runtime that the jar holding this code is signed with the certificate embedded as
 * PEM text, and shuts the JavaFX application down otherwise. runIntegrityCheck drives the flow: it
 * opens the jar through openOwnJar, parses the certificate with loadCertificate and hands both to
 * verifyJarSignatures. verifyJarSignatures reads every entry and matches each entry's signer
 * chains, split by getCertificateChain, against the certificate. Any failure schedules a warning
 * dialog on the FX thread followed by a forced exit. The shared singleton's tampered flag keeps
 * later calls from scheduling it again.
 */
package com.solrirel.licensing8;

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

import javafx.application.Platform;

/**
 * Checks the application's jar for manipulation.
 */
class LicenseChecker {

    /**
     * PEM of the certificate the application jar must be signed with.
     */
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

    /**
     * Set just before each early return that schedules the exit dialog; once true, later calls to
     * runIntegrityCheck skip every check, so the dialog and exit are queued at most once per
     * instance.
     */
    private boolean tampered = false;
    private static LicenseChecker instance;


    private LicenseChecker() {
    }

    /**
     * Lazily creates the instance on first call and returns the same object afterwards, so every
     * caller shares one tampered flag.
     */
    public static LicenseChecker getInstance() {
        if (instance == null) {
            instance = new LicenseChecker();
        }
        return instance;
    }

    /**
     * Checks that the jar this class was loaded from is signed with the embedded certificate.
     * If the check fails, a warning is shown and the application exits.
     */
    public void runIntegrityCheck() {
        // Filler work; the results are not used
        Random random = new Random();
        int factor = random.nextInt(100);
        Map<String,String> map = new HashMap<>();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i<factor; i++) {
            b.setLength(0);
            int length1 = random.nextInt(20)+5;
            for (int j = 0; j< length1; j++) {
                char c = (char) (33 + random.nextInt(94));
                b.append(c);
            }
            String key = b.toString();
            int length2 = random.nextInt(20)+5;
            b.setLength(0);
            for (int j = 0; j< length2; j++) {
                char c = (char) (33 + random.nextInt(94));
                b.append(c);
            }
            map.put(key, b.toString());
        }

        List<Integer> randomNumbers = new ArrayList<>();
        for (int i = 0; i<factor; i++) {
            randomNumbers.add(random.nextInt(1000));
        }
        randomNumbers.sort(Comparator.reverseOrder());


        // Check if we are loaded from inside a jar
        URL url = LicenseChecker2.class.getResource(LicenseChecker2.class.getSimpleName() + ".class");
        // A class loaded from a jar has a URL of the form jar:file:…/app.jar!/…, which contains
        // "!", while one loaded from a plain directory does not, so running from unpacked classes
        // skips the check entirely; a missing resource URL is treated like the jar case.
        if (url == null || url.toString().contains("!")) {
            // Report errors only if tampering has not been reported yet
            if (!tampered) {
                // Open the jar this class was loaded from
                JarFile jarFile = openOwnJar();
                // A null jar means the code source could not be opened as a jar connection; only
                // URISyntaxException and IOException become null, so other exceptions from
                // openOwnJar propagate out of this method.
                if (jarFile == null) {
                    // The dialog runs later on the JavaFX application thread, so this method
                    // returns at once; the finally block forces System.exit(0) even if the dialog
                    // or Platform.exit throws, after the throwable is passed to ErrorReporter.
                    Platform.runLater(() -> {
                        try {
                            com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(
                                    com.solrirel.common.crypto.StringDecoder.decode("")));
                            Platform.exit();
                        }catch(Throwable t) {
                            com.solrirel.errors.ErrorReporter.report(t);
                        } finally {
                            System.exit(0);
                        }
                    });
                    // Marking tampered here, before the queued dialog has run, stops a second call
                    // from queueing another exit in the meantime.
                    tampered = true;
                    return;
                }

                // Load the embedded certificate
                X509Certificate cert = loadCertificate();

                // Exit if the certificate could not be loaded
                if (cert == null) {
                    // Same exit path as for an unopenable jar, taken when the embedded PEM cannot
                    // be parsed or its validity period has not started.
                    Platform.runLater(() -> {
                        try {
                            com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(
                                    com.solrirel.common.crypto.StringDecoder.decode("")));
                            Platform.exit();
                        } catch(Throwable t) {
                            com.solrirel.errors.ErrorReporter.report(t);
                        } finally {
                            System.exit(0);
                        }
                    });
                    tampered = true;
                    return;
                }

                // Exit if the jar's entries could not be validated against the embedded certificate
                if (!verifyJarSignatures(cert, jarFile)) {
                    // Same exit path again, taken when any entry is unsigned outside the allowed
                    // prefix, signed by another certificate, or unreadable.
                    Platform.runLater(() -> {
                        try {
                            com.solrirel.licensing2.Dialogs.showWarning(com.solrirel.licensing9.Translation.UNTRANSLATED(
                                    com.solrirel.common.crypto.StringDecoder.decode("")));
                            Platform.exit();
                        } catch(Throwable t) {
                            com.solrirel.errors.ErrorReporter.report(t);
                        } finally {
                            System.exit(0);
                        }
                    });
                    tampered = true;
                    return;
                }
            }
        }
    }

    /**
     * Verifies the jar signatures.
     * <p>
     * This implementation requires the following:
     * <ul>
     *     <li>The jar must have a manifest</li>
     *     <li>All entries must be readable</li>
     *     <li>Signed entries must be signed by the given certificate</li>
     *     <li>Unsigned entries are only allowed under the expected name prefix</li>
     * </ul>
     *
     * @param certificate the certificate to validate the jars signature with
     * @param jarFile the jar file to check
     * @return true if validation was successful, or false if errors occurred or the signature is not valid.
     */
    private boolean verifyJarSignatures(X509Certificate certificate, JarFile jarFile)  {
        try {
            // Collects the file entries during the first pass so the second pass checks exactly
            // the entries whose content was read.
            Vector<JarEntry> entriesVec = new Vector<>();

            // Fail if the manifest is missing
            if (jarFile.getManifest() == null) {
                return false;
            }

            // Reusable scratch buffer; its contents are discarded, only the act of reading each
            // entry matters.
            byte[] buffer = new byte[8192];

            // Step 1: Read the jar file and make sure all certificates are readable
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                JarEntry je = entries.nextElement();

                // Skip directories.
                if (je.isDirectory()) continue;
                entriesVec.addElement(je);
                // JarEntry.getCertificates returns signers only after the entry's stream has been
                // read to the end, and reading also lets the JarFile check the entry's digest, so
                // a mismatch surfaces as an exception that the outer catch turns into false.
                InputStream is = jarFile.getInputStream(je);

                //read the content of the entry from the input stream
                while ((is.read(buffer, 0, buffer.length)) != -1) {
                    // ignore
                }
                is.close();
            }

            // Step 2: Validate
            for (Enumeration<JarEntry> e = entriesVec.elements(); e.hasMoreElements(); ) {
                JarEntry je = e.nextElement();

                Certificate[] certs = je.getCertificates();
                // A null or empty array means the entry carries no signature; such an entry passes
                // only if its name starts with the decoded prefix, and any other name fails the
                // whole jar.
                if ((certs == null) || (certs.length == 0)) {
                    // Unsigned entries are only allowed under the expected prefix
                    if (!je.getName().startsWith(com.solrirel.common.crypto.StringDecoder.decode(""))) {
                        return false;
                    }
                } else {
                    // Loop through each jar entry certificate looking for our certificate
                    boolean found = false;
                    // Walks the entry's signers chain by chain: each pass takes the chain starting
                    // at start and advances by its length until getCertificateChain returns null
                    // past the end; the same chain is rebuilt for the condition, the step and the
                    // body.
                    for (int start = 0; (getCertificateChain(certs, start) != null); start += getCertificateChain(certs, start).length) {
                        X509Certificate[] chain = getCertificateChain(certs, start);
                        // Only the first certificate of each chain is compared, using
                        // Certificate.equals, which compares encoded forms, so an intermediate or
                        // root equal to the embedded certificate does not count.
                        if (chain[0].equals(certificate)) {
                            // Found it!
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // The entry is signed with a different certificate
                        return false;
                    }

                }
            }

            return true;
        }catch(Throwable t) {
            // Any throwable, including a SecurityException from an altered entry or an IOException
            // while reading, yields false instead of propagating.
            return false;
        }
    }

    /**
     * Extracts the certificate chain that starts at the given index.
     *
     * @param javaCerts the certificates of a jar entry
     * @param index the index the chain starts at
     * @return the chain, or null if the index is past the end
     */
    private X509Certificate[] getCertificateChain(Certificate[] javaCerts, int index) {
        // An index at or beyond the array length ends the caller's loop; for an empty array, index
        // 0 already returns null.
        if (index > javaCerts.length - 1) {
            return null;
        }
        int i;
        // Extends the chain while the next certificate's subject equals the current one's issuer,
        // so i stops on the last certificate of the chain; every element must be an
        // X509Certificate or the cast throws.
        for (i = index; i < javaCerts.length - 1
                && ((X509Certificate) javaCerts[i + 1]).getSubjectDN().equals(((X509Certificate) javaCerts[i]).getIssuerDN()); i++) ;

        // Example: with certs [A, B, C] where B's subject is A's issuer and C's subject is not B's
        // issuer, index 0 stops with i = 1 and yields [A, B], index 2 yields [C], and index 3
        // returns null.
        int certChainSize = (i - index) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];

        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate) javaCerts[index + j];
        }
        return ret;
    }

    /**
     * Loads the embedded certificate.
     *
     * @return the certificate or null in case it could not be loaded
     */
    private X509Certificate loadCertificate() {
        X509Certificate cert = null;

        // The PEM text is plain ASCII, so getBytes with the platform charset gives the same bytes
        // on any system; the factory type comes from the decoded string.
        try (ByteArrayInputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory f = CertificateFactory.getInstance(
                    com.solrirel.common.crypto.StringDecoder.decode(""));
            cert = (X509Certificate) f.generateCertificate(in);
            try {
                // Make sure its certificate is still valid
                cert.checkValidity();
            } catch (CertificateExpiredException t) {
                // An expired certificate is accepted
            } catch (CertificateNotYetValidException t) {
                // A certificate whose validity period has not started becomes a SecurityException,
                // which the outer catch converts to null just like a parse failure.
                throw new SecurityException(t);
            }
        } catch(Throwable t) {
            return null;
        }
        return cert;
    }

    /**
     * Opens the own distribution jar.
     *
     * @return the distribution jar file, or null.
     */
    private JarFile openOwnJar() {
        try {
            // The code source location is the jar or directory this class came from; the round
            // trip through toURI throws URISyntaxException for a malformed location, which becomes
            // null below.
            URL resource = LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            // A plain location such as file:/opt/app/app.jar is wrapped as
            // jar:file:/opt/app/app.jar!/ so that openConnection yields a JarURLConnection; a
            // location already using the jar protocol is used as is.
            Object obj = resource.getProtocol().equalsIgnoreCase("jar")
                    ? resource
                    : new URL("jar:" + resource.toString() + "!/");
            JarURLConnection conn = (JarURLConnection) ((URL) obj).openConnection();
            // With caching off, the connection opens its own JarFile rather than reusing one
            // shared through the URL cache.
            conn.setUseCaches(false);
            JarFile jar = conn.getJarFile();
            return jar;
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }
}
