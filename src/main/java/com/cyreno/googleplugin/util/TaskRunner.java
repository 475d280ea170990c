/*
 * Runs each task on the calling thread in queue iteration order, leaving the queue unchanged.
 */
package com.cyreno.googleplugin.util;

import java.util.Queue;

public class TaskRunner {
    public static void runAll(Queue<Runnable> tasks) {
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
