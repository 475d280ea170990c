/*
 * Template for turning one purchasing-service response into one message to the Unity object
 * IAPProcessor. Subclasses decide success, build the success payload and name the error status,
 * and process picks the event and sends the message.
 */
package com.cyreno.amazonplugin;

import android.util.Log;

import org.json.JSONException;

public abstract class ResponseProcessor<T>
{
    private MessageSender messageSender;
    private String successEvent;
    private String failureEvent;

    public ResponseProcessor(MessageSender messageSender, String successEvent,
            String failureEvent)
    {
        this.messageSender = messageSender;
        this.successEvent = successEvent;
        this.failureEvent = failureEvent;
    }

    private void sendMessage(String method, String message)
    {
        messageSender.sendMessage("IAPProcessor", method, message);
    }

    protected abstract String getErrorStatus(T response);

    protected abstract Object buildPayload(T response) throws JSONException;

    protected abstract boolean hasSuccessStatus(T response);

    public void process(T response)
    {
        String method;
        String message;

        if (hasSuccessStatus(response))
        {
            // when the response succeeds
            method = successEvent;
            try
            {
                // Any exception from buildPayload, checked or not, becomes a failure-event message
                // such as "JSONException: ..." and nothing is sent on the success event.
                message = buildPayload(response).toString();
            }
            catch (Exception e)
            {
                // report the exception to the failure handler
                sendMessage(failureEvent, e.getClass().getSimpleName() + ": " + e.getMessage());
                return;
            }
        }
        else
        {
            // when the response fails
            method = failureEvent;
            String statusName = getErrorStatus(response);
            // A failed status becomes, for example, "Error: FAILED" and is also logged.
            message = "Error: " + statusName;
            Log.e("IapPlugin", failureEvent + ": " + statusName);
        }
        sendMessage(method, message);
    }
}
