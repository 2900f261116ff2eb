package com.solrirel.booking.model;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpClient.Redirect;
import java.net.http.HttpClient.Version;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.api.server.Account;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.User;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.crypto.impl.StringDecoder;
import com.solrirel.license.LicenseFeature;

public final class ApiClient {

	public static final String BASE_URL = StringDecoder
			.decode("");
	public static final URI ACCOUNT_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI SESSION_URI = URI
			.create(BASE_URL + StringDecoder.decode(""));
	public static final URI USER_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI LOOKUP_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI PROFILE_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI PLAN_URI = URI.create(
			BASE_URL + StringDecoder.decode(""));
	public static final URI PLAN_DETAIL_URI = URI.create(
			BASE_URL + StringDecoder.decode(""));
	public static final URI STATS_URI = URI.create(
			BASE_URL + StringDecoder.decode(""));

	public void reportCounts(Map<LicenseFeature, AtomicInteger> counters) throws LicenseException {
		String text = counters.entrySet().stream()
				.map((l) -> String.valueOf(l.getKey()) + ":" + l.getValue().get()).collect(Collectors.joining("|"));
		postForResult(STATS_URI, null, text);
	}

	public Account fetchAccount(String uid, Credentials credentials) throws LicenseException {
		return postAccount(LOOKUP_URI, uid, credentials);
	}

	public Account updateAccount(String uid, Credentials credentials) throws LicenseException {
		return postAccount(SESSION_URI, uid, credentials);
	}

	public UserResponse fetchUser(User user, Credentials credentials) throws LicenseException {
		return postUser(USER_URI, user, credentials);
	}

	public UserResponse updateUser(User user, Credentials credentials) throws LicenseException {
		return postUser(ACCOUNT_URI, user, credentials);
	}

	public ResetResponse fetchPlan(String hardwareId, Credentials credentials) throws LicenseException {
		return postForResult(PLAN_URI, ResetResponse.class, credentials.getClientId(), credentials.getClientSecret(),
				hardwareId, "4.1.1.1");
	}

	public ActivationResponse fetchPlanDetail(String uid, String hardwareId, Credentials credentials)
			throws LicenseException {
		return postForResult(PLAN_DETAIL_URI, ActivationResponse.class, credentials.getClientId(),
				credentials.getClientSecret(), uid, hardwareId, "4.1.1.1");
	}

	private UserResponse postUser(URI uri, User user, Credentials credentials) throws LicenseException {
		return postForResult(uri, UserResponse.class, user.getEmail(), StringUtils.trimToEmpty(user.getFirstName()),
				StringUtils.trimToEmpty(user.getLastName()), Boolean.toString(user.isVerified()),
				credentials.getClientId(), credentials.getClientSecret(), "4.1.1.1", Boolean.toString(true));
	}

	private Account postAccount(URI uri, String uid, Credentials credentials) throws LicenseException {
		return postForResult(uri, Account.class, credentials.getClientId(), credentials.getClientSecret(), uid,
				"4.1.1.1");
	}

	public KeyCheckResult fetchTokens(String uid) throws LicenseException {
		return postForResult(PROFILE_URI, KeyCheckResult.class, uid);
	}

	// Joins the fields with ';', encrypts them and posts them as JSON; any failure becomes a LicenseException.
	private static <E> E postForResult(URI uri, Class<E> resultClass, String... data) throws LicenseException {
		try {
			String aesBase64Data = AesCrypto
					.encrypt(Arrays.stream(data).map((s) -> s.replace(";", ",")).collect(Collectors.joining(";")));
			String json = new Gson().toJson(new Form(aesBase64Data));
			HttpResponse<String> response = HttpClient.newBuilder().version(Version.HTTP_2)
					.followRedirects(Redirect.ALWAYS).connectTimeout(Duration.ofSeconds(15L)).build().send(
							HttpRequest.newBuilder().uri(uri).timeout(Duration.ofSeconds(15L))
									.header(StringDecoder.decode(""),
											StringDecoder.decode(""))
									.header(StringDecoder.decode(""), StringDecoder.decode(
											""))
									.POST(BodyPublishers.ofString(json)).build(),
							BodyHandlers.ofString());

			if (response.statusCode() != 200) {
				throw new LicenseException("" + response.statusCode());
			}
			return resultClass != null ? new Gson().fromJson(response.body(), resultClass) : null;
		} catch (Exception e) {
			throw new LicenseException(e.getClass().getSimpleName());
		}
	}
}
