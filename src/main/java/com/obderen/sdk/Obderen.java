package com.obderen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.obderen.clientapi.AppWallConfig;
import com.obderen.clientapi.ObderenClientImpl;
import com.obderen.clientapi.ObderenHttpApiParameters;
import com.obderen.clientapi.EmptyGetAdsException;
import com.obderen.clientapi.GetAdsConfig;
import com.obderen.clientapi.UserTrackingProvider;
import com.obderen.clientapi.UserTrackingProviderImpl;

import java.io.InputStream;
import java.net.URL;
import java.util.EnumSet;
import java.util.Properties;

/**
 * Process-wide SDK entry point reached through getObderen. Every cache and display call needs a
 * positive site id and throws IllegalStateException otherwise.
 */
public class Obderen {

    private static final String TAG = "com.obderen.sdk";
    private static final String PROPERTY_FILE_RESOURCE = "/com/obderen/config/ObderenConfig.properties";
    private static final String PROPNAME_APPWALL_URL = "appwall.url";
    private static final String PROPNAME_ADSERVER_URL = "adserver.url";
    private static final String PROPNAME_LOYAL_USER_URL = "loyal.user.url";
    
    private static Obderen obderen;
    
    private int siteId;
      
    private UsageTrackingParameterBuilder parameterBuilder = new UsageTrackingParameterBuilder();
    
    private final MarkupCache appWallCache = new MarkupCache();
    
    private final InterstitialCacheMgr adCacheMgr = new InterstitialCacheMgr();
    
    private String appWallUrl;
    private String adServerUrl;
    private String loyalUserUrl;
    
    private boolean cacheIndicatorEnabled = false;
    private boolean hardwareAcceleratedWall = true;

    
    /**
     * Reads the server URLs from a bundled properties file. A missing or blank property falls back
     * to its own default. If the resource is absent, url is null and openStream throws, so the
     * catch sets all three defaults.
     */
    private Obderen() {
    	URL url = Obderen.class.getResource(PROPERTY_FILE_RESOURCE);
    	Properties props = new Properties();
    	try (InputStream in = url.openStream()) {
    		props.load(in);
    		appWallUrl = props.getProperty(PROPNAME_APPWALL_URL);
    		if( appWallUrl == null || appWallUrl.trim().equals(""))
        		appWallUrl = "http://discoverapps.appwall.example";
    		adServerUrl = props.getProperty(PROPNAME_ADSERVER_URL);
    		if( adServerUrl == null || adServerUrl.trim().equals(""))
        			adServerUrl = "http://ads.adserver.example/v2/getAds.jsp";
    		loyalUserUrl = props.getProperty(PROPNAME_LOYAL_USER_URL);
    		if ( loyalUserUrl == null || loyalUserUrl.trim().equals(""))
    			loyalUserUrl = "http://sdkdata.adserver.example/";
    	} catch (Exception e) {
    		ObderenLogger.e(TAG, "Property initialization error: " +e.getMessage());
    		ObderenLogger.i(TAG, "Using default production servers for Obderen configuration");
    		appWallUrl = "http://discoverapps.appwall.example";
    		adServerUrl = "http://ads.adserver.example/v2/getAds.jsp";
    		loyalUserUrl = "http://sdkdata.adserver.example/";
    	}
    }
    
    /**
     * Get an instance of the Obderen SDK
     * @return Obderen
     */
    public static Obderen getObderen() {
            // Created on first call and reused afterwards.
            if( obderen == null ) {
                    obderen = new Obderen();
            }
            return obderen;
    }

    /**
     * Sets the site id if it is greater than 0. Call this from the activity's onCreate.
     */
    public void onCreate(Activity activity, int obderenSiteId) {   
    	// Zero or negative ids are ignored, so an id set earlier stays in force. setSiteId has no
    	// such check.
    	if( obderenSiteId > 0 )
    		siteId = obderenSiteId;
    }

    /**
     * Cache the App Wall markup so that it is available at any time during the session.
     */
    public void cacheAppWall(Context context) throws IllegalStateException {
    	// This check runs before the connectivity check, so a missing site id throws even when
    	// offline.
    	if (siteId <= 0) {
            throw new IllegalStateException("siteId must have a value greater than 0 before AppWall requeset can be created");
    	}
    	// Offline, the existing cache is left untouched. Online, the fetch runs on an AsyncTask,
    	// so this returns before the markup arrives.
    	if (!ConnectionManager.isActiveConnection(context)) {
    		ObderenLogger.i(TAG, "No internet connection to cache the AppWall" );
    	} else {
	    	final AppWallConfig config = ConfigFactory.createAppWallConfig(context);
	    	AsyncAppWallCache async = new AsyncAppWallCache(appWallCache, config);
	    	async.execute();
    	}
    }
    
