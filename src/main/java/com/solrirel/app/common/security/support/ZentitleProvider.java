package com.solrirel.app.common.security.support;

import static com.solrirel.common.i18n.I18n.UNTRANSLATED;
import static com.solrirel.common.security.StringDecoder.DecodeUC;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;

import com.solrirel.support.ErrorReporter;
import com.solrirel.licensing.DialogHost;

class ZentitleProvider {

    private static ZentitleProvider instance = null;
    private final String embeddedCertificate = """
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

    private boolean tampered = false;

    // Niemand sollte den Konstruktor aufrufen
    private ZentitleProvider() {
    }

    public static ZentitleProvider getInstance() {
        if (instance == null) {
            instance = new ZentitleProvider();
        }
        return instance;
    }

public void checkIntegrity() {
        // ====== ZUFÄLLIGER KRAM ganz am Anfang ======
        java.util.Random rnd = new java.util.Random();
        int sillyCount = rnd.nextInt(100);
        java.util.Map<String, String> sillyMap = new java.util.HashMap<>();
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < sillyCount; i++) {
            tmp.setLength(0);
            int len = 5 + rnd.nextInt(20);
            for (int j = 0; j < len; j++) tmp.append((char)(33 + rnd.nextInt(94)));
            String k = tmp.toString();
            tmp.setLength(0);
            len = 5 + rnd.nextInt(20);
            for (int j = 0; j < len; j++) tmp.append((char)(33 + rnd.nextInt(94)));
            String v = tmp.toString();
            sillyMap.put(k, v);
        }
        java.util.List<Integer> sillyList = new java.util.ArrayList<>();
        for (int i=0; i<sillyCount; i++) sillyList.add(rnd.nextInt(1000));
        sillyList.sort(java.util.Comparator.reverseOrder());
        // ============================================

        // ====== TATSÄCHLICHE INTEGRITÄTSPRÜFUNG ======
        URL classFile = JarIntegrityChecker.class.getResource(JarIntegrityChecker.class.getSimpleName() + ".class");
        if (classFile == null || classFile.toString().contains("!")) {
            if (!tampered) {
                JarFile jar = openOwnJar();
                if (jar == null) {
                    Platform.runLater(() -> {
                        try {
                            DialogHost.Dialogs.showWarning(UNTRANSLATED(
                                DecodeUC("")));
                            Platform.exit();
                        } catch (Throwable t) {
                            ErrorReporter.report(t);
                        } finally {
                            System.exit(0);
                        }
                    });
                    tampered = true;
                } else {
                    X509Certificate cert = loadCertificate();
                    if (cert == null) {
                        Platform.runLater(() -> {
                            try {
                                DialogHost.Dialogs.showWarning(UNTRANSLATED(
                                    DecodeUC("")));
                                Platform.exit();
                            } catch (Throwable t) {
                                ErrorReporter.report(t);
                            } finally {
                                System.exit(0);
                            }
                        });
                        tampered = true;
                        return;
                    }

                    boolean valid = verifySignatures(cert, jar);
                    if (!valid) {
                        Platform.runLater(() -> {
                            try {
                                DialogHost.Dialogs.showWarning(UNTRANSLATED(
                                    DecodeUC("")));
                                Platform.exit();
                            } catch (Throwable t) {
                                ErrorReporter.report(t);
                            } finally {
                                System.exit(0);
                            }
                        });
                        tampered = true;
                    }
                }
            } else {
                return; // schon getampert!
            }
        }
    }

    private boolean verifySignatures(X509Certificate cert, JarFile jar) {
        try {
            Vector<JarEntry> entriesVec = new Vector<>();
            if (jar.getManifest() == null) {
                return false;
            }

            byte[] buffer = new byte[8192];
            // Jeder Eintrag muss komplett gelesen werden, bevor seine Zertifikate verfügbar sind.
            java.util.Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                entriesVec.addElement(entry);
                var is = jar.getInputStream(entry);
                int n;
                while ((n = is.read(buffer, 0, buffer.length)) != -1) { }
                is.close();
            }

            var e = entriesVec.elements();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                Certificate[] certs = entry.getCertificates();

                if (certs == null || certs.length == 0) {
                    if (!entry.getName().startsWith(DecodeUC(""))) {
                        return false;
                    }
                } else {
                    boolean signedAsExpected = false;
                    X509Certificate[] chain;
                    for (int start = 0; (chain = getCertChainAt(certs, start)) != null; start += chain.length) {
                        if (chain[0].equals(cert)) {
                            signedAsExpected = true;
                            break;
                        }
                    }
                    if (!signedAsExpected) {
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    private X509Certificate[] getCertChainAt(Certificate[] certs, int start) {
        if (start > (certs.length - 1)) return null;
        int end = start;
        while (end < certs.length - 1 && ((X509Certificate) certs[end + 1]).getSubjectDN()
                .equals(((X509Certificate) certs[end]).getIssuerDN())) {
            end++;
        }
        int chainLen = end - start + 1;
        var chain = new X509Certificate[chainLen];
        for (int i = 0; i < chainLen; i++) {
            chain[i] = ((X509Certificate) certs[start + i]);
        }
        return chain;
    }

    private X509Certificate loadCertificate() {
        try (var is = new ByteArrayInputStream(embeddedCertificate.getBytes())) {
            final X509Certificate cert = (X509Certificate) CertificateFactory
                    .getInstance(DecodeUC(""))
                    .generateCertificate(is);
            try {
                cert.checkValidity();
            } catch (final CertificateExpiredException ignored) {
            } catch (final CertificateNotYetValidException ex) {
                throw new SecurityException(ex);
            }
            return cert;
        } catch (Throwable t) {
            return null;
        }
    }

    private JarFile openOwnJar() {
        try {
            var codeSourceUrl = ZentitleProvider.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .toURL();

            var baseUrl = !codeSourceUrl.getProtocol().equalsIgnoreCase("jar")
                    ? new URL("jar:" + codeSourceUrl.toString() + "!/")
                    : codeSourceUrl;

            var connection = (JarURLConnection) baseUrl.openConnection();
            connection.setUseCaches(false);
            return connection.getJarFile();
        } catch (URISyntaxException | IOException ex) {
            return null;
        }
    }
}
