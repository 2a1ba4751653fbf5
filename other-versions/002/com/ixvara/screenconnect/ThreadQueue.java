/*
 * Gives a worker thread a first-in, first-out queue of items: any thread enqueues and wakes
 * waiters, and the worker dequeues, blocking until an item arrives, a deadline passes, or the
 * runner is stopping. The queue is guarded by the runner's syncLock and emptied when the thread
 * starts and after it stops, so no items carry over between runs.
 */
package com.ixvara.screenconnect;

import java.util.LinkedList;

public abstract class ThreadQueue<T> extends ThreadRunner
{
	private LinkedList<T> queue = new LinkedList<T>();

	public ThreadQueue(int threadPriority, boolean rerunOnException)
	{
		super(threadPriority, rerunOnException);
	}

	@Override
	protected void onStarting()
	{
		super.onStarting();

		clearQueue();
	}

	@Override
	protected void onStopped(boolean wasUnexpected)
	{
		super.onStopped(wasUnexpected);

		clearQueue();
	}

	protected int getQueueDepthLockless()
	{
		return queue.size();
	}

	protected T dequeueItem()
	{
		return dequeueItem((Long)null);
	}

	protected T tryDequeueItem()
	{
		synchronized (syncLock)
		{
			return queue.poll();
		}
	}

	/**
	 * A null deadline waits with no limit; once stopping, null is returned even if items remain.
	 */
	protected T dequeueItem(Long waitUntilTickCount)
	{
		synchronized (syncLock)
		{
			while (true)
			{
				if (isStopping())
					return null;

				if (!queue.isEmpty())
					return queue.remove();

				if (waitUntilTickCount == null)
				{
					Extensions.waitQuietly(syncLock);
				}
				else
				{
					long waitMillis = waitUntilTickCount - System.currentTimeMillis();

					if (waitMillis <= 0)
						return null;

					Extensions.waitQuietly(syncLock, waitMillis);
				}
			}
		}
	}

	protected void clearQueue()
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
