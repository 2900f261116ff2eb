package com.solrirel.licensing8;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.common.util.StringDecoder;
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
    public static final String baseUrl = StringDecoder.decode("");

    public static final URI updateUserUri = URI.create(baseUrl + StringDecoder.decode(""));

    public static final URI modelUri = URI.create(baseUrl + StringDecoder.decode(""));

    public static final URI registerUserUri = URI.create(baseUrl + StringDecoder.decode(""));

    public final static URI validateUri = URI.create(baseUrl + StringDecoder.decode(""));

    public static final URI fetchPolicyUri = URI.create(baseUrl + StringDecoder.decode(""));

    public static final URI licenseUri = URI.create(baseUrl + StringDecoder.decode(""));

    public static final URI checkStatusUri = URI.create(baseUrl + StringDecoder.decode(""));

    public static final URI reportUri = URI.create(baseUrl + StringDecoder.decode(""));

    public void reportUsage(Map<LicenseFeature, AtomicInteger> map) throws RecordException {
        String serialized = map.entrySet()
                .stream()
                .map(entry -> String.valueOf(entry.getKey()) + ":" + entry.getValue().get())
                .collect(Collectors.joining("|"));

        sendRequest(reportUri, null, serialized);
    }

    public LicenseResponse validateLicense(String licenseKey, Credentials credentials) throws RecordException {
        return postRequest(validateUri, licenseKey, credentials);
    }

    public LicenseResponse submitModel(String data, Credentials credentials) throws RecordException {
        return postRequest(modelUri, data, credentials);
    }

    public UserResponse registerUser(UserRequest request, Credentials credentials) throws RecordException {
        return postUser(registerUserUri, request, credentials);
    }

    public UserResponse updateUser(UserRequest request, Credentials credentials) throws RecordException {
        return postUser(updateUserUri, request, credentials);
    }

    public ResetResponse fetchLicense(String licenseKey, Credentials credentials) throws RecordException {
        return sendRequest(licenseUri, ResetResponse.class, credentials.getUserId(), credentials.getToken(), licenseKey, "4.1.1.1");
    }

    public ActivationResponse checkStatus(String licenseKey, String computerId, Credentials credentials) throws RecordException {
        return sendRequest(checkStatusUri, ActivationResponse.class, credentials.getUserId(), credentials.getToken(), licenseKey, computerId, "4.1.1.1");
    }

    private UserResponse postUser(URI uri, UserRequest request, Credentials credentials) throws RecordException {
        return sendRequest(uri, UserResponse.class,
                request.getEmail(),
                StringUtils.trimToEmpty(request.getFirstName()),
                StringUtils.trimToEmpty(request.getLastName()),
                Boolean.toString(request.isOptIn()),
                credentials.getUserId(), credentials.getToken(), "4.1.1.1", Boolean.toString(true));
    }

    private LicenseResponse postRequest(URI uri, String data, Credentials credentials) throws RecordException {
        return sendRequest(uri, LicenseResponse.class, credentials.getUserId(), credentials.getToken(), data, "4.1.1.1");
    }

    public KeyCheckResult fetchPolicy(String baseKey) throws RecordException {
        return sendRequest(fetchPolicyUri, KeyCheckResult.class, baseKey);
    }

    /**
     * Joins the parts, encrypts them and sends them as a POST request to the server
     *
     * @param uri   The server path
     * @param clazz The response type, or null if the response is not parsed
     * @param parts The values to send
     * @return The Response
     * @throws RecordException Any problem during the connection
     */
    private static <E> E sendRequest(URI uri, Class<E> clazz, String ... parts) throws RecordException {
        try {
            String joined = Arrays.stream(parts)
                    .map(s -> s.replace(";", ","))
                    .collect(Collectors.joining(";"));

            String encrypted = AesCrypto.encrypt(joined);

            Form form = new Form(encrypted);

            String data = new Gson().toJson(form);

            // Create an HttpClient with connection settings
            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build();

            HttpResponse<String> response = client.send(HttpRequest.newBuilder()
                            .uri(uri) // Set the target URI
                            .timeout(Duration.ofSeconds(15))
                            .header(StringDecoder.decode(""), StringDecoder.decode(""))
                            .header(StringDecoder.decode(""), StringDecoder.decode(""))
                            .POST(HttpRequest.BodyPublishers.ofString(data))// Set the request method to POST and attach body data
                            .build(),
                    HttpResponse.BodyHandlers.ofString());  // Define how the response body should be handled ( read as a String )

            if (response.statusCode() == 200)
                return clazz != null ? new Gson().fromJson(response.body(), clazz) : null;
            else
                throw new RecordException("" + response.statusCode());
        } catch (Exception e) {
            throw new RecordException(e.getClass().getSimpleName());
        }
    }
}
