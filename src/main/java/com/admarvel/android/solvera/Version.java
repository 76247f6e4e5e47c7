/*
 * Package-level holder of an adapter version string for this package.
 */
package com.admarvel.android.solvera;

class Version {
	static  String ADAPTER_VERSION = "2.1.1";
}
