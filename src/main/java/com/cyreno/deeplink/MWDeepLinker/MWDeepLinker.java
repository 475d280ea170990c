/*
 * Sends the URI that opened or re-opened the Unity activity to the DeepLinkReceiver object's
 * URLOpened method. An intent with no data sends an empty string instead.
 */
package com.cyreno.deeplink.MWDeepLinker;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MWDeepLinker extends UnityPlayerActivity {

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}	
	
	private static void handleIntent(Intent intent)
	{
		// if the user clicked on a my-app://deeplinkurl
		// then we can get that data here.
		Uri uri = intent.getData();
		
		if(uri == null)
		{
			UnityPlayer.UnitySendMessage("DeepLinkReceiver", "URLOpened", "");
		}
		else
			UnityPlayer.UnitySendMessage("DeepLinkReceiver", "URLOpened", uri.toString());
	}
	
	/**
	 * Reads the activity's stored intent. onNewIntent here never replaces it, so this stays the
	 * launch intent.
	 */
	public static void getLaunchedURL()
	{
			handleIntent(UnityPlayer.currentActivity.getIntent());		
	}
}
