/*
 * Sends client requests to a license server. Each public method turns its inputs into an ordered
 * list of strings. postRequest joins the list with semicolons, encrypts it with AesCrypto, wraps
 * it in a Form as JSON and POSTs it to one of the endpoint URIs. A 200 reply is mapped to the
 * requested response type with Gson. Any other outcome reaches the caller as an ApiException. The
 * endpoint URIs are built once, when the class loads, by appending a path to BASE_URL.
 */
package com.solrirel.crypto;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.SessionResponse;
import com.solrirel.api.server.User;
import com.solrirel.api.server.UserResponse;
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

public final class LicenseServerProvider {

    /**
     * Not a compile-time constant, so it must stay above the URIs: static fields initialise in
     * textual order, and moving it below would build each URI from the text "null".
     */
    public static final String BASE_URL = ChartGroup.decodeString("");

    public static final URI USER_ENDPOINT = URI.create(BASE_URL + ChartGroup.decodeString(""));

    public static final URI SESSION_ENDPOINT = URI.create(BASE_URL + ChartGroup.decodeString(""));

    public static final URI USER_LOOKUP_ENDPOINT = URI.create(BASE_URL + ChartGroup.decodeString(""));

    public static final URI SESSION_LOOKUP_ENDPOINT = URI.create(BASE_URL + ChartGroup.decodeString(""));

    public static final URI STATUS_ENDPOINT = URI.create(BASE_URL + ChartGroup.decodeString(""));

    public static final URI LICENSE_ENDPOINT = URI.create(BASE_URL + ChartGroup.decodeString(""));

    public static final URI DEVICE_ENDPOINT = URI.create(BASE_URL + ChartGroup.decodeString(""));

    public static final URI USAGE_ENDPOINT = URI.create(BASE_URL + ChartGroup.decodeString(""));

    public void reportUsage(Map<LicenseFeature, AtomicInteger> features) throws ApiException {
        // A map {A=3, B=0} becomes "A:3|B:0", using each key's toString in the map's iteration
        // order; an empty map sends an empty string.
        String data = features.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue().get())
                .collect(Collectors.joining("|"));
        // A null response type makes postRequest ignore the reply body and return null.
        postRequest(USAGE_ENDPOINT, null, data);
    }

    public SessionResponse lookupSession(String token, Credentials credentials) throws ApiException {
        return postSession(SESSION_LOOKUP_ENDPOINT, token, credentials);
    }

    public SessionResponse validateSession(String token, Credentials credentials) throws ApiException {
        return postSession(SESSION_ENDPOINT, token, credentials);
    }

    public UserResponse fetchUser(User user, Credentials credentials) throws ApiException {
        return postUser(USER_LOOKUP_ENDPOINT, user, credentials);
    }

    public UserResponse checkUser(User user, Credentials credentials) throws ApiException {
        return postUser(USER_ENDPOINT, user, credentials);
    }

    public ResetResponse fetchLicense(String key, Credentials credentials) throws ApiException {
        return postRequest(LICENSE_ENDPOINT, ResetResponse.class, credentials.getUsername(), credentials.getPassword(), key, "4.1.1.1");
    }

    public ActivationResponse fetchDevice(String key, String deviceId, Credentials credentials) throws ApiException {
        // Same layout as fetchLicense, with the device id placed between the key and the fixed
        // trailing field.
        return postRequest(DEVICE_ENDPOINT, ActivationResponse.class, credentials.getUsername(), credentials.getPassword(), key, deviceId, "4.1.1.1");
    }

    private UserResponse postUser(URI endpointUri, User user, Credentials credentials) throws ApiException {
        // Names are trimmed and a null name is sent as empty. The email is sent as given, so a
        // null email fails in postRequest and comes back as an ApiException named
        // "NullPointerException".
        return postRequest(endpointUri, UserResponse.class, user.getEmail(), StringUtils.trimToEmpty(user.getFirstName()), StringUtils.trimToEmpty(user.getLastName()), Boolean.toString(user.isVerified()), credentials.getUsername(), credentials.getPassword(), "4.1.1.1", Boolean.toString(true));
    }

    private SessionResponse postSession(URI endpointUri, String token, Credentials credentials) throws ApiException {
        return postRequest(endpointUri, SessionResponse.class, credentials.getUsername(), credentials.getPassword(), token, "4.1.1.1");
    }

    /**
     * Sends only the key, with no credentials.
     */
    public KeyCheckResult fetchStatus(String key) throws ApiException {
        return postRequest(STATUS_ENDPOINT, KeyCheckResult.class, key);
    }

    private static <E> E postRequest(URI endpointUri, Class<E> responseType, String... args) throws ApiException {
        try {
            //Encrypt the provided arguments and pack
            String data = Arrays.stream(args)
                    .map(val -> val.replace(";", ","))
                    .collect(Collectors.joining(";"));
            String encryptedData = AesCrypto.encrypt(data);
            String packedData = new Gson().toJson(new Form(encryptedData));
            //Send the request & handle the response
            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(endpointUri)
                    .timeout(Duration.ofSeconds(15))
                    .header(ChartGroup.decodeString(""), ChartGroup.decodeString(""))
                    .header(ChartGroup.decodeString(""), ChartGroup.decodeString(""))
                    .POST(HttpRequest.BodyPublishers.ofString(packedData))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Only exactly 200 counts as success; 201 or 204 go to the error branch.
            if (response.statusCode() == 200) {
                if (responseType != null) {
                    return new Gson().fromJson(response.body(), responseType);
                } else {
                    return null;
                }
            } else {
                throw new ApiException(response.statusCode() + "");
            }
        } catch (Exception e) {
            // This catch also catches the ApiException thrown just above, so the caller gets the
            // simple class name, for example "ApiException" for a 404 or "HttpTimeoutException"
            // for a timeout.
            throw new ApiException(e.getClass().getSimpleName());
        }
    }
}
