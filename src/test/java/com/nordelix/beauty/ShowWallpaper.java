/*
 * Makes a picture for a person to look at and asserts nothing. The engine is brought up in the
 * order the tests also use: create, size the surface, make visible.
 */
package com.nordelix.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the wallpaper as the system would on a 480 x 854 screen, draws it with the engine's own
 * code, taps once in the middle and writes the screen to target/wallpaper.png.
 * Run it with: mvn -q test -Dtest=ShowWallpaper
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowWallpaper {
	@Test
	public void show() throws Exception {
		Beauty service = Robolectric.setupService(Beauty.class);
		Beauty.CubeEngine engine = (Beauty.CubeEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 854);
		engine.onVisibilityChanged(true);

		Bitmap screen = Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		for (int frame = 0; frame < 25; frame++) {
			// Tapping at frame 12 leaves 12 more frames for the circles to respond before the
			// picture is written.
			if (frame == 12) {
				long now = SystemClock.uptimeMillis();
				engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 427, 0));
				engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 240, 427, 0));
			}
			engine.drawCube(canvas);
		}
		// Throws FileNotFoundException if the working directory has no target folder, as when run
		// outside Maven.
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// circles is private in CubeEngine, so it is read by reflection.
		java.lang.reflect.Field circles = Beauty.CubeEngine.class.getDeclaredField("circles");
		circles.setAccessible(true);
		System.out.println("Drew " + ((List<?>) circles.get(engine)).size()
				+ " circles on the background: target/wallpaper.png");
	}
}
