package com.cyreno.googleplugin.task;

/**
 * Enumeration used to describe how a task registered with a {@link CancelManager}
 * should be cancelled.
 */
public enum CancelMode {
	NO_CANCEL, INTERRUPT, CANCEL_CALLBACK
}
