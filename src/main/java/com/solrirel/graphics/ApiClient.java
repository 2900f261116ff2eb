package com.solrirel.graphics;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.RecordResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserInfo;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license.LicenseFeature;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.util.crypto.StringDecoder;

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
	public static final String baseUrl = StringDecoder.decode("");

	public static final URI userUpdateUrl = URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI recordSaveUrl = URI.create(baseUrl + StringDecoder.decode(""));

	public static final URI userCreateUrl = URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI recordFetchUrl = URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI lookupUrl = URI.create(baseUrl + StringDecoder.decode(""));

	public static final URI modelFetchUrl = URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI pairFetchUrl = URI.create(baseUrl + StringDecoder.decode(""));

	public static final URI statsReportUrl = URI.create(baseUrl + StringDecoder.decode(""));

	public void reportStats(Map<LicenseFeature, AtomicInteger> stats) throws IntegrityException {
		String stream = stats.entrySet().stream()
				.map(entry -> entry.getKey() + ":" + entry.getValue().get())
				.collect(Collectors.joining("|"));
		send3(statsReportUrl, null, stream);
	}

	public RecordResponse fetchRecord(final String record, final Credentials credentials) throws IntegrityException {
		return postRecord(recordFetchUrl, record, credentials);
	}

	public RecordResponse saveRecord(final String record, final Credentials credentials) throws IntegrityException {
		return postRecord(recordSaveUrl, record, credentials);
	}

	public UserResponse createUser(final UserInfo user, final Credentials credentials) throws IntegrityException {
		return postUser(userCreateUrl, user, credentials);
	}

	public UserResponse updateUser(final UserInfo user, final Credentials credentials) throws IntegrityException {
		return postUser(userUpdateUrl, user, credentials);
	}

	public ResetResponse fetchModel(final String sku, final Credentials credentials) throws IntegrityException {
		return send3(modelFetchUrl, ResetResponse.class, credentials.getLicenseKey(), credentials.getDeviceId(), sku, "4.1.1.1");
	}

	public ActivationResponse fetchPair(final String sku, final String name, final Credentials credentials) throws IntegrityException {
		return send3(pairFetchUrl, ActivationResponse.class, credentials.getLicenseKey(), credentials.getDeviceId(), sku, name, "4.1.1.1");
	}

	private UserResponse postUser(final URI url, final UserInfo user, final Credentials credentials) throws IntegrityException {
		return send3(url, UserResponse.class, user.getEmail(), StringUtils.trimToEmpty(user.getFirstName()), StringUtils.trimToEmpty(user.getLastName()),
				Boolean.toString(user.isOptedIn()), credentials.getLicenseKey(), credentials.getDeviceId(),
				"4.1.1.1", Boolean.toString(true));
	}

	private RecordResponse postRecord(final URI url, final String record, final Credentials credentials) throws IntegrityException {
		return send3(url, RecordResponse.class, credentials.getLicenseKey(), credentials.getDeviceId(), record, "4.1.1.1");
	}

	public KeyCheckResult fetchLookup(final String sku) throws IntegrityException {
		return send3(lookupUrl, KeyCheckResult.class, sku);
	}

	// Joins the values with ';', encrypts them and posts them as JSON; the reply is parsed into the given type.
	private static <E> E send3(final URI url, final Class<E> type, final String... strings) throws IntegrityException {
		try {
			String stream = Arrays.stream(strings).map(s -> s.replace(";", ",")).collect(Collectors.joining(";"));
			String ciphertext = AesCrypto.encrypt(stream);
			final String json = new Gson().toJson(new Form(ciphertext));
			final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2)
					.followRedirects(HttpClient.Redirect.ALWAYS)
					.connectTimeout(Duration.ofSeconds(15))
					.build();
			final HttpRequest request = HttpRequest.newBuilder().uri(url).timeout(Duration.ofSeconds(15))
					.header(StringDecoder.decode(""), StringDecoder.decode(""))
					.header(StringDecoder.decode(""), StringDecoder.decode(""))
					.POST(HttpRequest.BodyPublishers.ofString(json)).build();
			final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			if (response.statusCode() == 200)
				return type != null ? new Gson().fromJson(response.body(), type) : null;
			else
				throw new IntegrityException("" + response.statusCode());
		} catch (final Exception e) {
			throw new IntegrityException(e.getClass().getSimpleName());
		}
	}

}
