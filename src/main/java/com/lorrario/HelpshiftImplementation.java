/*
 * Opens help screens and passes along device and game state as metadata. Each showFaq or
 * showConversation call gathers fresh metadata through getMetaData. It reads the screen size from
 * MainActivity's default display, an id from OpenUDID and game counters from the native methods.
 * It then hands a b_2 built from that metadata to a static method of o. The native methods must be
 * linked by the loaded native library before either show method runs, or Java throws
 * UnsatisfiedLinkError.
 */
package com.lorrario;

import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import com.elravo.solitaire.MainActivity;
import com.helpshift.support.b_2;
import com.helpshift.support.m_2;
import com.helpshift.support.o;

import java.util.Date;
import java.util.HashMap;

import net.openudid.android.OpenUDID;

public class HelpshiftImplementation {

	private static final String LOGGER_TAG = "HELPSHIFT";

	// Collect user metadata for Helpshift
	@SuppressWarnings("deprecation")
	private m_2 getMetaData() {
		// Needs MainActivity.getInstance() to be available; getSize fills the point with width and
		// height in pixels.
		Display display = MainActivity.getInstance().getWindowManager().getDefaultDisplay();

		Point point = new Point();
		display.getSize(point);

		final int secondsInGame = getSecondsInGame();
		// Install time is estimated as now minus play time; for example, 3600 seconds in game puts
		// install_date one hour ago, and multiplying by 1000L keeps the math in long so large
		// second counts don't overflow int.
		long installDateTime = (new Date()).getTime() - secondsInGame * 1000L;
		final Date dateInstalled = new Date(installDateTime);

		HashMap<String, Object> meta = new HashMap<String, Object>();
		meta.put("user_id", OpenUDID.getOpenUDIDInContext());
		meta.put("device_width", point.x);
		meta.put("device_height", point.y);
		meta.put("user_level", getUserLevel());
		meta.put("coins", getUserCoins());
		meta.put("crystals", getUserCrystals());
		meta.put("booster_joker", getJokersCouns());
		meta.put("booster_undo", getUndoCount());
		meta.put("install_date", dateInstalled);
		meta.put("is_payer", isPayer());

		return new m_2(meta, null);
	}
	
	private b_2 getApiConfig() {
		final m_2 metaData = getMetaData();
		final b_2.a_2 configBuilder = new b_2.a_2();
		configBuilder.a(metaData);

		final HashMap<String, String[]> config = new HashMap<String, String[]>();
		String[] tags = new String[]{"dd", "Solitaire: Treasure of Time"};
		config.put("application", tags);
		final b_2 apiConfig = configBuilder.a();
		return apiConfig;
	}

	/**
	 * Metadata is rebuilt on every call, so the counters reflect the game state at the moment the
	 * screen opens.
	 */
	void showFaq() {
		Log.v(LOGGER_TAG, "Show helpshift faq");
		o.b(MainActivity.getInstance(), getApiConfig());
	}
	
	void showConversation() {
		Log.v(LOGGER_TAG, "Show helpshift conversation");
		new b_2.a_2().a(getMetaData()).a();
		o.a(MainActivity.getInstance(), getApiConfig());
	}
	
	private native int getSecondsInGame();
	private native int getUserLevel();
	private native int getUserCoins();
	private native int getUserCrystals();
	private native int getUndoCount();
	private native int getJokersCouns();
	private native boolean isPayer();

}
