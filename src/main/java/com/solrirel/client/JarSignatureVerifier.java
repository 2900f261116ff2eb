package com.solrirel.client;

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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import lombok.AllArgsConstructor;

import static com.solrirel.licensing.crypto.StringDecoder.decode;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;

@RuntimeMarker
class JarSignatureVerifier {
    private static JarSignatureVerifier instance;
    private final int decoyCount = 14;
    /** This MUST be a certificate used to sign this whole JAR file */
    static final String certificatePem = """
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

    private boolean alreadyChecked = false;
    private boolean signatureValid = false;

    private JarSignatureVerifier() {
    }

    public static JarSignatureVerifier getInstance() {
        if (instance == null) {
            instance = new JarSignatureVerifier();
        }
        return instance;
    }

    public void verify(Runnable callback) {
        Random rand = new Random();
        int decoysCount = rand.nextInt(decoyCount);
        Map<String, String> map = new HashMap<>();

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < decoysCount; i++) {
            stringBuilder.setLength(0);
            int length = rand.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                int r = rand.nextInt(94) + 33;
                stringBuilder.append((char) r);
            }
            String key = stringBuilder.toString();

            stringBuilder.setLength(0);
            length = rand.nextInt(20) + 5;
            for (int j = 0; j < length; j++) {
                int r = rand.nextInt(94) + 33;
                stringBuilder.append((char) r);
            }
            String val = stringBuilder.toString();
            map.put(key, val);
        }


        List<Integer> list = new ArrayList();
        for (int i = 0; i < decoysCount; i++) {
            list.add(rand.nextInt(1000));
        }
        list.sort(Comparator.reverseOrder());


        URL classResource = JarSignatureVerifier.class.getResource(JarSignatureVerifier.class.getSimpleName() + ".class");
        boolean classResourceInvalid = classResource != null && !classResource.toString().contains("!");
        if (classResourceInvalid) {
            return;
        }

        if (alreadyChecked) {
            if (!signatureValid) {
                callback.run();
            }
            return;
        }
        JarFile jarFile;
        if ((jarFile = openOwnJar()) == null) {
            try {
                Platform.exit();
            } catch (Throwable e1) {
                ErrorReporter.report(e1);
            } finally {
                System.exit(0);
            }
            signatureValid = false;
            return;
        }
        try {
            verifyJarSignatures(loadEmbeddedCertificate(), jarFile);
            signatureValid = true;
        } catch (CertificateExpiredSignal e) {
            if (e.getDaysExpired() < 14) {
                Dialogs.showWarning(
                        Translation.UNTRANSLATED(decode("") + "14" + decode("")));
                return;
            }
            Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
            try {
                Platform.exit();
            } catch (Throwable e1) {
                ErrorReporter.report(e1);
            } finally {
                System.exit(0);
            }
            return;
        } catch (Throwable e) {
            if (callback != null) {
                callback.run();
                return;
            }
            Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
            try {
                Platform.exit();
            } catch (Throwable e1) {
                ErrorReporter.report(e1);
            } finally {
                System.exit(0);
            }
        } finally {
            alreadyChecked = true;
        }
    }

    @SuppressWarnings("all")
    private boolean verifyJarSignatures(X509Certificate trustedCert, JarFile jarFile) throws IOException {
        //The certificates are not available until
        //the entire JAR file has been read.
        //Each JarEntry must be "exhausted"
        //before the certificate is available.
        // file는 처음부터 끝까지 한번은 읽어야 함
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();

        //Read in each JAR entry. A security
        //exception will be thrown if a
        //signed entry has been tampered with
        //or if the certificate is invalid
        // ensure the manifest is verified
        if (jarFile.getManifest() == null) {
            return false;
        }

        byte[] buffer = new byte[8192];

        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry je = (JarEntry) entries.nextElement();
            //Skip directories.
            if (je.isDirectory()) continue;
            entriesVec.addElement(je);
            InputStream is = jarFile.getInputStream(je);

            //Read in each jar entry. A security
            //exception will be thrown if a signed entry's hash does not
            //match the signature
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                //We don't actually need this data, but as a security precaution
                //we want to force the check of signed entity vs. signature
            }
            is.close();
        }

        //Get the list of signer certificates
        Enumeration<JarEntry> e = entriesVec.elements();

        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();

            //Every file must be signed, except entries under the exempt prefix
            if (je.getCertificates() == null || je.getCertificates().length == 0) {
                if (je.getName().startsWith(decode(""))) {
                    continue;
                }
                throw new SecurityException();
            }

            boolean verified = false;

            Certificate certs[] = je.getCertificates();

            //Check whether the file is signed by the expected signer. The jar may be signed by multiple signers.
            //See if one of the signers is the expected signer.
            for (int i = 0; buildCertChain(certs, i) != null; i = i + buildCertChain(certs, i).length) {
                X509Certificate[] certChain = buildCertChain(certs, i);

                X509Certificate jarSigner = certChain[0];
                if (jarSigner.equals(trustedCert)) {
                    verified = true;
                    break;
                }
            }

            if (!verified) {
                throw new SecurityException();
            }
        }

        return true;
    }

    private X509Certificate[] buildCertChain(Certificate certs[], int start) {
        if (start > certs.length - 1) return null;

        //The signing is done starting from the leaf certificate (the one
        //that is used to sign the file) towards the root certificate
        //(the most authoritative one)
        //The certificate chain would look like
        // CN=Leaf.CN=Intermediate2, CN=intermediate1, CN=Root
        int firstIssuer = start;

        //Find where the next chain starts
        //The first certificate in a new chain
        //has a different Issuer than the last
        //one in the old chain:
        int secondIssuer = start + 1;
        while (secondIssuer < certs.length && ((X509Certificate) certs[secondIssuer]).getSubjectDN().equals(((X509Certificate) certs[secondIssuer - 1]).getIssuerDN())) {
            secondIssuer++;
        }

        int n = secondIssuer - firstIssuer;
        X509Certificate[] certchain = new X509Certificate[n];
        for (int i = 0; i < n; i++) {
            certchain[i] = (X509Certificate) certs[i + start];
        }
        return certchain;
    }

    private X509Certificate loadEmbeddedCertificate() throws CertificateExpiredSignal, IOException, CertificateException {
        try (ByteArrayInputStream in = new ByteArrayInputStream(certificatePem.getBytes())) {
            CertificateFactory fact = CertificateFactory.getInstance(decode(""));
            X509Certificate cert = (X509Certificate) fact.generateCertificate(in);
            try {
                cert.checkValidity();
                return cert;
            } catch (CertificateExpiredException e) {
                throw new CertificateExpiredSignal(cert.getNotAfter());
            } catch (CertificateNotYetValidException e) {
                throw new SecurityException(e);
            }
        }
    }

    private JarFile openOwnJar() {
        try {
            URL jarLocation = JarSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
            URL jarUrl = jarLocation.getProtocol().equalsIgnoreCase("jar") ? jarLocation : new URL("jar:" + jarLocation.toString() + "!/");
            JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
            connection.setUseCaches(false);
            return (connection.getJarFile());
        } catch (URISyntaxException | IOException e) {
        }
        return null;
    }

    @AllArgsConstructor
    private static class CertificateExpiredSignal extends Exception {
        private static final long serialVersionUID = 1L;
        private Date notAfter;

        public long getDaysExpired() {
            LocalDate date = notAfter.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return ChronoUnit.DAYS.between(date, LocalDate.now());
        }
    }

}
