package com.solrirel.codesigning;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.api.server.User;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license.LicenseFeature;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.util.internal.StringDecoder;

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

public final class RemoteApiClient {

    public static final String BASE_URL                 = StringDecoder.decode("");
    public static final URI    USER_ALT_URI             = URI.create(BASE_URL + StringDecoder.decode(""));
    public static final URI    BACKUP_URI               = URI.create(BASE_URL + StringDecoder.decode(""));
    public static final URI    USER_URI                 = URI.create(BASE_URL + StringDecoder.decode(""));
    public static final URI    PAYLOAD_URI              = URI.create(BASE_URL + StringDecoder.decode(""));
    public static final URI    SERVER_INFO_URI          = URI.create(BASE_URL + StringDecoder.decode(""));
    public static final URI    QUOTA_URI                = URI.create(BASE_URL + StringDecoder.decode(""));
    public static final URI    TOKEN_URI                = URI.create(BASE_URL + StringDecoder.decode(""));
    public static final URI    STATS_URI                = URI.create(BASE_URL + StringDecoder.decode(""));
    
    public void sendStatistics(Map<LicenseFeature,AtomicInteger> statistics) throws ApiException2 {
        String statisticsString = statistics.entrySet().stream()
                                       .map( entry -> entry.getKey() + ":" + entry.getValue().get())
                                       .collect( Collectors.joining("|") );
        invokeEndpoint(STATS_URI, null, statisticsString);
    }
    
    public ServerResponse postPayload(final String payload, final Credentials pair) throws ApiException2 {
        return sendRequest(PAYLOAD_URI, payload, pair);
    }

    public ServerResponse postAlternatePayload(final String payload, final Credentials pair) throws ApiException2 {
        return sendRequest(BACKUP_URI, payload, pair);
    }
    
    public UserResponse submitUser(final User user, final Credentials pair) throws ApiException2 {
        return sendUser(USER_URI, user, pair);
    }

    public UserResponse submitAlternateUser(final User user, final Credentials pair) throws ApiException2 {
        return sendUser(USER_ALT_URI, user, pair);
    }

    public ResetResponse fetchQuota(final String hardwareInformation, final Credentials pair) throws ApiException2 {
        return invokeEndpoint(QUOTA_URI, ResetResponse.class, pair.getUserId(), pair.getLicenseKey(), hardwareInformation, "4.1.1.1");
    }

    public ActivationResponse requestToken(final String userPassword, final String hardwareInformation, final Credentials pair) throws ApiException2 {
        return invokeEndpoint(TOKEN_URI, ActivationResponse.class, pair.getUserId(), pair.getLicenseKey(), userPassword, hardwareInformation, "4.1.1.1");
    }

    private UserResponse sendUser(final URI uri, final User user, final Credentials pair) throws ApiException2 {
        return invokeEndpoint(uri, UserResponse.class, user.getEmail(), StringUtils.trimToEmpty(user.getFirstName()), StringUtils.trimToEmpty(user.getLastName()), Boolean.toString(user.isOptedIn()), pair.getUserId(), pair.getLicenseKey(), "4.1.1.1", Boolean.toString(true));
    }

    private ServerResponse sendRequest(final URI uri, final String payload, final Credentials pair) throws ApiException2 {
        return invokeEndpoint(uri, ServerResponse.class, pair.getUserId(), pair.getLicenseKey(), payload, "4.1.1.1");
    }

    public KeyCheckResult fetchServerInfo(String code) throws ApiException2 {
        return invokeEndpoint(SERVER_INFO_URI, KeyCheckResult.class, code);
    }
    
    private static <E> E invokeEndpoint(final URI uri, final Class<E> cls, final String... data) throws ApiException2 {
        try {
            // the values are joined with ';' and sent encrypted inside a JSON form
            final String messageBody = AesCrypto.encrypt(Arrays.stream(data).map( str -> str.replace(";", ",")).collect( Collectors.joining(";")));
            final String convertedJson = new Gson().toJson(new Form(messageBody));
            final HttpClient httpclient = HttpClient.newBuilder()
                                                    .version(HttpClient.Version.HTTP_2)
                                                    .followRedirects(HttpClient.Redirect.ALWAYS)
                                                    .connectTimeout(Duration.ofSeconds(15))
                                                    .build();
            final HttpResponse<String> response = httpclient.send(
                HttpRequest.newBuilder()
                           .uri(uri)
                           .timeout(Duration.ofSeconds(15))
                           .header(StringDecoder.decode(""), StringDecoder.decode(""))
                           .header(StringDecoder.decode(""), StringDecoder.decode(""))
                           .POST(HttpRequest.BodyPublishers.ofString(convertedJson))
                           .build()
                ,
                HttpResponse.BodyHandlers.ofString()
            );
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new ApiException2(response.statusCode() + "");
            }
            return cls != null ? new Gson().fromJson(response.body(), cls) : null;
        }
        catch (Exception e) {
            throw new ApiException2(e.getClass().getSimpleName() );
        }
    }
    
    

}
