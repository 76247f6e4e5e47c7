/*
 * Holds the adapter version string as a package-visible static field.
 */
package com.admarvel.android.admarvelamazonadapter;

class Version {
	static String ADAPTER_VERSION = "2.3.7.11";
}
