package com.solrirel.license.core;

import com.google.gson.Gson;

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

import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.AuthResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserInfo;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license.LicenseFeature;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.licensing9.crypto.StringDecoder;

public final class ReportApiClient {
	public final static String BASE_URL = StringDecoder.decode(
			"");
	public static final URI USER_UPDATE_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI LICENSE_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI USER_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI SIGN_IN_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI PROFILE_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI MODEL_RESULT_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI MODEL_REPORT_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI USAGE_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));

	public void reportUsage(Map<LicenseFeature, AtomicInteger> usage) throws ApiException {
		String data = usage
				.entrySet()
				.stream()
				.map(feature -> feature.getKey() + ":" + feature.getValue().get())
				.collect(Collectors.joining("|"));
		postJson(USAGE_URI, null, data);
	}

	public AuthResponse signIn(String email, Credentials credentials) throws ApiException {
		return postWithKey(SIGN_IN_URI, email, credentials);
	}

	public AuthResponse checkLicense(String licenseKey, Credentials credentials) throws ApiException {
		return postWithKey(LICENSE_URI, licenseKey, credentials);
	}

	public UserResponse fetchUser(UserInfo user, Credentials credentials) throws ApiException {
		return postWithUser(USER_URI, user, credentials);
	}

	public UserResponse updateUser(UserInfo user, Credentials credentials) throws ApiException {
		return postWithUser(USER_UPDATE_URI, user, credentials);
	}

	public ResetResponse fetchModelResult(String modelHash, Credentials credentials) throws ApiException {
		return postJson(MODEL_RESULT_URI, ResetResponse.class, credentials.getUsername(), credentials.getPassword(),
				modelHash, "4.1.1.1");
	}

	public ActivationResponse fetchModelReport(String modelHash, String report, Credentials credentials)
			throws ApiException {
		return postJson(MODEL_REPORT_URI, ActivationResponse.class, credentials.getUsername(), credentials.getPassword(),
				modelHash, report, "4.1.1.1");
	}

	public KeyCheckResult fetchProfile(String apiKey) throws ApiException {
		return postJson(PROFILE_URI, KeyCheckResult.class, apiKey);
	}

	private UserResponse postWithUser(URI uri, UserInfo user, Credentials credentials) throws ApiException {
		return postJson(uri, UserResponse.class, user.getEmail(), StringUtils.trimToEmpty(user.getFirstName()),
				StringUtils.trimToEmpty(user.getLastName()), Boolean.toString(user.isActive()),
				credentials.getUsername(), credentials.getPassword(), "4.1.1.1",
				Boolean.toString(true));
	}

	private AuthResponse postWithKey(URI uri, String key, Credentials credentials) throws ApiException {
		return postJson(uri, AuthResponse.class, credentials.getUsername(), credentials.getPassword(), key,
				"4.1.1.1");
	}

	private static <E> E postJson(URI uri, Class<E> returnClazz, String... data) throws ApiException {
		try {
			String dataString = Arrays
					.stream(data)
					.map(part -> part.replace(";", ","))
					.collect(Collectors.joining(";"));
			String encJsonDat = AesCrypto.encrypt(dataString);
			String form = new Gson().toJson(new Form(encJsonDat));
			HttpClient nClient = HttpClient.newBuilder()
					.version(HttpClient.Version.HTTP_2)
					.followRedirects(HttpClient.Redirect.ALWAYS)
					.connectTimeout(Duration.ofSeconds(15)).build();
			HttpRequest nRequest = HttpRequest.newBuilder()
					.uri(uri)
					.timeout(Duration.ofSeconds(15))
					.header(StringDecoder.decode(""),
							StringDecoder.decode(""))
					.header(StringDecoder.decode(""),
							StringDecoder.decode(""))
					.POST(HttpRequest.BodyPublishers.ofString(form)).build();
			HttpResponse<String> response = nClient.send(nRequest, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() == 200) {
				return returnClazz != null ? new Gson().fromJson(response.body(), returnClazz) : null;
			}
			throw new ApiException(response.statusCode() + "");
		} catch (Exception e) {
			throw new ApiException(e.getClass().getSimpleName());
		}
	}
}
