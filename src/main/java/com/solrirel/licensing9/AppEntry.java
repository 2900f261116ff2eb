package com.solrirel.licensing9;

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

import com.solrirel.ibNuZ12CJTZOKgL.timesync.RuntimeMarker;
import com.solrirel.license4.strings.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * 校验自身jar包的签名以及内置证书的有效期。
 */
@RuntimeMarker
class AppEntry {
	private static AppEntry instance;
	private final int graceDays = 14; // 签名宽限天数，允许在证书过期后的最多14天内继续使用。

	static final String CERT_PEM = //
			"-----BEGIN CERTIFICATE-----\n"
			+ "MIIDQDCCAiigAwIBAgIJAJPCinKNE1CBMA0GCSqGSIb3DQEBDAUAME4xFjAUBgNV\n"
			+ "BAYTDVNtYXJ0UExTIEdtYkgxEDAOBgNVBAoTB1Vua25vd24xEDAOBgNVBAsTB1Vu\n"
			+ "a25vd24xEDAOBgNVBAMTB1Vua25vd24wHhcNMjUwMzA3MjI1MTQwWhcNMjYwMTEx\n"
			+ "MjI1MTQwWjBOMRYwFAYDVQQGEw1TbWFydFBMUyBHbWJIMRAwDgYDVQQKEwdVbmtu\n"
			+ "b3duMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIIBIjANBgkq\n"
			+ "hkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyYFXqnNRCFVrr+/JvcRuCXt0t1CjazPb\n"
			+ "xfXaLZYlx7DhkW6WO9zVGFigKG/0qQIenj1IszQ7yvbmuEH+xURshgO9vU9zjf8Z\n"
			+ "tPN8KDf8z0XnnZ3ZCuaEiPuJNKWbQPHuZQipCxxhn5imfT0J9j2pKIYpa3OApgb6\n"
			+ "yOtTiLeUpHU50qwexLxp79++W0KaF1bs722ac8MV2UsCAp1cSlhZpJbVGAYPPYDj\n"
			+ "N+mp9V7pBwgmGBov9voptE1Iyiynilncz6a6x9lZi3pDaUOYMgq2Mm5TPiOLPWUv\n"
			+ "bzBLTzFuyUoal3+BrJ/DYp8v0sbm4YeWZEFPm+jGKrHkkzNj3BGG3QIDAQABoyEw\n"
			+ "HzAdBgNVHQ4EFgQUU8sgM0BxgoatAwOttF/DS/AejGswDQYJKoZIhvcNAQEMBQAD\n"
			+ "ggEBAKaszdqlb08yK0VAWNWxKVah5BCK+XdQmHyAI6CM2w8qMXuBWN8OT0NTr2pF\n"
			+ "aQYOAnhLjPGsOuq+mFtZcmJcCC+hD30h8m8/Q+8x2/b1tU6oTWfEWpsPzV50Pw4i\n"
			+ "pl2RF38BXrw4r5iPNfbBeMcAQS3YVjoGAfLTaO4BT9F3zecCCfAqxyHjS7W24/A4\n"
			+ "vI3siqWSKtxKML4nAJFHjWC3FHW3S2wPIoJDD5cuWHVVTxXBxp/37NSFIbDafcjb\n"
			+ "OAlaIxvE2k6P8Wt5eyqMQAyqoBExOgI8MtT3q36WNEO7FGh4dxCiWembJqTbYKQl\n"
			+ "NYJ8EG11aR0u2aAH0H82eyLdfTQ=\n"
			+ "-----END CERTIFICATE-----\n";

	private boolean finished = false;
	private boolean verified = false;

	private AppEntry() {
	}

	public static AppEntry getInstance() {
		if (instance == null) {
			instance = new AppEntry();
		}
		return instance;
	}

