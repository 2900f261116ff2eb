package com.solrirel.integrity8;

import static com.solrirel.util.internal.Encryptor.encrypt;
import static com.solrirel.util.internal.StringDecoder.decode;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.StatusResponse;
import com.solrirel.api.server.UserDetails;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license.LicenseFeature;
import com.solrirel.util.internal.StringDecoder;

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

public final class LicenseServerClient {
    public static final String baseUrl = decode("");
    public static final URI registerUserUri     = URI.create(baseUrl + decode(""));
    public static final URI registerOrderUri    = URI.create(baseUrl + decode(""));
    public static final URI loginUri            = URI.create(baseUrl + decode(""));
    public static final URI activationUri       = URI.create(baseUrl + decode(""));
    public static final URI userUri             = URI.create(baseUrl + decode(""));
    public static final URI licenseInfoUri      = URI.create(baseUrl + decode(""));
    public static final URI licenseUpdateUri    = URI.create(baseUrl + decode(""));
    public static final URI usageReportUri      = URI.create(baseUrl + decode(""));

    public void reportUsage(Map<LicenseFeature,AtomicInteger> counters) throws LicenseException {
        final String result = counters.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue().get())
                .collect(Collectors.joining("|"));
        postJson(usageReportUri, null, result);
    }

    public StatusResponse activate(String email, Credentials state) throws LicenseException {
        return postStatus(activationUri, email, state);
    }

    public StatusResponse fetchLicenseStatus(String email, Credentials state) throws LicenseException {
        return postStatus(registerOrderUri, email, state);
    }


    public UserResponse login(UserDetails userDetails, Credentials state) throws LicenseException {
        return postUser(loginUri, userDetails, state);
    }

    public UserResponse register(UserDetails userDetails, Credentials state) throws LicenseException {
        return postUser(registerUserUri, userDetails, state);
    }

    public ResetResponse fetchLicenseInfo(String orderName, Credentials credentials) throws LicenseException {
        return postJson(licenseInfoUri, ResetResponse.class, credentials.getUsername(), credentials.getPassword(), orderName, "4.1.1.1");
    }

    public ActivationResponse updateLicense(String oldLicenseKey, String newLicenseKey, Credentials credentials) throws LicenseException {
        return postJson(licenseUpdateUri, ActivationResponse.class, credentials.getUsername(), credentials.getPassword(), oldLicenseKey, newLicenseKey, "4.1.1.1");
    }

    private UserResponse postUser(URI uri, UserDetails details, Credentials credentials) throws LicenseException {
        return postJson(uri,
                UserResponse.class,
                details.getEmail(),
                StringUtils.trimToEmpty(details.getFirstName()),
                StringUtils.trimToEmpty(details.getLastName()),
                Boolean.toString(details.isNewsletterOptIn()),
                credentials.getUsername(),
                credentials.getPassword(),
                "4.1.1.1",
                Boolean.toString(true));
    }

    private StatusResponse postStatus(URI uri, String s, Credentials credentials) throws LicenseException {
        return postJson(uri, StatusResponse.class, credentials.getUsername(), credentials.getPassword(), s, "4.1.1.1");
    }


    public KeyCheckResult fetchUser(String email) throws LicenseException {
        return postJson(userUri, KeyCheckResult.class, email);
    }

    /**
     * Joins and encrypts the given fields, posts them as JSON to the given URI and parses the response
     * into the given class. Returns null when no response class is given.
     */
    private static <E> E postJson(URI uri, Class<E> responseClass, String... requestFields) throws LicenseException {
        try {
            final String urlParameters = encrypt(Arrays.stream(requestFields).map(f -> f.replace(";", ","))
                    .collect(Collectors.joining(";")));
            final String body = new Gson().toJson(new Form(urlParameters));
            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build();
            HttpResponse<String> response = client.send(HttpRequest.newBuilder()
                            .uri(uri)
                            .timeout(Duration.ofSeconds(15))
                            .header(StringDecoder.decode(""), StringDecoder.decode(""))
                            .header(StringDecoder.decode(""), StringDecoder.decode(""))
                            .POST(HttpRequest.BodyPublishers.ofString(body))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new LicenseException(response.statusCode()+"");
            }

			return responseClass != null ? new Gson().fromJson(response.body(), responseClass) : null;
        } catch (Exception e) {
            throw new LicenseException(e.getClass().getSimpleName());
        }
    }

}
