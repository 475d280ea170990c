package com.cyreno.googleplugin.task;

import android.os.AsyncTask;
import android.os.RemoteException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;

public abstract class CancelableTask<Result, ErrorType extends Throwable> extends AsyncTask<Void, Void, Result> 
                                     implements Cancellable
{
	private TaskCallback<Result, ErrorType> callback;
	private CancelManager registry;
	private CancelMode cancelMode;
	private ErrorType error;

	/**
	 * Create a new cancelable task.
	 * 
	 * @param registry - task to register with
	 * @param cancelMode - of this task
	 */
	public CancelableTask(final CancelManager registry, final CancelMode cancelMode) 
	{
		this.registry = registry;
		this.cancelMode = cancelMode;
	}

	protected abstract Result compute()
		throws RemoteException, InvalidKeyException, NoSuchAlgorithmException,
			   SignatureException, InvalidKeySpecException, JSONException;

	protected final Result executeTask(Void... params) {
		try {
			return compute();
		} catch (Throwable e) {
			if (e instanceof Error) {
				throw new TaskException(e);
			} else if (e instanceof RuntimeException) {
				throw new TaskException(e);
			} else {
				@SuppressWarnings("unchecked")
				ErrorType errorThrown = (ErrorType)e;
				error = errorThrown;
			}
			return null;
		}
	}

	public void setCallback(TaskCallback<Result, ErrorType> callback) {
		this.callback = callback;
	}

	protected void onSuccess(Result result) {
	}

	protected void onFailure(ErrorType e) {
	}

	protected void onFinished() {
	}


    /**
     * Runs on the UI thread before {@link #doInBackground}.
     * Specifically, this method registers this task with the provided {@link CancelManager}.
     *
     *
     * @see AsyncTask#doInBackground
     * @see #doInBackground
     */
    @Override
    protected void onPreExecute() {
        if (registry != null) {
            registry.register(this, cancelMode);
        }
    }
    
    /**
     * Override of the {@link AsyncTask}'s doInBackground method.  Must not modify the UI.
     * In here we'll run the {@link CancelableTask#compute()} method.
     * 
     * @see AsyncTask#onPreExecute
     * @see #onPreExecute
     */
	@Override
	protected Result doInBackground(Void... params) {
		return executeTask(params);
	}

	/**
     * Runs on the UI thread after {@link #doInBackground}.  If there was an error it calls {@link #onFailure}.  Otherwise {@link #onSuccess}.
     * 
     * @see AsyncTask#onPostExecute
     */
	@Override
	protected void onPostExecute(Result result) {
		if (error != null) {
			if (callback != null) {
				callback.onError(error);
			}
			onFailure(error);
		} else {
			if (callback != null) {
				callback.onResult(result);
			}
			onSuccess(result);
		}

		onFinished();
		
		//unregister this task upon completion.
		if (registry != null) {
			registry.unregister(this);
		}
	}
	
	/**
	 * Task is cancelled so we will unregister ourselves from the {@link CancelManager} and call {@link #onFinished()}.
	 * @param result
	 */
	@Override
	protected void onCancelled(Result result) {
		if (registry != null) {
			registry.unregister(this);
		}
		onFinished();
	}
	

}
