/*
 * Forwards a billing task's outcome to the IAPProcessor receiver through the MessageSender, using
 * the success or error tag given at construction. A result with data goes out under the success
 * tag, while null data or a thrown exception goes out under the error tag as text.
 */
package com.cyreno.googleplugin.billing;

import com.cyreno.googleplugin.MessageSender;
import com.cyreno.googleplugin.task.TaskCallback;

public class PurchaseResultCallback extends TaskCallback<PurchaseResult, Exception> {
    private MessageSender messageSender;
    private String successTag;
    private String errorTag;

    public PurchaseResultCallback(MessageSender messageSender, String successTag, String errorTag) {
        this.messageSender = messageSender;
        this.successTag = successTag;
        this.errorTag = errorTag;
    }

    @Override
    public void onResult(PurchaseResult value) {
        String data = value.getData();
        // Only null counts as failure, so an empty string is still sent as a success.
        if (data != null) {
            // success
            messageSender.send("IAPProcessor", successTag, data);
        } else {
            // error
            int responseCode = value.getResponseCode();
            String errorData;
            // Response code 5 gets an extended message with guidance about testing purchases from
            // a separate tester account; other codes send just "Error: " and the number.
            if (responseCode == 5) {
                errorData = String.format("Error: %d, You can't use developer account to test In App Billing. That's because you can't buy anything from yourself. You must create another account and give it tester privileges in developer console (but only if you haven't published application yet - anyone accept of app developer can make in app purchases). Also note that purchases must be activated in developer console.", responseCode);
            } else {
                errorData = "Error: " + responseCode;
            }

            messageSender.send("IAPProcessor", errorTag, errorData);
        }
    }

    @Override
    public void onError(Exception error) {
        messageSender.send("IAPProcessor", errorTag, error.getMessage());
    }
}
