package com.solrirel.licensing10;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.AuthResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.Person;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.common.internal.StringDecoder;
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

/**
 * Communication client for the server API
 *
 */
public final class ApiClient {

	public static final String BASE_URL = StringDecoder.decode("");
	public static final URI SESSION_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI CONNECT_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI PERSON_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI AUTH_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI ADMIN_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI SETTINGS_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI ALGORITHM_URI = URI.create(BASE_URL + StringDecoder.decode(""));
	public static final URI STATS_URI = URI.create(BASE_URL + StringDecoder.decode(""));

	public void sendCounts(Map<LicenseFeature, AtomicInteger> counts) throws ApiException {
		final String stats = counts.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get())
				.collect(Collectors.joining("|"));
		post(STATS_URI, null, stats);
	}

	public AuthResponse postToAuthUri(String data, Credentials credentials) throws ApiException {
		return postToUri(AUTH_URI, data, credentials);
	}

	public AuthResponse postToConnectUri(String data, Credentials credentials) throws ApiException {
		return postToUri(CONNECT_URI, data, credentials);
	}

	public UserResponse postPerson(Person person, Credentials credentials) throws ApiException {
		return postPersonToUri(PERSON_URI, person, credentials);
	}

	public UserResponse postPersonToConnect(Person person, Credentials credentials) throws ApiException {
		return postPersonToUri(SESSION_URI, person, credentials);
	}

	public ResetResponse fetchSettings(String settingsId, Credentials credentials) throws ApiException {
		return post(SETTINGS_URI, ResetResponse.class, credentials.getClientId(), credentials.getClientSecret(), settingsId, "4.1.1.1");
	}

	public ActivationResponse fetchAlgorithm(String algorithmId, String settingsId, Credentials credentials) throws ApiException {
		return post(ALGORITHM_URI, ActivationResponse.class, credentials.getClientId(), credentials.getClientSecret(), algorithmId, settingsId, "4.1.1.1");
	}

	private UserResponse postPersonToUri(URI uri, Person person, Credentials credentials) throws ApiException {
		return post(uri, UserResponse.class,
				person.getEmail(), StringUtils.trimToEmpty(person.getFirstName()), StringUtils.trimToEmpty(person.getLastName()), Boolean.toString(person.isActive()),
				credentials.getClientId(), credentials.getClientSecret(), "4.1.1.1", Boolean.toString(true));
	}

	private AuthResponse postToUri(URI uri, String data, Credentials credentials) throws ApiException {
		return post(uri, AuthResponse.class,
				credentials.getClientId(), credentials.getClientSecret(), data, "4.1.1.1");
	}

	public KeyCheckResult fetchPerson(String data) throws ApiException {
		return post(ADMIN_URI, KeyCheckResult.class, data);		
	}

	private static <E> E post(URI uri, Class<E> targetClass, final String... data) throws ApiException {
		try {
			// values are joined with ';', so any ';' inside a value is replaced before encryption
			String jsonString = new Gson().toJson(new Form(AesCrypto.encrypt(Arrays.stream(data).map(s -> s.replace(";", ",")).collect(Collectors.joining(";")))));
			HttpClient client = HttpClient.newBuilder()
					.version(HttpClient.Version.HTTP_2)
					.followRedirects(HttpClient.Redirect.ALWAYS)
					.connectTimeout(Duration.ofSeconds(15))
					.build();
			 
			HttpRequest request = HttpRequest.newBuilder().uri(uri)
			                                .timeout(Duration.ofSeconds(15))
			                                .header(StringDecoder.decode(""), StringDecoder.decode(""))
			                                .header(StringDecoder.decode(""), StringDecoder.decode(""))
			                                .POST(HttpRequest.BodyPublishers.ofString(jsonString))
			                                .build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			if (response.statusCode() != 200)
				throw new ApiException("" + response.statusCode());
				
			if (targetClass != null) {
				return new Gson().fromJson(response.body(), targetClass);
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new ApiException(e.getClass().getSimpleName());
		}
	}
}
