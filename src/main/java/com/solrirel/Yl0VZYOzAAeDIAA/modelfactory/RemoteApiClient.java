package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import com.google.gson.Gson;

import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ProfileResponse;
import com.solrirel.api.server.ReportResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.api.server.ValidationResponse;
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

public final class RemoteApiClient {

	public final static String baseUrl = com.solrirel.common.crypto.StringDecoder.decode("");

	public final static URI updateUrl = URI.create(baseUrl + com.solrirel.common.crypto.StringDecoder.decode(""));
	public final static URI refreshUrl = URI.create(baseUrl + com.solrirel.common.crypto.StringDecoder.decode(""));
	public final static URI registerUrl = URI.create(baseUrl + com.solrirel.common.crypto.StringDecoder.decode(""));
	public final static URI validateUrl = URI.create(baseUrl + com.solrirel.common.crypto.StringDecoder.decode(""));
	public final static URI versionUrl = URI.create(baseUrl + com.solrirel.common.crypto.StringDecoder.decode(""));
	public final static URI profileUrl = URI.create(baseUrl + com.solrirel.common.crypto.StringDecoder.decode(""));
	public final static URI reportUrl = URI.create(baseUrl + com.solrirel.common.crypto.StringDecoder.decode(""));
	public final static URI usageUrl = URI.create(baseUrl + com.solrirel.common.crypto.StringDecoder.decode(""));

	public void reportUsage(Map<LicenseFeature, AtomicInteger> features) throws RemoteApiException {
		String report = features.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get()).collect(Collectors.joining("|"));
		post(usageUrl, null, report);
	}

	public ValidationResponse validateLicense(String licence, Credentials credentials) throws RemoteApiException {
		return postLicense(validateUrl, licence, credentials);
	}

	public ValidationResponse refreshLicense(String licence, Credentials credentials) throws RemoteApiException {
		return postLicense(refreshUrl, licence, credentials);
	}

	public UserResponse registerUser(UserRequest userRequest, Credentials credentials) throws RemoteApiException {
		return postUser(registerUrl, userRequest, credentials);
	}

	public UserResponse updateUser(UserRequest userRequest, Credentials credentials) throws RemoteApiException {
		return postUser(updateUrl, userRequest, credentials);
	}

	public ProfileResponse fetchProfile(String licence, Credentials credentials) throws RemoteApiException {
		return post(profileUrl, ProfileResponse.class, credentials.getUserId(), credentials.getSecret(), licence, "4.1.1.1");
	}

	public ReportResponse submitReport(String licence, String filename, Credentials credentials) throws RemoteApiException {
		return post(reportUrl, ReportResponse.class, credentials.getUserId(), credentials.getSecret(), licence, filename, "4.1.1.1");
	}

	private UserResponse postUser(URI url, UserRequest userRequest, Credentials credentials) throws RemoteApiException {
		return post(url, UserResponse.class, userRequest.getEmail(), StringUtils.trimToEmpty(userRequest.getFirstName()), StringUtils.trimToEmpty(userRequest.getLastName()), Boolean.toString(userRequest.isActive()),
				credentials.getUserId(), credentials.getSecret(), "4.1.1.1", Boolean.toString(true));
	}

	private ValidationResponse postLicense(URI url, String license, Credentials credentials) throws RemoteApiException {
		return post(url, ValidationResponse.class, credentials.getUserId(), credentials.getSecret(), license, "4.1.1.1");
	}

	public KeyCheckResult fetchVersionInfo(String appVersion) throws RemoteApiException {
		return post(versionUrl, KeyCheckResult.class, appVersion);
	}

	// Joins the parameters with ';', encrypts them, posts them as a JSON form and parses the reply into responseClass (null gives null).
	private static <E> E post(URI uri, Class<E> responseClass, String... params) throws RemoteApiException {
		try {
			var message = Arrays.stream(params).map(e -> e.replace(";", ",")).collect(Collectors.joining(";"));
			message = AesCrypto.encrypt(message);
			var json = new Gson().toJson(new Form(message));
			var httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).followRedirects(HttpClient.Redirect.ALWAYS).connectTimeout(Duration.ofSeconds(15)).build();
			var httpRequest = HttpRequest.newBuilder()
					.uri(uri)
					.timeout(Duration.ofSeconds(15))
					.header(com.solrirel.common.crypto.StringDecoder.decode(""), com.solrirel.common.crypto.StringDecoder.decode(""))
					.header(com.solrirel.common.crypto.StringDecoder.decode(""), com.solrirel.common.crypto.StringDecoder.decode(""))
					.POST(HttpRequest.BodyPublishers.ofString(json))
					.build();
			var httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
			if (httpResponse.statusCode() != 200) {
				throw new RemoteApiException("" + httpResponse.statusCode());
			}
			return responseClass != null ? new Gson().fromJson(httpResponse.body(), responseClass) : null;
		} catch (Exception error) {
			throw new RemoteApiException(error.getClass().getSimpleName());
		}
	}
}
