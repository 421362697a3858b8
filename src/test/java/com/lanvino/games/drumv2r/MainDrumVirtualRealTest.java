/*
 * Drives MainDrumVirtualReal under Robolectric through touch, keys, the rate button, the lifecycle
 * and a Wiimote simulated on shadow Bluetooth sockets. Sounds are counted by resource on the
 * shadow of the activity's SoundPool. Each test gets a fresh activity from start(), and
 * endPolling() clears its running flag afterwards. Wiimote tests go through connect(), which
 * drives discovery and returns the data socket. hit() then feeds 0x32 reports into that socket,
 * and await() idles the main looper until the reading thread's effect shows.
 */
package com.lanvino.games.drumv2r;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.games.drumv2r.utils.Contexto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainDrumVirtualRealTest {
	/** Snare, tom 1, tom 2, crash, ride, bass */
	static final int[] SOUNDS = {R.raw.bateria1, R.raw.ton_2, R.raw.ton_5, R.raw.platillo_3, R.raw.platillo_10, R.raw.bajo1};
	/**
	 * These are bits of the kit's E5 byte, byte 7 after the report id. WiiMote maps 0x40 to button
	 * 15 and 0x04 to button 18, which the tests expect to play SOUNDS[0] and SOUNDS[5].
	 */
	static final int RED = 0x40, BASS = 0x04;

	private ActivityController<MainDrumVirtualReal> controller;
	private MainDrumVirtualReal activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainDrumVirtualReal.class).setup();
		activity = controller.get();
	}

	@After
	public void endPolling() {
		// The stop and disconnect tests expect the activity to clear this flag itself; clearing it
		// here also covers tests that leave it set.
		activity.running = false;
	}

	/**
	 * Reads the private soundPool by reflection on each call, so after a restart it counts on the
	 * new pool; entries follow SOUNDS order.
	 */
	static int[] plays(MainDrumVirtualReal activity) {
		SoundPool pool = ReflectionHelpers.getField(activity, "soundPool");
		int[] plays = new int[SOUNDS.length];
		for (int i = 0; i < SOUNDS.length; i++)
			plays[i] = shadowOf(pool).getResourcePlaybacks(SOUNDS[i]).size();
		return plays;
	}

	/**
	 * Polls for up to 3 s, every 5 ms, idling the main looper first so Runnables posted from the
	 * reader thread (such as the disconnect callback) run; a RuntimeException from the condition
	 * counts as not yet true.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(getMainLooper()).idle();
			try {
				if (condition.getAsBoolean()) return;
			} catch (RuntimeException playingMeanwhile) {
			}
		}
		fail("timed out");
	}

	private int icon() {
		return shadowOf(((ImageView) activity.findViewById(R.id.img_connection)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Idling after the broadcast delivers it to the receiver registered by find() before the
	 * method returns.
	 */
	private void found(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Enables the adapter, then clicks the connection icon to start discovery. It reports a device
	 * whose name has the Wiimote prefix, and returns the manager's data socket for feeding
	 * reports.
	 */
	private BluetoothSocket connect() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity.findViewById(R.id.img_connection).performClick();
		found("00:19:1D:00:00:01", "Nintendo RVL-CNT-01");
		return ReflectionHelpers.getField(activity.wiiMoteManager, "datos");
	}

	/** A 0x32 report with the kit's E5 byte: the given buttons down (0), the rest up (1) */
	private static void hit(BluetoothSocket datos, int... e5Down) throws Exception {
		for (int down : e5Down)
			shadowOf(datos).getInputStreamFeeder().write(new byte[]{(byte) 0xA1, 0x32, 0, 0, 0, 0, 0, 0, -1, (byte) ~down, 0, 0});
	}

	@Test
	public void startShowsTheDrumScreenWithSixSoundsAndTheAd() {
		assertEquals(R.drawable.drum_no_connected_ico, icon());
		for (int id : new int[]{R.id.img_drums, R.id.img_rate, R.id.img_config})
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
		// Buttons 13 to 18 are the six battery pads, each expected to play a different sound once.
		for (int button = 13; button <= 18; button++)
			activity.keyDownWii(button);
		assertArrayEquals(new int[]{1, 1, 1, 1, 1, 1}, plays(activity));
	}

	private void touch(float x, float y, int action) {
		activity.findViewById(R.id.img_drums).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void touchPlaysTheDrumUnderTheFingerOnAScaledImage() {
		activity.findViewById(R.id.img_drums).layout(0, 0, 2560, 1000);
		// The 1280x670 picture is fitted to the 1000 px height: ratio = 1000/670 ≈ 1.49, so it
		// spans about 1910 px and is centred with offsetX ≈ 325; each touch is a picture point
		// scaled and shifted.
		float ratio = 1000f / 670, offsetX = (2560 - 1280 * ratio) / 2;
		touch(offsetX + 407 * ratio, 361 * ratio, MotionEvent.ACTION_DOWN);
		assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0}, plays(activity));
		touch(offsetX + 944 * ratio, 165 * ratio, MotionEvent.ACTION_DOWN);
		// A MOVE on the ride after its DOWN adds no play, and the point (1270, 660) plays nothing,
		// so only the snare and the ride count.
		touch(offsetX + 944 * ratio, 165 * ratio, MotionEvent.ACTION_MOVE);
		touch(offsetX + 1270 * ratio, 660 * ratio, MotionEvent.ACTION_DOWN);
		assertArrayEquals(new int[]{1, 0, 0, 0, 1, 0}, plays(activity));
	}

	@Test
	public void mappedKeyPlaysItsDrumAndOtherKeysAreNotConsumed() {
		Contexto.keyCodeTom1 = KeyEvent.KEYCODE_T;
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_T, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T)));
		// Q is unmapped, so onKeyDown returns false and leaves the key to the system.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_Q, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
		assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0}, plays(activity));
	}

	@Test
	public void rateOpensTheStoreOrElseTheWebPage() {
		activity.findViewById(R.id.img_rate).performClick();
		// With no activity check, the market intent is only recorded, not resolved.
		assertEquals("market://details?id=com.lanvino.games.drumv2r", shadowOf(activity).getNextStartedActivity().getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.lanvino.games.drumv2r"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		// checkActivities(true) makes starting an unresolvable intent throw, so the market URI
		// fails and the app must fall back to the web URL, which now resolves to the browser
		// entry.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.img_rate).performClick();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void stopStopsTheWiimoteAndRestartLoadsTheSoundsAgain() {
		BluetoothSocket datos = connect();
		SoundPool before = ReflectionHelpers.getField(activity, "soundPool");
		// Stopping must close the data socket and clear running; restart must build a new
		// SoundPool, on which button 18 then plays the bass.
		controller.stop();
		assertFalse(datos.isConnected());
		assertFalse(activity.running);
		controller.restart();
		assertNotSame(before, ReflectionHelpers.getField(activity, "soundPool"));
		activity.keyDownWii(18);
		assertArrayEquals(new int[]{0, 0, 0, 0, 0, 1}, plays(activity));
		controller.stop().destroy();
	}

	@Test
	public void connectFindsTheWiimoteAndSetsItUp() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity.findViewById(R.id.img_connection).performClick();
		// A name without the Wiimote prefix is ignored, so the icon keeps showing the search
		// state.
		found("00:19:1D:00:00:02", "Headset");
		assertEquals(R.drawable.drum_connect_ico, icon());
		found("00:19:1D:00:00:01", "Nintendo RVL-CNT-01");
		assertEquals(R.drawable.drum_connected_ico, icon());
		BluetoothSocket control = ReflectionHelpers.getField(activity.wiiMoteManager, "control");
		BluetoothSocket datos = ReflectionHelpers.getField(activity.wiiMoteManager, "datos");
		assertTrue(control.isConnected() && datos.isConnected());
		// 53 bytes: 3 for LED 1, two 23-byte register writes (8 bytes of header and data plus 15
		// zeros each) and the 4-byte mode request.
		byte[] sent = new byte[53];
		new DataInputStream(shadowOf(datos).getOutputStreamSink()).readFully(sent);
		assertEquals("a21110" + "a21604a400f00155" + "00".repeat(15) + "a21604a400fb0100" + "00".repeat(15) + "a2120032",
				HexFormat.of().formatHex(sent));
	}

	@Test
	public void bluetoothOffShowsItsMessage() {
		// The adapter is not enabled here, so find() throws and the activity shows
		// err_bluetooth_off, with the icon left unchanged.
		activity.findViewById(R.id.img_connection).performClick();
		assertEquals(activity.getString(R.string.err_bluetooth_off), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.drum_no_connected_ico, icon());
	}

	@Test
	public void eachKitHitPlaysItsDrumOnce() throws Exception {
		BluetoothSocket datos = connect();
		hit(datos, RED);
		await(() -> plays(activity)[0] == 1);
		// RED is still down in the second report, so only BASS is a new press; the 200 ms wait
		// then shows that the held RED did not replay the snare.
		hit(datos, RED | BASS);
		await(() -> plays(activity)[5] == 1);
		Thread.sleep(200);
		assertArrayEquals(new int[]{1, 0, 0, 0, 0, 1}, plays(activity));
	}

	@Test
	public void reportsInOneReadAreAllTaken() throws Exception {
		BluetoothSocket datos = connect();
		// Drains the 53 setup bytes so the later read sees only what the status report triggers.
		new DataInputStream(shadowOf(datos).getOutputStreamSink()).readFully(new byte[53]);
		// A single 20-byte write holds a 0x20 status report (length 8) and a 0x32 report (length
		// 12). lee walks off from 0 to 8 to 20: it resends the mode for the first report and reads
		// BASS from the second.
		byte[] statusThenHit = {(byte) 0xA1, 0x20, 0, 0, 0x02, 0, 0, 0, (byte) 0xA1, 0x32, 0, 0, 0, 0, 0, 0, -1, (byte) ~BASS, 0, 0};
		shadowOf(datos).getInputStreamFeeder().write(statusThenHit);
		await(() -> plays(activity)[5] == 1);
		byte[] mode = new byte[4];
		new DataInputStream(shadowOf(datos).getOutputStreamSink()).readFully(mode);
		assertEquals("a2120032", HexFormat.of().formatHex(mode));
	}

	@Test
	public void droppedLinkDisconnectsAndConnectingAgainWorks() throws Exception {
		// Closing the feeder ends the stream, so the reader thread leaves its loop, marks the
		// WiiMote disconnected and posts onDisconnect, which await's looper idling runs.
		shadowOf(connect()).getInputStreamFeeder().close();
		await(() -> "Wiimote disconnected".equals(ShadowToast.getTextOfLatestToast()) && !activity.running);
		assertEquals(R.drawable.drum_no_connected_ico, icon());

		// start() installs a new WiiMote in Contexto, so a hit after reconnecting is read again.
		BluetoothSocket datos = connect();
		assertEquals(R.drawable.drum_connected_ico, icon());
		hit(datos, BASS);
		await(() -> plays(activity)[5] == 1);
	}

	@Test
	public void debugTextsFollowTheKit() throws Exception {
		activity.showDebug();
		for (int id : new int[]{R.id.txtDebugBotonesTex, R.id.txtDebugBotonesHilo1, R.id.txtDebugDivision, R.id.txtDebugBotonesHilo2, R.id.txtDebugBotonesHilo2a})
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		hit(connect(), RED);
		TextView down = activity.findViewById(R.id.txtDebugBotonesHilo2);
		// Waits for the text the activity builds from the button state after a RED hit.
		await(() -> "-\n\n\n#\n\n\n\n".equals(down.getText().toString()));
	}
}
