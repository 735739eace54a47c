/*
 * Turns an IRequest into a single HTTP POST and parses the reply body into a ResponseImpl. The URL
 * is looked up in Settings on every send, and the connection is released in a finally block
 * whatever happens.
 */
package sbgc.utils.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import sbgc.utils.Settings;

/**
 * Posts the request's parameters as a form to the URL in the setting server.url.
 */
public class HttpTransportImpl implements IHttpTransport {

	static final Logger logger = Logger.getLogger(HttpTransportImpl.class.getName());

	@Override
	public IResponse send(IRequest request) throws Exception {
		String url = Settings.get("server.url");
		if (url == null)
			throw new Exception("The setting server.url is missing!");
		StringBuilder form = new StringBuilder();
		// Parameters go out in the map's iteration order, UTF-8 encoded, with null values sent
		// empty: act="get list" and ver=null give act=get+list&ver=.
		for (Map.Entry<String, String> p : request.getParameters().entrySet()) {
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.getValue() != null ? p.getValue() : "", "UTF-8"));
		}
		logger.debug("Sending request to " + url + ": " + request.getParameters().get("act"));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			// Any status other than 200 throws with the code and message before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("Server answered " + connection.getResponseCode() + " " + connection.getResponseMessage());
			Properties values = new Properties();
			try (InputStream in = connection.getInputStream()) {
				// Properties.load on a stream reads the body as ISO 8859-1 key=value lines.
				values.load(in);
			}
			return new ResponseImpl(values);
		} finally {
			connection.disconnect();
		}
	}
}
