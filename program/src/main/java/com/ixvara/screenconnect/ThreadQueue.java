/*
 * A thread runner whose run loop takes items from a FIFO queue guarded by the shared lock and
 * passes each one to processItem until the runner starts stopping. The queue is cleared both on
 * start and on stop, so items enqueued while stopped are discarded.
 */
package com.ixvara.screenconnect;

import static com.ixvara.screenconnect.Extensions.*;

import java.util.LinkedList;

public abstract class ThreadQueue<T> 
	extends ThreadRunner
{
	private LinkedList<T> queue = new LinkedList<T>();
	
	public ThreadQueue(int priority, boolean rerunOnException){
		super(priority, rerunOnException);
	}
	
	@Override
	protected void onStarting(){
		super.onStarting();
		clearQueue();
	}
	
	@Override
	protected void onStopped(boolean runSuccessful){
		super.onStopped(runSuccessful);
		clearQueue();
	}
	
	@Override
	protected void run()
		throws Throwable
	{
		while ( true ) {
			T item = dequeueItem();
			if ( item == null )
				return;
			
			processItem(item);
		}
	}
	
	protected abstract void processItem(T item)
		throws Exception;
	
	protected T dequeueItem() {
		return dequeueItem(null);
	}
	
	protected T dequeueItem(Long timeCutoff) {
		T item = null;
		synchronized ( syncLock ) {
			// Stopping takes priority over queued items: once stopping, null is returned even if
			// items remain, which ends run. With a cutoff, null is also returned once the cutoff
			// passes.
			while ( ! isStopping() ) {
				if ( ! queue.isEmpty() ) {
					item = queue.remove();
					break;
				}
				
				if ( timeCutoff == null )
					waitQuietly(syncLock);
				else {
					long remaining = timeCutoff - System.currentTimeMillis();
					if ( remaining <= 0 )
						return null;
					waitQuietly(syncLock, remaining);
				}
			}
		}
		return item;
	}

	private void clearQueue() {
		synchronized ( syncLock ) {
			queue.clear();
		}
	}
	
	public void enqueueItem(T item) {
		assertArgumentNonNull(item);
		
		synchronized ( syncLock ) {
			queue.offer(item);
			syncLock.notifyAll();
		}
	}
}
