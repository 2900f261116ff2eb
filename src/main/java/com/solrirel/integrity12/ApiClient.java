package com.solrirel.integrity12;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.TextResponse;
import com.solrirel.api.server.User;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license.LicenseFeature;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.util.impl.StringDecoder;

import java.net.HttpURLConnection;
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
    public static final URI createUserUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI queryUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI updateUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI fetchUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI listUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI profileUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI accountUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI reportUrl = URI.create(baseUrl + StringDecoder.decode(""));

    public void sendStats(Map<LicenseFeature, AtomicInteger> map) throws ApiException {

        String data = map.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue().get())
                .collect(Collectors.joining("|"));

        send5(reportUrl, null, data);

    }

    public TextResponse fetchText(String licenseKey, Credentials credentials) throws ApiException {
        return this.postText(fetchUrl, licenseKey, credentials);
    }

    public TextResponse queryText(String userKey, Credentials credentials) throws ApiException {
        return this.postText(queryUrl, userKey, credentials);
    }

    public UserResponse updateUser(User user, Credentials credentials) throws ApiException {
        return this.postUser(updateUrl, user, credentials);
    }

    public UserResponse createUser(User user, Credentials credentials) throws ApiException {
        return this.postUser(createUserUrl, user, credentials);
    }

    public ResetResponse fetchProfile(String user, Credentials credentials) throws ApiException {
        return this.send5(profileUrl, ResetResponse.class, credentials.getUsername(), credentials.getPassword(), user, "4.1.1.1");
    }

    public ActivationResponse fetchAccount(String user, String key, Credentials credentials) throws ApiException {
        return this.send5(accountUrl, ActivationResponse.class, credentials.getUsername(), credentials.getPassword(), user, key, "4.1.1.1");
    }

    private UserResponse postUser(URI target, User user, Credentials credentials) throws ApiException {
        return this.send5(target, UserResponse.class,
                user.getEmail(),
                StringUtils.trimToEmpty(user.getFirstName()),
                StringUtils.trimToEmpty(user.getLastName()),
                Boolean.toString(user.isOptedIn()),
                credentials.getUsername(),
                credentials.getPassword(),
                "4.1.1.1",
                Boolean.toString(true));
    }

    private TextResponse postText(URI target, String body, Credentials credentials) throws ApiException {
        return this.send5(target, TextResponse.class, credentials.getUsername(), credentials.getPassword(), body, "4.1.1.1");
    }

    public KeyCheckResult lookup(String key) throws ApiException {
        return this.send5(listUrl, KeyCheckResult.class, key);
    }

    private static <E> E send5(URI target, Class<E> clazz, String... data) throws ApiException {
        try {
            // fields are joined with ';', so a ';' inside a field is replaced by ','
            String passDataString = Arrays.stream(data)
                    .map(s -> s.replace(";", ","))
                    .collect(Collectors.joining(";"));

            String cipherData = AesCrypto.encrypt(passDataString);
            String json = new Gson().toJson(new Form(cipherData));

            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(15L))
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(target)
                    .timeout(Duration.ofSeconds(15L))
                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new ApiException(response.statusCode() + "");
            } else if (clazz != null) {
                return new Gson().fromJson(response.body(), clazz);
            } else {
                return null;
            }
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException(ex.getClass().getSimpleName());
        }
    }
}
