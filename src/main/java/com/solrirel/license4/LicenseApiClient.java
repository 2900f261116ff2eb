package com.solrirel.license4;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserInfo;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license.LicenseFeature;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.license4.crypto.StringDecoder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class LicenseApiClient {
	public static final String BASE_URL = StringDecoder.decode("");
	public static final URI USER_UPDATE_URL = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI RENEWAL_URL = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI REGISTER_USER_URL = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI LICENSE_URL = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI NOTICE_URL = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI CHECK_LICENSE_URL = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI FEEDBACK_URL = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI USAGE_REPORT_URL = URI
			.create(BASE_URL + StringDecoder.decode(""));

	public void sendUsageReport(Map<LicenseFeature, AtomicInteger> usage) throws LicenseCheckException {
		String data = usage.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get())
				.collect(Collectors.joining("|"));
		sendPost(USAGE_REPORT_URL, null, data);
	}

	public LicenseResponse requestLicense(String data, Credentials credentials) throws LicenseCheckException {
		return postRequest(LICENSE_URL, data, credentials);
	}

	public LicenseResponse requestRenewal(String data, Credentials credentials) throws LicenseCheckException {
		return postRequest(RENEWAL_URL, data, credentials);
	}

	public UserResponse registerUser(UserInfo user, Credentials credentials) throws LicenseCheckException {
		return postUserRequest(REGISTER_USER_URL, user, credentials);
	}

	public UserResponse updateUser(UserInfo user, Credentials credentials) throws LicenseCheckException {
		return postUserRequest(USER_UPDATE_URL, user, credentials);
	}

	public ResetResponse checkLicense(String licenseKey, Credentials credentials) throws LicenseCheckException {
		return sendPost(CHECK_LICENSE_URL, ResetResponse.class, //
				credentials.getUsername(), credentials.getPassword(), //
				licenseKey, //
				"4.1.1.1");
	}

	public ActivationResponse sendFeedback(String problemCategory, String feedbackMessage, Credentials credentials)
			throws LicenseCheckException {
		return sendPost(FEEDBACK_URL, ActivationResponse.class, //
				credentials.getUsername(), credentials.getPassword(), //
				problemCategory, feedbackMessage, //
				"4.1.1.1");
	}

	private UserResponse postUserRequest(URI uri, UserInfo user, Credentials credentials)
			throws LicenseCheckException {
		return sendPost(uri, UserResponse.class, //
				user.getEmail(), StringUtils.trimToEmpty(user.getFirstName()), StringUtils.trimToEmpty(user.getLastName()), Boolean.toString(user.isSubscribed()), //
				credentials.getUsername(), credentials.getPassword(), //
				"4.1.1.1", Boolean.toString(true));
	}

	private LicenseResponse postRequest(URI uri, String data, Credentials credentials) throws LicenseCheckException {
		return sendPost(uri, LicenseResponse.class, //
				credentials.getUsername(), credentials.getPassword(), //
				data, //
				"4.1.1.1");
	}

	public KeyCheckResult fetchNotice(String licenseKey) throws LicenseCheckException {
		return sendPost(NOTICE_URL, KeyCheckResult.class, licenseKey);
	}

	private static <E> E sendPost(URI url, Class<E> clazz, String... parts) throws LicenseCheckException {
		try {
			String body = AesCrypto.encrypt(Arrays.stream(parts).map(it -> it.replace(";", ",")).collect(Collectors.joining(";")));

			String content = new Gson().toJson(new Form(body));
			HttpClient client = HttpClient.newBuilder() //
					.version(HttpClient.Version.HTTP_2) //
					.followRedirects(HttpClient.Redirect.ALWAYS) //
					.connectTimeout(Duration.ofSeconds(15)).build();

			HttpRequest post = HttpRequest.newBuilder(url) //
					.timeout(Duration.ofSeconds(15)) //
					.header(StringDecoder.decode(""), StringDecoder.decode("")) //
					.header(StringDecoder.decode(""),
							StringDecoder.decode("")) //
					.POST(HttpRequest.BodyPublishers.ofString(content)) //
					.build();

			HttpResponse<String> response = client.send(post, HttpResponse.BodyHandlers.ofString());
			int statusCode = response.statusCode();
			if (statusCode != 200) {
				throw new LicenseCheckException(statusCode + "");
			}
			return clazz != null ? new Gson().fromJson(response.body(), clazz) : null;
		} catch (Exception ex) {
			throw new LicenseCheckException(ex.getClass().getSimpleName());
		}
	}
}
