package com.ixvara.screenconnect;

public interface WaitChecker
{
	/**
	 * True while the producer should hold back, such as while the outgoing queue is full.
	 */
	boolean shouldWait();
}
