/*
 * Static queries for Unity: the default locale's country code, which may be empty, and whether any
 * music is currently playing.
 */
package com.cyreno.devicemanager.MWDeviceManagerBridge;

import android.content.Context;
import android.media.AudioManager;

import java.util.Locale;

public class MWDeviceManagerBridge {

	public static String getLocale()
	{
		return Locale.getDefault().getCountry();
	}
	
	public static boolean getIsMusicPlaying(Context context)
	{
		// Looks up the audio service on each call; context must be non-null.
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMusicActive();
	}
}
