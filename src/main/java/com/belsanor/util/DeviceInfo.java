/*
 * Reads every static field declared on TelephonyManager and Build by reflection once, when the
 * singleton is created, and keeps each non-null value as its toString text keyed by field name.
 * Lookups return that text or parse it as an integer, with null for a missing or non-numeric
 * value.
 */
package com.belsanor.util;

import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * retrieves Device Info
 * 
 */
public final class DeviceInfo {

	private final HashMap<String,String> stringHash = new HashMap<String,String>();
	
	private DeviceInfo() {
		loadFields( TelephonyManager.class );
		loadFields( Build.class );
		
		// add further sources if needed
	}
	
	private final void loadFields(Class<? extends Object> c) {
		try {
			Field[] fields = c.getDeclaredFields();
			for ( Field f : fields ) {
				if (f!=null) {
					// Lets private fields be read; f.get(null) reads static values, and an
					// instance field throws NullPointerException, which is skipped.
					f.setAccessible(true);
					
					try {
						String name = new String(f.getName().trim());
						Object o;
						
						try {
							o = f.get(null);
							
							if (o == null) {
								continue;
							}
						}catch(java.lang.NullPointerException e) {
							continue;
						}
						
						stringHash.put(new String(name.trim()), o.toString());
					} catch (Exception e) {
						LogUtil.error(DeviceInfo.class, "loadFields", "Error", e);
					}
				}
			}
		} catch(Exception ee) {
			LogUtil.error(DeviceInfo.class, "loadFields", ee.toString());
		}
	}
	
	public final Integer getInt(String name) {
		Integer ret = null;
		
		final String value = this.stringHash.get(name);
		if (value != null) {
			try {
				ret = Integer.parseInt(value);
			} catch(NumberFormatException e) {
				// ignore silently
			}
		}
		
		return ret;
	}
	
	public final String getString(String name) {
		return stringHash.get(name);
	}
	
	/**
	 * Built eagerly at class load, so the reflection scan runs once.
	 */
	private static final DeviceInfo instance = new DeviceInfo();
	public static final DeviceInfo getInstance() {
		return instance;
	}
}
