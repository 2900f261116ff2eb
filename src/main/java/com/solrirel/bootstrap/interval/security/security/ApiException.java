/*
 * Checks that the running application's jar is signed by one embedded certificate, and ends the
 * program through a JavaFX warning dialog when it is not. verifyIntegrity drives the check: it
 * returns early when the class was loaded outside a jar, then opens the jar from the code source,
 * parses the PEM certificate, and reads every entry so that each entry's signer certificates
 * become available before they are compared with the embedded one. buildCertChain splits an
 * entry's flat certificate array into consecutive chains. Any failure queues one shutdown on the
 * FX thread and sets a flag so later calls do nothing.
 */
package com.solrirel.bootstrap.interval.security.security;

import static com.solrirel.interval.security.StringDecoder.decode;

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
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

/**
 * Singleton class that provides JAR verification functionality.
 */
class ApiException {

    /**
     * Created lazily by getInstance; the shutdownScheduled flag lives on this one object, so
     * callers must go through getInstance for the flag to stop repeated shutdowns.
     */
    private static ApiException instance;

    /**
     * Parsed into an X509Certificate by loadCertificate on every call rather than cached; the text
     * block keeps the PEM line breaks the parser expects.
     */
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

    // Tracks if the shutdown routine has been initiated
    private boolean shutdownScheduled = false;

    // Private constructor to enforce singleton pattern
    private ApiException() {
    }

    // Provides access to the singleton instance
    public static ApiException getInstance() {
        if (instance == null) {
            instance = new ApiException();
        }
        return instance;
    }

    /**
     * Verifies the integrity of the JAR file by checking its signatures and certificate.
     * If any verification fails, the application will display an error message and shut down.
     */
    public void verifyIntegrity() {
        // Filler work; the generated values are never used
        Random random = new Random();
        int randomCount = random.nextInt(100);
        Map<String, String> randomMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < randomCount; i++) {
            sb.setLength(0);
            int len = random.nextInt(20) + 5;
            for (int j = 0; j < len; j++) {
                char ch = (char)(random.nextInt(94) + 33); // printable char
                sb.append(ch);
            }
            String key = sb.toString();
            sb.setLength(0);
            len = random.nextInt(20) + 5;
            for (int j = 0; j < len; j++) {
                char ch = (char)(random.nextInt(94) + 33);
                sb.append(ch);
            }
            String value = sb.toString();
            randomMap.put(key, value);
        }
        List<Integer> randomNumbers = new ArrayList<>();
        for (int i = 0; i < randomCount; i++) {
            randomNumbers.add(random.nextInt(1000));
        }
        randomNumbers.sort(Comparator.reverseOrder()); // descending

        // Skip verification when the class was found outside a jar, or a shutdown is already scheduled
        URL classUrl = JarIntegrityGuard.class.getResource(JarIntegrityGuard.class.getSimpleName() + ".class");
        // A class loaded from a jar has a resource URL of the form jar:file:...!/path, so a URL
        // without "!" means JarIntegrityGuard was loaded from plain class directories, where there
        // is no jar to check. A null URL does not return here and falls through to the checks.
        if (classUrl != null && classUrl.toString().contains("!") == false) {
            return;
        } else if (shutdownScheduled) {
            return;
        }

