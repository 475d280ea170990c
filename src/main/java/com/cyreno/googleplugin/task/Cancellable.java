package com.cyreno.googleplugin.task;

/**
 * Task interface that can be cancelled.
 */
public interface Cancellable {
	
	/**
	 * The task will be stopped (if running) with an optional flag to interrupt upon cancel. 
	 * 
	 * @param mayInterruptIfRunning - flag to interrupt upon cancel.
	 * @return true = successfully cancelled.
	 */
	boolean cancel(final boolean mayInterruptIfRunning);
}
