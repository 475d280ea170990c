/*
 * Reads the RESPONSE_CODE extra returned by billing, from an Intent or a Bundle, as an int. A
 * missing code counts as 0, and a Long is narrowed to int, so 5L gives 5.
 */
package com.cyreno.googleplugin;

import android.content.Intent;
import android.os.Bundle;

public class BillingResponses {
  public static int getResponseCode(Intent data) {
    Bundle bundle = data.getExtras();
    Object responseCode = bundle.get("RESPONSE_CODE");
    if (responseCode == null) {
      return 0;
    }

    if (responseCode instanceof Integer) {
      return ((Integer) responseCode).intValue();
    }
    
    if (responseCode instanceof Long) {
      return (int) ((Long) responseCode).longValue();
    }

    // Any other type, such as a String, throws an unchecked exception instead of returning a code.
    throw new RuntimeException("Unexpected type for intent response code: "
      + responseCode.getClass().getName());
  }

  public static int getResponseCode(Bundle bundle) {
    Object responseCode = bundle.get("RESPONSE_CODE");
    if (responseCode == null) {
      return 0;
    }

    if (responseCode instanceof Integer) {
      return ((Integer) responseCode).intValue();
    }

    if (responseCode instanceof Long) {
      return (int) ((Long) responseCode).longValue();
    }

    throw new RuntimeException("Unexpected type for bundle response code: "
      + responseCode.getClass().getName());
  }
}
