/*
 * Stand-in for GreenDroid's AsyncImageView: shows its default image, then loads the
 * image at the URL it is given in the background and shows it.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class AsyncImageView extends ImageView {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int defaultImageResource;
	private String url;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImageResource(int resId) {
		defaultImageResource = resId;
		setImageResource(resId);
	}

	public void setUrl(final String urlString) {
		url = urlString;
		setImageResource(defaultImageResource);
		if (urlString == null) {
			return;
		}
		// Every call downloads the image again with no cache, unlike GreenDroid's AsyncImageView,
		// which loads through its shared image cache.
		new Thread("AsyncImageView") {
			@Override
			public void run() {
				try {
					InputStream in = new URL(urlString).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null && urlString.equals(url)) {
								setImageBitmap(bitmap);
							}
						}
					});
				} catch (Exception e) {
					Log.w("AsyncImageView", "Could not load " + urlString + ": " + e);
				}
			}
		}.start();
	}
}
