/*
 * Makes a mini-kind video thumbnail, passing the Uri's string form as the path ThumbnailUtils
 * reads.
 */
package uk.co.senab.blueNotifyFree.platform;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

public class SDK8 {

	public static Bitmap getVideoThumbnail(Uri selectedVideo){
		return ThumbnailUtils.createVideoThumbnail(selectedVideo.toString(), 
				MediaStore.Video.Thumbnails.MINI_KIND);
	}
}
