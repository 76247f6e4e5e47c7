package com.belsanor;

import com.belsanor.api.AdNetworkContext;
import com.belsanor.networks.NetworkAdapter;
import com.belsanor.networks.NetworkAdapterInitializationException;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Goes through the ad networks of a list, in order, creating the adapter of each.
 */
public final class NetworkAdapterIterator {

	private final List<AdNetworkContext> networks;
	private int current = -1;

	protected NetworkAdapterIterator(List<AdNetworkContext> networks) {
		this.networks = networks;
	}

	public final boolean hasNext() {
		return current + 1 < networks.size();
	}

	/**
	 * @return the adapter of the next network, null if it is not bundled
	 * @throws NoSuchElementException if there is no next network
	 */
	public final NetworkAdapter next() throws NetworkAdapterInitializationException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return NetworkAdapter.createNetworkAdapter(networks.get(++current));
	}

	/**
	 * @return the id of the network that next() returned last
	 */
	public final int currentNetworkId() {
		return networks.get(current).getNetworkId();
	}

	public final int size() {
		return networks.size();
	}
}
