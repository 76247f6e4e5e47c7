package com.obderen.clientapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a request to Obderen's HTTP API.
 */
public class ObderenHttpApiParameters {

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	/**
	 * Sets a parameter; a null value is left out.
	 */
	public void put(String name, String value) {
		if (value != null) {
			parameters.put(name, value);
		}
	}

	/**
	 * @return the parameters, URL-encoded as name=value pairs joined by &amp;
	 */
	public String toQueryString() throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
		}
		return query.toString();
	}
}