    /**
     * Cache the interstitial ads prior to showing it.
     *
     * @param context The application context (needed to generate the device info)
     * @param interstitialSizes The intersitial sizes to be cached
     */
    public void cacheInterstitial(Context context, InterstitialSize... interstitialSizes) {

    	// Each size goes through the single-size overload, which checks the site id. An empty
    	// argument list does nothing.
    	for(InterstitialSize size : interstitialSizes) {
    		cacheInterstitial(context,size);
    	}

    }
    
    /**
     * Cache the interstitial ads prior to showing it.
     *
     * @param context The application context (needed to generate the device info)
     * @param interstitialSizes The intersitial sizes to be cached
     */
    public void cacheInterstitial(Context context, EnumSet<InterstitialSize> interstitialSizes) {

    	for(InterstitialSize size : interstitialSizes) {
    		cacheInterstitial(context,size);
    	}

    }
    
    /**
     * Cache the interstitial ads prior to showing it.
     *
     * @param context The application context (needed to generate the device info)
     * @param interstitialSize The intersitial size to be cached
     */
    public void cacheInterstitial(Context context, InterstitialSize interstitialSize) throws IllegalStateException  {
      if (siteId <= 0) {
          throw new IllegalStateException("siteId must have a value greater than 0 before displayWall can be used");
      }

      
      if(!ConnectionManager.isActiveConnection(context)) {
		  ObderenLogger.d(TAG, "No internet connection to cache an interstitial");
	  } else {   	  
         adCacheMgr.cacheInterstitial(context,interstitialSize);
  	  }
    	 
    }    
    
    
    
    /**
     * Clears the appwall and interstitial cache(s). 
     */    
    public void clearCache() {
    	appWallCache.clear();
    	adCacheMgr.clearCache();
        ObderenLogger.i(TAG, "AppWall and interstitial cache cleared");
    }
    
    /**
     * Display an interstitial pop-up if available.
     * @param context Parent activity
     * @throws IllegalStateException
     */
    public void displayInterstitial(Context context, InterstitialSize interstitialSize) throws IllegalStateException {
       
       ObderenLogger.d(TAG, "Request to display interstitial w/size: " + interstitialSize );

       if (siteId <= 0) {
           throw new IllegalStateException("siteId must have a value greater than 0 before displayWall can be used");
       }

       // This is set only when a cached interstitial is used. The finally block then replaces that
       // size's cache entry once it has been consumed. A live request never triggers a refresh.
       boolean refreshCache = false;
       InterstitialCacheMgr.Tuple<String,InterstitialSize> cacheData = null;
              
        try {        
            Intent intent = new Intent( context, DisplayBannerActivity.class );
            
            // Use cached interstitial if available
            cacheData = adCacheMgr.getCache(context,interstitialSize); 
            if( cacheData != null ) {
            	ObderenLogger.i(TAG, "Using cached interstitial with size: " +cacheData.y );
            	// The size is passed as a Parcelable extra. A size that fails the cast ends in the
            	// generic catch.
            	intent.putExtra("com.obderen.sdk.BANNER_INTERSTITIAL_SIZE_EXTRA", (Parcelable) cacheData.y);
                intent.putExtra("com.obderen.sdk.BANNER_MARKUP_CACHED_EXTRA", cacheData.x);
            	intent.putExtra("com.obderen.sdk.BANNER_CACHE_INDICATOR_ENABLED", isCacheIndicatorEnabled() );
            	refreshCache = true;
            } else {
                // With no cache entry, the markup is fetched here on the calling thread before the
                // activity starts.
                GetAdsConfig gac = ConfigFactory.createGetAdsConfig(context, interstitialSize.getAdTypeId());
                ObderenClientImpl impl = new ObderenClientImpl();     
           	 	intent.putExtra("com.obderen.sdk.BANNER_INTERSTITIAL_SIZE_EXTRA", (Parcelable) interstitialSize);
                intent.putExtra("com.obderen.sdk.BANNER_MARKUP_EXTRA", impl.getBannerMarkup( gac ) );
            }
             
     
            context.startActivity( intent );
            
        } catch (EmptyGetAdsException egae) {
        	ObderenLogger.d(TAG,egae.getMessage());
        	ObderenLogger.i(TAG, "No banner ad is currently available for this device");
        } catch (Exception e) {
        	// If the display fails, the cache entry is kept as it is and is not replaced.
        	refreshCache = false;
        	ObderenLogger.e(TAG, "Exception displaying Interstitial: " +e.getMessage()  );
        } finally {
        	
           // Refresh the interstitial cache after any use
           if(refreshCache) {
        	   // Refresh errors are only logged, so they never escape displayInterstitial.
        	   try {
        		   ObderenLogger.d(TAG, "Refreshing cache for size: " +cacheData.y );
        		   adCacheMgr.clearCacheForSize(cacheData.y);
        		   adCacheMgr.cacheInterstitial(context,cacheData.y);
        	   } catch ( Exception enested ) {
        		   ObderenLogger.d(TAG, "Exception refreshing cache: " +enested.getMessage()  );
        	   }
           }  
        }
    }

