/*
 * Checks the key mapping in RealConfigurationActivity. Clicking a pad button waits for a key, and
 * the next key is stored and shown as its code. The drum screen reads the stored code through
 * Contexto's static fields, while an expired wait or a mapped BACK behave as tested below.
 */
package com.lanvino.games.drumv2r;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RealConfigurationActivityTest {
	/**
	 * Going through dispatchKeyEvent lets the activity's own handling, BACK included, see both
	 * events.
	 */
	private static void press(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void keyPressedWhileWaitingIsMappedAndPlaysOnTheDrumScreen() {
		MainDrumVirtualReal drums = Robolectric.buildActivity(MainDrumVirtualReal.class).setup().get();
		drums.findViewById(R.id.img_config).performClick();
		Intent opened = shadowOf(drums).getNextStartedActivity();
		assertEquals(RealConfigurationActivity.class.getName(), opened.getComponent().getClassName());
		Activity configuration = Robolectric.buildActivity(RealConfigurationActivity.class, opened).setup().get();
		Button crash = configuration.findViewById(R.id.btn_conf_crash);
		crash.performClick();
		// Runs whatever the click posted before the key arrives.
		shadowOf(getMainLooper()).idle();
		press(configuration, KeyEvent.KEYCODE_C);
		assertEquals("" + KeyEvent.KEYCODE_C, crash.getText().toString());
		// The mapping lives in Contexto.keyCodeCrash, so the drum activity plays crash (SOUNDS[3])
		// for C.
		press(drums, KeyEvent.KEYCODE_C);
		assertArrayEquals(new int[]{0, 0, 0, 1, 0, 0}, MainDrumVirtualRealTest.plays(drums));
	}

	@Test
	public void waitRunsOutAndBackWhileWaitingIsMapped() {
		Activity configuration = Robolectric.buildActivity(RealConfigurationActivity.class).setup().get();
		Button ride = configuration.findViewById(R.id.btn_conf_ride);
		ride.performClick();
		// After 5 s the wait has run out, so R is not mapped and the button shows its name again.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		press(configuration, KeyEvent.KEYCODE_R);
		assertEquals("Ride", ride.getText().toString());

		ride.performClick();
		// While waiting, BACK is taken as the key and does not close the screen; once it is
		// mapped, a second BACK finishes the activity.
		press(configuration, KeyEvent.KEYCODE_BACK);
		assertEquals("" + KeyEvent.KEYCODE_BACK, ride.getText().toString());
		assertFalse(configuration.isFinishing());
		press(configuration, KeyEvent.KEYCODE_BACK);
		assertTrue(configuration.isFinishing());
	}
}
