/*
 * Runs the supplier on the first getValue, then caches its result, even null, for every later
 * call.
 */
package com.ixvara.screenconnect;

public class Lazy<T> {
	public static <T> Lazy<T> create(Delegates.Supplier<? extends T> selector) {
		return new Lazy<>(selector);
	}

	private Delegates.Supplier<? extends T> selector;
	private T value;
	private boolean hasResolvedValue;

	public Lazy(Delegates.Supplier<? extends T> selector) {
		this.selector = Extensions.assertArgumentNonNull(selector);
	}

	public T getValue() {
		if (!hasResolvedValue()) {
			value = selector.get();
			hasResolvedValue = true;
		}

		return value;
	}

	public boolean hasResolvedValue() {
		return hasResolvedValue;
	}

	@Override
	public String toString() {
		// Shows the cached value, or "null" before resolution, without running the supplier.
		return String.valueOf(value);
	}
}
