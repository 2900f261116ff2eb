package com.solrirel.api.client;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.SessionResponse;
import com.solrirel.api.server.UserDetails;
import com.solrirel.api.server.UserResponse;
import com.solrirel.usage.UsageFeature;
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

public final class ServerClient
{
  public static final String baseUrl = StringDecoder.decode("");
  public static final URI userSessionUri = URI.create(baseUrl + StringDecoder.decode(""));
  public static final URI sessionUri = URI.create(baseUrl + StringDecoder.decode(""));
  public static final URI userUri = URI.create(baseUrl + StringDecoder.decode(""));
  public static final URI sessionByIdUri = URI.create(baseUrl + StringDecoder.decode(""));
  public static final URI serverResponseUri = URI.create(baseUrl + StringDecoder.decode(""));
  public static final URI bootstrapUri = URI.create(baseUrl + StringDecoder.decode(""));
  public static final URI reportUri = URI.create(baseUrl + StringDecoder.decode(""));
  public static final URI usageCountUri = URI.create(baseUrl + StringDecoder.decode(""));

  public void sendUsageCounts(Map<UsageFeature, AtomicInteger> usageCounts) throws ServerException
  {
    String allUsageCounts = usageCounts.entrySet().stream()
        .map(entry -> String.valueOf(entry.getKey()) + ":" + entry.getValue().get()).collect(Collectors.joining("|"));

    sendRequest(usageCountUri, null, allUsageCounts);
  }

  public SessionResponse fetchSessionById(String sessionId, Credentials credentials) throws ServerException
  {
    return sendSessionRequest(sessionByIdUri, sessionId, credentials);
  }

  public SessionResponse createSession(String licenseHash, Credentials credentials) throws ServerException
  {
    return sendSessionRequest(sessionUri, licenseHash, credentials);
  }

  public UserResponse sendUserDetails(UserDetails userDetails, Credentials credentials) throws ServerException
  {
    return sendUserRequest(userUri, userDetails, credentials);
  }

  public UserResponse sendUserSessionDetails(UserDetails userDetails, Credentials credentials) throws ServerException
  {
    return sendUserRequest(userSessionUri, userDetails, credentials);
  }

  public ResetResponse bootstrap(String licenseHash, Credentials credentials) throws ServerException
  {
    return sendRequest(bootstrapUri, ResetResponse.class, credentials.getUsername(), credentials.getPassword(),
                       licenseHash, "4.1.1.1");
  }

  public ActivationResponse sendReport(String npesKey, String oldNpesKey, Credentials credentials)
      throws ServerException
  {
    return sendRequest(reportUri, ActivationResponse.class, credentials.getUsername(), credentials.getPassword(),
                       npesKey, oldNpesKey, "4.1.1.1");
  }

  private UserResponse sendUserRequest(URI uri, UserDetails userDetails, Credentials credentials)
      throws ServerException
  {
    return sendRequest(uri,
                       UserResponse.class, userDetails.getEmail(), StringUtils.trimToEmpty(userDetails.getFirstName()),
                       StringUtils.trimToEmpty(userDetails.getLastName()),
                       Boolean.toString(userDetails.isMarketingOptIn()), credentials.getUsername(),
                       credentials.getPassword(),
                       "4.1.1.1", Boolean.toString(true));
  }

  private SessionResponse sendSessionRequest(URI uri, String id, Credentials credentials) throws ServerException
  {
    return sendRequest(uri, SessionResponse.class, credentials.getUsername(), credentials.getPassword(),
                       id, "4.1.1.1");
  }

  public KeyCheckResult fetchServerResponse(String encryptedResponse) throws ServerException
  {
    return sendRequest(serverResponseUri, KeyCheckResult.class, encryptedResponse);
  }

  private static <E> E sendRequest(URI endpoint, Class<E> responseClass, String... args)
      throws ServerException
  {
    try
    {
      // Arguments are joined with ';' (a ';' inside an argument becomes ',') and sent encrypted
      final String concatenatedArgs = Arrays.stream(args)
          .map(arg -> arg.replace(";", ",")).collect(Collectors.joining(";"));

      final String encryptedArgs = AesCrypto.encrypt(concatenatedArgs);

      Form form = new Form(encryptedArgs);
      String entity = new Gson().toJson(form);

      HttpClient httpClient = HttpClient.newBuilder()
          .version(HttpClient.Version.HTTP_2)
          .followRedirects(HttpClient.Redirect.ALWAYS)
          .connectTimeout(Duration.ofSeconds(15L))
          .build();

      HttpRequest request = HttpRequest.newBuilder()
          .uri(endpoint)
          .timeout(Duration.ofSeconds(15L))
          .header(StringDecoder.decode(""), StringDecoder.decode(""))
          .header(StringDecoder.decode(""), StringDecoder.decode(""))
          .POST(HttpRequest.BodyPublishers.ofString(entity)).build();

      HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

      if(response.statusCode() != 200) throw new ServerException("" + response.statusCode());

      return responseClass == null ? null : new Gson().fromJson(response.body(), responseClass);
    }
    catch(Exception e)
    {
      throw new ServerException(e.getClass().getSimpleName());
    }
  }
}