    /**
     * Display the app wall. If the app wall has been cached the content will be used,
     * otherwise the app wall will be requested from the ad server when it is shown.
     * @param context Parent activity
     * @throws IllegalStateException
     */
    public void displayWall(Context context) throws IllegalStateException {
        if (siteId <= 0) {
            throw new IllegalStateException("siteId must have a value greater than 0 before displayWall can be used");
        }
       boolean clearCache = false;
       String content = null;
       
        try {
            Intent intent = new Intent( context, DisplayAppWallActivity.class );
            // Needed to start an activity from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.obderen.sdk.APP_WALL_ENABLE_HW_ACCEL_EXTRA", isHardwareAcceleratedWall());
            

            // If this appwall has been cached, pass it in. Otherwise pass
            // the request string and have the activity make the request.
            try {
                // An expired cache counts as no cache, so the activity makes the request itself.
                content = appWallCache.getMarkup();
            } catch (ExpiredCacheException e) {
                ObderenLogger.w(TAG, "AppWall cache has expired and will not be used during display");
            }

            if (content != null) {
                intent.putExtra("com.obderen.sdk.APP_WALL_MARKUP_CACHE_EXTRA", content);
                intent.putExtra("com.obderen.sdk.APP_WALL_CACHE_BASE_URL_EXTRA", appWallUrl);
                intent.putExtra("com.obderen.sdk.APP_WALL_CACHE_INDICATOR_ENABLED", isCacheIndicatorEnabled());
                // Cached markup is used once. The cache is cleared only after startActivity
                // succeeds, and a failure leaves the cache for the next call.
                clearCache = true;
            } else {
                ObderenClientImpl impl = new ObderenClientImpl();
                String requestString = impl.getAppWallRequestString( ConfigFactory.createAppWallConfig(context) );
                intent.putExtra("com.obderen.sdk.APP_WALL_URL_EXTRA",requestString);
            }
            
            context.startActivity( intent );
            
        } catch (Exception e) {
        	clearCache = false;
        	ObderenLogger.e(TAG, "Exception displaying AppWall: " +e.getMessage()  );
        } finally {
        	if (clearCache) {
        		appWallCache.clear();
        	}
        }
    }

    /**
     * Send a user tracking event for app open.
     * @param context Parent activity
     */
    public void postAppOpenEvent(Context context) {
    	ObderenHttpApiParameters parameters = parameterBuilder.buildObderenHttpApiParameters(context);
    	UserTrackingProvider provider 
	        = new UserTrackingProviderImpl(); 
    	// App-open events go to loyalUserUrl, which the constructor fills from the properties file
    	// or the default.
    	provider.sendAppOpenEvent(loyalUserUrl, parameters);
      	
    } 
    
    /**
     * Does nothing.
     * @param targetData
     */
    public void sendData(TargetingData targetData) {
    	// do nothing
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    protected String getAppWallUrl() {
        return appWallUrl;
    }

    protected void setAppWallUrl(String appWallUrl) {
        this.appWallUrl = appWallUrl;
    }

    
    protected String getAdServerUrl() {
        return adServerUrl;
    }

    
    /**
     * Returns a Boolean value indicating if hardware acceleration is enabled 
     * for the app wall display activity
     * @return <code>true</code> or <code>false</code>
     */
    public boolean isHardwareAcceleratedWall() {
		return hardwareAcceleratedWall;
	}

    /**
     * Sets the display app wall's hardware acceleration on/off flag to enable/disable.
     * The default value is <code>true</code> (enabled)
     * @param enable   <code>true</code> or <code>false</code>
     */
	public void setHardwareAcceleratedWall(boolean enable) {
		this.hardwareAcceleratedWall = enable;
	}
	
    protected void setAdServerUrl(String adServerUrl) {
        this.adServerUrl = adServerUrl;
    }

    /**
     * Enable the cache indicator on cached AppWalls and interstitials.
     * 
     */    
    protected void setCacheIndicatorEnabled(boolean isEnabled) {
    	cacheIndicatorEnabled = isEnabled;
    }
    
    /**
     * Indicates whether the cache indicator will be displayed.
     * @see #setCacheIndicatorEnabled(boolean)
     * @return <code>true</code> if the cache indicator is enabled
     */
    protected boolean isCacheIndicatorEnabled() {
    	return cacheIndicatorEnabled;
    }


    
    

}
