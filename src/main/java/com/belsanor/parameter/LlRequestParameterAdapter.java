/*
 * Turns an Android Location into request parameters: latitude, longitude and accuracy,
 * comma-joined and encrypted, plus time, provider and any non-zero altitude, speed or bearing as
 * plain strings. A null location adds nothing.
 */
package com.belsanor.parameter;

import android.location.Location;

/**
 * Adapter which helps to create HttpRequestParameters from Location class
 * 
 */
public final class LlRequestParameterAdapter extends HttpRequestParameters {
	
	public static final String PARAM_LOCATION_LL = "ll";
	public static final String PARAM_LOCATION_TIME = "lut";
	public static final String PARAM_LOCATION_PROVIDER = "lpr";
	public static final String PARAM_LOCATION_ALT = "alt";
	public static final String PARAM_LOCATION_SPEED = "lsp";
	public static final String PARAM_LOCATION_BEARING = "lbe";
	

	public LlRequestParameterAdapter(Location ll) {
		super();
		
		if (ll!=null){
			StringBuilder llParam = new StringBuilder();
			
			llParam.append(String.valueOf(ll.getLatitude()));
			llParam.append(',').append(String.valueOf(ll.getLongitude()));
			llParam.append(',').append(String.valueOf(ll.getAccuracy()));
			
			// If encryption fails, encrypt returns null, which set stores as a null parameter that
			// appendRequestParameter leaves out.
			this.set(PARAM_LOCATION_LL, encrypt(llParam.toString()));
			// Location time is in milliseconds; dividing by 1000 sends whole seconds, e.g. 1500 ms
			// becomes 1.
			this.set(PARAM_LOCATION_TIME, String.valueOf( ll.getTime()/1000 ));
			this.set(PARAM_LOCATION_PROVIDER, ll.getProvider());
			
			if (ll.getAltitude()!=0) {
				this.set(PARAM_LOCATION_ALT, String.valueOf( ll.getAltitude()));
			}
			if (ll.getSpeed()!=0) {
				this.set(PARAM_LOCATION_SPEED, String.valueOf( ll.getSpeed()));
			}
			if (ll.getBearing()!=0) {
				this.set(PARAM_LOCATION_BEARING, String.valueOf( ll.getBearing()));
			}
		}
	}
	
}
