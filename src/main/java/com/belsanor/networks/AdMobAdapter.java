/*
 * Wraps the AdMob AdView as a network adapter. start reads the network context from the base
 * adapter, builds a view, copies keywords, age, gender and location into an AdRequest, loads it
 * and hands the view over as the wrapped ad view. When no Activity is given, the view is built
 * from XML-style attributes, and the inner FakeAttributeSet supplies the ad unit id and banner
 * size that the view would otherwise read from layout attributes. The view's listener is this
 * adapter, so AdMob callbacks become the base adapter's received, failed and clicked reports for
 * the same network context.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.belsanor.api.AdNetworkContext;
import com.belsanor.util.LogUtil;

import java.util.Calendar;

/** This NetworkAdapter is for AdMob public SDK available at :
 * http://www.google.com/ads/admob/. **/
public class AdMobAdapter extends NetworkAdapter implements AdListener {

    /**
     * Reports the SDK as present when the AdView class can be loaded by name; any Exception thrown
     * by the lookup yields false.
     */
    protected final boolean isSdkAvailable() {
        try {
            Class.forName("com.google.ads.AdView");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void start(Activity currentActivity, Context context, AttributeSet attrs) {
        final AdNetworkContext smartContext = getSmartContext();
        final String apikey = smartContext.getNetworkApikey();
        AdView mAdView;
        // Without an Activity, the context-only constructor reads its setup from attributes. The
        // layout attributes are therefore wrapped to inject the network apikey as adUnitId and to
        // force the banner size. With an Activity, the size and apikey are passed directly.
        if(currentActivity == null)
        {
            mAdView = new AdView(context, new FakeAttributeSet(attrs, smartContext));
        }
        else
        {
            mAdView = new AdView(currentActivity, AdSize.BANNER, apikey);
        }

        // The listener is set before the ad is loaded, so the receive or failure callback for this
        // load reaches this adapter.
        mAdView.setAdListener(this);
        AdRequest request = new AdRequest();

        // Keywords
        if(smartContext.hasKeywords())
        {
            final String [] keywords = smartContext.getKeywords();
            for(String s : keywords)
            {
                request.addKeyword(s);
            }
        }

        // Age
        if(smartContext.hasAge())
        {
            // Age becomes a birthday string made of a year followed by 0615: an age of 30 gives
            // the current year minus 30, then 0615. A non-numeric age throws NumberFormatException
            // and the birthday is left unset.
            final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            try {
                final int ageAsInt = Integer.parseInt(smartContext.getAge());
                final int birthYear = currentYear - ageAsInt;
                // Assume June 15th
                final String birthday = "" + birthYear + "0615";
                request.setBirthday(birthday);
            }
            catch(NumberFormatException e) {
                // Bad format
            }
        }

        // Gender
        if(smartContext.hasGender())
        {
            final String gender = smartContext.getGender();
            // Only the exact, case-sensitive value male maps to MALE; any other gender value,
            // including Male, is sent as FEMALE.
            if(gender.equals("male"))
            {
                request.setGender(AdRequest.Gender.MALE);
            }
            else
            {
                request.setGender(AdRequest.Gender.FEMALE);
            }
        }

        // Location
        if(smartContext.hasLocation())
        {
            request.setLocation(smartContext.getLocation());
        }

        // Now load request
        mAdView.loadAd(request);

        // Now set it to wrapped adview
        this.setWrappedAdView(new StdWrappedAdView(mAdView));
    }

    public final class FakeAttributeSet implements AttributeSet {
        final AttributeSet attrs;
        final AdNetworkContext smartContext;

        protected FakeAttributeSet(AttributeSet delegate, AdNetworkContext smartContext)
        {
            this.attrs = delegate;
            this.smartContext = smartContext;
        }

        /**
         * Each pass-through method reads from the wrapped set when one was given. Otherwise it
         * returns the supplied default, or null or 0 where there is none, so a null delegate is
         * allowed.
         */
        public final boolean getAttributeBooleanValue(int index, boolean defaultValue) { return attrs != null ? attrs.getAttributeBooleanValue(index, defaultValue) : defaultValue; }

        public final boolean getAttributeBooleanValue(String namespace, String attribute, boolean defaultValue) { return attrs != null ? attrs.getAttributeBooleanValue(namespace, attribute, defaultValue) : defaultValue; }

        public int getAttributeCount() { return attrs != null ? attrs.getAttributeCount() : 0; }

        public float getAttributeFloatValue(int index, float defaultValue) { return attrs != null ? attrs.getAttributeFloatValue(index, defaultValue) : defaultValue; }

        public float getAttributeFloatValue(String namespace, String attribute, float defaultValue) { return attrs != null ? attrs.getAttributeFloatValue(namespace, attribute, defaultValue) : defaultValue; }

        public int getAttributeIntValue(int index, int defaultValue) { return attrs != null ? attrs.getAttributeIntValue(index, defaultValue) : defaultValue; }

        public int getAttributeIntValue(String namespace, String attribute, int defaultValue) {
            int toReturn = defaultValue;
            // adSize is matched case-insensitively and always answers 1, whatever the delegate
            // holds or the namespace is. Other attributes fall back to the delegate, or to
            // defaultValue when there is none.
            if(attribute.equalsIgnoreCase("adSize"))
            {
                // Default is 1 (BANNER)
                toReturn = 1;
                LogUtil.debug("com.belsanor", getClass(), "getAttributeIntValue", "adSize=" + toReturn);
            }
            else if(attrs != null)
            {
                // Pass through
                toReturn = attrs.getAttributeIntValue(namespace, attribute, defaultValue);
            }

            return toReturn;
        }

        public int getAttributeListValue(int index, String[] options, int defaultValue) { return attrs != null ? attrs.getAttributeListValue(index, options, defaultValue) : defaultValue; }

        public int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) { return attrs != null ? attrs.getAttributeListValue(namespace, attribute, options, defaultValue) : defaultValue; }

        public String getAttributeName(int index) { return attrs != null ? attrs.getAttributeName(index) : null; }

        public int getAttributeNameResource(int index) { return attrs != null ? attrs.getAttributeNameResource(index) : 0; }

        public int getAttributeResourceValue(int index, int defaultValue) { return attrs != null ? attrs.getAttributeResourceValue(index, defaultValue) : defaultValue; }

        public int getAttributeResourceValue(String namespace, String attribute, int defaultValue) { return attrs != null ? attrs.getAttributeResourceValue(namespace, attribute, defaultValue) : defaultValue; }

        public int getAttributeUnsignedIntValue(int index, int defaultValue) { return attrs != null ? attrs.getAttributeUnsignedIntValue(index, defaultValue) : defaultValue; }

        public int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) { return attrs != null ? attrs.getAttributeUnsignedIntValue(namespace, attribute, defaultValue) : defaultValue; }

        public String getAttributeValue(int index) { return attrs != null ? attrs.getAttributeValue(index) : null; }

        public String getAttributeValue(String namespace, String name) {
            String toReturn = null;

            // adUnitId, in any namespace and letter case, comes from the network apikey of the
            // context rather than from the layout.
            if(name.equalsIgnoreCase("adUnitId"))
            {
                toReturn =  smartContext.getNetworkApikey();
            }
            else if(attrs != null)
            {
                toReturn = attrs.getAttributeValue(namespace, name);
            }

            return toReturn;
        }

        public String getClassAttribute() { return attrs != null ? attrs.getClassAttribute() : null; }

        public String getIdAttribute() { return attrs != null ? attrs.getIdAttribute() : null; }

        public int getIdAttributeResourceValue(int defaultValue) { return attrs != null ? attrs.getIdAttributeResourceValue(defaultValue) : defaultValue; }

        public String getPositionDescription() { return attrs != null ? attrs.getPositionDescription() : null; }

        public int getStyleAttribute() { return attrs != null ? attrs.getStyleAttribute() : 0; }
    }

    public final void onDismissScreen(Ad arg0) {
    }

    public final void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
        // Any failure to get an ad, whatever the error code, is reported as a failed load for this
        // network context.
        this.onAdFailedToLoad(this.smartContext);
    }

    public final void onLeaveApplication(Ad arg0) {
        // Leaving the application is the only AdMob signal here that is counted as a click on the
        // ad.
        this.onAdClicked(this.smartContext);
    }

    public final void onPresentScreen(Ad arg0) {
    }

    public final void onReceiveAd(Ad arg0) {
        this.onAdReceived(this.smartContext);
    }

}
