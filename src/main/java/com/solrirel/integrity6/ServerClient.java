package com.solrirel.integrity6;

import static com.solrirel.common.crypto.StringDecoder.decode;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.ApiResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.User;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.license.LicenseFeature;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpClient.Redirect;
import java.net.http.HttpClient.Version;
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

public final class ServerClient {
  
  public static final String baseUrl = decode("");
  public static final URI userEndpoint = URI.create(baseUrl + decode("")); 
  public static final URI reportEndpoint = URI.create(baseUrl + decode(""));
  public static final URI registerEndpoint = URI.create(baseUrl + decode(""));
  public static final URI sessionEndpoint = URI.create(baseUrl + decode(""));

  public static final URI licenseEndpoint = URI.create(baseUrl + decode(""));
  public static final URI modelEndpoint = URI.create(baseUrl + decode(""));
  public static final URI reportModelEndpoint = URI.create(baseUrl + decode(""));
  public static final URI usageEndpoint = URI.create(baseUrl + decode(""));

  public void sendUsageStats(Map<LicenseFeature, AtomicInteger> map) throws ApiException {
    String usage = map.entrySet().stream()
        .map(entry -> entry.getKey() + ":" + entry.getValue().get())
        .collect(Collectors.joining("|"));
    
    postAndParse(usageEndpoint, null, usage);
  }

  public ApiResponse sendPayload(String payload, Credentials credentials) throws ApiException {
    return postRequest(sessionEndpoint, payload, credentials);
  }

  public ApiResponse sendReport(String payload, Credentials credentials) throws ApiException {
    return postRequest(reportEndpoint, payload, credentials);
  }

  public UserResponse registerUser(User user, Credentials credentials) throws ApiException {
    return postUser(registerEndpoint, user, credentials);
  }
  
  
  public UserResponse updateUser(User user, Credentials credentials) throws ApiException {
    return postUser(userEndpoint, user, credentials);
  }

  public ResetResponse fetchModel(String licenseKey, Credentials credentials) throws ApiException {
    return postAndParse(modelEndpoint, ResetResponse.class, credentials.getAccountId(), credentials.getAccessKey(), licenseKey, "4.1.1.1");
  }

  public ActivationResponse fetchReportModel(String licenseKey, String handle, Credentials credentials) throws ApiException {
    return postAndParse(reportModelEndpoint, ActivationResponse.class, credentials.getAccountId(), credentials.getAccessKey(), licenseKey, handle, "4.1.1.1");
  }

  private UserResponse postUser(URI endpoint, User user, Credentials credentials) throws ApiException {
    return postAndParse(endpoint, UserResponse.class,
        user.getEmail(),
        StringUtils.trimToEmpty(user.getFirstName()),
        StringUtils.trimToEmpty(user.getLastName()),
        Boolean.toString(user.isSubscribed()),
        credentials.getAccountId(), credentials.getAccessKey(), "4.1.1.1", Boolean.toString(true)
        );
  }

  private ApiResponse postRequest(URI endpoint, String payload, Credentials credentials) throws ApiException {
    return postAndParse(endpoint, ApiResponse.class,
        credentials.getAccountId(), credentials.getAccessKey(),
        payload, "4.1.1.1");
  }
  
  public KeyCheckResult fetchLicense(String licenseKey) throws ApiException {
    return postAndParse(licenseEndpoint, KeyCheckResult.class, licenseKey);
  }

  private static <E> E postAndParse(URI endpoint, Class<E> result, String... elements) throws ApiException {
    try {
      @SuppressWarnings("nls")
      String elementString = Arrays.stream(elements)
          .map(e -> e.replace(";", ","))
          .collect(Collectors.joining(";"));
      String dataJson = new Gson().toJson(new Form(AesCrypto.encrypt(elementString)));

      HttpClient client = HttpClient.newBuilder()
          .version(Version.HTTP_2)
          .followRedirects(Redirect.ALWAYS)
          .connectTimeout(Duration.ofSeconds(15))
          .build();

      HttpRequest request = HttpRequest.newBuilder()
          .uri(endpoint)
          .timeout(Duration.ofSeconds(15))
          .header(decode(""), decode(""))
          .header(decode(""), decode(""))
          .POST(BodyPublishers.ofString(dataJson))
          .build();

      HttpResponse<String> response = client.send(request, BodyHandlers.ofString());
      if(response.statusCode() != 200) {
        throw new ApiException(response.statusCode() + ""); //$NON-NLS-1$
      }
      
      return result != null ? new Gson().fromJson(response.body(), result) : null;
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      throw new ApiException(e.getClass().getSimpleName());
    }

  }
  


}
