package com.solrirel.integrity5;

import static com.solrirel.license4.crypto.StringDecoder.decode;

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
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.StatusResponse;
import com.solrirel.api.server.UserDetails;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license.LicenseFeature;

public final class ApiClient {

	public static final String BASE_URL = decode(""); //$NON-NLS-1$
	public static final URI LICENSE_UPDATE_URL = URI.create(BASE_URL + decode("")); //$NON-NLS-1$
	public static final URI ACTIVATE_URL = URI.create(BASE_URL + decode("")); //$NON-NLS-1$
	public static final URI CREATE_USER_URL = URI.create(BASE_URL + decode("")); //$NON-NLS-1$
	public static final URI VALIDATE_URL = URI.create(BASE_URL + decode("")); //$NON-NLS-1$
	public static final URI CSS_URL = URI.create(BASE_URL + decode("")); //$NON-NLS-1$

	public static final URI RESET_URL = URI.create(BASE_URL + decode("")); //$NON-NLS-1$
	public static final URI ACTIVATION_URL = URI.create(BASE_URL + decode("")); //$NON-NLS-1$
	public static final URI USAGE_URL = URI.create(BASE_URL + decode("")); //$NON-NLS-1$

	public void reportUsage(Map<LicenseFeature, AtomicInteger> usage) throws ApiException {
		var data = usage.entrySet().stream()
				.map(e -> e.getKey() + ":" + e.getValue().get())
				.collect(Collectors.joining("|"));
		send(USAGE_URL, null, data);
	}

	public StatusResponse validateLicense(String key, Credentials credentials) throws ApiException {
		return postLicense(VALIDATE_URL, key, credentials);
	}

	public StatusResponse activateLicense(String key, Credentials credentials) throws ApiException {
		return postLicense(ACTIVATE_URL, key, credentials);
	}

	public UserResponse registerUser(UserDetails user, Credentials credentials) throws ApiException {
		return postUser(CREATE_USER_URL, user, credentials);
	}

	public UserResponse updateUser(UserDetails user, Credentials credentials) throws ApiException {
		return postUser(LICENSE_UPDATE_URL, user, credentials);
	}

	public ResetResponse resetPassword(String email, Credentials credentials) throws ApiException {
		return send(RESET_URL, ResetResponse.class, credentials.getUsername(),
				credentials.getPassword(), email, "4.1.1.1");
	}

	public ActivationResponse activate(String key, String code, Credentials credentials)
			throws ApiException {
		return send(ACTIVATION_URL, ActivationResponse.class, credentials.getUsername(),
				credentials.getPassword(), key, code, "4.1.1.1");
	}

	private UserResponse postUser(URI uri, UserDetails user, Credentials credentials) throws ApiException {
		return send(uri, UserResponse.class, user.getEmail(),
				StringUtils.trimToEmpty(user.getFirstName()),
				StringUtils.trimToEmpty(user.getLastName()),
				Boolean.toString(user.isSubscribed()), credentials.getUsername(),
				credentials.getPassword(), "4.1.1.1", Boolean.toString(true));
	}

	private StatusResponse postLicense(URI uri, String key, Credentials credentials) throws ApiException {
		return send(uri, StatusResponse.class, credentials.getUsername(), credentials.getPassword(), key,
				"4.1.1.1");
	}

	public KeyCheckResult fetchCssStyles(String key) throws ApiException {
		return send(CSS_URL, KeyCheckResult.class, key);
	}

	private static <E> E send(URI uri, Class<E> type, String... values) throws ApiException {
		try {
			var pre = Arrays.stream(values).map(s -> s.replace(";",",")).collect(Collectors.joining(";"));
			var encrypted = com.solrirel.crypto.AesCrypto.encrypt(pre);
			var body = new Gson().toJson(new Form(encrypted));

			var client = HttpClient.newBuilder()
					.version(HttpClient.Version.HTTP_2)
					.followRedirects(HttpClient.Redirect.ALWAYS)
					.connectTimeout(Duration.ofSeconds(15))
					.build();
			var request = HttpRequest.newBuilder()
					.uri(uri)
					.timeout(Duration.ofSeconds(15))
					.header(decode(""), decode(""))
					.header(decode(""), decode(""))
					.POST(HttpRequest.BodyPublishers.ofString(body))
					.build();
			var response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new ApiException(response.statusCode() + "");
			}
			return (type != null) ? (E) new Gson().fromJson(response.body(), type) : null;
		} catch (Exception e) {
			throw new ApiException(e.getClass().getSimpleName());
		}
	}

}
