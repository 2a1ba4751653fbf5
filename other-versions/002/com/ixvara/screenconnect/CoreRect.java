/*
 * Mutable integer rectangle given by its corner (x, y) and its size; each geometric operation
 * returns a new CoreRect and leaves both inputs unchanged.
 */
package com.ixvara.screenconnect;

public class CoreRect
{
	public int x;
	public int y;
	public int width;
	public int height;

	public CoreRect()
	{
	}

	public CoreRect(CoreRect other)
	{
		x = other.x;
		y = other.y;
		width = other.width;
		height = other.height;
	}

	public CoreRect(CorePoint point, CoreSize size)
	{
		x = point.x;
		y = point.y;
		width = size.width;
		height = size.height;
	}

	public CoreRect(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public CorePoint getPosition()
	{
		return new CorePoint(x, y);
	}

	public CoreSize getSize()
	{
		return new CoreSize(width, height);
	}

	public boolean isEmpty()
	{
		return width <= 0 || height <= 0;
	}

	/**
	 * Bounding box of both rectangles. Empty ones are not skipped, so a zero-size rect at (0, 0)
	 * still stretches the result to the origin.
	 */
	public CoreRect union(CoreRect r)
	{
		int minX = Math.min(x, r.x);
		int maxRight = Math.max(x + width, r.x + r.width);
		int minY = Math.min(y, r.y);
		int maxBottom = Math.max(y + height, r.y + r.height);
		return new CoreRect(minX, minY, maxRight - minX, maxBottom - minY);
	}

	/**
	 * Overlap of both rectangles; for example, (0,0,10,10) with (5,5,10,10) gives (5,5,5,5).
	 * Rectangles that only touch give a zero-width or zero-height rect at the shared edge, while
	 * disjoint ones give (0,0,0,0), so test with isEmpty rather than equality.
	 */
	public CoreRect intersection(CoreRect r)
	{
		int maxX = Math.max(x, r.x);
		int minRight = Math.min(x + width, r.x + r.width);
		int maxY = Math.max(y, r.y);
		int minBottom = Math.min(y + height, r.y + r.height);
		return maxX <= minRight && maxY <= minBottom ? new CoreRect(maxX, maxY, minRight - maxX, minBottom - maxY) : new CoreRect(0, 0, 0, 0);
	}

	/**
	 * Moves every edge outward by numPixels, so width and height each grow by twice that; a
	 * negative value shrinks the rect.
	 */
	public CoreRect inflate(int numPixels)
	{
		return new CoreRect(x - numPixels, y - numPixels, width + numPixels * 2, height + numPixels * 2);
	}

	public CoreRect inflateWithinBounds(int numPixels, CoreRect bounds)
	{
		return inflate(numPixels).intersection(bounds);
	}

	public CoreRect offset(int deltaX, int deltaY)
	{
		return new CoreRect(x + deltaX, y + deltaY, width, height);
	}

	public CoreRect relativeTo(CorePoint origin)
	{
		return offset(-origin.x, -origin.y);
	}

	public CoreRect relativeTo(CoreRect originRect)
	{
		return relativeTo(originRect.getPosition());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CoreRect))
			return false;
		CoreRect other = (CoreRect)obj;
		return other.width == width && other.height == height && other.x == x && other.y == y;
	}

	@Override
	public String toString()
	{
		return "[x: " + x + ", y: " + y + ", width: " + width + ", height: " + height + "]";
	}
}
