/*
 * Application object that sets Facebook utility logging from AppConfig.DEBUG at startup and
 * converts a string text-size preference to an int percentage. It also holds one Facebook client
 * for the whole app, created on first use.
 */
package com.handmark.friendcaster.chat;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;
import com.facebook.android.Util;

import greendroid.app.GDApplication;

public class FriendCasterChat extends GDApplication {

    /** Facebook service that is running */
    private Facebook facebook;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Util.ENABLE_LOG = AppConfig.DEBUG;
        migrateFontSizePref();
	}
	
	// Converts an old point-size text size pref into the stored percentage.
	private void migrateFontSizePref(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        float size;
        try{

            // Once the key holds an int, getString throws ClassCastException, which is caught
            // below, so the conversion runs only once.
            String str = prefs.getString("textSizePref","100");
            size = Float.parseFloat(str);

            // Values under 50 are taken as point sizes and turned into a percentage of 14, clamped
            // to 50 to 250, so 21 gives 150; values of 50 or more are left as they are.
            if(size < 50f){

                size =(size / 14f)*100f;
                if(size < 50f)
                    size = 50f;
                else if(size > 250f)
                    size =  250f;
            }else{
                return;
            }

        } catch(Exception ex) {
            return;
        }

        
        SharedPreferences.Editor edit = prefs.edit();
        // Removes the string so the key can be written again as an int.
        edit.remove("textSizePref");
        edit.putInt("textSizePref",(int)size);
        edit.commit();

	}

    public void setFacebook(Facebook facebook) {
        this.facebook = facebook;
    }


    public Facebook getFacebook() {
        if (facebook == null) {
            facebook = new Facebook(getApplicationContext().getString(R.string.facebook_app_id));
        }
        return facebook;
    }

}
