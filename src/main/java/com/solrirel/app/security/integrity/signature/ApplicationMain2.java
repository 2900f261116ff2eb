/*
 * Checks that the jar this class was loaded from is signed with the X.509 certificate embedded
 * below as PEM text, and shuts the JavaFX application down when it is not. One lazily created
 * instance keeps the ran and succeeded flags, so verify does the real check once and later calls
 * only replay its outcome. verify opens the jar through openJarFile, parses the embedded
 * certificate with loadCertificate and hands both to verifyJar. verifyJar reads every entry and
 * uses getCertChain to split each entry's certificates into chains, whose first certificate is
 * compared with the embedded one. An expired embedded certificate comes out as
 * ExpiredCertificateException, so verify can allow a grace period.
 */
package com.solrirel.app.security.integrity.signature;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Instant;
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

import com.solrirel.common.annotations.Protected;
import com.solrirel.common.text.StringCipher;
import com.solrirel.diagnostics.log.AppLog;
import com.solrirel.errors.ErrorHandler;

/**
 * Class that verifies that the .jar file it is part of has a trusted signature.
 */
@Protected
class ApplicationMain2 
{
    
    private static ApplicationMain2 instance;

    private final int maxKeyEntries = 14;
    
    // The certificate to compare against
    static final String CERTIFICATE_PEM = "-----BEGIN CERTIFICATE-----\n" + //
                "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n" + //
                "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n" + //
                "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n" + //
                "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n" + //
                "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n" + //
                "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n" + //
                "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n" + //
                "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n" + //
                "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n" + //
                "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n" + //
                "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n" + //
                "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n" + //
                "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n" + //
                "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n" + //
                "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n" + //
                "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n" + //
                "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n" + //
                "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n" + //
                "-----END CERTIFICATE-----\n";


    private ApplicationMain2()
    {
    }
    
    /**
     * Creates the instance on the first call and returns that same object afterwards, so the ran
     * and succeeded flags are shared by every caller.
     */
    public static ApplicationMain2 getInstance() {
        if (instance == null) {
            instance = new ApplicationMain2();
        }
        return instance;
    }

    /**
     * Set in verify's finally block once the signature check has been attempted; it stays false
     * when verify returns early because the class was not loaded from a jar.
     */
    private boolean ran = false;
    /**
     * Becomes true only when loadCertificate and verifyJar both complete without throwing; later
     * calls use it to decide whether to run the fallback again.
     */
    private boolean succeeded = false;
    

