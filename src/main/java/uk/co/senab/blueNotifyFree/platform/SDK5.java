package uk.co.senab.blueNotifyFree.platform;

import android.media.ExifInterface;

import java.io.IOException;

public class SDK5 {

	public static int getOrientation(String filename) {
		int rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(filename);
			int orientation = exif.getAttributeInt("Orientation", 1);

			switch (orientation) {
				case 3 :
					rotation = 180;
					break;
				case 6 :
					rotation = 90;
					break;
				case 8 :
					rotation = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rotation;
	}
}
