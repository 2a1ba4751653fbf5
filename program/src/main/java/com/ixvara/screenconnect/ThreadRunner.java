/*
 * Owns one worker thread and a four-state lifecycle of Stopped, Starting, Running and Stopping,
 * all guarded by syncLock, which subclasses also use to wait and signal. ensureRunState moves
 * toward started or stopped by creating a thread or setting Stopping, and with force it waits
 * until the target is reached. The worker calls onStarting, sets Running, runs (rerunning after
 * exceptions if configured), calls onStopped, and then sets Stopped. Stopping is cooperative: run
 * has to watch isStopping or use the wait helpers.
 */
package com.ixvara.screenconnect;

import static com.ixvara.screenconnect.Extensions.*;

import java.io.Closeable;

public abstract class ThreadRunner
	implements Closeable
{
	private Thread thread;
	private Status status;
	protected Object syncLock;
	private int priority;
	private Listener listener;
	private boolean rerunOnException;

	public ThreadRunner(int priority, boolean rerunOnException) {
		this.priority = priority;
		this.rerunOnException = rerunOnException;
		
		syncLock = new Object();
		status = Status.Stopped;
	}
	
	public void close() {
		ensureRunState(false, true);
	}
	
	public void ensureRunState(boolean startedTarget, boolean force) {
		synchronized ( syncLock ) {
			boolean hasStartedOnce = false;
			// loop until the requested state is reached or needs no further waiting
			while ( true ) {
				// The loop ends when the target state is reached, or without force when a
				// transition toward it is already under way. It also ends when a thread started by
				// this call has already stopped again, so a run that fails at once is not
				// restarted endlessly.
				if ( startedTarget && status == Status.Running
					|| ! startedTarget && status == Status.Stopped
					|| startedTarget && status == Status.Starting && ! force
					|| ! startedTarget && status == Status.Stopping && ! force
					|| startedTarget && status == Status.Stopped && hasStartedOnce )
					break;

				if ( startedTarget && status == Status.Stopped ) {
					hasStartedOnce = true;
					status = Status.Starting;
					thread = createThread( new Runnable(){
						public void run(){
							runThread();
						} }, getClass().getSimpleName(), priority );
					thread.start();
					syncLock.notifyAll();
				} else if ( ! startedTarget && status == Status.Running ) {
					status = Status.Stopping;
					syncLock.notifyAll();
					// Without force, a stop request returns right after setting Stopping and
					// leaves the worker to finish on its own.
					if ( ! force )
                        return;
				} else
                    waitQuietly(syncLock);
			}
		}
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	private void runThread() {
		onStarting();

		setStatusInLock(Status.Running);
		boolean runFailed = false;
		while ( true ) {
			try {
				run();
				break;
			} catch ( Throwable ex ) {
				ex.printStackTrace();
				if ( ! rerunOnException ) {
					runFailed = true;
					break;
				}
			}
		}
		
		boolean endedOnItsOwn;
		synchronized ( syncLock ) {
			// Stopping here means a caller asked the run to end. Still Running means run returned
			// by itself, which is the only case that can count as successful.
			endedOnItsOwn = status == Status.Running;
		}
		if ( endedOnItsOwn )
			setStatusInLock(Status.Stopping);
		// The stop hook runs before Stopped is set, so a caller that waits for Stopped and starts
		// again never runs beside it; a run that threw counts as unsuccessful.
		onStopped(endedOnItsOwn && ! runFailed);
		setStatusInLock(Status.Stopped);
	}
	
	private void setStatusInLock(Status status) {
		synchronized ( syncLock ) {
			this.status = status;
			syncLock.notifyAll();
		}
	}
	
	protected void onStarting() {
		if ( listener != null )
			listener.threadStarting();
	}
	
	protected void onStopped(boolean runSuccessful) {
		if ( listener != null )
            listener.threadStopped(runSuccessful);
	}
	
	public boolean isStopping() {
		return status == Status.Stopping;
	}
	
	public boolean isRunning() {
		return status == Status.Running;
	}
	
	protected void signal() {
		synchronized ( syncLock ) {
			syncLock.notifyAll();
		}
	}

	protected void signalStopping() {
		setStatusInLock(Status.Stopping);
	}

	protected void waitUnlessSignaled(long timeout){
		synchronized ( syncLock ) {
			waitQuietly(syncLock, timeout);
		}
	}
	
	protected void waitUnlessStopping(long timeout) {
		waitUnlessStoppingUntil(System.currentTimeMillis() + timeout);
	}
	
	protected void waitUnlessStoppingUntil(long timeCutoff) {
		// The deadline is rechecked after each wake, because a signal ends waitUnlessSignaled
		// early.
		while ( ! isStopping() ) {
			long remaining = timeCutoff - System.currentTimeMillis();
			if ( remaining <= 0 )
				break;
			waitUnlessSignaled(remaining);
		}
	}

	protected abstract void run() throws Throwable;
	
	public interface Listener {
		void threadStarting();
		void threadStopped(boolean runSuccessful);
	}
	
	private enum Status {
		Stopped, Starting, Running, Stopping
	}
}
