package com.solrirel.pathmodel.validation;

import com.solrirel.licensing9.Translation;
import com.solrirel.core.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;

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

import javafx.application.Platform;

class JarIntegrityChecker
{
    private static JarIntegrityChecker instance;
    private boolean verified;
    private final String trustedCertificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";

    private JarIntegrityChecker()
    {
        this.verified = false;
    }

    public static JarIntegrityChecker getInstance()
    {
        if (instance == null)
        {
            instance = new JarIntegrityChecker();
        }
        return instance;
    }

    public void checkIntegrity()
    {
        // scrambling
        Random random = new Random();
        int nextInt = random.nextInt(100);
        Map<String, String> map = new HashMap<>();
        StringBuilder builder = new StringBuilder();

        for (int index = 0; index < nextInt; index++)
        {
            builder.setLength(0);
            int nextInt2 = random.nextInt(20) + 5;
            for (int k = 0; k < nextInt2; k++)
            {
                builder.append((char) (random.nextInt(94) + 33));
            }
            String key = builder.toString();

            builder.setLength(0);
            int nextInt3 = random.nextInt(20) + 5;
            for (int k = 0; k < nextInt3; k++)
            {
                builder.append((char) (random.nextInt(94) + 33));
            }
            map.put(key, builder.toString());
        }

        List<Integer> list = new ArrayList<>();
        for (int index = 0; index < nextInt; index++)
        {
            list.add(random.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());

        // now do the actual check; skipped when not running from a jar
        URL resource = LicenseValidator.class.getResource(LicenseValidator.class.getSimpleName() + ".class");
        if (resource != null && !resource.toString().contains("!"))
        {
            return;
        }
        
        if(verified) {
            return;
        }

        JarFile file = openOwnJarFile();
        if (file == null)
        {
            Platform.runLater(() ->
            {
                try
                {
                    DialogHost.Dialogs.showWarning(
                        Translation.UNTRANSLATED(StringDecoder.decode("")));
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

            verified = true;
            return;
        }

        X509Certificate certificate = loadTrustedCertificate();
        if (certificate == null)
        {
            Platform.runLater(() ->
            {
                try
                {
                    DialogHost.Dialogs.showWarning(
                        Translation.UNTRANSLATED(StringDecoder.decode("")));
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

            verified = true;
            return;
        }

        if (!verifyJarSignatures(certificate, file))
        {
            Platform.runLater(() ->
            {
                try
                {
                    DialogHost.Dialogs.showWarning(
                        Translation.UNTRANSLATED(StringDecoder.decode("")));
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

            verified = true;
            return;
        }
    }

    private boolean verifyJarSignatures(X509Certificate certificate, JarFile file)
    {
        Enumeration<JarEntry> e;
        try
        {
            Vector<JarEntry> vec = new Vector<>();

            // the jar must have a manifest
            Manifest man = file.getManifest();
            if (man == null)
            {
                return false;
            }

            byte[] buffer = new byte[8192];
            e = file.entries();
            while (e.hasMoreElements())
            {
                JarEntry entry = e.nextElement();
                // skip over directories since they can't be signed
                if (entry.isDirectory())
                {
                    continue;
                }

                // add it to the list
                vec.addElement(entry);

                // read in each jar entry. A security exception will be thrown if an entry's digest doesn't
                // match the manifest
                InputStream in = file.getInputStream(entry);
                while (in.read(buffer, 0, buffer.length) != -1)
                {
                    // we just read. this will throw a SecurityException if a bad signature is encountered
                }
                in.close();
            }

            // get the elements of the JAR for the next step
            e = vec.elements();
            while (e.hasMoreElements())
            {
                JarEntry je = e.nextElement();
                Certificate[] certs = je.getCertificates();

                if (certs == null || certs.length == 0)
                {
                    if (!je.getName().startsWith(StringDecoder.decode("")))
                    {
                        return false;
                    }
                }
                else
                {
                    // check that the first certificate of one of the
                    // cert chains is the trusted certificate
                    boolean foundOne = false;
                    X509Certificate certChain[];
                    for (int i = 0; null != (certChain = getCertificateChain(certs, i)); i += certChain.length)
                    {
                        if (certChain[0].equals(certificate))
                        {
                            foundOne = true;
                            break;
                        }
                    }

                    if (!foundOne)
                    {
                        // entry not signed with the trusted certificate
                        return false;
                    }
                }
            }
            return true;
        }
        catch (Throwable t)
        {
            // any failure counts as not verified
            return false;
        }
    }

    private X509Certificate[] getCertificateChain(Certificate[] certs, int start)
    {
        if (start > certs.length - 1)
        {
            return null;
        }

        // assumes that the certificates are in order ... maybe look into
        // rearranging if the certificates are not listed in order in the JAR file.
        int index = start;
        while (index < certs.length - 1
            && ((X509Certificate) certs[index + 1]).getSubjectDN().equals(((X509Certificate) certs[index]).getIssuerDN()))
        {
            index++;
        }

        X509Certificate ret[] = new X509Certificate[index - start + 1];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = (X509Certificate) certs[start + i];
        }
        return ret;
    }

    private X509Certificate loadTrustedCertificate()
    {
        try (InputStream certStream = new ByteArrayInputStream(trustedCertificatePem.getBytes()))
        {
            CertificateFactory factory =
                CertificateFactory.getInstance(StringDecoder.decode(""));
            // Generate certificate
            X509Certificate result = (X509Certificate) factory.generateCertificate(certStream);
            try
            {
                result.checkValidity();
            }
            catch (CertificateExpiredException e)
            {
                // expired certificates are accepted
            }
            catch (CertificateNotYetValidException e)
            {
                throw new SecurityException(e);
            }
            return result;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    private JarFile openOwnJarFile()
    {
        try
        {
            URL url = JarIntegrityChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");
            JarURLConnection urlConnection = (JarURLConnection) jarUrl.openConnection();
            urlConnection.setUseCaches(false);
            return urlConnection.getJarFile();
        }
        catch (URISyntaxException | IOException e)
        {
            return null;
        }
    }
}
