/*
 * Base for billing-service tasks: it holds the billing service and package name given at
 * construction and, through the final compute, hands them to runBilling, the one method each
 * subclass implements. The declared checked exceptions cover remote calls, signature checks and
 * JSON handling, so subclasses can let any of them propagate. Static helpers turn string lists
 * into JSON-array text for subclasses to embed in their result payloads.
 */
package com.cyreno.googleplugin.billing;

import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.cyreno.googleplugin.task.CancelManager;
import com.cyreno.googleplugin.task.CancelMode;
import com.cyreno.googleplugin.task.CancelableTask;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import org.json.JSONException;

public abstract class BillingTask<Result> extends CancelableTask<Result, Exception> {
    private IInAppBillingService billingService;
    private String packageName;

    public BillingTask(CancelManager cancelManager, CancelMode cancelMode,
                       IInAppBillingService billingService, String packageName) {
        super(cancelManager, cancelMode);
        this.billingService = billingService;
        this.packageName = packageName;
    }

    /**
     * Items are joined as-is, so the output is a JSON array only when each element is already JSON
     * text: {"a":1} and {"b":2} become [{"a":1},{"b":2}].
     */
    protected static String joinAsList(ArrayList<String> list) {
        return "[" + TextUtils.join(",", list) + "]";
    }

    /**
     * Wraps each item in quotes, escaping backslashes and double quotes: x and a"b become
     * ["x","a\"b"].
     */
    protected static String toJsonStringArray(ArrayList<String> array) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("\"");

        // The first item's opening quote is written before the loop, and each later item's opening
        // quote follows its separating comma.
        for (int i = 0; i < array.size(); i++) {
            String item = array.get(i);
            sb.append(item.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            if (i < array.size() - 1) {
                sb.append(",");
                sb.append("\"");
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Like toJsonStringArray but copies each item between quotes without escaping, so items must
     * contain no quotes or backslashes for the output to stay valid JSON.
     */
    protected static String toJsonStringArrayRaw(ArrayList<String> array) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("\"");

        for (int i = 0; i < array.size(); i++) {
            String item = array.get(i);
            sb.append(item + "\"");
            if (i < array.size() - 1) {
                sb.append(",");
                sb.append("\"");
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Final, so subclasses supply their work only through runBilling, which receives the service
     * and package name stored at construction.
     */
    @Override
    protected final Result compute() throws RemoteException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException {
        return runBilling(billingService, packageName);
    }

    protected abstract Result runBilling(IInAppBillingService billingService, String packageName) throws RemoteException,
            InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException;
}
