/*
 * Reads an image file's EXIF orientation tag and turns it into a rotation in degrees for callers
 * to apply.
 */
package uk.co.senab.blueNotifyFree.platform;

import android.media.ExifInterface;

import java.io.IOException;

public class SDK5 {

	public static int getOrientation(String filename) {
		int rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(filename);
			// A missing tag reads as normal. Other values, including flips, and read failures all
			// give 0 degrees.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_180 :
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90 :
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270 :
					rotation = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rotation;
	}
}
