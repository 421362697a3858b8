/*
 * Renders the drum screen at 800x420 dp in landscape and saves it as a PNG image.
 */
package com.lanvino.games.drumv2r;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app on Robolectric and writes the drum screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h420dp-land")
public class StartApp {
	@Test
	public void start() throws Exception {
		// setup() runs the lifecycle up to a laid-out window, so the decor view has the
		// qualifier's size for the bitmap.
		View screen = Robolectric.buildActivity(MainDrumVirtualReal.class).setup().get().getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes draw produce real pixels.
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, and the stream closes even if compress
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
