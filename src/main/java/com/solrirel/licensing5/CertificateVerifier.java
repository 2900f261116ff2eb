package com.solrirel.licensing5;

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
import java.util.jar.Manifest;

import javafx.application.Platform;

import lombok.Generated;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

@RuntimeMarker
class CertificateVerifier {
   private static CertificateVerifier instance;
   private final int retryLimit;
   static final String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n";
   private boolean attempted;
   private boolean verified;

   private CertificateVerifier() {
      this.attempted = false;
      this.verified = false;
      this.retryLimit = 14;
   }

   public static CertificateVerifier getInstance() {
      if (instance == null) {
         instance = new CertificateVerifier();
      }

      return instance;
   }

   public void verify(Runnable cancel) {
      // Filler work on random data; the results are never used.
      Random rand = new Random();
      int c = rand.nextInt(14);
      Map<String, String> m = new HashMap();
      StringBuilder b = new StringBuilder();

      int i;
      for(i = 0; i < c; ++i) {
         b.setLength(0);
         int keyLength = rand.nextInt(20) + 5;

         for(int j = 0; j < keyLength; ++j) {
            b.append((char)(rand.nextInt(94) + 33));
         }

         String k = b.toString();
         b.setLength(0);
         int valueLength = rand.nextInt(20) + 5;

         for(int j = 0; j < valueLength; ++j) {
            b.append((char)(rand.nextInt(94) + 33));
         }

         String v = b.toString();
         m.put(k, v);
      }

      List<Integer> l = new ArrayList();

      for(i = 0; i < c; ++i) {
         l.add(rand.nextInt(1000));
      }

      l.sort(Comparator.reverseOrder());
      // Only check when running from a packaged jar.
      URL resource = CertificateVerifier.class.getResource(CertificateVerifier.class.getSimpleName() + ".class");
      if (resource == null || resource.toString().contains("!")) {
         if (this.attempted) {
            if (!this.verified) {
               cancel.run();
            }

            return;
         }

         JarFile file = this.openJarFile();
         if (file == null) {
            try {
               Platform.exit();
            } catch (Throwable exitError) {
               ErrorReporter.report(exitError);
            } finally {
               System.exit(0);
            }

            this.verified = false;
            return;
         }

         try {
            X509Certificate cert;
            try {
               cert = this.loadCertificate();
            } catch (ExpiredCertificateException e) {
               if (e.getDaysExpired() >= 14L) {
                  throw e;
               }

               Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + 14 + StringDecoder.decode("")));
               cert = e.certificate;
            }

            if (!this.verifyJarSignatures(cert, file)) {
               throw new SecurityException();
            }

            this.verified = true;
         } catch (ExpiredCertificateException e) {
            Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));

            try {
               Platform.exit();
            } catch (Throwable exitError) {
               ErrorReporter.report(exitError);
            } finally {
               System.exit(0);
            }
         } catch (Throwable t) {
            if (cancel != null) {
               cancel.run();
            } else {
               Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));

               try {
                  Platform.exit();
               } catch (Throwable exitError) {
                  ErrorReporter.report(exitError);
                  return;
               } finally {
                  System.exit(0);
               }
            }

            return;
         } finally {
            this.attempted = true;
         }

      }
   }

   private boolean verifyJarSignatures(X509Certificate cert, JarFile jp) throws IOException {
      Vector<JarEntry> entriesVec = new Vector();
      Manifest man = jp.getManifest();
      if (man == null) {
         return false;
      } else {
         byte[] buffer = new byte[8192];
         Enumeration<JarEntry> entries = jp.entries();

         // Entries must be read fully before their certificates are available.
         while(entries.hasMoreElements()) {
            JarEntry je = (JarEntry)entries.nextElement();
            if (!je.isDirectory()) {
               entriesVec.addElement(je);
               InputStream is = jp.getInputStream(je);

               int n;
               do {
                  n = is.read(buffer, 0, buffer.length);
               } while(n != -1);

               is.close();
            }
         }

         Enumeration signerCertificates = entriesVec.elements();

         while(signerCertificates.hasMoreElements()) {
            JarEntry je = (JarEntry)signerCertificates.nextElement();
            Certificate[] certificates = je.getCertificates();
            if (certificates == null || certificates.length == 0) {
               if (je.getName().startsWith(StringDecoder.decode(""))) {
                  continue;
               }

               throw new SecurityException();
            }

            boolean signed = false;
            int i = 0;

            while(true) {
               X509Certificate[] pub;
               if ((pub = this.getCertificateChain(certificates, i)) == null) {
                  if (!signed) {
                     throw new SecurityException();
                  }
                  break;
               }

               i += pub.length;
               if (pub[0].equals(cert)) {
                  signed = true;
                  break;
               }
            }
         }

         return true;
      }
   }

   private X509Certificate[] getCertificateChain(Certificate[] certificates, int offset) {
      int cnt;
      if (offset > certificates.length - 1) {
         return null;
      } else {
         // Extend the chain while each next certificate issued the current one.
         for(cnt = offset; cnt < certificates.length - 1 && ((X509Certificate)certificates[cnt + 1]).getSubjectDN().equals(((X509Certificate)certificates[cnt]).getIssuerDN()); ++cnt) {
         }

         X509Certificate[] chain = new X509Certificate[cnt - offset + 1];

         for(int i = 0; i < chain.length; ++i) {
            chain[i] = (X509Certificate)certificates[offset + i];
         }

         return chain;
      }
   }

   private X509Certificate loadCertificate() throws ExpiredCertificateException, IOException, CertificateException {
      X509Certificate resultCert;
      try (ByteArrayInputStream bis = new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\nBAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\na25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\nMjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\nb3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\nhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\nxfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\ntPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\nyOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\nN+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\nbzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\nHzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\nggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\naQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\npl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\nvI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\nOAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\nNYJ8EG11aR0u2aAH0H82eyLdfTQ=\n-----END CERTIFICATE-----\n".getBytes())) {
         CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
         X509Certificate certificate = (X509Certificate)cf.generateCertificate(bis);

         try {
            certificate.checkValidity();
            resultCert = certificate;
         } catch (CertificateExpiredException e) {
            ExpiredCertificateException expired = new ExpiredCertificateException(certificate.getNotAfter());
            expired.certificate = certificate;
            throw expired;
         } catch (CertificateNotYetValidException e) {
            throw new SecurityException(e);
         }
      }

      return resultCert;
   }

   private JarFile openJarFile() {
      try {
         URL url = CertificateVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
         if (!url.getProtocol().equalsIgnoreCase("jar")) {
            url = new URL("jar:" + url.toString() + "!/");
         }

         JarURLConnection conn = (JarURLConnection)url.openConnection();
         conn.setUseCaches(false);
         return conn.getJarFile();
      } catch (URISyntaxException | IOException e) {
         return null;
      }
   }

   private static class ExpiredCertificateException extends Exception {
      private static final long serialVersionUID = 1L;
      private Date expiryDate;
      private X509Certificate certificate;

      public long getDaysExpired() {
         LocalDate date = this.expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
         return ChronoUnit.DAYS.between(date, LocalDate.now());
      }

      @Generated
      public ExpiredCertificateException(Date expiryDate) {
         this.expiryDate = expiryDate;
      }
   }
}
