package com.cyreno.googleplugin.task;

import java.util.HashMap;
import java.util.Map;

public class CancelRegistry implements CancelManager {
	private Map<Cancellable, CancelMode> pending = new HashMap<Cancellable, CancelMode>();
    
	/**
	 * Cancels all tasks in the pending queue based on their set cancel mode.
	 */
	@Override
	public void cancelAll() {
		for (Map.Entry<Cancellable, CancelMode> entry : pending.entrySet()) {
			entry.getKey().cancel(entry.getValue() == CancelMode.INTERRUPT);
		}
	} 

    /**
     * Pending queue will unregister the specified {@link Cancellable}.
     * @param task - to unregister
     */
    @Override
    public void unregister(final Cancellable task) {
        pending.remove(task);
    }
	
	/**
	 * Pending queue will register the specified {@link Cancellable}.
	 * @param task - to register
	 * @param cancelMode - to register against the task
	 */
	@Override
	public void register(final Cancellable task, final CancelMode cancelMode) {
		if (cancelMode != CancelMode.NO_CANCEL) {
			pending.put(task, cancelMode);
		}
	}
}
