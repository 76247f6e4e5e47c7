/*
 * Holds the version that getAdapterVersion and getAdnetworkSDKVersionInfo report.
 */
package com.admarvel.android.admarvelgreystripeadapter;

class Version {
	static  String ADAPTER_VERSION = "2.1.1";
}
