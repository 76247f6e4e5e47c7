/*
 * Base class and factory for ad network adapters. Static methods map network IDs to display names
 * and adapter class names, and create adapters by reflection, so a network whose adapter or SDK is
 * absent yields null instead of an error. They also list the network IDs usable on this device.
 * Each instance holds its AdNetworkContext, an optional NetworkAdapterListener and the
 * WrappedAdView that a subclass builds in start. Subclasses report SDK events through
 * onAdReceived, onAdFailedToLoad and onAdClicked, which post messages to a Handler so the listener
 * runs on that handler's thread. The expected order is createNetworkAdapter, setListener, start,
 * then getWrappedAdView.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.belsanor.AswAdListener;
import com.belsanor.UserDeviceContext;
import com.belsanor.api.AdNetworkContext;
import com.belsanor.util.LogUtil;

import java.util.HashSet;
import java.util.Set;

public abstract class NetworkAdapter {
	
	/**
	 * CLASS_ROOT removes the simple name from the qualified name, leaving
	 * "com.belsanor.networks.". Holding adapter names as strings means those classes are loaded
	 * only through Class.forName at run time.
	 */
	private static final String CLASS_ROOT = NetworkAdapter.class.getName().replace(NetworkAdapter.class.getSimpleName(), ""),
		CLASS_ADMOB = CLASS_ROOT + "AdMobAdapter",
		CLASS_MILLENNIAL = CLASS_ROOT + "MillennialAdapter",
		CLASS_JUMPTAP = CLASS_ROOT + "JumpTapAdapter",
		CLASS_GREYSTRIPE = CLASS_ROOT + "GreystripeAdapter",
		CLASS_MOJIVA = CLASS_ROOT + "MojivaAdapter",
		CLASS_MDOTM = CLASS_ROOT + "MdotMAdapter";
		
	
	private static HashSet<Integer> manuallyDisabledNetworks = null;
	
	/**
	 * Set by createNetworkAdapter; subclasses pass it back in their event callbacks.
	 */
	protected AdNetworkContext smartContext = null;
	
	/** The low-level ad network listener */
	protected NetworkAdapterListener listener = null;
	
	protected WrappedAdView adView = null;
	
	/** Posts the listener callbacks to the thread that created the adapter */
	private final Handler mainThreadHandler = new Handler() {
        @Override
		public final void handleMessage(Message msg) {
            // The listener is read when the message is handled, not when it is posted, so an event
            // posted before setListener reaches whichever listener is set by then; with none set,
            // the event is dropped.
            switch (msg.what) {
	            case MSGWHAT_ONADRECEIVED:
	            	if (listener != null) {
	        			try {
				        	final AdNetworkContext smartContext = (AdNetworkContext) msg.obj;
	        				// Only the received case skips a null context; the failed and clicked
	        				// cases pass a null context through to the listener.
	        				if(smartContext != null) listener.onAdReceived(smartContext);
	        			} catch (ClassCastException e) {
	        				LogUtil.warn("com.belsanor", getClass(), "handleMessage", "Error casting smart context [onAdReceived]", e);
	        			}
					}
	            	break;
	            case MSGWHAT_ONADFAILEDTOLOAD:
	            	if (listener != null) {
	        			try {
				        	final AdNetworkContext smartContext = (AdNetworkContext) msg.obj;
							listener.onAdFailedToLoad(smartContext);
			        	} catch (ClassCastException e) {
							LogUtil.warn("com.belsanor", getClass(), "handleMessage", "Error casting smart context [onAdFailedToLoad]", e);
			        	}
					}
	            	break;
	            case MSGWHAT_ONADCLICK:
	            	if (listener != null) {
	        			try {
				        	final AdNetworkContext smartContext = (AdNetworkContext) msg.obj;
				        	listener.onAdClicked(smartContext);
			        	} catch (ClassCastException e) {
			        		LogUtil.warn("com.belsanor", getClass(), "handleMessage", "Error casting smart context [onAdClicked]", e);
			        	}
					}
	            	break;
			}
        }
	};

	/**
	 * Unknown IDs throw the unchecked UnknownNetworkAdapterException instead of returning null.
	 */
	public static final String getNetworkName(int networkId) throws UnknownNetworkAdapterException {
		
		String adNetworkName = null;
		
		switch (networkId) {
		case AswAdListener.NETWORK_ADDIENCE: adNetworkName = "Addience"; break;
		case AswAdListener.NETWORK_ADMOB: adNetworkName = "Google AdMob"; break;
		case AswAdListener.NETWORK_MILLENNIAL: adNetworkName = "Millennial"; break;
		case AswAdListener.NETWORK_JUMPTAP: adNetworkName = "JumpTap"; break;
		case AswAdListener.NETWORK_GREYSTRIPE: adNetworkName = "Greystripe"; break;
		case AswAdListener.NETWORK_MOJIVA: adNetworkName = "Mojiva"; break;
		case AswAdListener.NETWORK_MDOTM: adNetworkName = "MdotM"; break;
		default:
			throw new UnknownNetworkAdapterException("Network ID '" + networkId + "'");
		}
		
		return adNetworkName;
	}
	
	/**
	 * Constructor
	 */
	protected NetworkAdapter() {/* Not instantiable */}
	
	/**
	 * Implement to check if ad network SDK is available (class name in classpath)
	 * @return true) SDK class found
	 */
	protected abstract boolean isSdkAvailable();
	
	/**
	 * Set the low-level listener for the ad network
	 * @param listener
	 */
	public final void setListener(NetworkAdapterListener listener) {
		this.listener = listener;
	}
	
	protected final void setSmartContext(AdNetworkContext smartContext) {
		this.smartContext = smartContext;
	}
	
	public final AdNetworkContext getSmartContext() {
		return smartContext;
	}
	
	protected final void setWrappedAdView(WrappedAdView wrappedAdView) {
		this.adView = wrappedAdView;
	}
	
	public final WrappedAdView getWrappedAdView() {
		return adView;
	}

	/**
	 * Check what ad network are available on this device
	 * @return A set of IDs of network adapters that are available on this device
	 */
	public static final Set<Integer> getInstalledNetworksIDs() {
		final HashSet<Integer> networks = new HashSet<Integer>();
		
		// A null disabled set is treated as empty, so no network is excluded.
		HashSet<Integer> manuallyDisabledNetworks = NetworkAdapter.manuallyDisabledNetworks;
		if (manuallyDisabledNetworks == null) {
			manuallyDisabledNetworks = new HashSet<Integer>();
		}

		//IS SDK AVAILABLE + SUPPORTS DEVICE
		if(!manuallyDisabledNetworks.contains(AswAdListener.NETWORK_ADDIENCE)) {
			networks.add(AswAdListener.NETWORK_ADDIENCE);
		}
		
		if(
				  !manuallyDisabledNetworks.contains(AswAdListener.NETWORK_ADMOB) && 
				  isNetworkAdapterInstalled(AswAdListener.NETWORK_ADMOB)
		  )
		{
			networks.add(AswAdListener.NETWORK_ADMOB);
		}
		
		// Millennial, JumpTap and MdotM also require UserDeviceContext.isDeviceIDAvailable; the
		// other networks do not.
		if (
				 !manuallyDisabledNetworks.contains(AswAdListener.NETWORK_MILLENNIAL) &&
				 isNetworkAdapterInstalled(AswAdListener.NETWORK_MILLENNIAL) &&
				 UserDeviceContext.isDeviceIDAvailable()
		) {
			networks.add(AswAdListener.NETWORK_MILLENNIAL);
		}
		
		if (
				 !manuallyDisabledNetworks.contains(AswAdListener.NETWORK_JUMPTAP) &&
				  isNetworkAdapterInstalled(AswAdListener.NETWORK_JUMPTAP) && 
				  UserDeviceContext.isDeviceIDAvailable()
		) {
			networks.add(AswAdListener.NETWORK_JUMPTAP);
		}
		
		if(
				  !manuallyDisabledNetworks.contains(AswAdListener.NETWORK_GREYSTRIPE) &&
				  isNetworkAdapterInstalled(AswAdListener.NETWORK_GREYSTRIPE)
		){
			networks.add(AswAdListener.NETWORK_GREYSTRIPE);	  
		}
		
		if(
				!manuallyDisabledNetworks.contains(AswAdListener.NETWORK_MOJIVA) &&
				isNetworkAdapterInstalled(AswAdListener.NETWORK_MOJIVA)
		){
			networks.add(AswAdListener.NETWORK_MOJIVA);
		}
		
		if(
				!manuallyDisabledNetworks.contains(AswAdListener.NETWORK_MDOTM) &&
				isNetworkAdapterInstalled(AswAdListener.NETWORK_MDOTM) &&
				UserDeviceContext.isDeviceIDAvailable()
		){
			networks.add(AswAdListener.NETWORK_MDOTM);
		}

		return networks;
	}
	
	/**
	 * Checks if the ad network SDK is on the classpath
	 * @param networkId
	 * @return
	 * @throws UnknownNetworkAdapterException 
	 */
	public static final boolean isNetworkAdapterInstalled(int networkId) throws UnknownNetworkAdapterException {
		boolean isInstalled = false;
		try {
			// Builds a throwaway adapter with a placeholder key only to call isSdkAvailable. A
			// null adapter (class absent) or an initialization failure gives false, while an
			// unknown ID propagates as an unchecked exception.
			final NetworkAdapter adapter = NetworkAdapter.createNetworkAdapter( new AdNetworkContext(networkId, "TEST") );
			if (adapter != null){
				isInstalled = adapter.isSdkAvailable();
			}
		} catch (NetworkAdapterInitializationException e) {/* easy going about it */}
		return isInstalled;
	}
	
	public static final NetworkAdapter createNetworkAdapter(AdNetworkContext smartContext) throws UnknownNetworkAdapterException, NetworkAdapterInitializationException {
		// An unknown ID throws here, before any reflection runs.
		final String className = getNetworkAdapterClassname(smartContext);
		final NetworkAdapter networkAdapter = createNetworkAdapterFromClassname(className);
		// The adapter is null when its class or SDK is absent; the context is set only when
		// creation succeeds.
		if (networkAdapter != null) {
			networkAdapter.setSmartContext(smartContext);
		}
		return networkAdapter;
	}
	
	/**
	 * 
	 * @param smartContext
	 * @return the classname of the adapter corresponding to the ID in {AdNetworkContext}. 
	 * @throws UnknownNetworkAdapterException if the ID is unknown
	 */
	private static final String getNetworkAdapterClassname(AdNetworkContext smartContext) throws UnknownNetworkAdapterException {
		final String className;
		
		switch (smartContext.getNetworkId()) {
		// Addience is named by a class literal; every other network uses a string constant.
		case AswAdListener.NETWORK_ADDIENCE: className = AddienceAdapter.class.getName(); break;
		case AswAdListener.NETWORK_ADMOB: className = CLASS_ADMOB; break;
		case AswAdListener.NETWORK_MILLENNIAL: className = CLASS_MILLENNIAL; break;
		case AswAdListener.NETWORK_JUMPTAP: className = CLASS_JUMPTAP; break;
		case AswAdListener.NETWORK_GREYSTRIPE: className = CLASS_GREYSTRIPE; break;
		case AswAdListener.NETWORK_MOJIVA: className = CLASS_MOJIVA; break;
		case AswAdListener.NETWORK_MDOTM: className = CLASS_MDOTM; break;
		default: {
			throw new UnknownNetworkAdapterException(String.valueOf(smartContext.getNetworkId()));
		}			
		}

		return className;
	}
	
	/**
	 * 
	 * @param classname
	 * @return the adapter, or null if its class is not present
	 * @throws NetworkAdapterInitializationException 
	 */
	private static final NetworkAdapter createNetworkAdapterFromClassname(String classname) throws NetworkAdapterInitializationException {
		NetworkAdapter adapter = null;
		try {
			Class<?> adapterClass = Class.forName(classname);
			// newInstance needs an accessible no-argument constructor. The adapter classes declare
			// no constructor, so they get the implicit public one.
			adapter = (NetworkAdapter) adapterClass.newInstance();
		} catch (ClassNotFoundException e) {
			/* adapter not bundled */
		} catch (NoClassDefFoundError e) {
			/* adapter bundled without its network's SDK */
		} catch (Exception e) {
			// Any other failure, such as a failed cast or instantiation, is wrapped as a checked
			// NetworkAdapterInitializationException.
			final String msg = "Error creating ad network adapter '" + classname + "'";
			throw new NetworkAdapterInitializationException(msg, e);
		}

		return adapter;
	}
	
	/**
	 * Override to do actual init
	 * @param activity
	 * @param context
	 * @param attrs
	 */
	public abstract void start(Activity activity, Context context, AttributeSet attrs);
	
	/**
	 * Message codes for the handler's switch; they only need to be distinct.
	 */
	protected static final int MSGWHAT_ONADRECEIVED = 10;
	protected static final int MSGWHAT_ONADFAILEDTOLOAD = 20;
	protected static final int MSGWHAT_ONADCLICK = 30;
	
	//MAIN thread + low-level listener
	
	protected final void onAdReceived(AdNetworkContext smartContext) {
    // sendMessage queues the message, so the listener runs later on the handler's thread, even
    // when called from that thread.
    mainThreadHandler.sendMessage(Message.obtain(mainThreadHandler, MSGWHAT_ONADRECEIVED, smartContext));
  }
	
	protected final void onAdFailedToLoad(AdNetworkContext smartContext) {
		mainThreadHandler.sendMessage(Message.obtain(mainThreadHandler, MSGWHAT_ONADFAILEDTOLOAD, smartContext));
	}
	
	protected final void onAdClicked(AdNetworkContext smartContext) {
		mainThreadHandler.sendMessage(Message.obtain(mainThreadHandler, MSGWHAT_ONADCLICK, smartContext));
	}
	
	public interface NetworkAdapterListener {
		void onAdReceived(AdNetworkContext smartContext);
		void onAdFailedToLoad(AdNetworkContext smartContext);

		void onAdClicked(AdNetworkContext smartContext);
	}
	
	/**
	 * Adds nothing to WrappedAdView. Because it is an inner class, an instance can only be created
	 * from an adapter instance, and it keeps a reference to that adapter.
	 */
	public final class StdWrappedAdView extends WrappedAdView{
		
		protected StdWrappedAdView(View adView) {
			super(adView);
		}

	}
	
	public abstract class WrappedAdView {
		
		private final View adView;
		
		protected WrappedAdView(View adView) {
			this.adView = adView;
		}
		
		public final View getAdView() {
			return adView;
		}
		
		/**
		 * No-op hook for subclasses to override when the view is displayed.
		 */
		public void onAdViewShown() {
			//Hook for subclasses
		}
	}
	
}
