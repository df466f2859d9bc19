/*
 * Registers one app-wide receiver for ringer mode changes and, once the engine is initialized,
 * pauses game sound unless the mode is normal; Init and Deinit do nothing when already in the
 * wanted state.
 */
package com.elravo.cloudraiders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

// Watches the ringer mode: the game sounds are paused while the phone is silent or on vibrate
class Ringer
{
	private static BroadcastReceiver mReceiver = null;

	public static void Init()
	{
		if (mReceiver != null)
		{
			return;
		}

		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The ringer action is a sticky broadcast, so this also runs right after
				// registration with the current mode; a missing extra counts as normal.
				int mode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
				IntLog.d("MC_dev", "Ringer: mode " + mode);
				if (SDLMain.mainInit)
				{
					// 1 pauses sound for silent or vibrate and 0 resumes it; changes that arrive
					// before engine init are dropped.
					SDLMain.mcPauseSounds(mode == AudioManager.RINGER_MODE_NORMAL ? 0 : 1);
				}
			}
		};

		try
		{
			SDLActivity.mSingleton.getApplicationContext().registerReceiver(mReceiver,
					new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
		}
		catch (Exception e)
		{
			IntLog.e("MC_dev", "Ringer: failed to register: " + e.toString());
			// Cleared so a later Init can try again.
			mReceiver = null;
		}
	}

	public static void Deinit()
	{
		if (mReceiver == null)
		{
			return;
		}

		try
		{
			SDLActivity.mSingleton.getApplicationContext().unregisterReceiver(mReceiver);
		}
		catch (Exception e)
		{
			IntLog.e("MC_dev", "Ringer: failed to unregister: " + e.toString());
		}
		// Cleared even when unregistering threw, so the next Init registers a fresh receiver.
		mReceiver = null;
	}
}
