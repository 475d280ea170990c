package com.cyreno.plugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Communication Process: In order to communicate data between applications we
 * are using intents with implicit actions. When looking to retrieve a
 * key/value pair we broadcast out an empty result using the
 * REQUEST_SHARED_PREFERENCES action which will be caught by the responder
 * application. If a key/value pair exists it will be added as an extra to the
 * results bundle which is returned to the original application.
 * 
 */
public class SharedDataStore extends Fragment {

	static RsaCipher encryptor;

	private static SharedDataStore sharedDataStore = null;

	// used to make sure we aren't waiting for multiple values at once
	private static HashSet pendingKeys = new HashSet();

	// an object to synchronize threads with
	private static final Object lock = new Object();

	public static void InstantiateSharedDataStore() {

		Log.d(SharedDataStore.class.getName(),
				"instantiateSharedDataStore called");

		if (sharedDataStore == null) {
			sharedDataStore = new SharedDataStore();
			encryptor = RsaCipher.getInstance();

			UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
		      .add(sharedDataStore, "SharedDataStore").commit();
		}

	}

	private void saveValue(String key, String value) {

		SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(
				"com.cyreno.android.datastore.shared.preferences", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();

	}

	void onValueFound(String key, String foundValue, String responderPackage) {
		// set preferences with data found in the key value part of the broadcast

		Log.d(SharedDataStore.class.getName(), "Responder: " + responderPackage
				+ " was found with encrypted value");
		Log.d(SharedDataStore.class.getName(),
				"Adding key/value pair to local SharedPreferences for key: "
						+ key);

		saveValue(key, foundValue);
		
		clearPending(key);
		
	}

	private void queryResponder(final ArrayList responderPackages,
			final int ordinal, final String key) {

		Log.d(SharedDataStore.class.getName(), "Calling beginRetrievingSharedPreferences with key:" + key + " ordinal:" + ordinal + " size:" + responderPackages.size());

		if (!responderPackages.isEmpty() && ordinal < responderPackages.size()) {
			
			Log.d(SharedDataStore.class.getName(),"Begin fetching key/value pair for key: " + key + " in package: "
					+ responderPackages.get(ordinal));

			// send an empty intent with no data to the current responder's package
			Intent intent = new Intent("com.cyreno.android.intent.action.REQUEST_SHARED_PREFERENCES");
			intent.setPackage((String) responderPackages.get(ordinal));
	
			// create a receiver that will catch the result and retrieve the value
			KeyReceiver receiver = new KeyReceiver(this, key, responderPackages, ordinal);

			// ordered broadcast carrying the key as its initial result data; only an app that holds
			// the data store's signature permission may receive it and answer
			getActivity().sendOrderedBroadcast(intent, "com.cyreno.android.permission.SHARED_PREFERENCES", receiver, null, Activity.RESULT_OK, key, null);

		} else {

			onNoResponders(key);

		}
	}

	private boolean hasLocalValue(String key) {
		return getLocalValue(key) != null;
	}

	private String getLocalValue(String key) {
		SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(
				"com.cyreno.android.datastore.shared.preferences", Context.MODE_PRIVATE);

		return preferences.getString(key, null);
	}

	// called when a responder had no value for the key
	final void onResponderMiss(ArrayList responderPackages, int ordinal,
			String key) {

		Log.d(SharedDataStore.class.getName(),
				"A key/value pair was NOT found in responder: "
						+ responderPackages.get(ordinal)
						+ "for key: " + key);

		// since we didn't have any result, we'll query the next responder
		queryResponder(responderPackages, ordinal + 1, key);
	}

	private void onNoResponders(String key) {
		Log.d(SharedDataStore.class.getName(),
				"No Responders were found with the key/value pair for key: "
						+ key);
		clearPending(key);
	}

	private boolean isPending(String key) {
		synchronized (lock) {
			return pendingKeys.contains(key);
		}
	}

	private void markPending(String key) {
		synchronized (lock) {
			pendingKeys.add(key);
		}
	}

	private void clearPending(String key) {
		synchronized (lock) {
			pendingKeys.remove(key);
		}
	}

	public void ClearAllSharedPreferences() {

		Log.d(SharedDataStore.class.getName(), "Clearing All SharedPreferences");

		// get the instance of this app's preferences
		SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(
				"com.cyreno.android.datastore.shared.preferences", Context.MODE_PRIVATE);

		Editor editor = preferences.edit();
		editor.clear();
		editor.commit();

		Log.d(SharedDataStore.class.getName(), "SharedPreferences Cleared");
	}

	public String LoadSharedPreferences(String key) {

		Log.d(SharedDataStore.class.getName(),
				"LoadSharedPreferences called");

		String foundEncryptedValue = null;

		if (hasLocalValue(key)) {
			foundEncryptedValue = getLocalValue(key);

			Log.d(SharedDataStore.class.getName(),
					"Found encrypted value for key: " + key
							+ " in Local SharedPreferences");

			String decryptedValue = encryptor.decrypt(foundEncryptedValue);

			Log.d(SharedDataStore.class.getName(), "Value decrypted");

			return decryptedValue;
		} else {

			Log.d(SharedDataStore.class.getName(),
					"No key/value pair found in local SharedPreferences, checking if a current broadcast is in progress");

			if (!isPending(key)) {
				Log.d(SharedDataStore.class.getName(),
						"No broadcast in progress found, starting a new one");

				// there is no broadcast currently running for this particular
				// key
				markPending(key);

				try {
					// collect every other package with a receiver for the
					// broadcast
					ArrayList packageNames = new ArrayList();

					PackageManager packageManager = getActivity()
							.getPackageManager();
					final List<ResolveInfo> packages = packageManager
							.queryBroadcastReceivers(new Intent(
									"com.cyreno.android.intent.action.REQUEST_SHARED_PREFERENCES"), 0);

					for (final ResolveInfo resolveInfo : packages) {
						final ActivityInfo activityInfo = resolveInfo.activityInfo;

						// skip our own package
						if ((activityInfo != null)
								&& !activityInfo.packageName
										.equals(getActivity().getPackageName())) {
							packageNames.add(activityInfo.packageName);
						}
					}

					queryResponder(packageNames, 0, key);

				} catch (Exception e) {

					Log.e(SharedDataStore.class.getName(),
							"Exception thrown while attempting to create broadcast: "
									+ e.toString());

					// make sure we set pending to false in the event of an
					// exception
					clearPending(key);

					throw e;

				}

			}

			Log.d(SharedDataStore.class.getName(),
					"Begin waiting for a broadcast to complete with key: " + key);

			int timeElapsed = 0;
			int timeout = 2500;

			// finds value locally after broadcast returns (this is how the
			// broadcast returns the "found" value)
			foundEncryptedValue = getLocalValue(key);

			while (foundEncryptedValue == null && timeElapsed < timeout
					&& isPending(key)) {
				// value hasn't been found, continue waiting
				Log.d(SharedDataStore.class.getName(),
						"No value exists yet, continue waiting");

				try {
					Thread.sleep(20);

				} catch (InterruptedException e) {
					Log.e(SharedDataStore.class.getName(),
							"Thread Sleep interrupted with exception: "
									+ e.toString());
				}

				timeElapsed += 20;

				foundEncryptedValue = getLocalValue(key);
			}

			// if we time out, we need to make sure future waits aren't waiting
			// on a broadcast that has already failed
			if (timeElapsed >= timeout && isPending(key)) {
				Log.d(SharedDataStore.class.getName(),
						"Broadcast timed out for key: " + key
								+ " removing broadcast");

				clearPending(key);
			}

			Log.d(SharedDataStore.class.getName(),
					"Stop waiting for broadcast with value: "
							+ foundEncryptedValue + " | timeElapsed: "
							+ timeElapsed);
		}

		if (foundEncryptedValue != null) {

			Log.d(SharedDataStore.class.getName(),
					"Found encrypted value for key: " + key
							+ " in Local SharedPreferences: " + foundEncryptedValue);

			String decryptedValue = encryptor.decrypt(foundEncryptedValue);

			Log.d(SharedDataStore.class.getName(), "Value decrypted");

			// we've found our value so we return it
			return decryptedValue;
		}

		// if we don't find a value, we return null
		Log.d(SharedDataStore.class.getName(),
				"No value could be found, returning null");

		return null;
	}

	public void RemoveFromSharedPreferences(String key) {

		// get the instance of this app's preferences
		SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(
				"com.cyreno.android.datastore.shared.preferences", Context.MODE_PRIVATE);

		Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}

	public void SaveToSharedPreferences(String key, String value) {

		String encryptedValue = encryptor.encrypt(value);

		Log.d(SharedDataStore.class.getName(),
				"Saving key:" + key + " and encrypted value to SharedPreferences");

		// ensure the encrypted value will save to shared preferences
		saveValue(key, encryptedValue);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // retain this fragment
	    setRetainInstance(true);
	}

}
