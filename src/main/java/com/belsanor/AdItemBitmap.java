package com.belsanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class AdItemBitmap extends AdItem {

	private final BitmapDrawable drawableBmp;

	/**
	 * Protected empty constructor so that only the header info is
	 * parsed the first time, but when the content gets loaded, the
	 * correct media type is created.
	 * 
	 * @param target the HTTP URL where the user is directed to
	 * @param beaconUrl the HTTP URL line of the beacon to be hitted
	 */
	protected AdItemBitmap(String target, String beaconUrl) {
		this(target, beaconUrl, null);
	}

	/**
	 * Default constructor.
	 * 
	 * @param target the HTTP URL where the user is directed to
	 * @param beaconUrl the HTTP URL line of the beacon to be hitted
	 * @param bitmap the bitmap resource
	 */
	protected AdItemBitmap(String target, String beaconUrl, BitmapDrawable bitmap) {
		super(target, beaconUrl);
		drawableBmp = bitmap;
	}

	@Override protected final int getType() { return AdItem.BITMAP; }

	@Override protected final ImageView getView(Context context) {
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(drawableBmp);
		return imageView;
	}

	/**
	 * Writes bare PNG bytes with no length prefix; the reader takes everything to end of stream as
	 * the image. Only an item created with a drawable can be written.
	 */
	@Override protected final void writeMediaToOutputStream
		(OutputStream os) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap bmp = drawableBmp.getBitmap();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] imgdata = baos.toByteArray();
		os.write(imgdata);
		os.flush();
	}

}
