/*
 * Captures the given viewport and returns a rectangle; it can also be blitted and closed.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;

public interface ScreenManager 
	extends Blittable, Closeable
{
	CoreRect captureScreen(CoreRect viewport) throws Throwable;
}
