/*
 * Reports native monitor bounds and captures a given monitor region as a Blittable.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;

public interface MonitorManager extends Closeable
{
	CoreRect getMonitorNativeBounds() throws Throwable;
	Blittable captureMonitor(CoreRect monitorBounds) throws InvalidMonitorException, Throwable;
}