        // Retrieve the JarFile from the code source
        JarFile jarFile = openJarFile();
        // openJarFile returns null on a bad URI or an I/O failure; the jar then cannot be checked,
        // so this counts as a failure.
        if (jarFile == null) {
            // The dialog must be shown on the JavaFX application thread, so the shutdown is
            // queued; this method returns at once and the exit happens later.
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    // In finally so the JVM exits even when showing the dialog or Platform.exit
                    // throws; such an error is reported first.
                    System.exit(0);
                }
            });
            // Set right after queuing, so a second call before the queued exit runs returns at the
            // early check instead of queuing another dialog.
            shutdownScheduled = true;
            return;
        }

        // Load the known certificate
        X509Certificate cert = loadCertificate();
        // loadCertificate yields null when parsing fails or the certificate is not yet valid; an
        // expired certificate is still returned.
        if (cert == null) {
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            shutdownScheduled = true;
            return;
        }

        // Perform JAR signature verification
        if (!verifyJarSignatures(cert, jarFile)) {
            // Same shutdown path, for a jar with no manifest, an unsigned entry outside the
            // allowed prefix, or an entry whose signers do not include the embedded certificate.
            Platform.runLater(() -> {
                try {
                    Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            });
            shutdownScheduled = true;
            return;
        }
    }

    /**
     * Verifies the signatures of all entries in the provided JAR file.
     *
     * @param cert    the trusted X509Certificate
     * @param jarFile the JAR file to verify
     * @return true if all entries are signed and certificates match; false otherwise
     */
    private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile) {
        // Any exception, including a SecurityException from a digest mismatch while reading an
        // entry, ends in false.
        try {
            // Ensure that the manifest is present
            Manifest jarManifest = jarFile.getManifest();
            // Without a manifest the jar carries no signature digests, so it counts as unsigned.
            if (jarManifest == null) {
                return false;
            }

            // Buffer for reading JAR entries
            byte[] buffer = new byte[8192];
            // Non-directory entries are collected so the second loop can check them after all of
            // them have been read.
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();

            // Read and load all entries in the JAR
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                entriesVec.addElement(entry);
                // JarFile sets an entry's certificates only after its stream has been read to the
                // end, and it verifies the digest while reading; a tampered entry throws
                // SecurityException here.
                InputStream is = jarFile.getInputStream(entry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                    // Reading the input stream to ensure all bytes are processed
                }
                is.close();
            }

            // Iterate over each entry and verify its certificates
            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                // For a signed entry this holds the certificates of all signers, with each
                // signer's chain stored one after another, signer first.
                Certificate[] certs = entry.getCertificates();
                // Null or empty means no signer covered this entry's digest.
                if (certs == null || certs.length == 0) {
                    // Unsigned entries are only accepted under a fixed name prefix
                    if (entry.getName().startsWith(decode("")) == false) {
                        return false;
                    }
                } else {
                    // Iterate through the certificate chains
                    int i = 0;
                    X509Certificate[] certChain;
                    boolean trustedCertFound = false;
                    // Walks the signer chains in order. For certs [A, CA1, B], where CA1 issued A
                    // but not B, the first call returns [A, CA1] and i becomes 2, the next returns
                    // [B], and the third returns null. Only the first certificate of each chain is
                    // compared, by equals, so a matching intermediate or root does not count.
                    while ((certChain = buildCertChain(certs, i)) != null) {
                        // Compare the first certificate in the chain to the trusted certificate
                        if (certChain[0].equals(cert)) {
                            trustedCertFound = true;
                            break;
                        }
                        i += certChain.length;
                    }
                    if (!trustedCertFound) {
                        return false;
                    }
                }
            }
            // Every non-directory entry was either under the allowed unsigned prefix or signed by
            // the embedded certificate.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds a certificate chain starting from a given index in the certs array.
     *
     * @param certs       the array of certificates
     * @param startIndex  the starting index for building the chain
     * @return an array representing the certificate chain or null if not found
     */
    private X509Certificate[] buildCertChain(Certificate[] certs, int startIndex) {
        // Also covers an empty array, and the case where the previous chain ended at the last
        // element.
        if (startIndex > certs.length - 1) {
            return null;
        }
        // Iterate to find the end of the current certificate chain
        int endIndex = startIndex;
        // Extends the chain while the next certificate's subject equals the current one's issuer.
        // For three certificates starting at 0, if certs[1] issued certs[0] but certs[2] did not
        // issue certs[1], endIndex stops at 1.
        while (endIndex < certs.length - 1) {
            if (((X509Certificate)certs[endIndex + 1]).getSubjectDN()
                    .equals(((X509Certificate)certs[endIndex]).getIssuerDN())) {
                endIndex++;
            } else {
                break;
            }
        }
        // Create the certificate chain array
        int certChainLength = (endIndex - startIndex) + 1;
        // The length counts both ends: startIndex 0 and endIndex 1 give a chain of 2.
        X509Certificate[] certChain = new X509Certificate[certChainLength];
        for (int i = 0; i < certChainLength; i++) {
            certChain[i] = (X509Certificate)certs[startIndex + i];
        }
        return certChain;
    }

    /**
     * Loads the known trusted certificate from the embedded PEM string.
     *
     * @return the loaded X509Certificate or null if loading fails
     */
    private X509Certificate loadCertificate() {
        // Any exception here, including the SecurityException for a not-yet-valid certificate, is
        // caught below and gives null.
        try (ByteArrayInputStream certStream = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory cf = CertificateFactory.getInstance(decode(""));
            X509Certificate cert = (X509Certificate)cf.generateCertificate(certStream);
            try {
                // checkValidity compares against the current time; only the not-yet-valid case
                // rejects the certificate.
                cert.checkValidity();
            } catch (CertificateExpiredException ignored) {
                // Certificate expiration is not flagged as a failure
            } catch (CertificateNotYetValidException e) {
                // Wrapped so that the outer catch turns it into a null result, which
                // verifyIntegrity treats as a failure.
                throw new SecurityException(e);
            }
            return cert;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Opens the JarFile from the code source location.
     *
     * @return the JarFile if successful; null otherwise
     */
    private JarFile openJarFile() {
        JarFile jar;
        try {
            // The code source location is the jar file or class directory holding this class; the
            // URI round trip throws URISyntaxException for locations that are not valid URIs.
            URL class_url = ApiException.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl;
            if (class_url.getProtocol().equalsIgnoreCase("jar") == false) {
                // A plain location such as file:/app/x.jar becomes jar:file:/app/x.jar!/, so
                // openConnection yields a JarURLConnection for the whole jar.
                jarUrl = new URL("jar:" + class_url.toString() + "!/");
            } else {
                jarUrl = class_url;
            }
            JarURLConnection con = (JarURLConnection)jarUrl.openConnection();
            // With caching off, the connection opens its own JarFile rather than a shared cached
            // one.
            con.setUseCaches(false);
            jar = con.getJarFile();
        } catch (URISyntaxException notUsed) {
            // Either failure gives null, which verifyIntegrity treats as a jar it cannot check and
            // shuts down.
            return null;
        } catch (IOException notUsed) {
            return null;
        }
        return jar;
    }

} // End of Class ApiException