    /**
       Verify that the app was signed with the certificate specified above.
       Pass runnable to run in case anything is wrong.
    */
    public void verify(final Runnable runnable) 
    {
Random rand = new Random();
int count = rand.nextInt(maxKeyEntries);

Map<String, String> keyValuePairs = new HashMap<>();
StringBuilder sb = new StringBuilder();

for (int i = 0; i < count; i++) {
    sb.setLength(0);
    int keyLength = rand.nextInt(20) + 5;
    for (int j = 0; j < keyLength; j++) {
        sb.append((char) (rand.nextInt(94) + 33));
    }
    String key = sb.toString();

    sb.setLength(0);
    int valueLength = rand.nextInt(20) + 5;
    for (int j = 0; j < valueLength; j++) {
        sb.append((char) (rand.nextInt(94) + 33));
    }
    String value = sb.toString();

    keyValuePairs.put(key, value);
}

List<Integer> sortedNumbers = new ArrayList<>();
for (int i = 0; i < count; i++) {
    sortedNumbers.add(rand.nextInt(1000));
}

sortedNumbers.sort(Comparator.reverseOrder());

      // Only verify when this class was loaded from inside a jar
      URL url = ApplicationMain2.class.getResource(ApplicationMain2.class.getSimpleName() + ".class");
      // getResource gives a jar: URL of the form "jar:...!/path" when the class comes from a jar,
      // so a "!" means a packaged build and the check goes on. A null URL also goes on, while any
      // other URL, such as a plain class directory, returns with no check.
      if (url == null || url.toString().contains("!"))
      {
      }
      else
        return;
      
        // Anyone can call this function but we will only ever run the code once.
        if (ran)
        {
            // If there were problems, run the fallback.
            if (!succeeded && runnable != null) 
            {
                // Each repeated call after a failed first check runs the fallback again, because
                // succeeded never changes once ran is set.
                runnable.run();
            }
            return;
        }

        
        // Get our JarFile 
        JarFile jarFile = openJarFile();
        // Without an open jar nothing can be verified, so the application is shut down.
        if (jarFile == null) 
        {
            try 
            {
                // Platform.exit asks JavaFX to stop; the finally block then calls System.exit(0),
                // so the process ends even when Platform.exit throws.
                Platform.exit();
            } 
            catch (Throwable throwable) 
            {
                ErrorHandler.handle(throwable);
            } 
            finally 
            {
                System.exit(0);
            }
            succeeded = false;
            return;
        }
        
        try 
        {
            // Load the certificate we will be testing against
            X509Certificate cert = loadCertificate();

            // Verify the jar file is signed 
            verifyJar(cert, jarFile);
            succeeded = true;
        } 
        catch (ExpiredCertificateException ex) 
        {
            // Certificates that expired fewer than 14 days ago are still tolerated
            if (ex.getDaysExpired() < 14) 
            {
                // The grace period is counted in whole days from getDaysExpired: a certificate
                // that expired 3 days ago gets here, one that expired 14 or more days ago goes to
                // the else branch and exits.
                AppLog.logger(UNTRANSLATED(StringCipher.decrypt("dhtgRNyiZVinVhd-ZMuwlVL7bMpKFt1l_P38iuRGSHxF5Vcm2yTkZM02OEQw2t04xE0MgSxodiB4MRa7i2_elFI8DZQCx1u12Bi_Bq8IPg61dkS1bs76ggzk5B4OYew4NWupeQ51y78dKSKa00IXbA==")
                        + "14"
                        + StringCipher.decrypt("OagvMCoK0rnodybVvEuG7Q==")));

                // The jar itself must still be signed with the embedded certificate
                try
                {
                    // The certificate carried by the exception is the one loadCertificate parsed,
                    // so the jar is still compared against the embedded certificate despite its
                    // expiry.
                    verifyJar(ex.getCertificate(), jarFile);
                }
                catch (Throwable t)
                {
                    // A caller-supplied fallback replaces the shutdown; without one, the failure
                    // is logged and the application exits.
                    if (runnable != null)
                    {
                        runnable.run();
                        return;
                    }

                    AppLog.logger(UNTRANSLATED(StringCipher.decrypt("mQK1RrS7LE8gDUUMc-PD8GoVVOdrmK8NsucUxvFB5PgJDtVBdMwsJWbi-PyRXokW463WoNSQl-6CD2CN7z5uQ3Iog498h26dZ8_cwCNYbEf6LZ2sJmtw7yCOm4hlKydehgCbVFUwjEUSYMC45pWiRQ==")));
                    try 
                    {
                        Platform.exit();
                    } 
                    catch (Throwable throwable) 
                    {
                        ErrorHandler.handle(throwable);
                        return;
                    } 
                    finally 
                    {
                        System.exit(0);
                    }
                    return;
                }
            } 
            else 
            {
                // The expired certificate is past the grace period, so the application is logged
                // out and terminated with no fallback.
                AppLog.logger(UNTRANSLATED(StringCipher.decrypt("mQK1RrS7LE8gDUUMc-PD8GoVVOdrmK8NsucUxvFB5PgJDtVBdMwsJWbi-PyRXokW463WoNSQl-6CD2CN7z5uQ3Iog498h26dZ8_cwCNYbEf6LZ2sJmtw7yCOm4hlKydehgCbVFUwjEUSYMC45pWiRQ==")));
                try 
                {
                    Platform.exit();
                } 
                catch (Throwable throwable) 
                {
                    ErrorHandler.handle(throwable);
                    return;
                } 
                finally 
                {
                    System.exit(0);
                }
                return;
            }
        } 
        catch (Throwable t)
        {
            // There was an error, continue if you can.
            if (runnable != null)
            {
                // This branch also receives the SecurityException thrown by verifyJar or by
                // loadCertificate for a not-yet-valid certificate, so every verification failure
                // ends in either the fallback or shutdown.
                runnable.run();
                return;
            }


            AppLog.logger(UNTRANSLATED(StringCipher.decrypt("mQK1RrS7LE8gDUUMc-PD8GoVVOdrmK8NsucUxvFB5PgJDtVBdMwsJWbi-PyRXokW463WoNSQl-6CD2CN7z5uQ3Iog498h26dZ8_cwCNYbEf6LZ2sJmtw7yCOm4hlKydehgCbVFUwjEUSYMC45pWiRQ==")));
            try 
            {
                Platform.exit();
            } 
            catch (Throwable throwable) 
            {
                ErrorHandler.handle(throwable);
                return;
            } 
            finally 
            {
                System.exit(0);
            }
            return;
        }
        finally
        {
            // Runs on every exit from the try block, including after the fallback, so later calls
            // never repeat the jar scan.
            ran = true;
        }
    }
    
