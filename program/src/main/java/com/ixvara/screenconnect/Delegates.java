/*
 * Single-method callback interfaces, used for example as CaptureThreadRunner's boundary-message
 * factory and continuation check.
 */
package com.ixvara.screenconnect;

public class Delegates
{
	private Delegates()
	{
	}

	public interface Supplier<T>
	{
		T get();
	}

	public interface Consumer<T>
	{
		void accept(T t);
	}

	public interface Predicate<T>
	{
		boolean test(T t);
	}

	public interface Function<T, R>
	{
		R apply(T t);
	}
}
