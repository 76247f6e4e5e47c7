package com.belsanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains abstract methods for all possible ad types.
 * Specific implementations will be added in the form
 * of subclasses.
 */
public abstract class AdItem {

	protected static final int TEXT = 1000;
	protected static final int HTML = 1010;
	protected static final int BITMAP = 2000;

	protected static final int FOLLOWUP_NOTHING = 10;
	/**
	 * Zero is also the default of the followUp field, so an item without an explicit follow-up
	 * asks for a new ad.
	 */
	protected static final int FOLLOWUP_NEWAD = 0;
	protected static final int FOLLOWUP_DISMISSANDQUIT = 20;

	private final String target;
	private final String beaconUrl;
	private boolean instantAd = false;
	private int expirationTimeUtc = 0;
	private int ttl = 0;
	private int followUp = 0;
	private String name;

	/**
	 * Returns the ad type.
	 * 
	 * @return the ad type, see the constants above
	 */
	protected abstract int getType();

	/**
	 * Returns the interactive content view object.
	 * 
	 * @param context Application Context from the creating activity
	 * @return the interactive content view
	 */
	protected abstract View getView(Context context);

	/**
	 * Writes the media resource to an OutputStream where it
	 * is read later from.
	 * 
	 * @param os the OutputStream that is written to
	 * @throws IOException in case of stream errors
	 */
	protected abstract void writeMediaToOutputStream(OutputStream os)
		throws IOException;

	/**
	 * Constructor, used by the subclasses so that only the header
	 * is parsed the first time, but the correct media type is loaded.
	 * 
	 * @param target the HTTP URL where the user is directed to
	 * @param beaconUrl the HTTP URL line of the beacon to be hitted
	 */
	protected AdItem(String target, String beaconUrl) {
		this.target = target;
		this.beaconUrl = beaconUrl;
	}

	/**
	 * Writes the AdItem to the supplied OutputStream
	 * and returns immediately.
	 * 
	 * @param os the OutputStream that is written to
	 * @throws IOException in case of stream errors
	 */
	protected final void writeTo(OutputStream os) throws IOException {
		/*
		 * write the header line
		 */
		String line = new StringBuilder(toString()).append("\n").toString();
		// Encoded with the platform default charset, which readHeader also uses to decode the
		// header line.
		os.write(line.getBytes());
		/*
		 * cause the media content to be written to the stream
		 */
		writeMediaToOutputStream(os);
		/*
		 * wrap up the job from here
		 */
		os.flush();
	}

	/**
	 * Writes header information as String, so that they can be
	 * read using the method "createFromInputStream".
	 * The data is tab-separated.
	 * 
	 * @see #createFromInputStream(InputStream)
	 */
	@Override
	public final String toString() {
		StringBuilder str = new StringBuilder(String.valueOf(getType()));
		str.append('\t').append(getTarget());
		str.append('\t').append(getBeaconUrl());
		str.append('\t').append(String.valueOf(getExpirationTimeUtc()));
		str.append('\t').append(getName());
		str.append('\t').append(Boolean.toString(isInstantAd()));
		str.append('\t').append(String.valueOf(getTtl()));
		str.append('\t').append(String.valueOf(getFollowUp()));
		return str.toString();
	}

