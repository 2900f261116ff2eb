package com.solrirel.cbsem.bootstrap;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LicenseCheckResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.common.impl.StringDecoder;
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

    public static final String BASE_URL = StringDecoder.decode("");

    public static final URI updateUserUri = URI.create(BASE_URL + StringDecoder.decode(""));

    public static final URI feedbackUri = URI.create(BASE_URL + StringDecoder.decode(""));

    public static final URI registerUserUri = URI.create(BASE_URL + StringDecoder.decode(""));

    public static final URI licenseCheckUri = URI.create(BASE_URL + StringDecoder.decode(""));

    public static final URI serverMessageUri = URI.create(BASE_URL + StringDecoder.decode(""));

    public static final URI profileUri = URI.create(BASE_URL + StringDecoder.decode(""));

    public static final URI accessKeyUri = URI.create(BASE_URL + StringDecoder.decode(""));

    public static final URI usageUri = URI.create(BASE_URL + StringDecoder.decode(""));

    //sends the feature usage counters to the server as "feature:count" pairs separated by '|'
    public void reportUsage(Map<LicenseFeature, AtomicInteger> usage) throws Canvas {
        String data = usage.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue().get())
                .collect(Collectors.joining("|"));

        postRequest(usageUri, null, data);
    }

    public LicenseCheckResponse checkLicense(String algo_id, Credentials credentials) throws Canvas {
        return postWithArg(licenseCheckUri, algo_id, credentials);
    }

    public LicenseCheckResponse sendFeedback(String algo_id, Credentials credentials) throws Canvas {
        return postWithArg(feedbackUri, algo_id, credentials);
    }

    public UserResponse registerUser(UserRequest request, Credentials credentials) throws Canvas {
        return postUser(registerUserUri, request, credentials);
    }

    public UserResponse updateUser(UserRequest request, Credentials credentials) throws Canvas {
        return postUser(updateUserUri, request, credentials);
    }

    public ResetResponse fetchProfile(String email, Credentials credentials) throws Canvas {
        return postRequest(profileUri, ResetResponse.class, credentials.getUserId(), credentials.getToken(), email, "4.1.1.1");
    }

    public ActivationResponse fetchAccessKey(String accessKey, String licenceKey, Credentials credentials) throws Canvas {
        return postRequest(accessKeyUri, ActivationResponse.class, credentials.getUserId(), credentials.getToken(), accessKey, licenceKey, "4.1.1.1");
    }

    private UserResponse postUser(URI uri, UserRequest request, Credentials credentials) throws Canvas {
        return postRequest(uri, UserResponse.class, request.getEmail(), StringUtils.trimToEmpty(request.getFirstName()), StringUtils.trimToEmpty(request.getLastName()), Boolean.toString(request.isSubscribed()), credentials.getUserId(), credentials.getToken(), "4.1.1.1", Boolean.toString(true));
    }

    private LicenseCheckResponse postWithArg(URI uri, String arg, Credentials credentials) throws Canvas {
        return postRequest(uri, LicenseCheckResponse.class, credentials.getUserId(), credentials.getToken(), arg, "4.1.1.1");
    }

    public KeyCheckResult fetchServerMessage(String serialNumber) throws Canvas {
        return postRequest(serverMessageUri, KeyCheckResult.class, serialNumber);
    }

    private static <E> E postRequest(URI uri, Class<E> returnClass, String... data) throws Canvas {
        try {
            String body = AesCrypto.encrypt(Arrays
                    .stream(data)
                    .map(s -> s.replace(";", ","))
                    .collect(Collectors.joining(";")));

            String encodedData = new Gson().toJson(new Form(body));

            HttpResponse<String> response = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build()
                    .send(
                            HttpRequest.newBuilder()
                                    .uri(uri)
                                    .timeout(Duration.ofSeconds(15))
                                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                                    .POST(HttpRequest.BodyPublishers.ofString(encodedData))
                                    .build(),
                            HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new Canvas("" + response.statusCode());
            }

            return returnClass != null ? new Gson().fromJson(response.body(), returnClass) : null;
        } catch (Exception ex) {
            throw new Canvas(ex.getClass().getSimpleName());
        }
    }
}
