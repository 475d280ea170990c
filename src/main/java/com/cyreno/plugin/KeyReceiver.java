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
	final ArrayList m_items;
	final int m_index;

	KeyReceiver(
			SharedDataStore sharedDataStore,
			String key,
			ArrayList items,
			int index){

		m_sharedDataStore = sharedDataStore;
		m_key = key;
		m_items = items;
		m_index = index;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(SharedDataStore.class.getName(), "BroadcastReceiver onReceive called for key: " + m_key);
		Bundle extras = getResultExtras(true);
		String encryptedRec = extras.getString(m_key);

		if (encryptedRec == null || SharedDataStore.encryptor.decrypt(encryptedRec) == null) {
			m_sharedDataStore.onResponderMiss(m_items, m_index, m_key);
		}
		else {
			m_sharedDataStore.onValueFound(m_key, encryptedRec, (String) m_items.get(m_index));
		}
	}
}
