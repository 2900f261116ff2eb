package com.solrirel.cbsem.algorithm.algorithm.algorithm;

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

import com.solrirel.common.algorithm.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

@SuppressWarnings("unused")
class IntegrityChecker
{
    private static IntegrityChecker instance;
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

    private boolean failed = false;

    private IntegrityChecker()
    {
    }

    public static IntegrityChecker getInstance()
    {
        if (instance == null)
        {
            instance = new IntegrityChecker();
        }

        return instance;
    }

    /**
     * Checks the integrity of the distribution JAR:
     * 1) if this application was not loaded from a JAR file, no check is done
     * 2) the JAR file has to be readable
     * 3) the embedded certificate has to be loadable
     * 4) all JAR entries have to be signed by the embedded certificate
     * If a check fails, a warning is shown and the application exits.
     */
    public void checkIntegrity()
    {
        // Throwaway data that is never used
        Random rand = new Random();
        int size = rand.nextInt(100);
        Map<String, String> strings = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < size; ++i)
        {
            stringBuilder.setLength(0);
            int stringLen = 5 + rand.nextInt(20);
            for (int j = 0; j < stringLen; ++j)
            {
                stringBuilder.append((char) (33 + rand.nextInt(126 - 32)));
            }

            String key = stringBuilder.toString();
            stringBuilder.setLength(0);
            stringLen = 5 + rand.nextInt(20);
            for (int j = 0; j < stringLen; ++j)
            {
                stringBuilder.append((char) (33 + rand.nextInt(126 - 32)));
            }

            strings.put(key, stringBuilder.toString());
        }

        List<Integer> ints = new ArrayList<>();
        for (int i = 0; i < size; ++i)
        {
            ints.add(rand.nextInt(1000));
        }

        ints.sort(Comparator.reverseOrder());

        URL url = LicenseGuard.class.getResource(LicenseGuard.class.getSimpleName() + ".class");
        if (url != null && !url.toString().contains("!"))
        {
            return;
        }

        if (failed)
        {
            return;
        }

        JarFile jar = openJarFile();
        if (jar == null)
        {
            Platform.runLater(() ->
            {
                try
                {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                }
                catch (Throwable t)
                {
                    ErrorReporter.report(t);
                }
                finally
                {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }

        X509Certificate cert = loadCertificate();
        if (cert == null)
        {
            Platform.runLater(() ->
            {
                try
                {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                }
                catch (Throwable t)
                {
                    ErrorReporter.report(t);
                }
                finally
                {
                    System.exit(0);
                }
            });
            failed = true;
            return;
        }

        boolean valid = verifyJarSigners(cert, jar);
        if (!valid)
        {
            Platform.runLater(() ->
            {
                try
                {
                    Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                    Platform.exit();
                }
                catch (Throwable t)
                {
                    ErrorReporter.report(t);
                }
                finally
                {
                    System.exit(0);
                }
            });
            failed = true;
        }
    }

    /**
     * Verifies that the jar has a manifest, that every signed entry has a
     * certificate chain starting with correctPublicCertificate and that
     * every unsigned entry lies below the permitted prefix.
     *
     * @param correctPublicCertificate the trusted certificate
     * @param jar                      the jar file
     * @return true if all entries pass the check, false otherwise
     */
    private boolean verifyJarSigners(X509Certificate correctPublicCertificate, JarFile jar)
    {
        try
        {
            Vector<JarEntry> entriesVec = new Vector<>();
            Manifest manifest = jar.getManifest();
            if (manifest == null)
            {
                return false;
            }

            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();

                if (entry.isDirectory())
                {
                    // Skip directories.
                    continue;
                }

                entriesVec.addElement(entry);
                InputStream is = jar.getInputStream(entry);

                // Read in each jar entry. A security exception will
                // be thrown if an entry fails certificate validation
                while (true)
                {
                    int n = is.read(buffer, 0, buffer.length);
                    if (n == -1)
                    {
                        break;
                    }
                }

                is.close();
            }

            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements())
            {
                JarEntry entry = e.nextElement();

                Certificate[] certs = entry.getCertificates();
                if ((certs == null) || (certs.length == 0))
                {
                    if (!entry.getName().startsWith(StringDecoder.decode("")))
                    {
                        return false;
                    }
                }
                else
                {
                    // Check whether one of the entry's certificate chains
                    // starts with the trusted public certificate
                    boolean signedWithExpectedCertificate = false;

                    int j = 0;
                    X509Certificate[] certChain;
                    while ((certChain = buildCertChain(certs, j)) != null)
                    {
                        if (certChain[0].equals(correctPublicCertificate))
                        {
                            signedWithExpectedCertificate = true;
                            break;
                        }

                        j += certChain.length;
                    }

                    if (!signedWithExpectedCertificate)
                    {
                        return false;
                    }
                }
            }

        }
        catch (Throwable t)
        {
            return false;
        }

        return true;
    }

    /**
     * Build certificate chains from a certificate array
     *
     * @param certs      the certificate array
     * @param startIndex starting index
     * @return the chain starting at startIndex, or null if startIndex is past the end
     */
    private X509Certificate[] buildCertChain(Certificate[] certs, int startIndex)
    {
        if (startIndex > certs.length - 1)
        {
            return null;
        }

        int i;
        for (i = startIndex; i < certs.length - 1; i++)
        {
            if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(
                    ((X509Certificate) certs[i]).getIssuerDN()))
            {
                break;
            }
        }
        int certChainSize = (i - startIndex) + 1;
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++)
        {
            ret[j] = (X509Certificate) certs[startIndex + j];
        }
        return ret;
    }

    private X509Certificate loadCertificate()
    {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(certificatePem.getBytes()))
        {
            final CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
            X509Certificate ret = (X509Certificate) cf.generateCertificate(bis);

            try
            {
                ret.checkValidity();
            }
            catch (CertificateExpiredException ignored)
            {
                // an expired certificate is still accepted
            }
            catch (CertificateNotYetValidException e)
            {
                throw new SecurityException(e);
            }

            return ret;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    private JarFile openJarFile()
    {
        JarFile file = null;

        try
        {
            URL url = IntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

            url = url.getProtocol().equalsIgnoreCase("jar")
                    ? url
                    : new URL("jar:" + url.toString() + "!/");

            JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
            jarConnection.setUseCaches(false);

            file = jarConnection.getJarFile();
        }
        catch (URISyntaxException | IOException ignored)
        {
        }

        return file;
    }
}
