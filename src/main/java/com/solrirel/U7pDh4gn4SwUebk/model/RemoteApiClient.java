package com.solrirel.U7pDh4gn4SwUebk.model;

import com.google.gson.Gson;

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

import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ModelConfigResponse;
import com.solrirel.api.server.SessionResponse;
import com.solrirel.api.server.User;
import com.solrirel.api.server.UserResponse;
import com.solrirel.license.LicenseFeature;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.util.crypto.StringDecoder;

public final class RemoteApiClient
{
   public static final String baseUrl = StringDecoder .decode("");
   public static final URI userUpdateUri = URI.create( baseUrl + StringDecoder .decode("") );
   public static final URI statusUri = URI.create( baseUrl + StringDecoder .decode("") );
   public static final URI userRegisterUri = URI.create( baseUrl + StringDecoder .decode( "") );
   public static final URI sessionInfoUri = URI.create( baseUrl + StringDecoder .decode( "") );
   public static final URI modelTypeUri = URI.create( baseUrl + StringDecoder .decode( "") );

   public static final URI licenseUri = URI.create( baseUrl + StringDecoder .decode("") );

   public static final URI modelConfigUri = URI.create( baseUrl + StringDecoder .decode("") );
   public static final URI usageStatsUri = URI.create( baseUrl + StringDecoder .decode("") );

   public void reportUsage(Map<LicenseFeature, AtomicInteger> licenseFeatureIntegerMap) throws LicenseException {
      var statistics = licenseFeatureIntegerMap.entrySet()
              .stream()
              .map(feature -> feature.getKey() + ":" + feature.getValue().get())
              .collect(Collectors.joining("|"));
      postAndParse(usageStatsUri, null, statistics );
   }

   public SessionResponse requestSession(String licenseKey, Credentials credentialsConfig) throws LicenseException {
      return sendSessionRequest(sessionInfoUri, licenseKey, credentialsConfig);
   }
   public SessionResponse requestStatus(String key, Credentials credentialsConfig) throws LicenseException {
      return sendSessionRequest(statusUri, key, credentialsConfig);
   }
   public UserResponse registerUser(User user, Credentials credentials) throws LicenseException {
      return sendUserRequest(userRegisterUri, user, credentials);
   }
   public UserResponse updateUser(User user, Credentials credentials) throws LicenseException {
      return sendUserRequest(userUpdateUri, user, credentials);
   }
   public ActivationResponse fetchLicense(String licenseKey, Credentials credentials) throws LicenseException {
      return postAndParse(licenseUri, ActivationResponse.class,
              credentials.getPrimaryId(),
              credentials.getSecondaryId(),
              licenseKey,
              "4.1.1.1"
      );
   }
   public ModelConfigResponse fetchModelConfig(String licenseKey, String modelType, Credentials credentials) throws LicenseException {
      return postAndParse(modelConfigUri, ModelConfigResponse.class,
              credentials.getPrimaryId(),
              credentials.getSecondaryId(),
              licenseKey,
              modelType,
              "4.1.1.1"
      );
   }

   private UserResponse sendUserRequest(URI api, User user, Credentials credentials) throws LicenseException
   {
      return postAndParse(api, UserResponse.class,
               user.getEmail(),
               StringUtils.trimToEmpty(user.getFirstName()),
               StringUtils.trimToEmpty(user.getLastName()),
               Boolean.toString(user.isOptedIn()),
               credentials.getPrimaryId(),
               credentials.getSecondaryId(),
               "4.1.1.1",
               Boolean.toString(true)
      );
   }

   private SessionResponse sendSessionRequest(URI api, String licenseKey, Credentials credentials) throws LicenseException
   {
      return postAndParse(api, SessionResponse.class,
               credentials.getPrimaryId(),
               credentials.getSecondaryId(),
               licenseKey,
               "4.1.1.1"
         );
   }

   public KeyCheckResult fetchModelType(String licenseKey) throws LicenseException {
      return postAndParse(modelTypeUri, KeyCheckResult.class, licenseKey);
   }
   // Joins the parameters with ';', encrypts them and posts them as a JSON form; a null class skips parsing the reply.
   private static <E> E postAndParse( URI api, Class<E> clazz, String... jsonParams) throws LicenseException
   {
      try
      {
         var params = Arrays.stream(jsonParams)
               .map( parameter -> parameter.replace(";", ","))
               .collect(Collectors.joining(";"));
         params = AesCrypto.encrypt(params);
         var json = new Gson().toJson( new Form(params));

         var httpClient = HttpClient.newBuilder()
               .version(HttpClient.Version.HTTP_2)
               .followRedirects(HttpClient.Redirect.ALWAYS)
               .connectTimeout(Duration.ofSeconds( 15 ))
               .build();

         var httpRequest = HttpRequest.newBuilder()
               .uri(api)
               .timeout(Duration.ofSeconds( 15 ))
               .header( StringDecoder .decode("") , StringDecoder .decode("") )
               .header( StringDecoder .decode("") , StringDecoder .decode("") )
               .POST(HttpRequest.BodyPublishers.ofString( json ))
               .build();

         var httpResponse = httpClient.send( httpRequest, HttpResponse.BodyHandlers.ofString() );
         if( httpResponse.statusCode() != 200)
         {
            throw new LicenseException( httpResponse.statusCode() + "");
         }
         if( clazz != null)
         {
            return new Gson().fromJson( httpResponse.body(), clazz );
         }
         return null;
      }
      catch( Exception ex)
      {
         throw new LicenseException( ex.getClass().getSimpleName() );
      }

   }


}
