/*
 * Checks that connectivity broadcasts become engine calls and that jni_checkInternet and
 * jni_isOnWifiConnection follow the active network set on Robolectric's ConnectivityManager. The
 * single test moves through Wi-Fi, the same Wi-Fi again, no network and mobile data. Each step
 * sets the network, sends the broadcast and idles, then compares the engine's mcOn calls. finally
 * quits the app and stops the backend even when an assertion fails.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.Backend;
import stubs.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobTest {
	@Test
	public void connectivityBroadcastsReachTheEngineAndItsQueriesFollowTheNetwork() throws Exception {
		Backend backend = Backend.start();
		ActivityController<SDLActivity> app = Start.launch(backend);
		try {
			Context context = app.get();
			ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

			// the phone moves to Wi-Fi: still connected, another network
			EngineCalls.clear();
			network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI, "WIFI"));
			// Only a network change is reported, with no connection change.
			changed(context);
			assertEquals("[mcOnNetworkChanged()]", netCalls());
			assertTrue(SDLMain.jni_checkInternet());
			assertTrue(SDLMain.jni_isOnWifiConnection());
			// the same network again: nothing new
			changed(context);
			// Calls were not cleared, so the list still holding one call shows that a repeated
			// network adds nothing.
			assertEquals("[mcOnNetworkChanged()]", netCalls());

			// the network is lost
			EngineCalls.clear();
			network.setActiveNetworkInfo(null);
			changed(context);
			assertEquals("[mcOnConnectionChanged(false)]", netCalls());
			assertFalse(SDLMain.jni_checkInternet());
			assertFalse(SDLMain.jni_isOnWifiConnection());

			// back, on mobile data
			EngineCalls.clear();
			network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
			changed(context);
			// Coming back from no network reports the connection first and then the network
			// change.
			assertEquals("[mcOnConnectionChanged(true), mcOnNetworkChanged()]", netCalls());
			assertTrue(SDLMain.jni_checkInternet());
			assertFalse(SDLMain.jni_isOnWifiConnection());
		} finally {
			Start.quit(app);
			backend.stop();
		}
	}

	/** The engine's network calls (other threads of earlier launches may still call it too). */
	private static String netCalls() {
		// Only calls starting with "mcOn" are kept.
		return EngineCalls.calls().stream().filter(c -> c.startsWith("mcOn")).collect(Collectors.toList()).toString();
	}

	/** A network as Android reports it, with its type name. */
	private static NetworkInfo connected(int type, String name) {
		// A CONNECTED, available network of the given type with subtype 0. The name is set by
		// reflection because newInstance takes none, so the network reports its type name.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Android's broadcast of a connectivity change. */
	private static void changed(Context context) {
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling delivers the broadcast to the app's receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
