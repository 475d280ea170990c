/*
 * Handles the reply to an ordered broadcast for one key, reading the encrypted value from the
 * result extras and reporting either a found value or a miss to the shared store; the ordinal
 * selects which responder package this reply stands for.
 */
package com.cyreno.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

class KeyReceiver extends BroadcastReceiver {

	final SharedDataStore m_sharedDataStore;
	final String m_key;
	final ArrayList m_responderPackages;
	final int m_ordinal;

	KeyReceiver(
			SharedDataStore sharedDataStore,
			String key,
			ArrayList responderPackages,
			int ordinal){

		m_sharedDataStore = sharedDataStore;
		m_key = key;
		m_responderPackages = responderPackages;
		m_ordinal = ordinal;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(SharedDataStore.class.getName(), "BroadcastReceiver onReceive called for key: " + m_key);
		// Passing true yields an empty bundle instead of null, so a missing key shows up as a null
		// string.
		Bundle extras = getResultExtras(true);
		String encryptedValue = extras.getString(m_key);

		// A value that fails to decrypt is treated the same as an absent one.
		if (encryptedValue == null || SharedDataStore.encryptor.decrypt(encryptedValue) == null) {
			m_sharedDataStore.onResponderMiss(m_responderPackages, m_ordinal, m_key);
		}
		else {
			// The still-encrypted value is passed on; m_ordinal must index m_responderPackages.
			m_sharedDataStore.onValueFound(m_key, encryptedValue, (String) m_responderPackages.get(m_ordinal));
		}
	}
}
