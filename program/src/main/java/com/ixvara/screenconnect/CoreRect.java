package com.ixvara.screenconnect;

/**
 * Class to describe a rectangular area of the screen.
 */
public class CoreRect
    {
    /**
     * The left X coordinate of the screen area.
     */
    public int x;

    /**
     * The top Y coordinate of the screen area.
     */
    public int y;

    /**
     * The width of the screen area.
     */
    public int width;

    /**
     * The height of the screen area.
     */
    public int height;

    /**
     * Construct a screen area.
     */
    public CoreRect()
    	{
    	}

    /**
     * Construct a screen area from another screen area.
     * @param other The other screen area.
     */
    public CoreRect(CoreRect other)
        {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
        }
    
    /**
     * Construct a screen area from a point and a size.
     * @param location The top-left point of the screen area.
     * @param size The width and height of the screen area.
     */
    public CoreRect(CorePoint location, CoreSize size)
        {
        this.x = location.x;
        this.y = location.y;
        this.width = size.width;
        this.height = size.height;
        }

    /**
     * Construct a screen area from the provided dimensions.
     * @param x The left X coordinate of the screen area.
     * @param y The top Y coordinate of the screen area.
     * @param width The width of the screen area.
     * @param height The height of the screen area.
     */
    public CoreRect(int x, int y, int width, int height)
        {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        }

    /**
     * Handle a request to get the Size of the Area
     * @return The native dimensions.
     */
    public CoreSize getSize()
        {
        return new CoreSize(this.width, this.height);
        }

    /**
     * Check whether or not the size has reached an empty state.
     * @return True if the width or height are <= 0 (empty).
     */
    public boolean isEmpty()
        {
        return this.width <= 0 || this.height <= 0;
        }

    /**
     * Combine the provided screen area with this one.
     * @param area The screen area to combine with this one.
     * @return The new screen area.
     */
    public CoreRect union(CoreRect area)
        {
        long wLeft = this.width;
        long hLeft = this.height;
        // A negative width or height means this area counts as empty, so the other area is
        // returned.
        if ((wLeft | hLeft | this.width | this.height) < 0)
        	{
            return new CoreRect(area);
        	}

        long wRight = area.width;
        long hRight = area.height;
        if ((wRight | hRight | area.width | area.height) < 0)
        	{
            return new CoreRect(this);
        	}

        int x1 = this.x;
        int y1 = this.y;
        // The right and bottom edges are held as longs so that adding x or y cannot overflow int.
        wLeft += x1;
        hLeft += y1;
        
        int x2 = area.x;
        int y2 = area.y;
        wRight += x2;
        hRight += y2;
        
        if (x1 > x2) 
        	{
        	x1 = x2;
        	}
        if (y1 > y2)
        	{
        	y1 = y2;
        	}
        if (wLeft < wRight) 
        	{
        	wLeft = wRight;
        	}
        if (hLeft < hRight)
        	{
        	hLeft = hRight;
        	}
        wLeft -= x1;
        hLeft -= y1;
        
        // The result is clamped because the combined span can exceed what an int holds.
        if (wLeft > Integer.MAX_VALUE)
        	{
        	wLeft = Integer.MAX_VALUE;
        	}
        if (hLeft > Integer.MAX_VALUE)
        	{
        	hLeft = Integer.MAX_VALUE;
        	}
        
        return new CoreRect(x1, y1, (int)wLeft, (int)hLeft);
        }

    /**
     * Find the intersection of this screen area with the provided one.
     * @param area The screen area to find the intersection of.
     * @return The intersection screen area.
     */
    public CoreRect intersection(CoreRect area)
        {
        int tx1 = this.x;
        int ty1 = this.y;
        int rx1 = area.x;
        int ry1 = area.y;
        // The far edges are computed as longs to avoid int overflow.
        long tx2 = tx1;
        tx2 += this.width;
        long ty2 = ty1;
        ty2 += this.height;
        long rx2 = rx1;
        rx2 += area.width;
        long ry2 = ry1;
        ry2 += area.height;
        if (tx1 < rx1) 
        	{
        	tx1 = rx1;
        	}
        if (ty1 < ry1) 
        	{
        	ty1 = ry1;
        	}
        if (tx2 > rx2)
        	{
        	tx2 = rx2;
        	}
        if (ty2 > ry2)
        	{
        	ty2 = ry2;
        	}
        tx2 -= tx1;
        ty2 -= ty1;
        
        // With no overlap the size comes out negative, which isEmpty() reports. The value is
        // clamped to int range so the cast stays valid.
        if (tx2 < Integer.MIN_VALUE)
        	{
        	tx2 = Integer.MIN_VALUE;
        	}
        if (ty2 < Integer.MIN_VALUE)
        	{
        	ty2 = Integer.MIN_VALUE;
        	}
        
        return new CoreRect(tx1, ty1, (int)tx2, (int)ty2);
        }

    /**
     * Inflate the screen area by the provided amount.
     * @param value The amount to inflate the screen area
     * @return The inflated screen area.
     */
    public CoreRect inflate(int value)
        {
        // Grows the area by value on every side; a negative value shrinks it.
        return new CoreRect(
            this.x - value,
            this.y - value,
            this.width + value * 2,
            this.height + value * 2);
        }

    /**
     * Inflate the screen area by the provided amount.
     * If this value extends past the provided bounds,
     * clip it back to those bounds.
     * @param value The amount to inflate the screen area.
     * @param bounds The bounds that the area must stay within.
     * @return The intersection of the inflated screen area and the bounds.
     */
    public CoreRect inflateWithinBounds(int value, CoreRect bounds)
        {
        return this.inflate(value).intersection(bounds); 
        }

    /**
     * Compare the provided screen area, making sure it is of the correct
     * class instance and then compare the x, y, width and height members
     * of each screen area for equality.
     * @return True if the provided object is the same type and dimensions.
     */
    @Override
    public boolean equals(Object obj)
        {
        if (!(obj instanceof CoreRect)) 
        	{
        	return false;
        	}
        CoreRect r = (CoreRect)obj;
        return 	(r.width == this.width) && 
        		(r.height == this.height) && 
        		(r.x == this.x) && 
        		(r.y == this.y);
        }

    /**
     * Equal screen areas give equal hash codes, so they find each other in hash sets and maps.
     */
    @Override
    public int hashCode()
        {
        return ((this.x * 31 + this.y) * 31 + this.width) * 31 + this.height;
        }

    /**
     * Handle a request to turn the screen area into a string.
     * @return The dimension string of the screen area.
     */
    @Override
    public String toString()
        {
        return "[x: " + this.x + ", y: " + this.y + 
        		", width: " + this.width + ", height: " + this.height + "]";
        }
    }
