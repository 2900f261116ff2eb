package com.solrirel.licensing;

import com.google.gson.Gson;
import com.solrirel.api.server.ActivationResponse;
import com.solrirel.api.server.Credentials;
import com.solrirel.api.server.Form;
import com.solrirel.api.server.KeyCheckResult;
import com.solrirel.api.server.ResetResponse;
import com.solrirel.api.server.TextResponse;
import com.solrirel.api.server.UserInfo;
import com.solrirel.api.server.UserResponse;
import com.solrirel.crypto.AesCrypto;
import com.solrirel.common.codec.StringDecoder;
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

// Client for the remote server API.
public final class ApplicationMain3
{
	/** Root URL of the server. Each operation is a path appended to it. */
	public static final String baseUrl = StringDecoder.decode( "" );

	public static final URI createUserUri = URI.create( baseUrl + StringDecoder.decode( "" ) );

	public static final URI postMessageUri = URI.create( baseUrl + StringDecoder.decode( "" ) );

	public static final URI submitUserUri = URI.create( baseUrl + StringDecoder.decode( "" ) );

	public static final URI textUri = URI.create( baseUrl + StringDecoder.decode( "" ) );

	public static final URI tokenUri = URI.create( baseUrl + StringDecoder.decode( "" ) );

	public static final URI recordUri = URI.create( baseUrl + StringDecoder.decode( "" ) );

	public static final URI recordByKeyUri = URI.create( baseUrl + StringDecoder.decode( "" ) );

	public static final URI reportUri = URI.create( baseUrl + StringDecoder.decode( "" ) );

	/**
	 * Send the usage report for the current machine. The report is a list of feature names with their usage counter.
	 * The report is sent without credentials.
	 * @throws LicenseException if the request fails
	 */
	public void sendUsageReport( Map<LicenseFeature, AtomicInteger> usage ) throws LicenseException
	{
		String list = usage.entrySet().stream().map( pair -> pair.getKey() + ":" + pair.getValue().get() ).collect( Collectors.joining( "|" ) );

		execute( reportUri, null, list );
	}

	// Request API

	public TextResponse sendText( String text, Credentials credentials ) throws LicenseException
	{
		return requestText( textUri, text, credentials );
	}

	public TextResponse postMessage( String text, Credentials credentials ) throws LicenseException
	{
		return requestText( postMessageUri, text, credentials );
	}

	public UserResponse submitUser( UserInfo userInfo, Credentials credentials ) throws LicenseException
	{
		return requestUserDetails( submitUserUri, userInfo, credentials );
	}

	public UserResponse createUser( UserInfo userInfo, Credentials credentials ) throws LicenseException
	{
		return requestUserDetails( createUserUri, userInfo, credentials );
	}

	// Record requests

	public ResetResponse fetchRecord( String key, Credentials credentials ) throws LicenseException
	{
		return execute( recordUri, ResetResponse.class, credentials.getLogin(), credentials.getPassword(), key, "4.1.1.1" );
	}

	public ActivationResponse fetchRecordByKey( String key, String pass, Credentials credentials ) throws LicenseException
	{
		return execute( recordByKeyUri, ActivationResponse.class, credentials.getLogin(), credentials.getPassword(), key, pass, "4.1.1.1" );
	}

	// Execute any post-request

	private UserResponse requestUserDetails( URI uri, UserInfo userInfo, Credentials credentials ) throws LicenseException
	{
		return execute( uri, UserResponse.class, userInfo.getEmail(), StringUtils.trimToEmpty( userInfo.getFirstName() ), StringUtils.trimToEmpty( userInfo.getLastName() ), Boolean.toString( userInfo.isSubscribed() ), credentials.getLogin(), credentials.getPassword(), "4.1.1.1", Boolean.toString( true ) );
	}

	private TextResponse requestText( URI uri, String text, Credentials credentials ) throws LicenseException
	{
		return execute( uri, TextResponse.class, credentials.getLogin(), credentials.getPassword(), text, "4.1.1.1" );
	}

	public KeyCheckResult lookupToken( String token ) throws LicenseException
	{
		return execute( tokenUri, KeyCheckResult.class, token );
	}

	private static <E> E execute( URI address, Class<E> clazz, String... values ) throws LicenseException
	{
		try
		{
			// Build the request payload from the received values; semicolons inside values are replaced by commas
			String payload = Arrays.stream( values ).map( value -> value.replace( ";", "," ) ).collect( Collectors.joining( ";" ) );
			payload = AesCrypto.encrypt( payload );
			payload = new Gson().toJson( new Form( payload ) );

			HttpClient client = HttpClient.newBuilder().version( HttpClient.Version.HTTP_2 ).followRedirects( HttpClient.Redirect.ALWAYS ).connectTimeout( Duration.ofSeconds( 15 ) ).build();

			HttpRequest request = HttpRequest.newBuilder( ).uri( address ).timeout( Duration.ofSeconds( 15 ) ).header( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ).header( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ).POST( HttpRequest.BodyPublishers.ofString( payload ) ).build();

			HttpResponse<String> response = client.send( request, HttpResponse.BodyHandlers.ofString() );
			if( response.statusCode() == 200 )
			{
				return clazz != null ? new Gson().fromJson( response.body(), clazz ) : null;
			}

			throw new LicenseException( "" + response.statusCode() );
		}
		catch( LicenseException cause )
		{
			throw cause;
		}
		catch( Exception cause )
		{
			throw new LicenseException( cause.getClass().getSimpleName() );
		}
	}
}
