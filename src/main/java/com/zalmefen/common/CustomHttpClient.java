package com.zalmefen.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public class CustomHttpClient {

	/**
	 * The same 30 s applies to connecting and to each socket read, so a slow but steady answer can
	 * last longer than 30 s overall.
	 */
	private static final int HTTP_TIMEOUT = 30 * 1000;
	private static final String UTF_8 = "UTF-8";
	private static final String HEX = "0123456789ABCDEF";

	/** POST of the pairs as a UTF-8 form, asking for a gzip answer. */
	public static String executePostWithGzipResponce(String url, ArrayList<NameValuePair> postParameters) throws IOException {
		HttpPost request = new HttpPost(toUri(url));
		request.setEntity(new UrlEncodedFormEntity(postParameters, UTF_8));
		return execute(request, true);
	}

	/** GET asking for a gzip answer. */
	public static String executeGetGzipResponce(String url) throws IOException {
		return execute(new HttpGet(toUri(url)), true);
	}

	/** PUT of the pairs as a UTF-8 form, asking for a gzip answer. */
	public static String executePutGzip(String url, ArrayList<NameValuePair> putParameters) throws IOException {
		HttpPut request = new HttpPut(toUri(url));
		request.setEntity(new UrlEncodedFormEntity(putParameters, UTF_8));
		return execute(request, true);
	}

	/** Plain GET. */
	public static String executeGet(String url) throws IOException {
		return execute(new HttpGet(toUri(url)), false);
	}

	/**
	 * Each call builds its own client and closes it in the finally block, so nothing is pooled
	 * between calls. The response is closed before the client.
	 */
	private static String execute(HttpRequestBase request, boolean askGzip) throws IOException {
		// This only asks for gzip. Whether the body is unzipped depends on the answer's
		// Content-Encoding, which is checked in readBody.
		if (askGzip)
			request.setHeader("Accept-Encoding", "gzip");
		request.setConfig(RequestConfig.custom().setConnectTimeout(HTTP_TIMEOUT)
				.setSocketTimeout(HTTP_TIMEOUT).build());
		CloseableHttpClient client = newClient();
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				return readBody(response.getEntity());
			} finally {
				response.close();
			}
		} catch (LinkageError e) {
			// an android-all copy of an org.apache.http class was hit (see newClient),
			// e.g. ConnectTimeoutException on a connect timeout
			throw new IOException(e.toString());
		} finally {
			client.close();
		}
	}

	// The connection manager is given by hand (the app's API is plain http) so that HttpClientBuilder never
	// touches SSLConnectionSocketFactory: android-all carries older copies of org.apache.http.conn.ssl.*
	// (no AllowAllHostnameVerifier.INSTANCE) that shadow httpclient's and break its static init.
	private static CloseableHttpClient newClient() {
		BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// compression is handled in readBody
		return HttpClients.custom().setConnectionManager(connectionManager).disableContentCompression().build();
	}

	/**
	 * Returns null when the answer has no entity or no content stream, so callers must handle a
	 * null body.
	 */
	private static String readBody(HttpEntity entity) throws IOException {
		if (entity == null)
			return null;
		InputStream in = entity.getContent();
		if (in == null)
			return null;
		try {
			Header encoding = entity.getContentEncoding();
			// Locale.US keeps the lowercasing independent of the device locale. The contains check
			// also matches "x-gzip".
			if (encoding != null && encoding.getValue() != null && encoding.getValue().toLowerCase(Locale.US).contains("gzip"))
				in = new GZIPInputStream(in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			// The charset comes from Content-Type. When it is absent, or ContentType.get throws on
			// a value it cannot parse, UTF-8 is used.
			Charset charset = null;
			try {
				ContentType contentType = ContentType.get(entity);
				if (contentType != null)
					charset = contentType.getCharset();
			} catch (Exception e) {
			}
			return new String(out.toByteArray(), charset != null ? charset : Charset.forName(UTF_8));
		} finally {
			in.close();
		}
	}

	// The callers build URLs by hand: raw spaces, brackets, # and such are escaped here,
	// escapes already present (%20) are kept.
	static URI toUri(String url) {
		url = url.trim();
		int schemeEnd = url.indexOf("://");
		int pathStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
		while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0)
			pathStart++;
		// brackets may stay only in the host part (IPv6)
		return URI.create(escape(url.substring(0, pathStart), "[]") + escape(url.substring(pathStart), ""));
	}

	private static String escape(String part, String alsoAllowed) {
		StringBuilder fixed = new StringBuilder();
		byte[] bytes = part.getBytes(Charset.forName(UTF_8));
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			boolean keep;
			// A '%' is kept only when two hex digits follow it, so "%20" stays as it is while
			// "50%" becomes "50%25".
			if (b == '%')
				keep = i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
			else
				keep = b < 0x80 && (isUriChar((char) b) || alsoAllowed.indexOf(b) >= 0);
			if (keep)
				fixed.append((char) b);
			else
				fixed.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
		}
		return fixed.toString();
	}

	private static boolean isHex(byte b) {
		// Lowercase digits count as hex too, so "%2f" is kept.
		return HEX.indexOf(Character.toUpperCase((char) b)) >= 0;
	}

	/**
	 * These are the RFC 3986 unreserved and reserved characters except '#', '[' and ']'. A '#' is
	 * therefore always escaped, and brackets are escaped outside the host.
	 */
	private static boolean isUriChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| "-._~:/?@!$&'()*+,;=".indexOf(c) >= 0;
	}
}
