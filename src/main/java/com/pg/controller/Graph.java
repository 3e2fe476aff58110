package com.pg.controller;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;

/**
 * Authenticates Graph client requests with the caller's bearer access token.
 */
public class Graph implements IAuthenticationProvider {

	/** The access token. */
	private final String accessToken;

	private Graph(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Gets a Graph that authenticates with the given access token.
	 *
	 * @param accessToken the access token
	 * @return the graph
	 */
	public static Graph getInstance(String accessToken) {
		return new Graph(accessToken);
	}

	@Override
	public void authenticateRequest(IHttpRequest request) {
		request.addHeader("Authorization", "Bearer " + accessToken);
	}

}
