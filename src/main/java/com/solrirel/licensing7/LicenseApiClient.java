package com.solrirel.licensing7;

import com.google.gson.Gson;

import com.solrirel.api.server.AccountRequest;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.LookupResponse;
import com.solrirel.api.server.ResetResponse;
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

public final class LicenseApiClient {

  public static final String baseUrl =
    StringDecoder.decode("");

  public static final URI cbsemProjectUrl = URI.create(
    baseUrl + StringDecoder.decode(""));

  public static final URI cbsemLookupUrl = URI.create(
    baseUrl + StringDecoder.decode(""));

  public static final URI plsProjectUrl = URI.create(
    baseUrl + StringDecoder.decode(""));

  public static final URI plsLookupUrl = URI.create(
    baseUrl + StringDecoder.decode(""));

  public static final URI licenseUrl = URI.create(
    baseUrl + StringDecoder.decode(""));

  public static final URI indicatorsUrl = URI.create(
    baseUrl + StringDecoder.decode(""));

  public static final URI modelParamsUrl = URI.create(
    baseUrl + StringDecoder.decode(""));

  public static final URI usageStatsUrl = URI.create(
      baseUrl + StringDecoder.decode(""));


  public void reportUsage(Map<LicenseFeature, AtomicInteger> usage) throws ValidationException {

    String usageString = usage.entrySet().stream()
        .map(entry -> entry.getKey() + ":" + entry.getValue().get())
        .collect(Collectors.joining("|"));

    executeRequest(usageStatsUrl, null, usageString);
  }


  public LookupResponse fetchLookup(String ipAddress, Credentials credentials) throws ValidationException {
    return postLookupRequest(plsLookupUrl, ipAddress, credentials);
  }


  public LookupResponse fetchCbsemLookup(String ipAddress, Credentials credentials) throws ValidationException {
    return postLookupRequest(cbsemLookupUrl, ipAddress, credentials);
  }


  public LookupResponse fetchAccount(AccountRequest accountData, Credentials credentials) throws ValidationException {
    return postAccountRequest(plsProjectUrl, accountData, credentials);
  }


  public LookupResponse fetchCbsemAccount(AccountRequest accountData, Credentials credentials) throws ValidationException {
    return postAccountRequest(cbsemProjectUrl, accountData, credentials);
  }


  public ResetResponse fetchSemModel(String licenceKey, Credentials credentials) throws ValidationException {
    return executeRequest(indicatorsUrl, ResetResponse.class, credentials.getUserId(), credentials.getSecret(),
                          licenceKey, "4.1.1.1");
  }


  public ActivationResponse fetchModelParams(String seed, String oem, Credentials credentials) throws ValidationException {
    return executeRequest(modelParamsUrl, ActivationResponse.class, credentials.getUserId(), credentials.getSecret(),
                          seed, oem, "4.1.1.1");
  }


  private LookupResponse postAccountRequest(URI uri, AccountRequest accountData, Credentials credentials) throws ValidationException {
    return executeRequest(uri, LookupResponse.class, accountData.getEmail(), StringUtils.trimToEmpty(accountData.getFirstName()),
                          StringUtils.trimToEmpty(accountData.getLastName()),
                          Boolean.toString(accountData.isSubscribed()), credentials.getUserId(), credentials.getSecret(),
                          "4.1.1.1", Boolean.toString(true));
  }


  private LookupResponse postLookupRequest(URI uri, String oldInstallationId, Credentials credentials) throws ValidationException {
    return executeRequest(uri, LookupResponse.class, credentials.getUserId(), credentials.getSecret(),
                          oldInstallationId, "4.1.1.1");
  }


  public KeyCheckResult fetchLicense(String givenKey) throws ValidationException {
    return executeRequest(licenseUrl, KeyCheckResult.class, givenKey);
  }


  /**
   * Joins the values with ';', encrypts them and posts them as a JSON form.
   * Returns the parsed response, or null when no response type is given.
   */
  private static <E> E executeRequest(URI uri, Class<E> obj, String... strings) throws ValidationException {
    try {
      String withoutSemicolon = Arrays.stream(strings).map(n -> n.replace(";", ",")).collect(Collectors.joining(";"));
      String encrypted = AesCrypto.encrypt(withoutSemicolon);

      HttpClient httpClient = HttpClient.newBuilder()
                                        .version(HttpClient.Version.HTTP_2)
                                        .followRedirects(HttpClient.Redirect.ALWAYS)
                                        .connectTimeout(Duration.ofSeconds(15))
                                        .build();
      String firstHeaderName = StringDecoder.decode("");
      String firstHeaderValue = StringDecoder.decode("");
      String secondHeaderName = StringDecoder.decode("");
      String secondHeaderValue = StringDecoder.decode("");
      HttpRequest request = HttpRequest
        .newBuilder()
        .uri(uri)
        .timeout(Duration.ofSeconds(15))
        .header(firstHeaderName, firstHeaderValue)
        .header(secondHeaderName, secondHeaderValue)
        .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(new Form(encrypted))))
        .build();
      HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

      if (response.statusCode() != 200) {
        throw new ValidationException(response.statusCode()+"");
      }
      if (obj != null)
        return new Gson().fromJson(response.body(), obj);
      else return null;

    } catch (Exception e) {
      throw new ValidationException(e.getClass().getSimpleName());
    }
  }


}
