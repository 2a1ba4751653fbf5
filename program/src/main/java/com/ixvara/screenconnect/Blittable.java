package com.ixvara.screenconnect;

/**
 * A bitmap that hands out the pixels of a region and takes them back when the caller is done.
 */
public interface Blittable
{
	/**
	 * Returns null when this target does not take the region.
	 */
	BitmapData acquireBitmapData(CoreRect bounds);

	void releaseBitmapData(BitmapData bitmapData);
}
