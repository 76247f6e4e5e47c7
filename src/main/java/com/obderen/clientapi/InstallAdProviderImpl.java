/*
 * Posts an install to a tracking server. On each send the base address is read from a classpath
 * properties resource, "install" is appended to it, and the parameters are written as a
 * form-encoded body. Any reply other than 200 is turned into an IOException.
 */
package com.obderen.clientapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Posts installs to Obderen's tracking server, whose address is loyal.user.url in the
 * SDK's configuration resource, or the production server without it.
 */
public class InstallAdProviderImpl implements InstallAdProvider {
	private static final String PROPERTY_FILE_RESOURCE = "/com/obderen/config/ObderenConfig.properties";
	private static final String PROPNAME_LOYAL_USER_URL = "loyal.user.url";
	private static final String DEFAULT_LOYAL_USER_URL = "http://sdkdata.adserver.example/";

	@Override
	public void sendObderenInstall(ObderenHttpApiParameters params) throws IOException {
		// The configured address is joined to the path as it is, so it needs its trailing '/'.
		HttpURLConnection connection = (HttpURLConnection) new URL(getLoyalUserUrl() + "install").openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(params.toQueryString().getBytes("UTF-8"));
			// The body is closed before getResponseCode, which sends the request and waits for the
			// reply.
			out.close();
			int status = connection.getResponseCode();
			// Only exactly 200 is accepted, so a 201 or a 204 also throws.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Obderen install not accepted: HTTP " + status);
			}
		} finally {
			// Runs on success and on failure, so the connection is released either way.
			connection.disconnect();
		}
	}

	private static String getLoyalUserUrl() {
		Properties props = new Properties();
		try (InputStream in = InstallAdProviderImpl.class.getResourceAsStream(PROPERTY_FILE_RESOURCE)) {
			// A missing resource makes getResourceAsStream return null and load throw, and the
			// catch then leaves props empty.
			props.load(in);
		} catch (Exception e) {
			// no configuration: the production server
		}
		String url = props.getProperty(PROPNAME_LOYAL_USER_URL);
		// A value that is blank or only whitespace also falls back to the default, and a set value
		// is trimmed.
		return url == null || url.trim().equals("") ? DEFAULT_LOYAL_USER_URL : url.trim();
	}
}
