package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class DrawingUtils {
    private static final String TAG = "com.obderen.sdk";

    
    public static enum ScaleType {
        WIDTH, HEIGHT, NONE;
    }

    @SuppressLint("NewApi")
    public static Point getScreenSize(Context context) {
        int w = 0, h = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize exists from Honeycomb MR2 on. Older devices use the deprecated getWidth
        // and getHeight.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // use the newer API
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            w = size.x;
            h = size.y;
        } else {
            // use the old method
            Display display = wm.getDefaultDisplay();
            w = display.getWidth();
            h = display.getHeight();
        }
        ObderenLogger.v(TAG, String.format("Screen size: width=%d height=%d", w, h));
        return new Point(w,h);
    }

    /**
     * NONE is returned only when both sides are strictly larger; equal sizes still go through the
     * ratio check. Example: 480x320 into 300x400 compares 1.5 with 0.75 and gives WIDTH.
     */
    public static ScaleType getScaleType(int interstitialW, int interstitialH, int w, int h) {
        ScaleType type = ScaleType.NONE;

        if(w > interstitialW && h > interstitialH) {
            // no scaling required, the ViewGroup is larger than the WebView
            type = ScaleType.NONE;
        } else {
            // ViewGroup is bounded, so we must scale down the WebView to fit the ViewGroup
            float orig = (float) w/h;
            float resized = (float) interstitialW/interstitialH;
            if(resized > orig) {
                type = ScaleType.WIDTH; // scale by width
            } else {
                type = ScaleType.HEIGHT; // scale by height
            }
        }
        return type;
    }

}
