package com.cyreno.googleplugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cyreno.googleplugin.util.SignatureVerifier;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;
import org.json.JSONObject;

public class IapPurchaseActivity extends Activity {
  public static void start(Context context, Bundle buyIntentBundle, String successCallback,
                           String failureCallback, String base64PublicKey) {
    // The callback names and the public key travel as extras, since the system creates the
    // activity and it has no reference to IapPlugin.
    Intent intent = new Intent(context, IapPurchaseActivity.class);
    intent.putExtra("buyBundle", buyIntentBundle);
    intent.putExtra("successCallbackName", successCallback);
    intent.putExtra("failureCallbackName", failureCallback);
    intent.putExtra("base64EncodedPublicKey", base64PublicKey);
    context.startActivity(intent);
  }

  private MessageSender callback;

  /**
   * Notifies Unity that the purchase has failed with a given message.
   * 
   * @param message The message describing the failure.
   */
  private void fail(String message) {
    // fail always finishes the activity after notifying Unity.
    String failureCallbackName = getIntent().getStringExtra("failureCallbackName");
    callback.send("IAPProcessor", failureCallbackName, message);
    finish();
  }

  /**
   * Creates the callback to use with this activity.
   * 
   * @return A {@link MessageSender} to be used to communicate with Unity.
   */
  public MessageSender createCallback() {
    return new UnityMessageSender();
  }

  /**
   * Gets cached custom data for a given transaction id.
   * 
   * @param transactionId The transaction id to look up the cached custom data.
   * @return The cached customData or null if it was not found in the cache.
   */
  public String getCachedCustomData(String transactionId) {
    // This is the same preferences file IapPlugin writes in savePreference. A null result means no
    // custom data was saved under this id.
    return getSharedPreferences(IapPlugin.class.getCanonicalName(), MODE_PRIVATE).getString(transactionId, null);
  }

  /**
   * Verifies that the data was signed with the given signature.
   *
   * @param signedData the data that was signed.
   * @param signature the signature for the data, in base64 encoding.
   * @throws InvalidKeyException if no valid public key can be decoded from the current base64PublicKey.
   * @throws SignatureException if the signature cannot be matched against the signed data
   * @throws NoSuchAlgorithmException if the key or signature algorithm is unavailable
   * @throws InvalidKeySpecException if the given key specs are invalid
   */
  public void verifySignature(String signedData, String signature, String base64PublicKey)
          throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
    SignatureVerifier.verifySignature(SignatureVerifier.decodePublicKey(base64PublicKey), signedData, signature);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 1 is the request code passed to startIntentSenderForResult in onCreate, so the two values
    // must match.
    if (requestCode != 1) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }

    // A result without RESPONSE_CODE counts as 0, the same as success.
    int responseCode = BillingResponses.getResponseCode(data);
    String purchaseResponse = data.getStringExtra("INAPP_PURCHASE_DATA");
    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

    if (resultCode == RESULT_OK && responseCode == 0) {
      if (TextUtils.isEmpty(purchaseResponse) || TextUtils.isEmpty(dataSignature)) {
        fail("BUG: either purchaseData or dataSignature is empty.");
        return;
      }

      String base64PublicKey = getIntent().getStringExtra("base64EncodedPublicKey");
      try {
        // The purchase is only accepted when it verifies against the public key passed to start.
        verifySignature(purchaseResponse, dataSignature, base64PublicKey);
      } catch (NoSuchAlgorithmException | InvalidKeySpecException | SignatureException | InvalidKeyException e) {
        fail(e.getMessage());
        return;
      }

      String successCallback = getIntent().getStringExtra("successCallbackName");
      String failureCallback = getIntent().getStringExtra("failureCallbackName");
      try {
        JSONObject purchase = new JSONObject(purchaseResponse);
        if (!purchase.has("developerPayload")) {
          callback.send("IAPProcessor", failureCallback, "No developerPayload in response from Google");
          return;
        }

        // developerPayload carries the transaction id handed to getBuyIntent, which is the key the
        // custom data was cached under.
        String transactionId = purchase.getString("developerPayload");
        String cachedCustomData = getCachedCustomData(transactionId);
        if (cachedCustomData == null) {
          callback.send("IAPProcessor", failureCallback,
                  "No customData in cache with " + transactionId + " key");
          return;
        }

        JSONObject customData;
        try {
          customData = new JSONObject(cachedCustomData);
        } catch (JSONException e) {
          callback.send("IAPProcessor", failureCallback, "JSONException while parsing" +
            " custom data from cache, " + e.getMessage());
          return;
        }

        JSONObject response = new JSONObject();
        response.put("receipt", purchase.toString());
        response.put("customData", customData.toString());
        response.put("dataSignature", dataSignature);
        // Unity receives the receipt, the cached custom data and the signature together as one
        // JSON object.
        callback.send("IAPProcessor", successCallback, response.toString());
      } catch (JSONException e) {
        callback.send("IAPProcessor", failureCallback, "JSONException while parsing" +
          " purchase response, " + e.getMessage());
        return;
      }

      finish();
    } else {
      if (resultCode == RESULT_OK) {
        fail("Error: " + responseCode);
      } else if (resultCode == RESULT_CANCELED) {
        // A cancelled flow is reported in the same format as response code 1.
        fail("Error: 1");
      } else {
        fail("Purchase failed, unknown error");
      }
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The callback is created before anything else because fail depends on it.
    callback = createCallback();

    Bundle bundle = getIntent().getBundleExtra("buyBundle");
    PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
    if (buyIntent == null) {
      fail("Buy bundle has no buy intent");
      return;
    }

    try {
      startIntentSenderForResult(buyIntent.getIntentSender(), 1, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      fail(e.getMessage());
    }
  }
}
