package com.solrirel.ui.dialog;

import static com.solrirel.common.crypto.StringDecoder.decode;

import com.google.gson.Gson;

import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Customer;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.SimpleResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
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
	// Constants
	public static final String baseUrl = decode("");
	public static final URI syncUri = URI.create(baseUrl + decode(""));
	public static final URI checkUri = URI.create(baseUrl + decode(""));
	public static final URI registerUri = URI.create(baseUrl + decode(""));
	public static final URI activateUri = URI.create(baseUrl + decode(""));
	public static final URI statusUri = URI.create(baseUrl + decode(""));
	public static final URI indicatorUri = URI
			.create(baseUrl + decode(""));
	public static final URI productUri = URI
			.create(baseUrl + decode(""));
	public static final URI usageUri = URI
			.create(baseUrl + decode(""));

	public void sendUsage(Map<LicenseFeature, AtomicInteger> statistics) throws ApiException {
		String code = statistics.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get())
				.collect(Collectors.joining("|"));

		postJson(usageUri, null, code);
	}

	public SimpleResponse activate(String key, Credentials credentials) throws ApiException {

		return postCode(activateUri, key, credentials);
	}

	public SimpleResponse checkStatus(String key, Credentials credentials) throws ApiException {

		return postCode(checkUri, key, credentials);
	}

	public UserResponse register(Customer user, Credentials credentials) throws ApiException {

		return postCustomer(registerUri, user, credentials);
	}

	public UserResponse syncCustomer(Customer user, Credentials credentials) throws ApiException {

		return postCustomer(syncUri, user, credentials);
	}

	public ResetResponse fetchIndicator(String key, Credentials credentials) throws ApiException {

		return postJson(indicatorUri, ResetResponse.class, credentials.getClientId(), credentials.getClientSecret(),
				key, "4.1.1.1");
	}

	public ActivationResponse fetchProduct(String key, String keyName, Credentials credentials) throws ApiException {

		return postJson(productUri, ActivationResponse.class, credentials.getClientId(), credentials.getClientSecret(),
				key, keyName, "4.1.1.1");
	}

	private UserResponse postCustomer(URI uri, Customer user, Credentials credentials) throws ApiException {

		return postJson(uri, UserResponse.class, user.getEmail(), StringUtils.trimToEmpty(user.getFirstName()),
				StringUtils.trimToEmpty(user.getLastName()), Boolean.toString(user.isOptedIn()),
				credentials.getClientId(), credentials.getClientSecret(), "4.1.1.1",
				Boolean.toString(true));
	}

	private SimpleResponse postCode(URI uri, String key, Credentials credentials) throws ApiException {

		return postJson(uri, SimpleResponse.class, credentials.getClientId(), credentials.getClientSecret(), key,
				"4.1.1.1");
	}

	public KeyCheckResult fetchStatus(String code) throws ApiException {

		return postJson(statusUri, KeyCheckResult.class, code);
	}

	// Joins the values with ';', encrypts them and posts them as a JSON form; a null type returns null
	private static <E> E postJson(URI serverUrl, Class<E> targetType, String... values) throws ApiException {

		try {
			String plainTextValues = Arrays.stream(values).map(v -> v.replace(";", ",")).collect(Collectors
					.joining(";"));
			var encryptedValues = AesCrypto.encrypt(plainTextValues);

			var form = new Form(encryptedValues);
			String json = new Gson().toJson(form);
			HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2)
					.followRedirects(HttpClient.Redirect.ALWAYS)
					.connectTimeout(Duration.ofSeconds(15)).build();

			var request = HttpRequest.newBuilder().uri(serverUrl).timeout(Duration.ofSeconds(15))
					.header(decode(""), decode(""))
					.header(decode(""),
							decode("")).POST(HttpRequest.BodyPublishers
									.ofString(json))
					.build();
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200)
				throw new ApiException(response.statusCode() + "");

			if (targetType != null)
				return new Gson().fromJson(response.body(), targetType);
			else
				return null;
		} catch (Exception exc) {
			throw new ApiException(exc.getClass().getSimpleName());
		}
	}

}
