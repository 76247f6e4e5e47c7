package com.obderen.clientapi;

import java.io.IOException;

/**
 * Tells Obderen about installs that its ads brought.
 */
public interface InstallAdProvider {

	/**
	 * Sends an install to Obderen's tracking server.
	 */
	void sendObderenInstall(ObderenHttpApiParameters params) throws IOException;
}
