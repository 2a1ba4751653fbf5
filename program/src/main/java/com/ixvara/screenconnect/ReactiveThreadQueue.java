package com.ixvara.screenconnect;

/**
 * 线程队列
 *
 * @param <T> 消息类型
 */
public abstract class ReactiveThreadQueue<T> extends ThreadQueue<T>
{
	/**
	 * 构造函数
	 * @param priority 线程优先级
	 * @param rerunOnException 异常后重新运行
	 */
	public ReactiveThreadQueue(int priority, boolean rerunOnException)
	{
		super(priority, rerunOnException);
	}
	
	/**
	 * 启动线程
	 */
	@Override
	protected void run() throws Throwable
	{
		// Processes items until dequeueItem returns null, which ends the thread.
		T item;
		while ((item = this.dequeueItem()) != null)
			processItem(item);
	}
	
	/**
	 * 对项目进行处理
	 * @param item
	 */
	protected abstract void processItem(T item) throws Exception;
}
