/*
 * Fixed set of interstitial sizes, each holding a width, a height and the ad type id used to
 * request that size, with toString showing all three. It implements Parcelable by writing only the
 * ordinal, so a size can travel in an Intent extra and come back as the same constant.
 */
package com.obderen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

/**
 * Enumeration for Banner Ad Types which provides the width and height for the possible ad sizes.
 */
public enum InterstitialSize implements Parcelable
{
    SIZE_300x250(300, 250, 6), SIZE_320x480(320, 480, 7), SIZE_480x320(480, 320, 8), SIZE_768x1024(768, 1024, 9), SIZE_1024x768(1024, 768, 10);

    /**
     * Holds every constant, so code walking ALL_SIZES sees all five sizes.
     */
    public static final EnumSet<InterstitialSize> ALL_SIZES = EnumSet.of(InterstitialSize.SIZE_300x250, 
                                                                         InterstitialSize.SIZE_320x480, InterstitialSize.SIZE_480x320, 
                                                                         InterstitialSize.SIZE_768x1024, InterstitialSize.SIZE_1024x768);
    
    private int width;
    private int height;
    private int adTypeId; // ad type id used when requesting an Interstitial of this size

    InterstitialSize(int w, int h, int adTypeId) {
        this.width = w;
        this.height = h;
        this.adTypeId = adTypeId;
    }
    
    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
    
    public int getAdTypeId() {
        return this.adTypeId;
    }
    
    @Override
    public String toString() {
        return String.format("[InterstitialSize width=%d height=%d adTypeId=%d]", this.width, this.height, this.adTypeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reading it back depends on the constants keeping the
        // same order.
        dest.writeInt(this.ordinal());
    }
    
    public static final Parcelable.Creator<InterstitialSize> CREATOR = new Parcelable.Creator<InterstitialSize>(){

        @Override
        public InterstitialSize createFromParcel(Parcel source) {
            // Indexes values() by the stored ordinal, so 1 yields SIZE_320x480.
            return InterstitialSize.values()[source.readInt()];
        }

        @Override
        public InterstitialSize[] newArray(int size) {
            return new InterstitialSize[size];
        }
        
    };
}
