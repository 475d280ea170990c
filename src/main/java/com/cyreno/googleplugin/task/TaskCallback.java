/*
 * Listener that CancelableTask's onPostExecute notifies with either its result or its error; both
 * hooks are empty unless overridden.
 */
package com.cyreno.googleplugin.task;

public abstract class TaskCallback<Result, ErrorType extends Throwable> {

  public void onResult(final Result result) {
  }

  public void onError(final ErrorType error) {
  }
}
