package com.ixvara.screenconnect;

/**
 * A mutable width and height pair; the empty constructor leaves both zero.
 */
public class CoreSize
{
	public int width;
	public int height;

	public CoreSize()
	{
	}

	public CoreSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
