/*
 * Drives the resource auto-upgrade end to end under Robolectric. A local Backend answers
 * getsize.php and a gzipped update.bin built here, and engineStartsUpgradeTo plays the engine's
 * part by sending the game-state and version calls. Each test then checks the files left in the
 * app's file area, the AutoUpgrade_Save preferences and the engine call record. The upgrade runs
 * on its own thread, which the tests find by its AutoUpgrade.run frame and join with a timeout, so
 * every assert after a join depends on that thread having finished in time. Every test stops the
 * app and the backend in finally.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import stubs.Backend;
import stubs.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class AutoUpgradeJobTest {
	/**
	 * Ten bytes of data for the sounds.pak entry, so both of its length fields are 10 and the
	 * second entry's data starts at offset 11.
	 */
	private static final byte[] SOUNDS = "new sounds".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Bytes of the library entry; a successful upgrade must write exactly these to
	 * libkingdom_v111.so.
	 */
	private static final byte[] LIBRARY = "\177ELF new engine".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void updatePackIsDownloadedUnpackedAndTheNewEngineLibraryChosenBeforeTheRestart() throws Exception {
		Backend backend = Backend.start();
		ActivityController<SDLActivity> app = Start.launch(backend);
		// The default handler is swapped to catch the exception that ends the upgrade thread at
		// the restart, so it is saved here and restored in finally for the tests that follow.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Receives the throwable that stopped the upgrade thread; it stays null if the thread ends
		// normally.
		AtomicReference<Throwable> end = new AtomicReference<>();
		try {
			// le(1234) sends the four little-endian bytes D2 04 00 00.
			backend.answerPlain("getsize.php", le(1234));
			backend.answerPlain("update.bin", gzip(updateBin()));
			// RestartGame sets the restart alarm and ends the process: without the alarm's intent it stops before System.exit
			app.get().restartIntent = null;
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> end.set(e));

			Thread upgrade = engineStartsUpgradeTo(111, backend);
			// join does not fail on timeout, so the asserts below hold only if the thread finished
			// within 20 seconds.
			upgrade.join(20000);

			assertEquals(1, backend.requests("getsize.php").size());
			Backend.Request request = backend.requests("update.bin").get(0);
			// from_v is the version installed before the upgrade, and to_v is the one passed to
			// SetMaximumResVersion.
			assertEquals("110", request.param("from_v"));
			assertEquals("111", request.param("to_v"));
			// The unpacked entry is named from its id field 77 and holds the version 111 before
			// the 10 data bytes, 14 bytes in all.
			assertArrayEquals(concat(le(111), SOUNDS), read("up_77.jet"));
			// The descriptor keeps the name with its terminating zero (11 bytes), then the entry's
			// seven header fields in order, without the trailing version.
			assertArrayEquals(concat(le(11), "sounds.pak\0".getBytes(StandardCharsets.US_ASCII), le(77), le(0), le(10), le(10), le(0), le(10), le(5)),
					read("update_desc.bin"));
			assertArrayEquals(LIBRARY, read("libkingdom_v111.so"));
			// The downloaded pack is deleted once it is unpacked.
			assertFalse(file("update.bin").exists());
			SharedPreferences state = app.get().getSharedPreferences("AutoUpgrade_Save", 0);
			assertEquals(111, state.getInt("CURRENT_VERSION", 0));
			// UPGRADE_STATE is back to 0 after success; the second test shows it is 1 while a
			// started download is pending.
			assertEquals(0, state.getInt("UPGRADE_STATE", -1));
			assertEquals("libkingdom_v111.so", AutoUpgrade.GetLibraryName());
			// then it asked for the restart
			assertNotNull(end.get());
			// The exception's stack must show RestartGame as the caller of the alarm manager.
			assertEquals("RestartGame", frameAfterAlarm(end.get()));

			// the engine's files now come from the update
			EngineCalls.clear();
			// up_77.jet is 14 bytes, but the engine receives only the 10 data bytes, so the
			// version prefix is stripped when the file is served.
			SDLMain.loadFile("res/77.jet", 0, 0, 0, 0);
			assertEquals("[fetchFile(byte[10])]", EngineCalls.calls().toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			Start.quit(app);
			backend.stop();
		}
	}

	@Test
	public void failedDownloadKeepsTheStartedStateUntilCleanUpAndNothingIsFetchedWhenUpToDateOrCancelled() throws Exception {
		Backend backend = Backend.start();
		ActivityController<SDLActivity> app = Start.launch(backend);
		try {
			SharedPreferences state = app.get().getSharedPreferences("AutoUpgrade_Save", 0);
			// Every update.bin request is answered with HTTP 500.
			backend.fail("update.bin", 500);
			engineStartsUpgradeTo(111, backend).join(20000);
			assertEquals(1, backend.requests("update.bin").size());
			// After the failure the state still records a started download to 111, while
			// CURRENT_VERSION and the library name keep their old values.
			assertEquals(1, state.getInt("UPGRADE_STATE", -1));
			assertEquals(111, state.getInt("UPGRADE_VERSION", -1));
			assertEquals(110, state.getInt("CURRENT_VERSION", -1));
			assertEquals("kingdom", AutoUpgrade.GetLibraryName());
			assertFalse(file("update.bin").exists());

			// CleanUp is what clears the started state; the failed download alone leaves it.
			AutoUpgrade.CleanUp();
			assertEquals(0, state.getInt("UPGRADE_STATE", -1));
			assertEquals(0, state.getInt("UPGRADE_VERSION", -1));

			// cancelled by the game while waiting
			SDLMain.Upgr_SetGameState(1);
			AutoUpgrade.SetMaximumResVersion(111);
			AutoUpgrade.StartDownload();
			Thread upgrade = upgradeThread();
			// Game state 77 is neither 2 nor 3, and on it the thread must end within 5 seconds and
			// clear updateInProgress.
			SDLMain.Upgr_SetGameState(77);
			upgrade.join(5000);
			assertFalse(upgrade.isAlive());
			assertFalse(AutoUpgrade.updateInProgress);
			// the latest version already: no download
			AutoUpgrade.updateInProgress = true;
			// 110 equals CURRENT_VERSION, so StartDownload returns without a thread or a request,
			// and update.bin's count stays at the one failed request.
			AutoUpgrade.SetMaximumResVersion(110);
			AutoUpgrade.StartDownload();
			assertFalse(AutoUpgrade.updateInProgress);
			// A single look, not the polling upgradeThread, since here no thread is expected.
			assertNull(findUpgradeThread());
			assertEquals(1, backend.requests("update.bin").size());
		} finally {
			Start.quit(app);
			backend.stop();
		}
	}

	@Test
	public void failedInstallKeepsThePreviousEngineLibrary() throws Exception {
		Backend backend = Backend.start();
		ActivityController<SDLActivity> app = Start.launch(backend);
		try {
			// The full pack is built first so its length can be cut below: dropping LIBRARY.length
			// + 1 = 16 bytes leaves the sounds entry whole.
			byte[] bin = updateBin();
			backend.answerPlain("getsize.php", le(1234));
			// the pack ends before the new library's '@' splitter
			backend.answerPlain("update.bin", gzip(Arrays.copyOf(bin, bin.length - LIBRARY.length - 1)));
			// A previous install is set up, with the saved library name and its file in place
			// before the upgrade, so the test can see that both are kept.
			app.get().getSharedPreferences("AutoUpgrade_Save", 0).edit().putString("LIBRARY_NAME", "libkingdom_v110.so").commit();
			Files.write(file("libkingdom_v110.so").toPath(), LIBRARY);

			engineStartsUpgradeTo(111, backend).join(20000);

			// The old library file is untouched and still chosen after the broken pack.
			assertArrayEquals(LIBRARY, read("libkingdom_v110.so"));
			assertEquals("libkingdom_v110.so", AutoUpgrade.GetLibraryName());
		} finally {
			Start.quit(app);
			backend.stop();
		}
	}

	/** The engine's part: it gives the latest version, starts the download, and lets it run (game states 2, then 3). */
	private static Thread engineStartsUpgradeTo(int version, Backend backend) throws InterruptedException {
		// Both server addresses are static fields pointed at this test's backend, so they stay set
		// after the test.
		AutoUpgrade.UPDATE_SERVER_ROOT = backend.url("");
		AutoUpgrade.UPDATE_SERVER = backend.url("update.bin");
		SDLMain.Upgr_SetGameState(1);
		AutoUpgrade.SetMaximumResVersion(version);
		AutoUpgrade.StartDownload();
		Thread upgrade = upgradeThread();
		SDLMain.Upgr_SetGameState(2);
		// The game stays in state 2 for 300 ms before it moves to 3.
		Thread.sleep(300);
		SDLMain.Upgr_SetGameState(3);
		return upgrade;
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 seconds), for the thread running
	 * AutoUpgrade.run, and fails the test if it never appears.
	 */
	private static Thread upgradeThread() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Thread t = findUpgradeThread();
			if (t != null) return t;
			Thread.sleep(50);
		}
		throw new AssertionError("no upgrade thread");
	}

	/**
	 * Returns the first live thread whose stack has a frame in AutoUpgrade's run method, or null;
	 * the map is a snapshot, so a thread that starts after it is not seen.
	 */
	private static Thread findUpgradeThread() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().equals(AutoUpgrade.class.getName()) && frame.getMethodName().equals("run")) return e.getKey();
			}
		}
		return null;
	}

	/** The app's method that called the alarm manager. */
	private static String frameAfterAlarm(Throwable e) {
		StackTraceElement[] frames = e.getStackTrace();
		// Walks from the outermost frame inward, so the first match is the outermost AlarmManager
		// frame, and frames[i + 1], one step further out, is the app method that called it.
		for (int i = frames.length - 1; i >= 0; i--) {
			if (frames[i].getClassName().startsWith("android.app.AlarmManager")) return frames[i + 1].getMethodName();
		}
		return null;
	}

	/** update.bin as the update server sends it (before gzip): signature, headers, then each entry's data after '@'. */
	private static byte[] updateBin() {
		byte[] name = "sounds.pak".getBytes(StandardCharsets.US_ASCII);
		byte[] lib = "kingdom.so".getBytes(StandardCharsets.US_ASCII);
		// Layout: three signature bytes and the entry count 2, then for each entry the name length
		// and name followed by eight ints ending in the version 111. The sounds data starts at
		// offset 0 and the library's at SOUNDS.length + 1 = 11, past the sounds and the second
		// '@'.
		return concat(new byte[] {'@', 32, 127}, le(2),
				le(name.length), name, le(77), le(0), le(SOUNDS.length), le(SOUNDS.length), le(0), le(SOUNDS.length), le(5), le(111),
				le(lib.length), lib, le(1), le(0), le(LIBRARY.length), le(LIBRARY.length), le(SOUNDS.length + 1), le(LIBRARY.length), le(5), le(111),
				new byte[] {'@'}, SOUNDS, new byte[] {'@'}, LIBRARY);
	}

	private static byte[] le(int v) {
		// Little-endian, with the low byte first; for example, le(111) is 6F 00 00 00.
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private static byte[] gzip(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so the bytes are taken only after the try
		// block.
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		}
		return out.toByteArray();
	}

	private static File file(String name) {
		// Files live in the running activity's own file area, so these helpers need a launched
		// app.
		return SDLActivity.mSingleton.getFileStreamPath(name);
	}

	private static byte[] read(String name) throws Exception {
		return Files.readAllBytes(file(name).toPath());
	}
}
