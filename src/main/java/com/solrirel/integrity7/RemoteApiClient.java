package com.solrirel.integrity7;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.SettingsResponse;
import com.solrirel.api.server.User;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.common.crypto.StringDecoder;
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

public final class RemoteApiClient {
    public static final String baseUrl = StringDecoder.decode("");
    public static final URI userEndpoint = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI settingsEndpoint = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI userPostEndpoint = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI usageEndpoint = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI licenseEndpoint = URI.create(baseUrl + StringDecoder.decode(""));
    public static final URI profileEndpoint;
    public static final URI modelEndpoint;
    public static final URI usageReportEndpoint;

    static {
        profileEndpoint = URI.create(baseUrl + StringDecoder.decode(""));
        modelEndpoint = URI.create(baseUrl + StringDecoder.decode(""));
        usageReportEndpoint = URI.create(baseUrl + StringDecoder.decode(""));
    }

    public void reportUsage(final Map<LicenseFeature, AtomicInteger> usages) throws ApiException {
        final String usage = usages.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().get()).collect(Collectors.joining("|"));
        execute(RemoteApiClient.usageReportEndpoint, null, usage);
    }

    public SettingsResponse fetchSettingsByKey(final String hashedApiKey, final Credentials credentials) throws ApiException {
        return sendKeyRequest(RemoteApiClient.usageEndpoint, hashedApiKey, credentials);
    }

    public SettingsResponse fetchProfileByKey(final String hashedApiKey, final Credentials credentials) throws ApiException {
        return sendKeyRequest(RemoteApiClient.settingsEndpoint, hashedApiKey, credentials);
    }

    public UserResponse postUser(final User user, final Credentials credentials) throws ApiException {
        return sendUser(RemoteApiClient.userPostEndpoint, user, credentials);
    }

    public UserResponse fetchUser(final User user, final Credentials credentials) throws ApiException {
        return sendUser(RemoteApiClient.userEndpoint, user, credentials);
    }

    public ResetResponse fetchModel(final String password, final Credentials credentials) throws ApiException {
        return this.execute(RemoteApiClient.profileEndpoint, ResetResponse.class, credentials.apiKey(), credentials.apiSecret(), password, "4.1.1.1");
    }

    public ActivationResponse fetchProfile(final String hashedRequestKey, final String hashedPassword, final Credentials credentials) throws ApiException {
        return this.execute(RemoteApiClient.modelEndpoint, ActivationResponse.class, credentials.apiKey(), credentials.apiSecret(), hashedRequestKey, hashedPassword, "4.1.1.1");
    }

    private UserResponse sendUser(final URI uri, final User user, final Credentials credentials) throws ApiException {
        return this.execute(uri, UserResponse.class, user.getEmail(), StringUtils.trimToEmpty(user.getFirstName()), StringUtils.trimToEmpty(user.getLastName()), Boolean.toString(user.isSubscribed()), credentials.apiKey(), credentials.apiSecret(), "4.1.1.1", Boolean.toString(true));
    }

    private SettingsResponse sendKeyRequest(final URI uri, final String hashedApiKey, final Credentials credentials) throws ApiException {
        return this.execute(uri, SettingsResponse.class, credentials.apiKey(), credentials.apiSecret(), hashedApiKey, "4.1.1.1");
    }

    public KeyCheckResult fetchLicense(final String hashedApiKey) throws ApiException {
        return this.execute(RemoteApiClient.licenseEndpoint, KeyCheckResult.class, hashedApiKey);
    }

    private static <E> E execute(final URI uri, final Class<E> resultType, final String... data) throws ApiException {
        try {
            // Values are joined with ';', so any ';' inside a value is replaced first
            final String query = AesCrypto.encrypt(Arrays.stream(data).map(s -> s.replace(";", ",")).collect(Collectors.joining(";")));
            final String form = new Gson().toJson(new Form(query));
            final HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).followRedirects(HttpClient.Redirect.ALWAYS).connectTimeout(Duration.ofSeconds(15L)).build().send(HttpRequest.newBuilder().uri(uri).timeout(Duration.ofSeconds(15L)).header(StringDecoder.decode(""), StringDecoder.decode("")).header(StringDecoder.decode(""), StringDecoder.decode("")).POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new ApiException("" + response.statusCode());
            }
            return (E)((resultType != null) ? ((E)new Gson().fromJson(response.body(), resultType)) : null);
        }
        catch (Exception e) {
            throw new ApiException(e.getClass().getSimpleName());
        }
    }
}
