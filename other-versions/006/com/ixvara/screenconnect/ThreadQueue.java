/*
 * Runs a worker thread that takes items in arrival order from a queue guarded by the inherited
 * syncLock; enqueueItem wakes the waiting worker, and the queue is emptied when the thread starts
 * and again after it stops.
 */
package com.ixvara.screenconnect;

import java.util.LinkedList;

public abstract class ThreadQueue<T> extends ThreadRunner
{
	private LinkedList<T> queue = new LinkedList<T>();

	public ThreadQueue(int priority, boolean rerunOnException)
	{
		super(priority, rerunOnException);
	}

	@Override
	protected void onStarting() { super.onStarting(); clearQueue(); }

	@Override
	protected void onStopped(boolean wasRunning) { super.onStopped(wasRunning); clearQueue(); }

	protected T dequeueItem()
	{
		return dequeueItem(null);
	}

	/**
	 * timeCutoff is an absolute System.currentTimeMillis time; null waits without limit, and null
	 * is returned once stopping begins or the cutoff passes.
	 */
	protected T dequeueItem(Long timeCutoff)
	{
		T item = null;
		synchronized (syncLock)
		{
			while (!isStopping())
			{
				if (!queue.isEmpty())
				{
					item = queue.remove();
					break;
				}

				if (timeCutoff == null)
				{
					Extensions.waitQuietly(syncLock);
				}
				else
				{
					long remainingTime = timeCutoff - System.currentTimeMillis();

					if (remainingTime <= 0)
					{
						item = null;
						break;
					}

					Extensions.waitQuietly(syncLock, remainingTime);
				}
			}

			return item;
		}
	}

	private void clearQueue()
	{
		synchronized (syncLock)
		{
			queue.clear();
		}
	}

	public void enqueueItem(T item)
	{
		Extensions.assertArgumentNonNull(item);
		synchronized (syncLock)
		{
			queue.offer(item);
			syncLock.notifyAll();
		}
	}
}
