package com.belsanor.parameter;

import com.belsanor.util.SimpleParameterContainer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Container for any HTTP request parameters which needs to be added to the API request.
 * 
 */
public class HttpRequestParameters extends SimpleParameterContainer {
	
	private static final String parameterDelimiter = "&";

	private static final String valueDelimiter = "=";

	/**
	 * 
	 * @return URL-encoded parameter Builder
	 */
	public final String getUrlRequestParameters() {
		// With an empty base no '?' is added, so the result is only the pairs, e.g.
		// "api=abc&avs=0.1.3"; pair order follows map iteration.
		return appendRequestParameter("");
	}

	/**
	 * Expands given Http request string with all name=value pairs from set parameters->
	 * e.g.: http://www.example.com/folder/index.html becomes http://www.example.com/folder/index.html?name1=value1
	 * e.g.: http://www.example.com/folder/index.html?name1=value1 becomes http://www.example.com/folder/index.html?name1=value1&name2=value2
	 * 
	 * @param urlString URL to add parameter to
	 * @return expanded URL
	 */
	public final String appendRequestParameter(String urlString) {
		// A null URL is returned as is, and a container with no names returns the URL unchanged.
		if (urlString == null || getAvailableParameterList().size()==0) {
			return urlString;
		}

		StringBuilder parameters = new StringBuilder();
		final Iterator<Map.Entry<String,String>> iter = this.iterator();

		while(iter.hasNext()) {
			Map.Entry<String,String> entry = iter.next();

			// Unset (null) entries are left out entirely, name included.
			if (entry.getValue()!=null) {
				if (parameters.length()>0) {
					// insert delimiter if we have to
					parameters.append(HttpRequestParameters.parameterDelimiter);
				}
				
				// Only the value is encoded; the name is written as is, so it must already be
				// URL-safe.
				parameters.append( entry.getKey() ).append(HttpRequestParameters.valueDelimiter);
				parameters.append( encode( entry.getValue() ) );
			}
		}
		
		StringBuilder extendedUrl = new StringBuilder(urlString);
		
		if (extendedUrl.length()>0) {
			// start appending parameters according to property composition
			if (!urlString.contains("?")) {
				// query not yet used
				extendedUrl.append('?');
			} else {
				// append query
				extendedUrl.append('&');
			}
		}
		
		extendedUrl.append(parameters);
		
		return extendedUrl.toString();
	}

	/**
	 * Transform given String into a URL encoded parameter value
	 * 
	 * @param paramValue
	 * @return Url parameter value
	 */
	private final String encode(String paramValue) {
		try {
			// UTF-8 is always supported, so the catch cannot run; "a b&c" becomes "a+b%26c".
			paramValue = URLEncoder.encode(paramValue, "UTF-8");
		}catch(UnsupportedEncodingException e) {
			// nothing to do here
			// could not happen
		}
		
		return paramValue;
	}
	
	/**
	 * encrypt string
	 * @param s clear text to encrypt
	 * @return encrypted
	 */
	protected final static String encrypt(String s) {
		return ParameterEncryptor.encrypt(s);
	}
	
}
