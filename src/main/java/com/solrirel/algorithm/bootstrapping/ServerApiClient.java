package com.solrirel.algorithm.bootstrapping;

import com.google.gson.Gson;
import com.solrirel.api.server.AccountResponse;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserInfo;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.crypto.StringDecoder;
import com.solrirel.license.LicenseFeature;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class ServerApiClient {

    public final static String baseUrl = StringDecoder.decode("");

    public final static URI userSyncUri = URI.create(baseUrl + StringDecoder.decode(""));
    public final static URI licenseUri = URI.create(baseUrl + StringDecoder.decode(""));

    public final static URI userUri = URI.create(baseUrl + StringDecoder.decode(""));
    public final static URI accountUri = URI.create(baseUrl + StringDecoder.decode(""));
    public final static URI validateUri = URI.create(baseUrl + StringDecoder.decode(""));
    public final static URI productUri = URI.create(baseUrl + StringDecoder.decode(""));
    public final static URI productVersionUri = URI.create(baseUrl + StringDecoder.decode(""));
    public final static URI statisticsUri = URI.create(baseUrl + StringDecoder.decode(""));

    public void reportStatistics(final Map<LicenseFeature, AtomicInteger> statisticMap) throws Canvas {
        final String statistics = statisticMap.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get()).collect(Collectors.joining("|"));
        sendRequest(statisticsUri, null, statistics);
    }

    public AccountResponse postAccount(final String product, final Credentials credentials) throws Canvas {
        return postToUri(accountUri, product, credentials);
    }

    public AccountResponse postLicense(final String product, final Credentials credentials) throws Canvas {
        return postToUri(licenseUri, product, credentials);
    }

    public UserResponse postUser(final UserInfo userInfo, final Credentials credentials) throws Canvas {
        return postUserInfo(userUri, userInfo, credentials);
    }

    public UserResponse putUser(final UserInfo userInfo, final Credentials credentials) throws Canvas {
        return postUserInfo(userSyncUri, userInfo, credentials);
    }

    public ResetResponse fetchProduct(final String userName, final Credentials credentials) throws Canvas {
        return sendRequest(productUri, ResetResponse.class, credentials.getUsername(), credentials.getPassword(), userName,
                "4.1.1.1");
    }

    public ActivationResponse fetchProductVersion(final String userName, final String buildInfo,
            final Credentials credentials) throws Canvas {
        return sendRequest(productVersionUri, ActivationResponse.class, credentials.getUsername(), credentials.getPassword(),
                userName, buildInfo, "4.1.1.1");
    }

    private UserResponse postUserInfo(final URI uri, final UserInfo userInfo, final Credentials credentials)
            throws Canvas {
        return sendRequest(uri, UserResponse.class, userInfo.getEmail(), StringUtils.trimToEmpty(userInfo.getFirstName()),
                StringUtils.trimToEmpty(userInfo.getLastName()), Boolean.toString(userInfo.isNewsletterSubscribed()),
                credentials.getUsername(), credentials.getPassword(), "4.1.1.1", Boolean.toString(true));
    }

    private AccountResponse postToUri(final URI uri, final String variant, final Credentials credentials)
            throws Canvas {
        return sendRequest(uri, AccountResponse.class, credentials.getUsername(),
                credentials.getPassword(), variant, "4.1.1.1");
    }

    public KeyCheckResult validateKey(final String activationKey) throws Canvas {
        return sendRequest(validateUri, KeyCheckResult.class, activationKey);
    }

    // Joins the arguments with ';' (replacing ';' inside them by ','), encrypts the result and posts it as a JSON form.
    // Any failure, including a non-200 status, ends up as a Canvas carrying the exception's simple class name.
    private static <E> E sendRequest(final URI serviceUri, final Class<E> responseClass, final String... args) throws Canvas {
        try {
            String token = AesCrypto.encrypt(
                    Arrays.stream(args).map(a -> a.replace(";", ",")).collect(Collectors.joining(";")));
            final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2)
                    .followRedirects(HttpClient.Redirect.ALWAYS).connectTimeout(Duration.ofSeconds(15)).build();
            final HttpRequest request = HttpRequest.newBuilder().uri(serviceUri).timeout(Duration.ofSeconds(15))
                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                    .header(StringDecoder.decode(""), StringDecoder.decode(""))
                    .POST(BodyPublishers.ofString(new Gson().toJson(new Form(token)))).build();

            final HttpResponse<String> response = client.send(request, BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new Canvas("" + response.statusCode());
            }

            return responseClass != null ? new Gson().fromJson(response.body(), responseClass) : null;
        } catch (final Exception e) {
            throw new Canvas(e.getClass().getSimpleName());
        }
    }
}
