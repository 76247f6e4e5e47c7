package com.belsanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import com.belsanor.parameter.ApiSettings;
import com.belsanor.parameter.LlRequestParameterAdapter;
import com.belsanor.util.LogUtil;
import com.belsanor.util.SimpleParameterContainer;
import com.belsanor.util.TheUncaughtExceptionHandler;
import com.bramenia.HttpClientRequestable;
import com.bramenia.HttpResponseContentException;
import com.bramenia.BrameNia;
import com.bramenia.requests.HttpGetBitmap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Process-wide singleton that holds the current ad item, downloads new ones on a background thread
 * and reports the outcome to its listeners through adItemRequestHandler.
 */
final class AdServerManager {

	/**
	 * Message id for sending a message to the request-handler when no valid ad item could be downloaded.
	 */
	private static final int MSGWHAT_REQUESTFAILED = 20;
	
	/**
	 * Message id for sending an ad item download response.
	 */
	private static final int MSGWHAT_RESPONSERECEIVED = 10;
	
	/**
	 * How often the same request can be recurring when it failed.
	 */
	private static final int maxRecurringRequestsOnFail = 2;
	
    /**
     * Singleton.
     */
    static private AdServerManager instance = null;

    /*
     * Dynamic instance vars.
     */
    
    /**
     * Status for information if currently a download of a new ad item is in progress.
     */
    private volatile boolean isCurrentlyRefreshing = false;
    
    /**
     * Handle on current ad item.
     */
    private AdItem currentAdItem = null;
    
    /**
     * Lock object for current ad item.
     */
    private final Object adItemLock = new Object();
    
    /**
     * List of listeners for the ad manager.
     */
    private final HashSet<AdServerManagerListener> listeners = new HashSet<AdServerManagerListener>();
    
    /**
     * Lock object for listeners.
     */
    private final Object listenerLock = new Object();
    
