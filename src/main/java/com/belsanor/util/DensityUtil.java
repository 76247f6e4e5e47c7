package com.belsanor.util;

import com.belsanor.UserDeviceContext;

public final class DensityUtil {
	
	/**
	 * converts a pixel value to device specific density independent pixel (dip/dp)
	 * 
	 * @param pixel
	 * @return density independent pixel (dip/dp)
	 */
	public final static int pixelToDip(int pixel) {
		// Adding 0.5 before the cast rounds non-negative results to nearest, e.g. 3 px at scale
		// 2.0 gives 2 dp.
		return (int)( ((float)pixel)/UserDeviceContext.SCREEN_DENSITY_SCALEFACTOR+0.5f );
	}
	
	/**
	 * converts a density independent pixel value (dip/dp) to device specific pixel
	 * 
	 * @param dip
	 * @return pixel
	 */
	public final static int dipToPixel(int dip) {
		return (int)( ((float)dip)*UserDeviceContext.SCREEN_DENSITY_SCALEFACTOR+0.5f );
	}
}
