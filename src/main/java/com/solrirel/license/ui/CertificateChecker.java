package com.solrirel.license.ui;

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

import lombok.AllArgsConstructor;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.error.ErrorReporter;
import com.solrirel.license.dialog.Dialogs;

@RuntimeMarker
class CertificateChecker {

	private static CertificateChecker instance;

	private final int expiryThresholdDays = 14;

	static final String CERTIFICATE_PEM = """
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

	private boolean checked = false;
	private boolean verified = false;

	private CertificateChecker() {
    }

    public static CertificateChecker getInstance() {
        if (instance == null)
            instance = new CertificateChecker();
        return instance;
    }

	@SuppressWarnings("unchecked")
	public void checkLicense(Runnable lizenzDerogiert)
	{
		// Erzeugt zufällige Daten, die nicht weiter verwendet werden
		final Random r = new Random();
		final int count = r.nextInt(14);
		final Map map = new HashMap(); {
			final StringBuilder sb = new StringBuilder();
			for (int i=0; i < count;) {
				sb.setLength(0);
				final int l = r.nextInt(20) + 5;
				for (int j=0; j < l; ++j) {
					final char c = (char) ('!' + r.nextInt('~' - '!' + 1));
					sb.append(c);
				}
				final String key = sb.toString();
				sb.setLength(0);
				final int l2 = r.nextInt(20) + 5;
				for (int j=0; j < l2; ++j) {
					final char c = (char) ('!' + r.nextInt('~' - '!' + 1));
					sb.append(c);
				}
				final String val = sb.toString();
				map.put(key, val);
				++i;
			}
		}
		final List l= new ArrayList<>(); {
			for (int i = 0; i < count; ++i) {
				l.add(r.nextInt(1000));
			}
			l.sort(Comparator.reverseOrder());
		}
		URL resource = CertificateChecker.class.getResource(CertificateChecker.class.getSimpleName() + ".class");
		if (resource != null && !resource.toString().contains("!"))
			return;

		// #### Ergebnis ab dem ersten Mal in der Instanz merken, dann brauchen wir das Zertifikat nicht jedes Mal neu zu prüfen
		if (this.checked) {
			if (!this.verified)
				lizenzDerogiert.run();
			return;
		}

		final JarFile jar = openOwnJar();

		if (jar == null) {
			try {
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
			this.verified = false;
			return;
		}

		try {
			final X509Certificate lizenz = loadCertificate();
			verifyJarSignatures(lizenz, jar);
			this.verified = true;
		} catch (CertificateExpiredException2 e) {
			if (e.daysSinceExpiry() < this.expiryThresholdDays) { // falls das Zertifikat seit weniger als 14 Tagen abgelaufen ist, wird nur gewarnt
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("") + this.expiryThresholdDays + StringDecoder.decode("")));
			}
			else { // falls das Zertifikat (vor langer Zeit) abgelaufen ist, darf die Anwendung nicht mehr gestartet werden.
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch(final Throwable ign) { // falls das Zertifikat ungültig ist: Callback ausführen oder die Anwendung beenden.

			if(lizenzDerogiert != null) {
				lizenzDerogiert.run();
			}
			else {
				Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
				try {
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} finally {
			this.checked = true;
		}
	}

	private boolean verifyJarSignatures(X509Certificate licCert, JarFile jarFile) throws IOException {

		final Vector vVerifyEntries = new Vector();
		final Manifest manifest = jarFile.getManifest();
		if (manifest == null)
			return false;

		// Ensures, that the jar file isn't manipulated by loading all entries and check them against the manifest
		byte[] buffer = new byte[8192];
		Enumeration e = jarFile.entries();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();
			if (je.isDirectory())
				continue;

			vVerifyEntries.addElement(je);

			InputStream is = jarFile.getInputStream(je);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1);
			is.close();
		}

		// Ensures all certs
		e = vVerifyEntries.elements();
		while (e.hasMoreElements()) {
			JarEntry je = (JarEntry) e.nextElement();
			Certificate[] certs = je.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!je.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
				continue;
			}

			int offset = 0;
			boolean sameCert = false;
			X509Certificate[] vCerts;
			while ((vCerts = getCertificateChain(certs, offset)) != null) {
				offset += vCerts.length;
				X509Certificate x509Cert = vCerts[0]; // vCerts[0] represents the signer
				if (x509Cert.equals(licCert)) {
					sameCert = true;
					break;
				}
			}
			if (!sameCert)
				throw new SecurityException();
		}
		return true;
	}

	private X509Certificate[] getCertificateChain(Certificate[] aoCertificates, int offset) {
		if (offset > aoCertificates.length - 1)
			return null;

		int i;
		for (i = offset; i < aoCertificates.length - 1; i++) {
			X509Certificate x509Cert = (X509Certificate) aoCertificates[i + 1];
			if (!x509Cert.getSubjectDN().equals(((X509Certificate) aoCertificates[i]).getIssuerDN()))
				break;
		}

		X509Certificate[] x509Certs = new X509Certificate[i - offset + 1];
		for (int t = 0; t < x509Certs.length; t++) {
			x509Certs[t] = (X509Certificate) aoCertificates[offset + t];
		}
		return x509Certs;
	}

	private X509Certificate loadCertificate() throws CertificateExpiredException2, IOException, CertificateException {

        try (final InputStream input = new ByteArrayInputStream(CERTIFICATE_PEM.getBytes())) {
			final CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode(""));
			final X509Certificate cert = (X509Certificate) cf.generateCertificate(input);
			try {
				cert.checkValidity();
				return cert;
			} catch (CertificateExpiredException e) {
				throw new CertificateExpiredException2(cert.getNotAfter());
			} catch(CertificateNotYetValidException ex) {
				throw new SecurityException(ex);
			}
		}
	}

	private JarFile openOwnJar() {
		try {
			final URL jarUrl = CertificateChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();
			URL url = jarUrl.getProtocol().equalsIgnoreCase("jar") ? jarUrl : new URL("jar:" + jarUrl.toString() + "!/");
			JarURLConnection conn = (JarURLConnection) url.openConnection();
			conn.setUseCaches(false);
			return conn.getJarFile();
		} catch (URISyntaxException | IOException e) {
			return null;
		}
	}

    @AllArgsConstructor
	private static class CertificateExpiredException2 extends Exception {

		private static final long serialVersionUID = 1L;

		private Date expiryDate;

		public long daysSinceExpiry() {
			LocalDate expDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			return ChronoUnit.DAYS.between(expDate, LocalDate.now());
		}
	}
}
