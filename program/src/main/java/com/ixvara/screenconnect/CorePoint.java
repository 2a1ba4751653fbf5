/*
 * Mutable integer point with value equality; minus gives the offset between points, e.g. (5, 7)
 * minus (2, 3) is (3, 4).
 */
package com.ixvara.screenconnect;

public class CorePoint
{
	public int x;
	public int y;

	public CorePoint()
	{
	}

	public CorePoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public CorePoint minus(CorePoint otherPoint)
	{
		return new CorePoint(x - otherPoint.x, y - otherPoint.y);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CorePoint))
			return false;
		CorePoint other = (CorePoint)obj;
		return other.x == x && other.y == y;
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}
}
