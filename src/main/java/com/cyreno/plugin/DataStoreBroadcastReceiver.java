package com.cyreno.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * 
 * BroadcastReceiver is used to listen for intents with the REQUEST_SHARED_PREFERENCES action.
 * When a broadcast is received from an application wanting to get a key/value pair we will check our SharedPreferences for the key/value pair
 * and will add it to the result extras if found.
 *
 */
public class DataStoreBroadcastReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String key = getResultData();
        Log.d("datastore", "On Receive called using key: " + key);
        // get the instance of this app's preferences
        SharedPreferences preferences = context.getSharedPreferences("com.cyreno.android.datastore.shared.preferences", Context.MODE_PRIVATE);
        
        // check the preferences for an encrypted value for the key provided
        String encryptedValue = preferences.getString(key, null);
        
        // check to see if the value exists in this application's shared preferences
        if (encryptedValue != null) {
            // add the key/value pair to the result extras
            Bundle extras = getResultExtras(true);

            extras.putString(key, encryptedValue);
        }
    }
    

}
