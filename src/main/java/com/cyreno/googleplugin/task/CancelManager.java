package com.cyreno.googleplugin.task;

public interface CancelManager {
    /**
     * Method to indicate that this {@link CancelManager} should stop all of the entities it's managing, calling cancellable and
     * perhaps interrupt the threads if they're running.
     */
    public abstract void cancelAll();
    
    /**
     * Unregisters a task from the cancellable
     * @param cancellable - the task that will be removed from being managed.
     */
    public abstract void unregister(final Cancellable cancellable);
    
    /** 
     * Registers this task, describing how it should be cancelled in the {@link #cancelAll()} method.
     * 
     * @param cancellable - to register
     * @param cancelMode - mode to run the task under
     */
    public abstract void register(final Cancellable cancellable, final CancelMode cancelMode);

}
