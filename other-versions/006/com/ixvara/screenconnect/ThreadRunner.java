/*
 * Owns one worker thread per run and tracks its state as Stopped, Starting, Running or Stopping
 * under syncLock, where every change is followed by notifyAll so waiters recheck. ensureRunState
 * moves the state toward running or stopped; the worker calls onStarting, marks Running, calls the
 * subclass run, then onStopped and Stopped. Subclasses loop in run while isStopping is false and
 * use the wait helpers, which return early on any signal.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;

public abstract class ThreadRunner implements Closeable
{
	public static interface Listener
	{
		void threadStarting();
		void threadStopped(boolean wasRunning);
	}

	private static enum Status
	{
		Stopped,
		Starting,
		Running,
		Stopping
	}

	private Listener listener;

	private Thread thread;
	private Status status;
	private int priority;
	private boolean rerunOnException;
	protected Object syncLock;

	public ThreadRunner(int priority, boolean rerunOnException)
	{
		this.priority = priority;
		this.rerunOnException = rerunOnException;
		syncLock = new Object();
		status = Status.Stopped;
	}

	protected abstract void run() throws Throwable;

	public void setListener(Listener value)
	{
		listener = value;
	}

	public void close()
	{
		ensureRunState(false, true);
	}

	public void ensureRunState(boolean run, boolean synchronous)
	{
		synchronized (syncLock)
		{
			boolean started = false;

			// Loops until the wanted state is reached, but returns at once when an asynchronous
			// call finds the change already under way, and never starts a second thread once this
			// call's thread has reached Stopped again.
			while (((run && status != Status.Running) ||
				(!run && status != Status.Stopped)) &&
				(!run || status != Status.Starting || synchronous) &&
				(run || status != Status.Stopping || synchronous) &&
				(!run || status != Status.Stopped || !started))
			{
				if (run && status == Status.Stopped)
				{
					started = true;
					status = Status.Starting;

					thread = Extensions.createThread(new Runnable() { public void run() { runThread(); } }, getClass().getSimpleName(), priority);
					thread.start();
					syncLock.notifyAll();
				}
				else if (!run && status == Status.Running)
				{
					status = Status.Stopping;
					syncLock.notifyAll();
					if (!synchronous)
					{
						break;
					}
				}
				else
				{
					// Here the state is in transition, e.g. a stop request meeting Starting waits
					// until the worker reports Running, then sets Stopping.
					Extensions.waitQuietly(syncLock);
				}
			}
		}
	}

	private void runThread()
	{
		onStarting();
		setStatusInLock(Status.Running);

		while (true)
		{
			try
			{
				this.run();
			}
			catch (Throwable e)
			{
				Constants.ExceptionTraceSource.traceException(e);
				if (rerunOnException)
				{
					// With rerunOnException, a throwing run is called again at once without
					// passing through Stopping.
					continue;
				}
			}

			boolean wasRunning;
			synchronized (syncLock)
			{
				wasRunning = status == Status.Running;
			}

			// run returned while still Running, so Stopping is set before the hooks; when a stop
			// was requested the state is already Stopping and wasRunning is false.
			if (wasRunning)
			{
				setStatusInLock(Status.Stopping);
			}
			// The stop hook runs before Stopped is set, so a caller that waits for Stopped and
			// starts again never runs beside it.
			onStopped(wasRunning);
			setStatusInLock(Status.Stopped);
			return;
		}
	}

	private void setStatusInLock(Status value)
	{
		synchronized (syncLock)
		{
			status = value;
			syncLock.notifyAll();
		}
	}

	protected void onStarting()
	{
		if (listener != null)
		{
			listener.threadStarting();
		}
	}

	protected void onStopped(boolean wasRunning)
	{
		if (listener != null)
		{
			listener.threadStopped(wasRunning);
		}
	}

	public boolean isStopping()
	{
		return status == Status.Stopping;
	}

	public boolean isRunning()
	{
		return status == Status.Running;
	}

	protected void signal()
	{
		synchronized (syncLock)
		{
			syncLock.notifyAll();
		}
	}

	protected void signalStopping()
	{
		setStatusInLock(Status.Stopping);
	}

	protected void waitUnlessSignaled(long milliseconds)
	{
		synchronized (syncLock)
		{
			Extensions.waitQuietly(syncLock, milliseconds);
		}
	}

	protected void waitUnlessStopping(long milliseconds)
	{
		waitUnlessStoppingUntil(System.currentTimeMillis() + milliseconds);
	}

	protected void waitUnlessStoppingUntil(long untilTime)
	{
		while (!isStopping())
		{
			long remainingTime = untilTime - System.currentTimeMillis();
			if (remainingTime <= 0)
			{
				break;
			}

			waitUnlessSignaled(remainingTime);
		}
	}
}
