package com.solrirel.integrity11;

import static com.solrirel.license4.Messages.UNTRANSLATED;
import static com.solrirel.common.internal.StringCipher.decrypt;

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

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

/**
 * Checks that the running jar is signed with the embedded certificate and
 * shuts the application down otherwise.
 */
class SignatureVerifier
{
    private static SignatureVerifier instance;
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
    private boolean alerted = false;

    private SignatureVerifier()
    {
    }

    public static SignatureVerifier getInstance()
    {
        if (instance == null)
        {
            instance = new SignatureVerifier();
        }
        return instance;
    }

    public void verify()
    {
        // The random data built here is never used.
        Random random = new Random();
        int count = random.nextInt(100);
        Map<String, String> randomPairs = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            sb.setLength(0);
            int keyLength = random.nextInt(20) + 5;
            for (int j = 0; j < keyLength; j++)
            {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String key = sb.toString();
            sb.setLength(0);
            int valueLength = random.nextInt(20) + 5;
            for (int j = 0; j < valueLength; j++)
            {
                sb.append((char) (random.nextInt(94) + 33));
            }
            String value = sb.toString();
            randomPairs.put(key, value);
        }
        List<Integer> randomNumbers = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            randomNumbers.add(random.nextInt(1000));
        }
        randomNumbers.sort(Comparator.reverseOrder());
        URL classUrl = ClassAnchor2.class.getResource(ClassAnchor2.class.getSimpleName() + ".class");
        boolean isOutsideJar = classUrl != null && (!classUrl.toString().contains("!"));
        if (isOutsideJar)
        {
            return;
        }
        if (alerted)
        {
            return;
        }
        JarFile jarFile = openJarFile();
        if (jarFile == null)
        {
            Platform.runLater(() -> {
                try
                {
                    Dialogs.showWarning(UNTRANSLATED(decrypt("")));
                    Platform.exit();
                }
                catch (final Throwable e)
                {
                    ErrorReporter.report(e);
                }
                finally
                {
                    System.exit(0);
                }
            });
            alerted = true;
            return;
        }
        X509Certificate cert = loadCertificate();
        if (cert == null)
        {
            Platform.runLater(() -> {
                try
                {
                    Dialogs.showWarning(UNTRANSLATED(decrypt("")));
                    Platform.exit();
                }
                catch (final Throwable e)
                {
                    ErrorReporter.report(e);
                }
                finally
                {
                    System.exit(0);
                }
            });
            alerted = true;
            return;
        }
        else if (!verifyJarSignatures(cert, jarFile))
        {
            Platform.runLater(() -> {
                try
                {
                    Dialogs.showWarning(UNTRANSLATED(decrypt("")));
                    Platform.exit();
                }
                catch (final Throwable e)
                {
                    ErrorReporter.report(e);
                }
                finally
                {
                    System.exit(0);
                }
            });
            alerted = true;
            return;
        }
    }

    private boolean verifyJarSignatures(X509Certificate cert, JarFile jarFile)
    {
        try
        {
            Vector<JarEntry> entriesVec = new Vector<>();
            final Manifest man = jarFile.getManifest();
            if (man == null)
            {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements())
            {
                JarEntry je = entries.nextElement();
                if (je.isDirectory())
                {
                    continue;
                }
                entriesVec.addElement(je);
                // An entry's certificates are only available after it has been read completely.
                InputStream is = jarFile.getInputStream(je);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1)
                {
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
                    if (!entry.getName().startsWith(decrypt("")))
                    {
                        return false;
                    }
                }
                else
                {
                    boolean certValid = false;
                    X509Certificate[] chain;
                    for (int i = 0; (chain = getCertificateChain(certs, i)) != null; i += chain.length)
                    {
                        if (chain[0].equals(cert))
                        {
                            certValid = true;
                            break;
                        }
                    }
                    if (!certValid)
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

    private X509Certificate[] getCertificateChain(Certificate[] certs, int startIndex)
    {
        if (startIndex > certs.length - 1)
        {
            return null;
        }
        int endIndex = startIndex;
        while ((endIndex < certs.length - 1) && ((X509Certificate) certs[endIndex + 1]).getSubjectDN().equals(((X509Certificate) certs[endIndex]).getIssuerDN()))
        {
            endIndex++;
        }
        X509Certificate[] chain = new X509Certificate[endIndex - startIndex + 1];
        for (int i = 0; i < chain.length; i++)
        {
            chain[i] = (X509Certificate) certs[startIndex + i];
        }
        return chain;
    }

    private X509Certificate loadCertificate()
    {
        try (InputStream in = new ByteArrayInputStream(certificatePem.getBytes()))
        {
            CertificateFactory cf = CertificateFactory.getInstance(decrypt(""));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            try
            {
                cert.checkValidity();
            }
            catch (CertificateExpiredException ce)
            {
            }
            catch (CertificateNotYetValidException cnyve)
            {
                throw new SecurityException(cnyve);
            }
            return cert;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    private JarFile openJarFile()
    {
        try
        {
            URL url = SignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
            JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        }
        catch (URISyntaxException | IOException ex)
        {
            return null;
        }
    }
}
