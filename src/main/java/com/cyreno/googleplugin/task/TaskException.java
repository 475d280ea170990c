package com.cyreno.googleplugin.task;

/**
 * A {@link TaskException} is a RuntimeException that is notify us of unexpected exceptions.
 *
 */
public class TaskException extends RuntimeException {

	/**
	 * Creates a new TaskException message base on the supplied Throwable.
	 * 
	 * @param throwable - to base new TaskException message on.
	 */
	public TaskException(final Throwable throwable) {
		super(throwable);
	}
}
