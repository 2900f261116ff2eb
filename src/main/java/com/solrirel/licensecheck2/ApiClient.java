package com.solrirel.licensecheck2;

import static com.solrirel.license4.crypto.StringDecoder.decode;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.StatusResponse;
import com.solrirel.api.server.UserRequest;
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

    public static final String baseUrl = decode("");
    public static final URI activateUri = URI.create(baseUrl + decode(""));
    public static final URI queryInfoUri = URI.create(baseUrl + decode(""));
    public static final URI registerUri = URI.create(baseUrl + decode(""));
    public static final URI queryStatusUri = URI.create(baseUrl + decode(""));
    public static final URI queryErrorUri = URI.create(baseUrl + decode(""));
    public static final URI versionUri = URI.create(baseUrl + decode(""));
    public static final URI licenseDetailUri = URI.create(baseUrl + decode(""));
    public static final URI usageUri = URI.create(baseUrl + decode(""));

    public void reportUsage(Map<LicenseFeature, AtomicInteger> featureUsage) throws ServerException {
        String values = featureUsage.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get()).collect(Collectors.joining("|"));
        sendRequest(usageUri, null, (values));
    }

    public StatusResponse queryStatus(String applicationVersion, Credentials credentials) throws ServerException {
        return postQueryRequest(queryStatusUri, applicationVersion, credentials);
    }

    public StatusResponse queryInfo(String applicationVersion, Credentials credentials) throws ServerException {
        return postQueryRequest(queryInfoUri, applicationVersion, credentials);
    }

    public UserResponse registerUser(UserRequest userRequest, Credentials credentials) throws ServerException {
        return postUserRequest(registerUri, userRequest, credentials);
    }

    public UserResponse activateUser(UserRequest userRequest, Credentials credentials) throws ServerException {
        return postUserRequest(activateUri, userRequest, credentials);
    }

    public ResetResponse fetchVersionInfo(String applicationVersion, Credentials credentials) throws ServerException {
        return sendRequest(versionUri, ResetResponse.class,
                credentials.getUserId(), credentials.getPassword(), applicationVersion, "4.1.1.1");
    }

    public ActivationResponse fetchLicenseDetail(String licenseKey, String applicationVersion, Credentials credentials) throws ServerException {
        return sendRequest(licenseDetailUri, ActivationResponse.class,
                credentials.getUserId(), credentials.getPassword(), licenseKey, applicationVersion, "4.1.1.1");
    }

    private UserResponse postUserRequest(URI uri, UserRequest userRequest, Credentials credentials) throws ServerException {
        return sendRequest(uri, UserResponse.class,
                userRequest.getEmail(),StringUtils.trimToEmpty( userRequest.getFirstName()),
                 StringUtils.trimToEmpty(userRequest.getLastName()) , Boolean.toString(userRequest.isTrial()),
                credentials.getUserId(), credentials.getPassword(), "4.1.1.1",Boolean.toString(true));
    }

    private StatusResponse postQueryRequest(URI uri, String applicationVersion, Credentials credentials) throws ServerException {
        return sendRequest(uri, StatusResponse.class,
                credentials.getUserId(), credentials.getPassword(), applicationVersion, "4.1.1.1");
    }

    public KeyCheckResult queryError(String applicationVersion) throws ServerException {
        return sendRequest(queryErrorUri, KeyCheckResult.class, applicationVersion);
    }

    // Joins the values with ';', encrypts them and posts them as a JSON form; any failure becomes a ServerException.
    private static <E> E sendRequest(URI uri, Class<E> responseEntityClass, String... requestStringValues) throws ServerException {
        try {
            String concat = Arrays.stream(requestStringValues).map(v -> v.replace(";", ",")).collect(Collectors.joining(";"));
            String encrypted = AesCrypto.encrypt(concat);

            Form form = new Form(encrypted);

            String jsonRequest = new Gson().toJson(form);

            HttpClient httpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(Duration.ofSeconds(15))
                    .header(decode(""), decode(""))
                    .header(decode(""), decode(""))
                    .POST(HttpRequest.BodyPublishers.ofString(jsonRequest))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new ServerException("" + response.statusCode());
            }

            return responseEntityClass != null ? new Gson().fromJson(response.body(), responseEntityClass) : null;
        } catch (Exception e) {
            throw new ServerException(e.getClass().getSimpleName());
        }
    }
}