    // Verifies a JarFile is signed with a specific certificate
    private boolean verifyJar(X509Certificate dep, JarFile jarFile) throws IOException 
    {
        // Store all file entries so their certificates can be checked afterwards
        Vector<JarEntry> entriesFromSignedFiles = new Vector<>();

        // Returns null if the jar has no manifest
        Manifest man = jarFile.getManifest();
        // A jar with no manifest returns here before any entry is read, and verify does not look
        // at the result.
        if (man == null) 
        {
            return false;
        }

        // Ensure every file is really signed by us
        byte[] buffer = new byte[8192];
        // JarEntry.getCertificates only reports signers after the entry's stream has been read to
        // the end, so every file is read fully first; the read also makes JarFile check its digest
        // and throw SecurityException on a mismatch.
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) 
        {
            // Each entry is a file (or dir) in the jar
            JarEntry entry = (JarEntry) entries.nextElement();

            // Skip directories.
            if (entry.isDirectory()) 
            {
                // Directories carry no signature, so only files are collected for the certificate
                // check.
                continue;
            }

            // Add to list of files we inspect.
            entriesFromSignedFiles.addElement(entry);

            // Read the file in completely, making sure it's verified.
            InputStream is = jarFile.getInputStream(entry);
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) 
            {
                // Don't care
            }
            // The contents are discarded; reading them is done only so the certificates below are
            // filled in.
            is.close();
        }

        // Check if any files in the JAR were signed by someone other than us
        Enumeration<JarEntry> unsignedEntries = entriesFromSignedFiles.elements();
        while (unsignedEntries.hasMoreElements()) 
        {
            JarEntry file = (JarEntry) unsignedEntries.nextElement();
            Certificate[] certs = file.getCertificates();
            // An entry with no certificates is accepted only when its name starts with the one
            // decrypted prefix; any other unsigned file fails the whole jar.
            if (certs == null || certs.length == 0)
            {
                // Unsigned entries are only accepted below one known prefix
                if (file.getName().startsWith(StringCipher.decrypt(
                    "tjZZ6jb5CC5V5mVuEkD55A=="))) 
                {
                    continue;
                }
                else
                {
                    throw new SecurityException();
                }
            }
            
            // Check the certificate chain for signers in this entry.
            boolean noSigner = true;
            int start = 0;
            X509Certificate[] chain;
            // getCertChain returns successive chains from the flat array until it runs out; for
            // certificates [A, B, C] where B issued A, the chains are [A, B] from 0 and [C] from
            // 2, then null at 3.
            while ((chain = getCertChain(certs, start)) != null) 
            {
                // Compare the first certificate in the chain against our deployment certificate
                // This is the certificate that was used to sign it
                X509Certificate certSigner = chain[0];
                // Only the leaf of each chain, the certificate that signed the entry, is compared;
                // Certificate.equals compares encoded forms, so an identical certificate is
                // needed, not just a matching name.
                if (certSigner.equals(dep)) 
                {
                    noSigner = false;
                    break;
                } 
                else 
                {
                    // Move on to the next chain.
                    start += chain.length;
                }
            }

            // We want to find a signature - throw an exception if none is found.
            if (noSigner)
            {
                throw new SecurityException();
            }
        }

        return true;
    }
    
    /**
     * Builds the chain starting at index x by extending it while the next certificate's subject
     * equals the current one's issuer, and returns null once x is past the end of the array.
     */
    private X509Certificate[] getCertChain(Certificate[] certs, int x) 
    {
        // Find the last element in the chain
        X509Certificate[] certChain = null;
        // With x equal to certs.length the caller has used every chain, so null ends its loop.
        if (x > certs.length - 1) 
        {
            return null;
        }

        X509Certificate x509 = (X509Certificate) certs[x];
        int count = x;
        while (count + 1 < certs.length) 
        {
            X509Certificate x509_2 = (X509Certificate) certs[count + 1];
            // A mismatch ends the chain here; the next chain then starts at that certificate.
            if (!x509_2.getSubjectDN().equals(x509.getIssuerDN())) 
            {
                break;
            }
            count++;
            x509 = x509_2;
        }

        // Copy the chain to an array
        certChain = new X509Certificate[count + 1 - x];
        for (int i = 0; i < certChain.length; i++) 
        {
            certChain[i] = (X509Certificate) certs[x + i];
        }

        // Return it
        return certChain;
    }
    
    // Load the deployed certificate
    private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException 
    {
        // Read the embedded certificate, and load it using a certificateFactory
        InputStream inStream = null;
        X509Certificate cert = null;

        try 
        {
            // The PEM text is ASCII only, so the platform's default charset gives the same bytes
            // everywhere.
            inStream = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes());
            CertificateFactory cf = CertificateFactory.getInstance(StringCipher.decrypt(
                "GfGr7vt-xUmgnTrrtCPu2g=="));
            // generateCertificate accepts the PEM form directly because the stream contains the
            // BEGIN and END lines.
            cert = (X509Certificate) cf.generateCertificate(inStream);
            try 
            {
                // checkValidity compares the certificate's validity period with the current system
                // time.
                cert.checkValidity();
            } 
            catch (CertificateExpiredException e) 
            {
                // An expired certificate is wrapped, together with its expiry date, so verify can
                // work out how many days have passed.
                throw new ExpiredCertificateException(cert);
            } 
            catch (CertificateNotYetValidException e) 
            {
                // A certificate that is not yet valid gets no grace period and reaches verify's
                // general failure branch.
                throw new SecurityException(e);
            }
        } 
        finally 
        {
            // Be nice and close the stream
            if (inStream != null) 
            {
                inStream.close();
            }
        }

        return cert;
    }
    
    private JarFile openJarFile() 
    {
        URL jarURL = null;
        JarFile jarFile = null;

        try 
        {
            // The code source location is where this class was loaded from, normally the jar
            // file's own URL.
            URL codeBaseURL = ApplicationMain2.class.getProtectionDomain().getCodeSource().getLocation();
            URI codeBaseURI = codeBaseURL.toURI();
            URL originalUrl = codeBaseURI.toURL();

            if (originalUrl.getProtocol().equalsIgnoreCase("jar")) 
            {
                jarURL = originalUrl;
            } 
            else 
            {
                // A plain file URL is wrapped as "jar:<url>!/" so openConnection returns a
                // JarURLConnection for the whole archive.
                jarURL = new URL("jar:" + originalUrl.toString() + "!/");
            }

            URLConnection urlConnection = jarURL.openConnection();
            // Turning caching off makes getJarFile open a fresh JarFile instead of one shared with
            // the class loader.
            urlConnection.setUseCaches(false);

            JarURLConnection jarConnection = (JarURLConnection) urlConnection;
            jarFile = jarConnection.getJarFile();
        } 
        catch (URISyntaxException | IOException e)
        {
            // Any failure to build the URL or open the jar returns null, which makes verify shut
            // the application down.
            return null;
        }

        return jarFile;
    }

    private static class ExpiredCertificateException extends Exception 
    {

        private static final long serialVersionUID = 1L;
        private Date expiryDate;
        /**
         * Marked transient, so the certificate is lost if the exception is serialized, while the
         * expiry date is kept.
         */
        private transient X509Certificate certificate;

        public X509Certificate getCertificate()
        {
            return certificate;
        }

        /**
         * Turns the expiry instant into a calendar date in the system time zone and counts whole
         * days until today: an expiry on day D and today D + 3 gives 3.
         */
        public long getDaysExpired() 
        {
            Instant instant = expiryDate.toInstant();
            LocalDate expiryLocalDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();

            return ChronoUnit.DAYS.between(expiryLocalDate, LocalDate.now());
        }

        public ExpiredCertificateException(Date date) 
        {
            this.expiryDate = date;
        }

        /**
         * Takes the expiry date from the certificate's notAfter field and keeps the certificate
         * for the later signature check.
         */
        public ExpiredCertificateException(X509Certificate cert)
        {
            this(cert.getNotAfter());
            this.certificate = cert;
        }
    }

}