    /**
     * A handler for forwarding messages from an async running thread.
     */
    private final Handler adItemRequestHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs the manager,
        // so listener callbacks run there and not on the download thread.
        public final void handleMessage(final Message msg) {
        	switch (msg.what) {
        	
        	case MSGWHAT_RESPONSERECEIVED:

				// If there is a valid ad item set it as the global one
				if(msg.obj != null) {
        			// The item is stored before listeners are told, so a listener calling
        			// getAdItem() from its callback already sees the new item.
        			final AdItem aditem = (AdItem) msg.obj;
        			setAdItem(aditem);

					// Listeners must not add or remove listeners from inside these callbacks: the
					// set is being iterated, and changing it would throw
					// ConcurrentModificationException.
					synchronized (listenerLock) {
						
		        		// Call the listener if there is one registered
		    			if (listeners.size() > 0) {
		    				
		    				// Report back that we received a new ad item
		    				if (msg.obj != null)
		    					for(AdServerManagerListener l : listeners) {
		    						l.onAdItemReceived(aditem);
		    					}
		    				
		    				// If there is no valid ad item report back
		    				else
		    					for(AdServerManagerListener l : listeners) {
		    						l.onAdRequestFailed();
		    					}
		    			}
		    		}
				}
				break;
				
        	// A failure carries no item, so the current item stays as it was.
        	case MSGWHAT_REQUESTFAILED:

				synchronized (listenerLock) {
	        		// Call the listener if there is one registered
	    			if (listeners.size() > 0) {
	    				
	    				// Report back that the request failed
	    				for(AdServerManagerListener l : listeners) {
	    					l.onAdRequestFailed();
	    				}
	    			}
	    		}
        		break;
        	}
        }
    };

    /**
     * Latest ad item was read from a cache (not an instant ad).
     */
    private final boolean loadCachedAdItem;
    
    /**
     * Lock for the cache.
     */
    private final Object cacheLock = new Object();
    
    
    /**
     * Constructor.
     */
    private AdServerManager(final Context context) {
    	
		// Initialize the device context.
		try {
			// A failing device-context setup is only logged; construction continues.
			UserDeviceContext.initialize(context);
		} catch(Exception ex) {
			LogUtil.error(getClass(), "constructor", ex.getMessage(), ex);
		}

		// Initialize the central location cache
		LocationCache.initialize(context);
		
		// Load the latest ad item from the cache
		final AdItem aditem = readAdItemFromCache(context);
		// loadCachedAdItem ends up true only when nothing could be read from the cache;
		// addListener uses it to decide whether to start an initial download.
		if(aditem != null) {
			loadCachedAdItem = false;
			setAdItem(aditem);
		} else {
			loadCachedAdItem = true;
		}
    }
    
    /**
     * Returns an instance of {@link AdServerManager}. It is created on first call if necessary.
     */
    static protected final synchronized AdServerManager getInstance(final Context context) {
        // Only the first caller's context is used for construction; contexts passed on later calls
        // are ignored.
        if (instance == null){
        	instance = new AdServerManager(context);
        }
        return instance;
    }

    
    /**
     * Add a listener.
     * Will trigger the initial ad item download if necessary.
     */
    protected final void addListener(final AdServerManagerListener listener) {
    	
    	// The context is taken while holding listenerLock, but the request is started after the
    	// lock is released.
    	final Context context;
    	synchronized(listenerLock) {
	    	
    		// Adding the same listener again returns here and starts no download.
    		if(listeners.contains(listener)) {
	    		return;
	    	}

			// ** * * * REMOVE FOR MULTIPLE LISTENERS SUPPORT * * * ** //

    		listeners.clear();
	    	// The set was just cleared, so a new listener replaces any earlier one and at most one
	    	// is kept.
	    	listeners.add(listener);
	    	context = listener.provideContext();
    	}
			
		// ** * * * INSERT FOR MULTIPLE LISTENERS SUPPORT * * * ** //
		if(listeners.size() > 1) {
			throw new RuntimeException("Adding a listener");
		}

    	// Start an initial download if the local cache was empty
		if(loadCachedAdItem) {
    		// Requests an instant ad ("/a"). asynchronRequest returns silently if a download is
    		// already running or the device is offline.
    		asynchronRequest(context, true);
    	}
    }
    
    /**
     * Remove a listener.
     */
    protected final void removeListener(final AdServerManagerListener listener) {
        // Removing a listener does not stop a running download; its item is still stored when it
        // arrives.
        synchronized(listenerLock){
            listeners.remove(listener);
        }
    }
    
    /**
     * Returns the current ad item.
     */
    public final AdItem getAdItem() {
        synchronized(adItemLock) {
            return currentAdItem;
        }
    }
    
    /**
     * Sets the current ad item.
     */
    private final void setAdItem(final AdItem aditem) {
        // Null is ignored, so a failed download never clears the current item.
        if(aditem != null)
        synchronized(adItemLock) {
            currentAdItem = aditem;
        }
    }
    
    /**
	 * Reads an ad item from the cache.
	 */
	private final AdItem readAdItemFromCache(final Context context) {
		AdItem aditem = null;
		// cacheLock serialises reads and writes of the cache file within this process, so a read
		// never overlaps a write.
		synchronized(cacheLock) {
			FileInputStream is = null;
			// The file name must match the one in writeAdItemToCache. A missing file means nothing
			// is cached yet and returns null without logging.
			try {
				is = context.openFileInput("sensedkcache");
				aditem = AdItem.createFromInputStream(is);
			} catch(final FileNotFoundException ex) {
				// No cached ad item found
			} catch(final IOException ex) {
				LogUtil.error(getClass(), "readAdItemFromCache", "Error reading from cache.", ex);
			} finally {
				// Errors while closing are ignored; the item already read is still returned.
				try{ if(is != null) is.close(); } catch(final IOException ioex){}
			}
		}
		return aditem;
	}
	
	/**
	 * Writes an ad item to the cache.
	 * @param context The context from which to write the file.
	 * @param aditem The ad item to write.
	 */
	private final void writeAdItemToCache(final Context context, final AdItem aditem) {
		// A null item writes nothing, leaving any earlier cache file in place.
		if(aditem != null) {
			synchronized(cacheLock) {
				FileOutputStream os = null;
				try {
					// MODE_PRIVATE replaces the previous cached item rather than appending to it.
					os = context.openFileOutput("sensedkcache", Context.MODE_PRIVATE);
					aditem.writeTo(os);
					os.flush();
					os.close();
				} catch(final Exception ex) {
					LogUtil.error("com.belsanor", getClass(), "writeAdItemToCache", "Error writing to cache.", ex);
				} finally {
					// Closing an already closed file stream is harmless; this close matters when
					// writeTo or flush threw.
					try{ if(os != null) os.close(); } catch(final IOException ioex){}
				}
			}
		}
	}

    /**
     * Protected refresh call.
     */
    protected final void refresh() {
        // The public refresh always asks for a non-instant ad ("/j").
        refresh(false);
    }
    
    /**
     * Refresh the ad manager (i.e., request a new ad item).
     */
    private final synchronized void refresh(final boolean instantAd) {
        
        // Check if there are any listeners which should be notified
    	Context context;
    	// Lock order is this, then listenerLock. Code holding listenerLock must never call a
    	// synchronized method of this class.
    	synchronized(listenerLock) {
    		
    		// Without listeners there is nobody to notify, so no request is made.
    		if(listeners.size() <= 0) {
    			return;
    		}
    		
    		// Use the context of the first listener
    		context = listeners.iterator().next().provideContext();
    	}
    	
    	asynchronRequest(context, instantAd);
    }
    
    /**
     * A asynchron Ad request thread.
     * It will set the {@link AdServerManager#isCurrentlyRefreshing} flag and will clear it after
     * finishing downloading.
     * After the download has been finished all listeners of {@link AdServerManager} are notified.
     */
    private final synchronized void asynchronRequest(final Context context, final boolean instantAd) {
    	
    	// Check if we're already refreshing
        if(isCurrentlyRefreshing || !UserDeviceContext.isInternetAvailable(context)) {
        	// No failure message is sent on this path, so listeners hear nothing when offline or
        	// when a download is already running.
        	return;
        }
        
    	// If we are not currently refreshing start refreshing now
        isCurrentlyRefreshing = true;

        // The flag is set under the monitor before the thread starts and cleared in the thread's
        // finally, so at most one download runs at a time. volatile makes the clear visible to the
        // next caller.
        final Thread t = new Thread(new Runnable() {				
        	public void run() {
	
        		// Use the given context for downloading the ad item.
    			try {
    			
    				// Connectivity is checked again here because it may have changed since the
    				// caller's check.
    				if(UserDeviceContext.isInternetAvailable(context)) {
	        			// With maxRecurringRequestsOnFail = 2 this makes at most two attempts
	        			// before reporting failure.
	        			if(!requestAdItem(context, maxRecurringRequestsOnFail, instantAd)) {
	        				adItemRequestHandler.sendMessage(Message.obtain(adItemRequestHandler, MSGWHAT_REQUESTFAILED));
	        			}
    				} else {
    					adItemRequestHandler.sendMessage(Message.obtain(adItemRequestHandler, MSGWHAT_REQUESTFAILED));
    				}
        			
        		} catch(final Throwable ex) {
        			        			
        			// Any throwable, including errors, is turned into a failure message so
        			// listeners are always answered.
        			LogUtil.error(getClass(), "refresh", "Unexpected error while downloading ad item", ex);
        			adItemRequestHandler.sendMessage(Message.obtain(adItemRequestHandler, MSGWHAT_REQUESTFAILED));
        		} finally {
        			
        			// We're done refreshing
        			isCurrentlyRefreshing = false;
        		}
			}
		});
		t.setName("AdRequestThread");
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}
    
    /**
	 * Requests a new ad item, retrying on failure.
	 */
	private final boolean requestAdItem(final Context context, final int maxRecurringRequests, final boolean instantAd) {
				
		// Each level makes one attempt and recurses with one fewer on a null result or any
		// throwable. For 2 that is two attempts: 2, then 1, then 0, which returns false without a
		// request.
		boolean responseReceived = false;
		
		if(maxRecurringRequests > 0) {
			
			try {
				final AdItemRequest request = new AdItemRequest(new UserDeviceContext(context), instantAd);
				final AdItem aditem = BrameNia.startRequest(request);
				
				// If we received a valid ad item report back
				if(aditem != null) {
					 // The listener message is sent before the file is written, so notification
					 // does not wait on disk I/O.
					 adItemRequestHandler.sendMessage(Message.obtain(adItemRequestHandler, MSGWHAT_RESPONSERECEIVED, aditem));
					 
					 // Cache the ad item
					 if(aditem.isInstantAd()) {
						 // Only instant items are cached: every item from an instant request, or
						 // an item whose response had cache|1.
						 writeAdItemToCache(context, aditem);
					 }
					 
					 responseReceived = true;
				} else {
					
					// If there was no valid ad item, try again
					responseReceived = requestAdItem(context, maxRecurringRequests - 1, instantAd);
				}
				
			} catch(final Throwable ex) {
				// Malformed responses (HttpResponseContentException) and network errors are
				// retried the same way.
				responseReceived = requestAdItem(context, maxRecurringRequests - 1, instantAd);
			}
		}
		return responseReceived;
	}
    
    /**
     * Http Request sub class.
     */
    private final class AdItemRequest implements HttpClientRequestable<AdItem> {
    	
    	/**
    	 * Ad server root url.
    	 */
    	private final String rootUrl = System.getProperty("belsanor.server", "http://www.adserver.example");
    	
    	/**
    	 * Delimiter for key value pairs in the message.
    	 */
    	private final static String keyValueDelimiter = "\\|";
    	
    	/**
    	 * Delimiter for sever entries in the message.
    	 */
    	private final static String entryDelimiter = "\t";
    	
    	// Attributes
    	private final static String KEY_TARGET = "link";
    	/**
    	 * expires, cache, ttl and followup are optional integers and default to 0. link, beacon,
    	 * name and image are required.
    	 */
    	private final static String KEY_EXPIRES = "expires";
    	private final static String KEY_CACHE = "cache";
    	private final static String KEY_TTL = "ttl";
    	private final static String KEY_FOLLOWUP = "followup";
    	private final static String KEY_BEACON = "beacon";
    	private final static String KEY_NAME = "name";
    	private final static String KEY_IMGURL = "image";
    	
    	private final String url;
    	private final boolean instantAd;
    	
    	/**
    	 * Constructor for ad item request thread.
    	 * @param udContext The user device context determining what kind of ad is requested.
    	 * @param instantAd True if this is an instant ad request.
    	 */
    	protected AdItemRequest(final UserDeviceContext udContext, final boolean instantAd) {
    		
			// Request parameters are appended in order: location, then device context, then API
			// settings.
			final LlRequestParameterAdapter httpParams = new LlRequestParameterAdapter(LocationCache.getInstance().getLocation());
			httpParams.inflateWith(udContext);
			httpParams.inflateWith(ApiSettings.getInstance());
			// The root can be overridden with the system property "belsanor.server". The path is
			// "/a" for instant requests and "/j" otherwise.
			url = httpParams.appendRequestParameter(new StringBuilder(rootUrl).append(instantAd ? "/a":"/j").toString());
			
			this.instantAd = instantAd;
    	}
    	
    	/**
    	 * Create a get request.
    	 */
    	public final HttpUriRequest createHttpRequest() {
			return new HttpGet(url);
		}
    	
    	/**
    	 * Process the response.
    	 */
    	public final AdItem processResponse(final InputStream is)
    		throws IOException,
    		HttpResponseContentException {
    		
    		// InputStreamReader without a charset decodes with the platform default.
    		final BufferedReader reader = new BufferedReader(new InputStreamReader(is), 2048);
    		
    		// Only the first line of the response is used; anything after it is ignored.
    		String line = reader.readLine();
    		line = line != null ? line.trim() : null;
    		
			// If there was no response there is no ad to request
    		if(line == null || line.length() == 0) {
				// An empty response yields null, which requestAdItem treats as a failed attempt.
				return null;
			}

			// Entries are tab-separated, for example "name|Foo\tttl|30" gives two entries. Two
			// tabs in a row produce an empty entry, which is rejected below.
			final String[] parameters = line.split(entryDelimiter);
			final SimpleParameterContainer parameterContainer = new SimpleParameterContainer();
			for(final String param : parameters) {
				
				// split takes a regular expression, hence the escaped pipe. "key|" splits into one
				// part because trailing empty strings are dropped, and "a|b|c" gives three parts;
				// both are rejected.
				final String[] kv = param.split(keyValueDelimiter);
				
				if(kv.length != 2) {
					throw new HttpResponseContentException("Wrong format for parameter '" + param + "' in ad request response");
				}
				
				parameterContainer.set(new String(kv[0].trim()), new String(kv[1].trim()));
			}
			
			// Extract the mandatory target parameter
			if(parameterContainer.get(KEY_TARGET) == null) {
				throw new HttpResponseContentException("Missing parameter '" + KEY_TARGET + "' in ad request response: '" + line + "'");
			}
			// Extract the mandatory beacon parameter
			if(parameterContainer.get(KEY_BEACON) == null) {
				throw new HttpResponseContentException("Missing parameter '" + KEY_BEACON + "' in ad request response: '" + line + "'");
			}
			// Extract the mandatory name parameter
			if(parameterContainer.get(KEY_NAME) == null) {
				throw new HttpResponseContentException("Missing parameter '" + KEY_NAME + "' in ad request response: '" + line + "'");
			}
			// Extract the mandatory image parameter
			if(parameterContainer.get(KEY_IMGURL) == null) {
				throw new HttpResponseContentException("Missing parameter '" + KEY_IMGURL + "' in ad request response: '" + line + "'");
			}
			
			BitmapDrawable bmpDrawable;
			try {
				final String imgUrl = parameterContainer.get(KEY_IMGURL);
				// The image is fetched synchronously on the download thread. Any failure becomes
				// HttpResponseContentException, so the whole request is retried.
				final Bitmap bmp = BrameNia.startRequest(new HttpGetBitmap(imgUrl));
				bmpDrawable = new BitmapDrawable(bmp);
			} catch(final Throwable ex) {
				throw new HttpResponseContentException("Failed to download image from '" + parameterContainer.get(KEY_IMGURL) + "'");
			}
			
			final AdItem aditem = new AdItemBitmap(parameterContainer.get(KEY_TARGET),
					parameterContainer.get(KEY_BEACON),
					bmpDrawable);
			aditem.setName(parameterContainer.get(KEY_NAME));
			
			if(instantAd) {
				aditem.setInstantAd(true);
			} else {
				// Only cache|1 marks a non-instant item for caching; cache|2 or a missing key does
				// not.
				aditem.setInstantAd(parameterContainer.getInt(KEY_CACHE, 0) == 1);   
			}
			
			// Missing values become 0 through the getInt default.
			aditem.setExpirationTimeUtc(parameterContainer.getInt(KEY_EXPIRES, 0));
			aditem.setTtl(parameterContainer.getInt(KEY_TTL, 0));
			aditem.setFollowUp(parameterContainer.getInt(KEY_FOLLOWUP, 0));
			
			return aditem;
    	}
    	
    	/**
    	 * Returns the request url.
    	 */
    	public final String getRequestUrl() {
			return url;
		}

		public final boolean useBufferedEntity() {
			return false;
		}
    }
    
    /**
     * Listener interface.
     */
    public interface AdServerManagerListener {
    	
    	/**
		 * Called when the a new ad item has been downloaded.
		 */
		void onAdItemReceived(final AdItem aditem);
    	
		/**
		 * Called when the ad request to the ad server failed.
		 */
		void onAdRequestFailed();
		
		/**
		 * Returns a context which can be used for the refresh call.
		 */
		Context provideContext();
    }
}
