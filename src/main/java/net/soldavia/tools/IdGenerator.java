package net.soldavia.tools;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Generate a view id. Ids run from 1 to 0x00FFFFFF and then start again
	 * at 1; the method is thread safe.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		// Retries when another thread changed the counter between get and compareAndSet, so
		// concurrent callers never get the same id. Ids repeat after 16,777,215 calls.
		for (;;) {
			final int result = sNextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
}
