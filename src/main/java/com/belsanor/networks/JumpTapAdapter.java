/*
 * Wraps the JumpTap JtAdView as a network adapter. start splits the network apikey into publisher,
 * site and spot ids, copies age, gender and a household income bracket into widget settings, then
 * creates the view and wraps it. Its listener is this adapter, which turns new-ad, no-ad and error
 * callbacks into the base adapter's received and failed reports. It also installs a click listener
 * on each new ad so that clicks are reported too.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;
import com.jumptap.adtag.utils.JtException;
import com.belsanor.api.AdNetworkContext;
import com.belsanor.util.LogUtil;

/** This NetworkAdapter is for JumpTap public SDK available at :
 * http://wiki.jumptap.com/tiki-index.php?page=Android+SDK+Integration+Guide. **/
public class JumpTapAdapter extends NetworkAdapter implements JtAdViewListener {

    protected final boolean isSdkAvailable() {
        try {
            Class.forName("com.jumptap.adtag.JtAdView");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void start(Activity currentActivity, Context context, AttributeSet attrs) {
        final AdNetworkContext smartContext = getSmartContext();

        // Split up the network apikey into up to 3 fields (separated by ~) :
        //  * publisher id
        //  * site id
        //  * spot id
        final String [] keys = smartContext.getNetworkApikey().split("~");

        JtAdWidgetSettings settings = JtAdWidgetSettingsFactory.createWidgetSettings();
        // An apikey of pub~site~spot sets all three ids. A key without ~ sets only the publisher
        // id, and any fields past the third are ignored.
        settings.setPublisherId(keys[0]);
        if(keys.length > 1)
        {
            settings.setSiteId(keys[1]);
        }
        if(keys.length > 2)
        {
            settings.setSpotId(keys[2]);
        }

        // Age
        if(smartContext.hasAge())
        {
            settings.setAge(smartContext.getAge());
        }

        // Gender
        if(smartContext.hasGender())
        {
            final String gender = smartContext.getGender();
            // Only the exact value male becomes m; any other gender is sent as f.
            if(gender.equals("male"))
            {
                settings.setGender("m");
            }
            else
            {
                settings.setGender("f");
            }
        }

        // Income
        if(smartContext.hasIncome())
        {
            try
            {
                final int income = Integer.parseInt(smartContext.getIncome());
                String valueAsString;
                // Income is bucketed by upper bounds checked in order: 45000 falls to 040_050,
                // 15000 to 015_020 and 150000 to 150_OVER. Any value up to 14999, negatives
                // included, falls to 000_015. A non-numeric income leaves HHI unset.
                if(income <= 14999)
                {
                    valueAsString = "000_015";
                }
                else if(income <= 19999)
                {
                    valueAsString = "015_020";
                }
                else if(income <= 29999)
                {
                    valueAsString = "020_030";
                }
                else if(income <= 39999)
                {
                    valueAsString = "030_040";
                }
                else if(income <= 49999)
                {
                    valueAsString = "040_050";
                }
                else if(income <= 74999)
                {
                    valueAsString = "050_075";
                }
                else if(income <= 99999)
                {
                    valueAsString = "075_100";
                }
                else if(income <= 124999)
                {
                    valueAsString = "100_125";
                }
                else if(income <= 149999)
                {
                    valueAsString = "125_150";
                }
                else
                {
                    valueAsString = "150_OVER";
                }
                settings.setHHI(valueAsString);
            }
            catch(NumberFormatException e)
            {
                // Bad format
            }
        }

        try {
            JtAdView v;
            // With no Activity, the application context is used instead of the given context.
            if(currentActivity != null)
            {
                v = new JtAdView(currentActivity, settings);
            }
            else
            {
                v = new JtAdView(context.getApplicationContext(), settings);
            }

            v.setAdViewListener(this);
            setWrappedAdView(new StdWrappedAdView(v));
        } catch (JtException e) {
            // If the view cannot be created, the error is logged and no wrapped view is set for
            // this start call.
            LogUtil.error("com.belsanor", getClass(), "createAdView", "Error creating JumpTap AdView", e);
        }
    }

    public final void onAdError(JtAdView arg0, int arg1, int arg2) {
        this.onAdFailedToLoad(this.smartContext);
    }

    public final void onFocusChange(JtAdView arg0, int arg1, boolean arg2) {
        // Unused
    }

    public void onInterstitialDismissed(JtAdView arg0, int arg1) {
        // Unused
    }

    public final void onNewAd(final JtAdView widget,
            final int widgetId,
            final String responseContent) {
        // A click listener is attached to each newly received widget so that its clicks are
        // reported through the private onAdClicked below. This happens before the receive itself
        // is reported.
        widget.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                JumpTapAdapter.this.onAdClicked(widget
                        , widgetId
                        , responseContent);
            }
        });
        this.onAdReceived(this.smartContext);
    }

    private final void onAdClicked (JtAdView widget,
            int widgetId,
            String responseContent) {
        // The widget id and response content are not used; only the network context is passed on.
        this.onAdClicked(this.smartContext);
    }

    public void onNoAdFound(JtAdView arg0, int arg1) {
        // No ad found and an ad error are both reported as a failed load.
        this.onAdFailedToLoad(this.smartContext);
    }
}