	/**
	 * 这里我们检查签名。
	 * @param onFailure 签名验证失败后执行的操作。
	 */
	public void checkIntegrity(Runnable onFailure) {
		Random rand = new Random();
		int length = rand.nextInt(14);
		Map<String, String> dummyMap = new HashMap<String, String>();
		StringBuilder keyBuilder = new StringBuilder(); // 重用的StringBuilder来生成随机字符串
		for (int i = 0; i < length; i++) {
			keyBuilder.setLength(0); // 为下一个字符串重置StringBuilder
			int keyLength = rand.nextInt(20) + 5;
			for (int j = 0; j < keyLength; j++) {
				keyBuilder.append((char) (rand.nextInt(94) + 33)); // 可打印的ASCII字符
			}
			String key = keyBuilder.toString();

			keyBuilder.setLength(0); // 为值字符串重置StringBuilder
			int valLength = rand.nextInt(20) + 5;
			for (int k = 0; k < valLength; k++) {
				keyBuilder.append((char) (rand.nextInt(94) + 33));
			}
			String value = keyBuilder.toString();

			dummyMap.put(key, value);
		}
		List<Integer> dummyList = new ArrayList<Integer>();
		for (int i = 0; i < length; i++) {
			dummyList.add(rand.nextInt(1000));
		}
		dummyList.sort(Comparator.reverseOrder());

		URL location = AppEntry.class.getResource(AppEntry.class.getSimpleName() + ".class");
		if (location != null && !location.toString().contains("!")) { // 假设jar包中有 '!'
			// 不在jar包中运行
			return;
		}

		if (finished) {
			if (!verified) {
				onFailure.run();
			}
			return; // 避免重复检查
		}

		JarFile jar = openSelfJar();
		if (jar == null) {
			try {
				Platform.exit();
			} //
			catch (Throwable e) {
				ErrorReporter.report(e);
			} //
			finally {
				// 无论如何都退出进程
				System.exit(0);
			}
			verified = false;
			return;
		}

		try {
			// 检查签名
			verifySignatures(loadCertificate(), jar);
			verified = true;
		} //
		catch (CertExpiredException cee) {
			if (cee.daysSinceExpiry() < graceDays) {
				Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")
								+ graceDays
								+ StringDecoder.decode("")
				));
			} //
			else {
				Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")
				));

				try {
					Platform.exit();
				} //
				catch (Throwable e) {
					ErrorReporter.report(e);
				} //
				finally {
					// 无论如何都退出进程
					System.exit(0);
				}
			}
		} //
		catch (Throwable e) {
			if (onFailure != null) {
				onFailure.run();
				return;
			} else {
				Dialogs.showWarning(Translation.UNTRANSLATED(
						StringDecoder.decode("")
				));

				try {
					Platform.exit();
				} //
				catch (Throwable e2) {
					ErrorReporter.report(e2);
				} //
				finally {
					// 无论如何都退出进程
					System.exit(0);
				}

				return;
			}

		} finally {
			finished = true;
		}
	}

	private boolean verifySignatures(X509Certificate certificate, JarFile jar) throws IOException {
		// 将jar文件中的所有条目全部读取一次，然后验证签名
		Vector<JarEntry> jarEntries = new Vector<>();

		// 确保档案有清单
		if (jar.getManifest() == null) {
			return false;
		}

		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> e = jar.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			// 如果是目录则跳过
			if (entry.isDirectory())
				continue;

			// 添加到内部资源列表中
			jarEntries.addElement(entry);

			// 读取每个条目
			InputStream is = jar.getInputStream(entry);
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				// 不需要处理，只读取所有条目是足够的
			}
			is.close();
		}

		// 获取jar文件中每个条目的证书并验证它们
		Enumeration<JarEntry> entriesVec = jarEntries.elements();
		while (entriesVec.hasMoreElements()) {
			JarEntry entry = entriesVec.nextElement();
			Certificate[] certs = entry.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!entry.getName().startsWith(StringDecoder.decode(""))) {
					throw new SecurityException();
				}
			} else {
				// 检查所有条目证书
				boolean signed = false;
				for (int i = 0; i < certs.length; /* i+=chain.length */) {
					// 获取证书链的一部分
					X509Certificate[] chain = getCertChain(certs, i);

					if (chain == null) {
						break;
					}

					i += chain.length;			// 为循环的下一次迭代进行更新

					// 与预定义的证书比较
					if (chain[0].equals(certificate)) {
						// 签名被接受，但我们检查所有条目的签名，我们停止
						// 对于这个特定条目
						signed = true;
						break;
					}
				}

				// 如果没有检测到匹配的证书，则抛出安全异常
				if (!signed) {
					throw new SecurityException();
				}
			}
		}

		return true;
	}

	private X509Certificate[] getCertChain(Certificate[] certs, int start) {
		// 此方法确定证书验证链
		X509Certificate[] chain;
		int i;

		if (start > certs.length - 1) {
			return null;
		}

		// 我们假设顺序是正确的
		for (i = start; i < certs.length - 1; i++) {
			// 检查当前证书是否由下一个签名。如果没有，则假设我们找到了链的结尾
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}

		// 构建验证链（如果非单一）
		int certChainMaxIndex = i;
		chain = new X509Certificate[certChainMaxIndex - start + 1];
		for (int j = 0; j < chain.length; j++) {
			chain[j] = (X509Certificate) certs[start + j];
		}

		return chain;
	}

	private X509Certificate loadCertificate() throws CertExpiredException, IOException, CertificateException {
		X509Certificate cert = null;

		try (InputStream stream = new ByteArrayInputStream(CERT_PEM.getBytes())) {
			// 创建一个证书工厂
			CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode(""));

			// 从流中创建证书
			cert = (X509Certificate) factory.generateCertificate(stream);

			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new CertExpiredException(cert.getNotAfter());
			} catch (CertificateNotYetValidException e) {
				throw new SecurityException(e);
			}
		}

		return cert;
	}

	private JarFile openSelfJar() {
		try {
			URL location = AppEntry.class.getProtectionDomain().getCodeSource().getLocation().toURI().toURL();

			URL jar = location.getProtocol().equalsIgnoreCase("jar") //
					? location //
					: new URL("jar:" + location.toString() + "!/");

			JarURLConnection conn = (JarURLConnection) jar.openConnection();
			conn.setUseCaches(false);

			JarFile file = conn.getJarFile();

			return file;
		} //
		catch (URISyntaxException | IOException e) {
			return null;
		}
	}

	@AllArgsConstructor
	private static class CertExpiredException extends Exception {

		private static final long serialVersionUID = 1L;
		private Date expiryDate;

		/**
		 * 返回证书过期后已经过去的天数。
		 * @return 过去的天数。
		 */
		public long daysSinceExpiry() {
			// 证书过期的日期
			LocalDate expiry = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

			// 当前系统的日期
			LocalDate now = LocalDate.now();

			// 计算两个日期之间的天数差
			return ChronoUnit.DAYS.between(expiry, now);
		}

	}

}
// license4.licensing9.AppEntry