	/**
	 * Creates an AdItem object from an InputStream
	 * and returns immediately.
	 * 
	 * @param is the InputStream that is read from
	 * @return the AdItem if successful, null otherwise
	 * 
	 * @throws IOException in case of stream reading errors
	 */
	protected final static AdItem createFromInputStream(InputStream is)
		throws IOException {
		/*
		 * read the ad item header first
		 */
		AdItemHeader adHeader = readHeader(is);
		if (adHeader == null) return null;
		/*
		 * check, if the ad is expired
		 */
		int expirationTime = adHeader.getExpirationTimeUtc();
		long nowUtc = System.currentTimeMillis() / 1000;
		// An expiration of 0 or less means the item never expires; both values are seconds since
		// the epoch.
		if (expirationTime > 0 && nowUtc > expirationTime) {
			/*
			 * ad has expired, free the content
			 */
			return null;
		}
		/*
		 * now assemble the corresponding ad
		 * object from the header data
		 */
		AdItem adItem = null;
		// Only bitmap items are rebuilt. Any other type, or bytes that do not decode to a bitmap,
		// give null.
		switch (adHeader.getType()) {
		/*
		 * content type: binary, e.g. picture bitmap
		 */
		case BITMAP: {
			// All remaining bytes up to end of stream are taken as image data, so one stream holds
			// exactly one item.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (true) {
				int len = is.read(buffer);
				if (len == -1) break;
				data.write(buffer, 0, len);
			}
			Bitmap bmp = BitmapFactory.decodeByteArray
				(data.toByteArray(), 0, data.size());
			if (bmp != null) {
				adItem = new AdItemBitmap
					(adHeader.getTarget(), adHeader.getBeaconUrl(),
					new BitmapDrawable(bmp));
			}
			break;
		}
		}
		// The subclass constructor takes only target and beacon, so the rest of the header is
		// copied over afterwards.
		if (adItem != null) {
			adItem.setExpirationTimeUtc(adHeader.getExpirationTimeUtc());
			adItem.setName(adHeader.getName());
			adItem.setInstantAd(adHeader.isInstantAd());
			adItem.setTtl(adHeader.getTtl());
			adItem.setFollowUp(adHeader.getFollowUp());
		}
		return adItem;
	}

	/**
	 * Reads the first line of String data from the InputStream
	 * and constructs the AdItem object. Therefore, an AdItem object
	 * must not be created while calling this. Instead, an AdItemHeader
	 * will be returned that contains the essential information.
	 * 
	 * @param is the InputStream that is read from
	 * @return the AdItem header object
	 * 
	 * @throws IOException in case of stream reading errors
	 */
	private final static AdItemHeader readHeader(InputStream is)
		throws IOException {
		String headerData = null;
		byte[] buffer = new byte[4096];
		int len = 0;
		while (true) {
			// Reads one byte at a time so nothing past the newline is consumed; the media bytes
			// that follow must stay in the stream for the caller.
			int currentByte = is.read();
			if (currentByte == -1)
				break;
			String s = new String(new byte[] { (byte)currentByte });
			if (s.equals("\n")) {
				headerData = new String(buffer, 0, len);
				break;
			}
			// A header longer than 4096 bytes, or a stream that ends before any newline, yields
			// null rather than a partial header.
			if (len >= buffer.length)
				return null;
			buffer[len++] = (byte)currentByte;
		}
		if (headerData == null)
			return null;
		String[] header = headerData.split("\t");
		/*
		 * construct the ad item object
		 * header cache object definition
		 */
		AdItemHeader adHeader;
		// Too few fields or a non-numeric number field throws inside this block, and the whole
		// header is then rejected as null.
		try {
			/*
			 * parse all header data
			 */
			int type = Integer.parseInt(header[0]);
			String targetUrl = new String(header[1]);
			int expirationTimeUtc;
			// Three fields is the short form with no beacon: type, target, expiration. Any other
			// count puts the beacon at index 2 and the expiration at index 3.
			if (header.length == 3) {
				adHeader = new AdItemHeader(targetUrl, null);
				expirationTimeUtc = Integer.parseInt(header[2]);
			} else {
				String beacon;
				// toString writes a null beacon as the text "null", so that text and an empty
				// field both read back as null.
				if (header[2].length() == 0 || header[2].equals("null")) {
					beacon = null;
				} else {
					beacon = new String(header[2]);
				}
				adHeader = new AdItemHeader(targetUrl, beacon);
				expirationTimeUtc = Integer.parseInt(header[3]);
			}
			adHeader.setType(type);
			adHeader.setExpirationTimeUtc(expirationTimeUtc);
			// Only an eight-field header carries name, instant flag, TTL and follow-up. Otherwise
			// these keep their defaults: no name, not instant, TTL 0 and follow-up 0, which equals
			// FOLLOWUP_NEWAD.
			if (header.length == 8) {
				/*
				 * full header format given
				 */
				String name;
				if (header[4].length() == 0 || header[4].equals("null")) {
					name = null;
				} else {
					name = new String(header[4]);
				}
				adHeader.setName(name);
				adHeader.setInstantAd(Boolean.parseBoolean(header[5]));
				int ttl = Integer.parseInt(header[6]);
				adHeader.setTtl(ttl);
				int followUp = Integer.parseInt(header[7]);
				adHeader.setFollowUp(followUp);
			}
		} catch (Exception e) {
			return null;
		}
		return adHeader;
	}

	/**
	 * Returns the target of this object.
	 * 
	 * @return the HTTP URL where the user is directed to
	 */
	protected final String getTarget() {
		return target;
	}

	/**
	 * Returns the beacon of this object, if available.
	 * 
	 * @return the HTTP URL line of the beacon to be hitted, null if not available
	 */
	protected final String getBeaconUrl() {
		return beaconUrl;
	}
	
	/**
	 * Returns the name of this ad item.
	 * @return the ad item name, null if not available
	 */
	protected final String getName() {
		return name;
	}
	
	/**
	 * Sets the name of this ad item.
	 * @param name the ad item name, assigns an empty String
	 * 	if null is supplied
	 */
	protected final void setName(String name) {
		// Tabs become spaces because a tab inside the name would shift every later header field.
		this.name = name == null ? "" : name.replace("\t", " ");
	}

	/**
	 * Returns whether the ad will be displayed independently
	 * from any AdView object or has a status of a regular ad.
	 * 
	 * @return true if this is an instant ad
	 */
	protected final boolean isInstantAd() {
		return instantAd;
	}

	/**
	 * Sets the indicator whether this is an instant-ad.
	 * 
	 * @param instantAd true if this is an instant ad
	 */
	protected final void setInstantAd(boolean instantAd) {
		this.instantAd = instantAd;
	}

	/**
	 * Returns the expiration time in seconds UTC.
	 * 
	 * @return the expiration time in seconds UTC, as an integer value
	 */
	protected final int getExpirationTimeUtc() {
		return expirationTimeUtc;
	}

	/**
	 * Sets the expiration time in seconds UTC.
	 * 
	 * @param expirationTimeUtc the expiration time in seconds UTC, as an integer value
	 */
	protected final void setExpirationTimeUtc(int expirationTimeUtc) {
		this.expirationTimeUtc = expirationTimeUtc;
	}
	
	/**
	 * Returns the ad item's Time-to-Live in seconds, i.e. the timespan
	 * until the next ad item will be fetched from the ad server.
	 * 
	 * @return the Time-to-Live in seconds
	 */
	protected final int getTtl() {
		return ttl;
	}
	
	/**
	 * Sets this ad item's Time-to-Live in seconds. Use a
	 * value of 0 if no auto-refresh is desired.
	 * 
	 * @param ttl the Time-to-Live in seconds
	 */
	protected final void setTtl(int ttl) {
		this.ttl = ttl;
	}
	
	/**
	 * Returns the follow-up action that is executed once
	 * the ad's Time-to-Live ends.
	 * 
	 * @return the follow-up action
	 * 
	 * @see #FOLLOWUP_NEWAD
	 * @see #FOLLOWUP_NOTHING
	 * @see #FOLLOWUP_DISMISSANDQUIT
	 */
	protected final int getFollowUp() {
		return followUp;
	}
	
	/**
	 * Sets the follow-up action that is executed once
	 * the ad's Time-to-Live ends.
	 * 
	 * @param followUp the follow-up action
	 * 
	 * @see #FOLLOWUP_NEWAD
	 * @see #FOLLOWUP_NOTHING
	 * @see #FOLLOWUP_DISMISSANDQUIT
	 */
	protected final void setFollowUp(int followUp) {
		this.followUp = followUp;
	}

	/**
	 * AdItem Header container used internally.
	 */
	private static final class AdItemHeader extends AdItem {
		/**
		 * Header-only item with no view and no media; the type stays -1 until readHeader sets the
		 * parsed value.
		 */
		private int type = -1;
		
		protected AdItemHeader(String targetUrl, String beaconUrl) { super(targetUrl, beaconUrl); }
		protected final void setType(int type) { this.type = type; }
		@Override protected final int getType() { return type; }
		@Override protected final View getView(Context context) { return null; }
		@Override protected void writeMediaToOutputStream(OutputStream os)
			throws IOException {}
	}

}
