package com.solrirel.license;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.StatusResponse;
import com.solrirel.api.server.UserInfo;
import com.solrirel.api.server.UserResponse;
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

/**
 * Client for the profile in the remote server.
 *
 */
public final class ApiClient {

    public static final String baseUrl = StringDecoder.decode(
            "");

    public static final URI updateUserUri = URI.create(
            baseUrl + StringDecoder.decode(""));

    public static final URI checkUserUri = URI.create(
            baseUrl + StringDecoder.decode(""));

    public static final URI registerUri = URI.create(
            baseUrl + StringDecoder.decode(""));

    public static final URI sendStatusUri = URI.create(
            baseUrl + StringDecoder.decode(""));

    public static final URI verifyLicenseUri = URI.create(
            baseUrl + StringDecoder.decode(""));

    public static final URI fetchLicenseUri = URI.create(
            baseUrl + StringDecoder.decode(""));

    public static final URI fetchStatusUri = URI.create(
            baseUrl + StringDecoder.decode(""));

    public static final URI reportStatsUri = URI.create(
            baseUrl + StringDecoder.decode(""));

    /**
     * Report the metrics of the feature usage.
     * 
     * @param statistics the metrics of the feature usage.
     * @throws AppEntry when the interaction with the server fails.
     */
    public void reportStats(Map<LicenseFeature, AtomicInteger> statistics) throws AppEntry {
        String stats = statistics.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue().get())
                .collect(Collectors.joining("|"));
        postRequest(reportStatsUri, null, stats);
    }

    /**
     * Send the license status to the server.
     *
     * @param token       the session token from the server.
     * @param credentials the credentials to access the profile.
     * @return the response from the server.
     * @throws AppEntry when the interaction with the server fails.
     */
    public StatusResponse sendStatus(String token, Credentials credentials) throws AppEntry {
        return postStatus(sendStatusUri, token, credentials);
    }

    /**
     * Check the user existence in the remote server.
     *
     * @param token       the session token from the server.
     * @param credentials the credentials to access the profile.
     * @return the response from the server.
     * @throws AppEntry when the interaction with the server fails.
     */
    public StatusResponse checkUser(String token, Credentials credentials) throws AppEntry {
        return postStatus(checkUserUri, token, credentials);
    }

    /**
     * Register the user in the remote server.
     *
     * @param userInfo    the user information.
     * @param credentials the credentials to access the profile.
     * @return the response from the server.
     * @throws AppEntry when the interaction with the server fails.
     */
    public UserResponse register(UserInfo userInfo, Credentials credentials) throws AppEntry {
        return postUser(registerUri, userInfo, credentials);
    }

    /**
     * Update the user in the remote server.
     *
     * @param userInfo    the user information.
     * @param credentials the credentials to access the profile.
     * @return the response from the server.
     * @throws AppEntry when the interaction with the server fails.
     */
    public UserResponse updateUser(UserInfo userInfo, Credentials credentials) throws AppEntry {
        return postUser(updateUserUri, userInfo, credentials);
    }

    /**
     * Fetch the license from the server.
     *
     * @param purchaseKey the purchase key.
     * @param credentials the credentials to access the profile.
     * @return the response from the server.
     * @throws AppEntry when the interaction with the server fails.
     */
    public ResetResponse fetchLicense(String purchaseKey, Credentials credentials) throws AppEntry {
        return postRequest(fetchLicenseUri, ResetResponse.class, credentials.getUsername(),
                credentials.getPassword(), purchaseKey, "4.1.1.1");
    }

    /**
     * Fetch the status information associated with the user and a device.
     *
     * @param requestType the type of request.
     * @param deviceName  the device name for identification.
     * @param credentials the credentials to access the profile.
     * @return the response from the server.
     * @throws AppEntry when the interaction with the server fails.
     */
    public ActivationResponse fetchStatus(String requestType, String deviceName, Credentials credentials)
            throws AppEntry {
        return postRequest(fetchStatusUri, ActivationResponse.class,
                credentials.getUsername(), credentials.getPassword(), requestType, deviceName,
                "4.1.1.1");
    }

    /* Private interface */

    private UserResponse postUser(URI uri, UserInfo userInfo, Credentials credentials) throws AppEntry {
        return postRequest(uri, UserResponse.class, userInfo.getEmail(),
                StringUtils.trimToEmpty(userInfo.getFirstName()),
                StringUtils.trimToEmpty(userInfo.getLastName()), Boolean.toString(userInfo.isOptedIn()),
                credentials.getUsername(), credentials.getPassword(), "4.1.1.1",
                Boolean.toString(true));
    }

    private StatusResponse postStatus(URI uri, String token, Credentials credentials) throws AppEntry {
        return postRequest(uri, StatusResponse.class, credentials.getUsername(), credentials.getPassword(),
                token, "4.1.1.1");
    }

    /**
     * Verify the license key with the server.
     *
     * @param licenseKey the license key.
     * @return the result of the license operation.
     * @throws AppEntry when there is an error that prevents to verify the license.
     */
    public KeyCheckResult verifyLicense(String licenseKey) throws AppEntry {
        return postRequest(verifyLicenseUri, KeyCheckResult.class, licenseKey);
    }

    private static <E> E postRequest(URI uri, Class<E> clazz, String... args) throws AppEntry {
        try {
            String encrypted = AesCrypto
                    .encrypt(Arrays.stream(args).map(arg -> arg.replace(";", ",")).collect(Collectors.joining(";")));
            String json = new Gson().toJson(new Form(encrypted));
            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(Duration.ofSeconds(15))
                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int statusCode = response.statusCode();
            if (statusCode != 200)
                throw new AppEntry("" + statusCode);
            return clazz != null ? new Gson().fromJson(response.body(), clazz) : null;
        } catch (Exception e) {
            throw new AppEntry(e.getClass().getSimpleName());
        }
    }
}
