/*
 * Maps each Windows standard cursor ID to its AWT predefined cursor type, with -1 marking shapes
 * that have no AWT counterpart.
 */
package com.ixvara.screenconnect;

import java.awt.Cursor;

public enum StandardCursor
{
	/**
	 * Java ID 0 is Cursor.DEFAULT_CURSOR, so NONE gives the default cursor rather than null.
	 */
	NONE(0, 0),
	ARROW(32512, Cursor.DEFAULT_CURSOR),
	I_BEAM(32513, Cursor.TEXT_CURSOR),
	WAIT(32514, Cursor.WAIT_CURSOR),
	CROSS(32515, Cursor.CROSSHAIR_CURSOR),
	UP_ARROW(32516, -1),
	SIZE(32640, Cursor.MOVE_CURSOR),
	ICON(32641, -1),
	SIZE_NWSE(32642, Cursor.NW_RESIZE_CURSOR),
	SIZE_NESW(32643, Cursor.NE_RESIZE_CURSOR),
	SIZE_WE(32644, Cursor.W_RESIZE_CURSOR),
	SIZE_NS(32645, Cursor.N_RESIZE_CURSOR),
	SIZE_ALL(32646, Cursor.MOVE_CURSOR),
	NO(32648, -1),
	APP_STARTING(32650, -1),
	HELP(32651, -1);

	/**
	 * Scans in declaration order; an unknown ID gives null.
	 */
	static public StandardCursor forWindowsStandardCursorID(int windowsStandardCursorID)
	{
		for (StandardCursor standardCursor : StandardCursor.values())
		{
			if (standardCursor.windowsID == windowsStandardCursorID)
				return standardCursor;
		}

		return null;
	}

	private int windowsID;
	private int javaID;

	StandardCursor(int windowsID, int javaID)
	{
		this.windowsID = windowsID;
		this.javaID = javaID;
	}

	public Cursor getJavaCursor()
	{
		// Gives null for the -1 entries, so callers must handle a missing cursor.
		return javaID == -1 ? null : Cursor.getPredefinedCursor(javaID);
	}
}
