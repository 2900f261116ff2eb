package com.solrirel.client;

import static com.solrirel.base.common.StringDecoder.decode;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.RangeResponse;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.UserRequest;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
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

public final class LicenseStatusInfo {

	public static final String BASE_URL = decode("");
	public static final URI USER_REFRESH_URI = URI.create(BASE_URL + decode(""));
	public static final URI KEY_URI = URI.create(BASE_URL + decode(""));
	public static final URI USER_URI = URI.create(BASE_URL + decode(""));
	public static final URI LOOKUP_URI = URI.create(BASE_URL + decode(""));
	public static final URI VERSION_URI = URI.create(BASE_URL + decode(""));
	public static final URI LICENSE_URI= URI.create(BASE_URL + decode(""));
	public static final URI LINKED_ITEM_URI= URI.create(BASE_URL + decode(""));
	public static final URI COUNTS_URI = URI.create(BASE_URL + decode(""));

	public void sendCounts(Map<LicenseFeature, AtomicInteger> counts) throws ApiException 
	{
		String data = counts.entrySet().stream()
								.map(e -> e.getKey() + ":" + e.getValue().get())
								.collect(Collectors.joining("|"));
		sendRequest(COUNTS_URI, null, data);
	}

	public RangeResponse fetchFieldRange(String value, Credentials credentials) throws ApiException 
	{
    	return postQuery(LOOKUP_URI, value, credentials);
    }

	public RangeResponse fetchRangeByKey(String value, Credentials credentials) throws ApiException 
	{
    	return postQuery(KEY_URI, value, credentials);
    }

    public UserResponse fetchUser(UserRequest payload, Credentials credentials) throws ApiException 
    {
    	return postUser(USER_URI, payload, credentials);
    }

    public UserResponse refreshUser(UserRequest payload, Credentials credentials) throws ApiException 
    {
    	return postUser(USER_REFRESH_URI, payload, credentials);
    }

	public ResetResponse fetchLicense(String key, Credentials credentials) throws ApiException 
	{
		return sendRequest(LICENSE_URI, ResetResponse.class, credentials.getId(), credentials.getSecret(), key, "4.1.1.1");
	}

	public ActivationResponse fetchLinkedItem(String key, String sender, Credentials credentials) throws ApiException 
	{
		return sendRequest(LINKED_ITEM_URI, ActivationResponse.class, credentials.getId(), credentials.getSecret(), key, sender, "4.1.1.1");
	}

	private UserResponse postUser(URI uri, UserRequest payload, Credentials credentials) throws ApiException 
	{
		return sendRequest(uri, UserResponse.class, 
						payload.getEmail(), 
						StringUtils.trimToEmpty(payload.getFirstName()), 
						StringUtils.trimToEmpty(payload.getLastName()), 
						Boolean.toString(payload.isAdmin()), 
						credentials.getId(), 
						credentials.getSecret(),
						"4.1.1.1", 
						Boolean.toString(true));
	}
    
	private RangeResponse postQuery(URI uri, String key, Credentials credentials) throws ApiException
	{
    	return sendRequest(uri, RangeResponse.class, credentials.getId(), credentials.getSecret(), key, "4.1.1.1");
    }

    public KeyCheckResult fetchVersion(String version) throws ApiException 
    {
    	return sendRequest(VERSION_URI, KeyCheckResult.class, version);
    }
    
    
    private static <E> E sendRequest(URI uri, Class<E> klass, String...messages) throws ApiException 
    {
    	try
    	{
	    	String data = Arrays.stream(messages)
	    									.map(s -> s.replace(";", ","))
	    									.collect(Collectors.joining(";"));
	    	//encrypt message
	    	String encrypted = AesCrypto.encrypt(data);
	    	//wrap it into json
	    	String payload = new Gson().toJson(new Form(encrypted));
	    	
	    	//build a client
	        HttpClient client = HttpClient.newBuilder()
	                                      .version(HttpClient.Version.HTTP_2)
	                                      .followRedirects(HttpClient.Redirect.ALWAYS)
	                                      .connectTimeout(Duration.ofSeconds(15))
	                                      .build();
	        //build a post request
	        HttpRequest request = HttpRequest.newBuilder()
	                                         .uri(uri)
	                                         .timeout(Duration.ofSeconds(15))
	                                         .header(decode(""), decode(""))
	                                         .header(decode(""), decode(""))
	                                         .POST(HttpRequest.BodyPublishers.ofString(payload))
	                                         .build();
	        //handle as string
	        HttpResponse.BodyHandler<String> bodyHandler = HttpResponse.BodyHandlers.ofString();
	        //send and wait for response
	        HttpResponse<String> response = client.send(request, bodyHandler);
			
	        //it is an error when status code is not 200
	        if(response.statusCode() != 200 )
	        	throw new ApiException(response.statusCode() + "");
	        
	        return klass != null
	        						? new Gson().fromJson(response.body(), klass)
	        						: null;
    	}
    	catch(Exception e)
    	{
    		throw new ApiException(e.getClass().getSimpleName());
    	}
    }
}
