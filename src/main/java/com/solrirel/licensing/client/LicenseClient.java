package com.solrirel.licensing.client;

import com.google.gson.Gson;
import com.solrirel.license.LicenseFeature;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserDetails;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.crypto.core.StringDecoder;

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

public final class LicenseClient {
	
	public static final String baseUrl = StringDecoder.decode("");
	
	public static final URI userRegistrationUri =	URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI deactivateUri =		URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI userActivationUri =	URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI licenseCheckUri =		URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI serverInfoUri =		URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI productInfoUri = URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI versionInfoUri=URI.create(baseUrl + StringDecoder.decode(""));
	public static final URI usageReportUri = URI.create(baseUrl + StringDecoder.decode(""));
	
	public void reportUsage(Map<LicenseFeature, AtomicInteger> usages) throws LicenseException {
		String value = usages.entrySet().stream()
		.map((entry) -> entry.getKey() + ":" + entry.getValue().get())
		.collect(Collectors.joining("|"));
		
		send4(usageReportUri, null, value);
	}
	
	public LicenseResponse checkLicense(String productId, Credentials auth) throws LicenseException {
		return postKeyRequest(licenseCheckUri, productId, auth);
	}
	
	public LicenseResponse deactivateLicense(String productId, Credentials auth) throws LicenseException {
		return postKeyRequest(deactivateUri, productId, auth);
	}
	
	public UserResponse registerUser(UserDetails user, Credentials auth) throws LicenseException {
		return postUserRequest(userActivationUri, user, auth);
	}
	
	public UserResponse activateUser(UserDetails user, Credentials auth) throws LicenseException {
		return postUserRequest(userRegistrationUri, user, auth);
	}
	
	public ResetResponse getProductInfo(String productId, Credentials auth) throws LicenseException {
		return send4(productInfoUri, ResetResponse.class, auth.getUserId(), auth.getApiKey(),
				productId, "4.1.1.1");
	}
	
	public ActivationResponse getVersionInfo(String productId, String buildId, Credentials auth) throws LicenseException {
		return send4(versionInfoUri, ActivationResponse.class, auth.getUserId(), auth.getApiKey(),
				productId, buildId, "4.1.1.1");
	}
	
	private UserResponse postUserRequest(URI uri, UserDetails user, Credentials auth) throws LicenseException {
		return send4(uri, UserResponse.class, 
				user.getEmail(), StringUtils.trimToEmpty(user.getFirstName()),
								 StringUtils.trimToEmpty(user.getLastName()), 
								 Boolean.toString(user.isOptedIn()), 
								 auth.getUserId(), auth.getApiKey(), 
								 "4.1.1.1", Boolean.toString(true));
	}
	
	private LicenseResponse postKeyRequest(URI uri, String productId, Credentials auth) throws LicenseException {
		return send4(uri, LicenseResponse.class, auth.getUserId(), auth.getApiKey(),
				productId, "4.1.1.1");
	}
	
	public KeyCheckResult getServerInfo(String productKey) throws LicenseException {
		return send4(serverInfoUri, KeyCheckResult.class, productKey);
	}
	
	// Joins the values with ';', encrypts them and posts them as JSON; parses the reply into type, or returns null without a type.
	private static <E> E send4(URI uri, Class<E> type, String... ar) throws LicenseException {
		try {
			String encrypted = AesCrypto.encrypt(Arrays.stream(ar)
			.map((v) -> v.replace(";", ","))
			.collect(Collectors.joining(";")));
			
			String body = new Gson().toJson(new Form(encrypted));
			HttpResponse<String> response = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_2)
			.followRedirects(HttpClient.Redirect.ALWAYS)
			.connectTimeout(Duration.ofSeconds(15))
			.build()
			.send(HttpRequest.newBuilder()
			.uri(uri)
			.timeout(Duration.ofSeconds(15))
			.header(StringDecoder.decode(""), StringDecoder.decode(""))
			.header(StringDecoder.decode(""), 
					StringDecoder.decode(""))
			.POST(HttpRequest.BodyPublishers.ofString(body))
			.build(), HttpResponse.BodyHandlers.ofString());
			
			if (response.statusCode() != 200)
				throw new LicenseException(response.statusCode() + "");
			
			E t = (type != null) ? new Gson().fromJson(response.body(), type) : null;
			return t;
		} catch (Exception exc) {
			throw new LicenseException(exc.getClass().getSimpleName());
		} 
	}
}
