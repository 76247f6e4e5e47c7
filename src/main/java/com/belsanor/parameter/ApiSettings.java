package com.belsanor.parameter;

/**
 * Container which contains general application and publisher related information.
 * 
 */
public final class ApiSettings extends HttpRequestParameters {
	public static final String PARAM_API_KEY = "api";
	public static final String PARAM_API_SDKVERSION = "avs";
	
	public static final String sdkVersion = "0.1.3";
	
	/**
	 * Built once at class load; the constructor stores the SDK version under "avs" before any
	 * caller can reach the instance.
	 */
	private static ApiSettings instance = new ApiSettings();
	public static final ApiSettings getInstance() {
		return instance;
	}
	
	/**
	 * Don't allow Object instantiation
	 */
	private ApiSettings() {
		this.set(PARAM_API_SDKVERSION, ApiSettings.sdkVersion);
	}
	
	/**
	 * required for every API request
	 * 
	 * @param apikey
	 */
	public static final void setApiKey(String apikey) {
		// A null key marks "api" as unset instead of storing a value.
		getInstance().set(PARAM_API_KEY, apikey);
	}
	public static final String getApiKey() {
		return getInstance().get(PARAM_API_KEY);
	}
}
