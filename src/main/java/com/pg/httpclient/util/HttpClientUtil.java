package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds the HTTP clients used for direct downloads.
 */
public class HttpClientUtil {

	private HttpClientUtil() {
	}

	/**
	 * Gets a new client for http and https with the JVM's default SSL settings. Callers never close
	 * it, so it keeps no connection once a response's body is read.
	 *
	 * @return the http client
	 */
	public static HttpClient getSSlConnection() {
		return HttpClients.custom().useSystemProperties().setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();
	}

}
