/*
 * Exercises Nearby Connections, Nearby Messages and LAN service discovery through the NSD service.
 * Before each test, Nearby.Connections and Nearby.Messages are reset, the app is launched and
 * EngineCalls is cleared. Each test calls SDLMain's jni_ functions as the engine would, plays the
 * other side through the Nearby peer methods or the NSD listeners Robolectric keeps, and uses
 * expect() to idle and find the engine event. Permissions are granted up front unless a test
 * checks the request itself.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.google.android.gms.nearby.Nearby;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import stubs.Backend;
import stubs.EngineCalls;

// Nearby multiplayer (Connections and Messages; the test plays the other device through the Nearby stand-in) and LAN service
// discovery (Robolectric's NSD; the test plays the network) as the engine drives them.
@RunWith(RobolectricTestRunner.class)
public class NearbyJobTest {
	/**
	 * answerPermissions checks that every request names this many permissions.
	 */
	private static final String[] NEARBY_PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;

	@Before
	public void setUp() throws Exception {
		// Nearby's state is static, so resetting it keeps endpoints and publications from earlier
		// tests out.
		Nearby.Connections.reset();
		Nearby.Messages.reset();
		app = Start.launch(backend);
		EngineCalls.clear();
	}

	@After
	public void tearDown() throws Exception {
		Start.quit(app);
		backend.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so posted callbacks reach EngineCalls. It checks presence only, not order.
	 */
	private static void expect(String call) {
		idle();
		assertTrue(call + " not in " + EngineCalls.calls(), EngineCalls.calls().contains(call));
	}

	private static void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEARBY_PERMISSIONS);
	}

	@Test
	public void advertiseAcceptExchangeMessagesPublishAndSubscribe() throws Exception {
		grant();
		SDLMain.jni_Nearby_SignIn();
		expect("mcNearbyEvent(\"onSignInSuccess\", \"\", \"\", \"\")");
		assertEquals(1, SDLMain.jni_Nearby_IsSigned());

		SDLMain.jni_Nearby_StartAdvertising(0, "Ann");
		expect("mcNearbyEvent(\"onStartAdvertisingSuccess\", \"\", \"\", \"\")");
		assertEquals("Ann", Nearby.Connections.getAdvertisingName());
		assertTrue(Nearby.Connections.peerRequestsConnection("ep1", "Bob"));
		expect("mcNearbyEvent(\"onEndpointConnectRequest\", \"ep1\", \"Bob\", \"no payload available\")");
		SDLMain.jni_Nearby_AcceptConnectionRequest("ep1", "Ann");
		expect("mcNearbyEvent(\"onEndpointConnectRequestSuccess\", \"\", \"\", \"\")");
		Nearby.Connections.peerAcceptsConnection("ep1");
		// The connection completes only after both sides accept: the engine did at
		// AcceptConnectionRequest, and the peer does here.
		expect("mcNearbyEvent(\"onEndpointConnectSuccess\", \"no payload available\", \"\", \"\")");

		SDLMain.jni_Nearby_SendMessage("ep1", "attack:5");
		idle();
		// A message goes out as its string's bytes in the default charset.
		assertArrayEquals("attack:5".getBytes(), Nearby.Connections.getPayloadsSentTo("ep1").get(0));
		Nearby.Connections.peerSendsPayload("ep1", "defend:3".getBytes());
		expect("mcNearbyEvent(\"onMessageReceived\", \"ep1\", \"defend:3\", \"\")");
		Nearby.Connections.peerDisconnects("ep1");
		expect("mcNearbyEvent(\"onEndpointDisconnect\", \"ep1\", \"\", \"\")");
		SDLMain.jni_Nearby_StopAdvertising();
		assertEquals(null, Nearby.Connections.getAdvertisingName());

		SDLMain.jni_Nearby_PublishAndSubscribe("room_7", 1);
		expect("mcNearbyEvent(\"onPublishAndSubscribeSuccess\", \"\", \"\", \"\")");
		// Published messages are wrapped, and fromNearbyMessage reads the body back.
		assertEquals("room_7", NearbyMessage.fromNearbyMessage(Nearby.Messages.getPublished().get(0)).getMessageBody());
		Nearby.Messages.peerPublishes(NearbyMessage.newNearbyMessage("room_9"));
		expect("mcNearbyEvent(\"onFoundMessage\", \"room_9\", \"\", \"\")");
		SDLMain.jni_Nearby_PublishAndSubscribe("room_8", 1); // one message at a time
		expect("mcNearbyEvent(\"onPublishAndSubscribeFailure\", \"Message is already published\", \"\", \"\")");
		SDLMain.jni_Nearby_UnpublishAndUnsubscribe();
		assertTrue(Nearby.Messages.getPublished().isEmpty());
		assertFalse(Nearby.Messages.isSubscribed());

		SDLMain.jni_Nearby_SignOut();
		expect("mcNearbyEvent(\"onSignOut\", \"\", \"\", \"\")");
	}

	@Test
	public void discoverConnectRejectAndLoseEndpoints() throws Exception {
		grant();
		SDLMain.jni_Nearby_SignIn();
		expect("mcNearbyEvent(\"onSignInSuccess\", \"\", \"\", \"\")");
		SDLMain.jni_Nearby_StartDiscovery(0);
		expect("mcNearbyEvent(\"onDiscoverySuccess\", \"\", \"\", \"\")");
		// Only endpoints advertising the game's own service id are reported; ep3 uses another id,
		// and the next checks show it never reaches the engine.
		Nearby.Connections.peerFound("ep2", "Cid", app.get().getString(R.string.gpgs_nearby_service));
		Nearby.Connections.peerFound("ep3", "Dan", "another.game");
		expect("mcNearbyEvent(\"onEndpointFound\", \"ep2\", \"Cid\", \"\")");
		assertFalse(EngineCalls.calls().toString().contains("ep3"));

		SDLMain.jni_Nearby_ConnectTo("ep2", "Ann");
		expect("mcNearbyEvent(\"onEndpointConnectRequestSuccess\", \"\", \"\", \"\")");
		// Connecting reports both the request's success and a connect request from ep2.
		expect("mcNearbyEvent(\"onEndpointConnectRequest\", \"ep2\", \"Cid\", \"no payload available\")");
		SDLMain.jni_Nearby_RejectConnectionRequest("ep2");
		idle();
		// Only the start of the failure message, with its bracketed code, is checked.
		assertTrue(EngineCalls.calls().toString().contains("mcNearbyEvent(\"onEndpointConnectFailure\", \"[8004]"));
		Nearby.Connections.peerLost("ep2");
		expect("mcNearbyEvent(\"onEndpointLost\", \"ep2\", \"\", \"\")");
		SDLMain.jni_Nearby_StopDiscovery();
		assertFalse(Nearby.Connections.isDiscovering());
	}

	// The player answers the system's permission dialog
	private void answerPermissions(int requestCode, int answer) {
		// Reads the permission request the activity made, checks its code and size, gives every
		// permission the same answer and delivers that as the system dialog's activity result,
		// then idles so the app's callback runs.
		PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
		assertEquals(requestCode, asked.requestCode);
		assertEquals(NEARBY_PERMISSIONS.length, asked.requestedPermissions.length);
		int[] answers = new int[asked.requestedPermissions.length];
		Arrays.fill(answers, answer);
		Intent dialog = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		shadowOf(app.get()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers));
		idle();
	}

	@Test
	public void missingPermissionsAreAskedForAndRefusalReported() throws Exception {
		SDLMain.jni_Nearby_SignIn();
		expect("mcNearbyEvent(\"onSignInSuccess\", \"\", \"\", \"\")");
		SDLMain.jni_Nearby_StartAdvertising(0, "Ann");
		// Advertising and discovery ask with different request codes.
		answerPermissions(78003, PackageManager.PERMISSION_DENIED);
		assertTrue(EngineCalls.calls().toString().contains("mcNearbyEvent(\"onStartAdvertisingFailure\", \"User rejected permission "));
		assertEquals(null, Nearby.Connections.getAdvertisingName());

		SDLMain.jni_Nearby_StartDiscovery(0);
		// grant() first makes the application's permission state match the granted answer.
		grant();
		answerPermissions(78004, PackageManager.PERMISSION_GRANTED);
		expect("mcNearbyEvent(\"onDiscoverySuccess\", \"\", \"\", \"\")");
	}

	@Test
	public void lanAdvertisingRegistersDiscoveryFindsAndResolves() throws Exception {
		NsdManager nsd = (NsdManager) app.get().getSystemService(Context.NSD_SERVICE);
		ShadowNsdManager network = shadowOf(nsd);
		SDLMain.jni_Discovery_StartAdvertising(1, "CloudRaiders", "_cloudraiders");
		idle();
		// The last call is the advertising result. Splitting it at quotes puts the third argument
		// at index 3: for (1, "onStartAdvertisingSuccess", "P", ...) the parts are the prefix, the
		// event, ", " and then P, the port.
		String advertised = EngineCalls.calls().get(EngineCalls.calls().size() - 1);
		assertTrue(advertised, advertised.startsWith("mcDiscoveryEvent(1, \"onStartAdvertisingSuccess\", \""));
		int port = Integer.parseInt(advertised.split("\"")[3]);
		NsdServiceInfo service = new NsdServiceInfo();
		service.setServiceName("CloudRaiders");
		// The engine's type "_cloudraiders" is registered as "_cloudraiders._tcp.", and the
		// registration is looked up by that name and type.
		service.setServiceType("_cloudraiders._tcp.");
		assertNotNull(network.getRegistrationListener(service));
		assertEquals(port, network.getRegisteredServiceInfo(network.getRegistrationListener(service)).getPort());

		SDLMain.jni_Discovery_StartDiscovery(2, "CloudRaiders", "_cloudraiders");
		expect("mcDiscoveryEvent(2, \"onDiscoverySuccess\", \"\", \"\", \"\")");
		List<NsdManager.DiscoveryListener> discoveries = network.getDiscoveryListeners("_cloudraiders._tcp.");
		assertEquals(1, discoveries.size());
		NsdServiceInfo found = new NsdServiceInfo();
		found.setServiceName("CloudRaiders (2)");
		found.setServiceType("_cloudraiders._tcp.");
		NsdServiceInfo stranger = new NsdServiceInfo();
		stranger.setServiceName("Printer");
		stranger.setServiceType("_cloudraiders._tcp.");
		discoveries.get(0).onServiceFound(stranger); // another name: not resolved
		discoveries.get(0).onServiceFound(found);
		assertEquals(null, network.getResolveListeners(stranger));
		// Host and port are filled in and the resolve listener is called as if resolution had
		// finished; the engine then gets the name, the host and the port.
		found.setHost(InetAddress.getByName("127.0.0.1"));
		found.setPort(port);
		network.getResolveListeners(found).get(0).onServiceResolved(found);
		expect("mcDiscoveryEvent(2, \"onEndpointFound\", \"CloudRaiders (2)\", \"127.0.0.1\", \"" + port + "\")");
		discoveries.get(0).onServiceLost(found);
		expect("mcDiscoveryEvent(2, \"onEndpointLost\", \"CloudRaiders (2)\", \"\", \"\")");

		SDLMain.jni_Discovery_StopDiscovery(2);
		SDLMain.jni_Discovery_StopAdvertising(1);
		// After both stops, Robolectric holds no discovery listener for the type and no
		// registration.
		assertEquals(null, network.getDiscoveryListeners("_cloudraiders._tcp."));
		assertEquals(null, network.getRegistrationListener(service));
	}
}
