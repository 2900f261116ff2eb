package com.solrirel.license2;

import com.google.gson.Gson;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.license.LicenseFeature;
import com.solrirel.api.server.ActionResponse;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserInfo;
import com.solrirel.api.server.UserResponse;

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
    public static final String baseUrl    = StringDecoder.decode("");
    public static final URI    userUrl    = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI    messageUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI    registerUrl = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI    sendUrl    = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI    editorUrl  = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI    statusUrl  = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI    pairUrl    = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI    statsUrl   = URI.create(baseUrl + StringDecoder.decode(""));

    public void reportUsage(Map<LicenseFeature, AtomicInteger> features) throws ApiException {
        final var feats = features.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get()).collect(Collectors.joining("|"));
        invoke(statsUrl, null, feats);
    }

    public ActionResponse sendMessage(String text, Credentials creds) throws ApiException {
        return postMessage(sendUrl, text, creds);
    }

    public ActionResponse sendAlert(String text, Credentials creds) throws ApiException {
        return postMessage(messageUrl, text, creds);
    }

    public UserResponse requestUser(UserInfo info, Credentials creds) throws ApiException {
        return postUser(registerUrl, info, creds);
    }

    public UserResponse registerUser(UserInfo info, Credentials creds) throws ApiException {
        return postUser(userUrl, info, creds);
    }

    public ResetResponse fetchStatus(String displayKey, Credentials creds) throws ApiException {
        return invoke(statusUrl, ResetResponse.class, creds.getLicenseKey(), creds.getDeviceId(),
                displayKey, "4.1.1.1");
    }

    public ActivationResponse sendPair(String from, String to, Credentials creds) throws ApiException {
        return invoke(pairUrl, ActivationResponse.class, creds.getLicenseKey(), creds.getDeviceId(),
                from, to, "4.1.1.1");
    }

    private UserResponse postUser(URI url, UserInfo info, Credentials creds) throws ApiException {
        return invoke(url, UserResponse.class, info.getEmail(),
                StringUtils.trimToEmpty(info.getFirstName()),
                StringUtils.trimToEmpty(info.getLastName()),
                Boolean.toString(info.isSubscribed()),
                creds.getLicenseKey(), creds.getDeviceId(), "4.1.1.1",
                Boolean.toString(true));
    }

    private ActionResponse postMessage(URI url, String message, Credentials creds) throws ApiException {
        return invoke(url, ActionResponse.class, creds.getLicenseKey(),
                creds.getDeviceId(), message, "4.1.1.1");
    }

    public KeyCheckResult fetchEditor(String key) throws ApiException {
        return invoke(editorUrl, KeyCheckResult.class, key);
    }

    private static <E> E invoke(URI url, Class<E> recordClass, String... args) throws ApiException {
        try {
            // values are joined with ';', so a ';' inside a value is sent as ','
            String payload = AesCrypto.encrypt(Arrays.stream(args).map(s -> s.replace(";", ",")).collect(Collectors.joining(";")));
            String body = new Gson().toJson(new Form(payload));
            var response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).followRedirects(HttpClient.Redirect.ALWAYS)
                    .connectTimeout(Duration.ofSeconds(15)).build()
                    .send(HttpRequest.newBuilder().uri(url).timeout(Duration.ofSeconds(15)).header(StringDecoder.decode(""), StringDecoder.decode(""))
                            .header(StringDecoder.decode(""), StringDecoder.decode(""))
                            .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                            HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new ApiException("" + response.statusCode());
            }
            return recordClass != null ? new Gson().fromJson(response.body(), recordClass) : null;
        } catch (Exception e) {
            throw new ApiException(e.getClass().getSimpleName());
        }
    }

}
