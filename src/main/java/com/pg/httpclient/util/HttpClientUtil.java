package com.pg.httpclient.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds the HTTP clients used for direct downloads.
 */
public class HttpClientUtil {

	private HttpClientUtil() {
	}

	/**
	 * Gets a client for http and https with the JVM's default SSL settings.
	 *
	 * @return the http client
	 */
	public static HttpClient getSSlConnection() {
		return HttpClients.createSystem();
	}

}
