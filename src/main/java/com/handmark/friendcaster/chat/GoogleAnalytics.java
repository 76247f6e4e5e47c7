/*
 * String constants for analytics events sent in the "events" category: action names and the labels
 * that go with them. ChooseThemeActivity sends ACTION_SET_THEME with one of the theme labels. The
 * block comment after the class lists the same actions and labels and must be updated with them.
 * Labels are grouped by the action they go with: theme, profile, market view and ads visibility.
 */
package com.handmark.friendcaster.chat;

public class GoogleAnalytics {
    
	// Event actions
    public static final String ACTION_SET_THEME = "set_theme";
    public static final String ACTION_PROFILE_CLICKED = "profile_clicked";
    public static final String ACTION_VIEWED_MARKET_FROM_DIALOG = "viewed_market_from_dialog";
    public static final String ACTION_ADS_VISIBILITY = "ads_visibility";
    
    // Event labels
    public static final String LABEL_THEME_GREY = "grey";
    public static final String LABEL_THEME_GREY_DARK = "grey_dark";
    public static final String LABEL_THEME_RED = "red";
    public static final String LABEL_THEME_GREEN = "green";
    public static final String LABEL_THEME_BLUE = "blue";
    public static final String LABEL_THEME_PINK = "pink";
    public static final String LABEL_THEME_PURPLE = "purple";
    public static final String LABEL_THEME_PINK_ZEBRA = "pink_zebra";
    /**
     * No theme number in ChooseThemeActivity maps to this label.
     */
    public static final String LABEL_THEME_PINK_STAR = "pink_star";
    
    public static final String LABEL_PROFILE_AVAILABLE = "profile_available";
    public static final String LABEL_PROFILE_UNAVAILABLE = "profile_unavailable";
    
    /**
     * These labels are the strings true and false, not boolean values.
     */
    public static final String LABEL_VIEWED_MARKET_TRUE = "true";
    public static final String LABEL_VIEWED_MARKET_FALSE = "false";
    
    public static final String LABEL_ADS_VISIBLE = "ads_visible";
    public static final String LABEL_ADS_GONE = "ads_gone";
    

}

/*

Category: "events"

Actions
-------
set_theme
profile_clicked
viewed_market_from_dialog
ads_visibility

Labels
------
LABEL_THEME_GREY 	
LABEL_THEME_GREY_DARK
LABEL_THEME_RED 		
LABEL_THEME_GREEN 	
LABEL_THEME_BLUE 	
LABEL_THEME_PINK		
LABEL_THEME_PURPLE
LABEL_THEME_PINK_ZEBRA
LABEL_THEME_PINK_STAR
    
LABEL_PROFILE_AVAILABLE
LABEL_PROFILE_UNAVAILABLE
    
LABEL_VIEWED_MARKET_TRUE
LABEL_VIEWED_MARKET_FALSE
    
LABEL_ADS_VISIBLE
LABEL_ADS_GONE
    
*/
