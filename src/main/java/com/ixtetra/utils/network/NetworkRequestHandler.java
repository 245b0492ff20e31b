/*
 * Both public paths go through execute, which sends the GET and returns the entity only on status
 * 200. For any other status, execute consumes the body first, which frees the connection, and then
 * throws. performRequest decodes the body as text, using UTF-8 when the response names no charset.
 * performRawRequest returns the raw bytes. The one-argument forms create a new DefaultHttpClient
 * on each call.
 */
package com.ixtetra.utils.network;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Performs HTTP GET requests. Any status but 200 throws an IOException.
 */
public class NetworkRequestHandler {
	
	public String performRequest(String url) throws IOException {
		return performRequest(new DefaultHttpClient(), url);
	}
	
	public String performRequest(HttpClient httpClient, String url) throws IOException {
		return EntityUtils.toString(execute(httpClient, url), "UTF-8");
	}
	
	public byte[] performRawRequest(String url) throws IOException {
		return EntityUtils.toByteArray(execute(new DefaultHttpClient(), url));
	}
	
	private HttpEntity execute(HttpClient httpClient, String url) throws IOException {
		HttpResponse response = httpClient.execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			EntityUtils.consume(response.getEntity());
			throw new IOException("HTTP status " + status + " for " + url);
		}
		return response.getEntity();
	}
}
