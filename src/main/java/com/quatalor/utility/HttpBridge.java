package com.quatalor.utility;

import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small HTTP client bound to one base address: sendGet and sendPost take a path relative to
 * that address and return the status and body. The three time limits are milliseconds as
 * httpclient's RequestConfig reads them (connect, socket read, wait for a pooled connection):
 * -1 keeps the system default, 0 waits without limit. credentials may be null.
 */
public class HttpBridge {

	private static final Logger LOG = LoggerFactory.getLogger(HttpBridge.class);

	private final String baseUrl;
	private final CloseableHttpClient client;

	/**
	 * server is the caller's igcServer where it has one; the bridge needs nothing from it.
	 */
	public HttpBridge(igcServer server, String baseUrl, CredentialsProvider credentials, int connectTimeout,
			int socketTimeout, int connectionRequestTimeout) {
		this.baseUrl = baseUrl == null ? "" : baseUrl;
		RequestConfig config = RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout).setConnectionRequestTimeout(connectionRequestTimeout).build();
		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(config);
		if (credentials != null)
			builder.setDefaultCredentialsProvider(credentials);
		this.client = builder.build();
	}

	/** "http://h/" + "/a" and "http://h" + "a" both give "http://h/a"; an empty path gives the base. */
	public String resolve(String path) {
		if (path == null || path.isEmpty())
			return baseUrl;
		boolean baseSlash = baseUrl.endsWith("/");
		boolean pathSlash = path.startsWith("/");
		if (baseSlash && pathSlash)
			return baseUrl + path.substring(1);
		if (!baseSlash && !pathSlash)
			return baseUrl + "/" + path;
		return baseUrl + path;
	}

	public HttpResponse sendGet(String path) throws GenericException {
		return sendGet(path, null);
	}

	public HttpResponse sendGet(String path, Map<String, String> headers) throws GenericException {
		HttpGet get = new HttpGet(resolve(path));
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet())
				get.setHeader(h.getKey(), h.getValue());
		}
		return execute(get);
	}

	/** Posts body as UTF-8 JSON. */
	public HttpResponse sendPost(String path, String body) throws GenericException {
		HttpPost post = new HttpPost(resolve(path));
		post.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
		return execute(post);
	}

	private HttpResponse execute(HttpRequestBase request) throws GenericException {
		LOG.debug("{} {}", request.getMethod(), request.getURI());
		try (CloseableHttpResponse response = client.execute(request)) {
			String body = response.getEntity() == null ? null
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			return new HttpResponse(response.getStatusLine().getStatusCode(), body);
		} catch (IOException | IllegalArgumentException e) {
			throw new GenericException(e);
		}
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			LOG.warn("error on closing http client", e);
		}
	}
}
