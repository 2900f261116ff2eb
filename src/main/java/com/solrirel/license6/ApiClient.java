package com.solrirel.license6;

import com.google.gson.Gson;

import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UsageResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.license.LicenseFeature;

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

public final class ApiClient {

	public static final String BASE_URL = StringDecoder.decode("");

	public static final URI PROFILE_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI ALT_USAGE_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI USER_LOOKUP_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI KEY_LOOKUP_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI RECORD_LOOKUP_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI RECORD_RESULT_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI KEYED_RECORD_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI USAGE_URI = URI.create(BASE_URL + StringDecoder.decode(""));

	public void reportUsage(final Map<LicenseFeature, AtomicInteger> usage) throws LicenseException {

		final String usageText = usage.entrySet()
		                              .stream()
		                              .map(entry -> entry.getKey() + ":" + entry.getValue()
		                                                                        .get())
		                              .collect(Collectors.joining("|"));

		postJson(USAGE_URI, null, usageText);
	}

	public UsageResponse fetchUsage(final String key, final Credentials credentials) throws LicenseException {
		return postKeyRequest(KEY_LOOKUP_URI, key, credentials);
	}

	public UsageResponse fetchAltUsage(final String key, final Credentials credentials) throws LicenseException {
		return postKeyRequest(ALT_USAGE_URI, key, credentials);
	}

	public UserResponse fetchUserRecord(final UserRequest request, final Credentials credentials) throws LicenseException {
		return postUserRequest(USER_LOOKUP_URI, request, credentials);
	}

	public UserResponse fetchUserRecordAlt(final UserRequest request, final Credentials credentials) throws LicenseException {
		return postUserRequest(PROFILE_URI, request, credentials);
	}

	public ResetResponse fetchRecordResult(final String key, final Credentials credentials) throws LicenseException {
		return postJson(RECORD_RESULT_URI, ResetResponse.class, credentials.getUserId(), credentials.getDeviceId(), key, "4.1.1.1");
	}

	public ActivationResponse fetchKeyedRecord(final String key, final String responseType, final Credentials credentials) throws LicenseException {
		return postJson(KEYED_RECORD_URI, ActivationResponse.class, credentials.getUserId(), credentials.getDeviceId(), key, responseType, "4.1.1.1");
	}

	private UserResponse postUserRequest(final URI uri, final UserRequest model, final Credentials credentials) throws LicenseException {
		return postJson(uri, UserResponse.class, model.getEmail(), StringUtils.trimToEmpty(model.getFirstName()), StringUtils.trimToEmpty(model.getLastName()), Boolean.toString(model.isSubscribed()), credentials.getUserId(),
		   credentials.getDeviceId(), "4.1.1.1", Boolean.toString(true));
	}

	private UsageResponse postKeyRequest(final URI uri, final String key, final Credentials credentials) throws LicenseException {
		return postJson(uri, UsageResponse.class, credentials.getUserId(), credentials.getDeviceId(), key, "4.1.1.1");
	}

	public KeyCheckResult fetchLookup(final String key) throws LicenseException {
		return postJson(RECORD_LOOKUP_URI, KeyCheckResult.class, key);
	}

	// Joins the values with ';' (a ';' inside a value becomes ','), encrypts them and posts them as a JSON form.
	// Any failure, including a non-200 status, is reported as a LicenseException.
	private static <E> E postJson(final URI uri, final Class<E> responseType, final String... values) throws LicenseException {

		try {
			final String payload = Arrays.stream(values)
										 .map(value -> value.replace(";", ","))
										 .collect(Collectors.joining(";"));
			final String body = new Gson().toJson(new Form(AesCrypto.encrypt(payload)));
			final var  client  = HttpClient.newBuilder()
											.version(HttpClient.Version.HTTP_2)
											.followRedirects(HttpClient.Redirect.ALWAYS)
											.connectTimeout(Duration.ofSeconds(15))
											.build();

			final var request = HttpRequest.newBuilder()
										   .uri(uri)
										   .timeout(Duration.ofSeconds(15))
										   .header(StringDecoder.decode(""), StringDecoder.decode(""))
										   .header(StringDecoder.decode(""), StringDecoder.decode(""))
										   .POST(HttpRequest.BodyPublishers.ofString(body))
										   .build();

			final var response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new LicenseException("" + response.statusCode());
			}

			return responseType != null ? new Gson().fromJson(response.body(), responseType) : null;
		} catch (Exception e) {
			throw new LicenseException(e.getClass().getSimpleName());
		}
	}

}
