/*
 * olderThan is true when time plus millis falls before now, in epoch milliseconds.
 */
package com.handmark.friendcaster.chat.ads;

public class Utils {

    public static boolean olderThan(long time, long millis) {
        return time + millis < System.currentTimeMillis();
    }

}
