/*
 * Drives the live wallpaper's engine under Robolectric with native graphics and checks what it
 * draws, frame by frame. Each test calls show() to take the engine through its lifecycle up to
 * visible, then frames() to call drawCube on a recording canvas, so drawn, background and
 * backgroundLeft always describe the last frame only. Settings go in through the service's shared
 * preferences, and the tests expect the engine to pick them up at commit, with no new show().
 * Private engine state is read by reflection through field(), and share() counts pixels of screen
 * to tell which background is showing.
 */
package com.nordelix.beauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.nordelix.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

/**
 * The extra shadow lets the cbg check get back the bitmap it set as system wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSystemWallpaper.class)
public class BeautyTest {
	private Beauty service;
	private SharedPreferences prefs;
	private Beauty.CubeEngine engine;
	/**
	 * Bitmap the test canvas draws into, sized by show() to match the surface so share() counts
	 * over the whole screen.
	 */
	private Bitmap screen;
	// What the last frame drew: each circle's fill as {x, y, radius} (the canvas is translated to
	// the centre), and the background bitmap with its left edge.
	private final List<float[]> drawn = new ArrayList<float[]>();
	private Bitmap background;
	private float backgroundLeft;

	@Before
	public void bind() {
		service = Robolectric.setupService(Beauty.class);
		prefs = service.getSharedPreferences(Beauty.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Calls the engine in the order the system would: create, size the surface, then make visible;
	 * the first test expects a frame to be queued right after.
	 */
	private void show(int width, int height) {
		engine = (Beauty.CubeEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	private void frames(int count) {
		Canvas canvas = new Canvas(screen) {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				// Only filled circles are recorded, so circles drawn with another paint style add
				// no entry and drawn keeps one entry per circle, in list order.
				if (paint.getStyle() == Paint.Style.FILL)
					drawn.add(new float[] { x, y, radius });
				super.drawCircle(x, y, radius, paint);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				background = bitmap;
				backgroundLeft = left;
				super.drawBitmap(bitmap, left, top, paint);
			}
		};
		for (int i = 0; i < count; i++) {
			// Clearing before each frame means that after frames(n) drawn holds the last frame
			// only.
			drawn.clear();
			engine.drawCube(canvas);
		}
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are both now, meta state 0; tap() sends down and up with no
		// frame in between.
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private Object field(String name) throws Exception {
		Field f = Beauty.CubeEngine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(engine);
	}

	@SuppressWarnings("unchecked")
	private List<Circle> circles() throws Exception {
		return (List<Circle>) field("circles");
	}

	/**
	 * True while the engine's handler still holds its draw runnable, that is, while the next frame
	 * is scheduled.
	 */
	private boolean frameQueued() throws Exception {
		return ((Handler) field("mHandler")).hasCallbacks((Runnable) field("mDrawCube"));
	}

	private static int colorOf(Bitmap bitmap) {
		// Reads the top-left pixel only, so it suits the flat-coloured bitmaps compared here.
		return bitmap.getPixel(0, 0);
	}

	private int colorOf(int drawable) {
		return colorOf(BitmapFactory.decodeResource(service.getResources(), drawable));
	}

	// The part of the screen that shows exactly this colour.
	private float share(int color) {
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		int n = 0;
		for (int p : pixels)
			if (p == color)
				n++;
		// A fraction of all pixels: 0.2 means a fifth of the screen matches exactly, so blended or
		// edge pixels don't count.
		return n / (float) pixels.length;
	}

	private List<float[]> copy(List<float[]> list) {
		// Shallow copy; enough because frames() adds new arrays rather than changing old ones.
		return new ArrayList<float[]>(list);
	}

	@Test
	public void startsAndDrawsTheBackgroundWithGrowingMovingCircles() throws Exception {
		show(480, 854);
		assertTrue(frameQueued());
		frames(1);
		// Circles are added 7 per frame, so one frame draws 7 and five reach 35, where growth
		// stops and the sixth frame still draws 35.
		assertEquals(7, drawn.size());
		frames(4);
		assertEquals(35, drawn.size());
		List<float[]> before = copy(drawn);
		frames(1);
		assertEquals(35, drawn.size());
		boolean moved = false;
		for (int i = 0; i < 35; i++)
			moved |= !Arrays.equals(before.get(i), drawn.get(i));
		assertTrue(moved);
		float shown = share(colorOf(R.drawable.bg));
		// The bg colour must cover more than a fifth of the screen but not all of it, since
		// circles are drawn over it.
		assertTrue(shown > 0.2f && shown < 1f);
	}

	@Test
	public void settingsChangeRegrowsTheCirclesWithTheNewValues() throws Exception {
		// Flat-coloured system wallpaper that only shows once cbg is turned on at the end.
		Bitmap system = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		system.eraseColor(Color.rgb(200, 180, 40));
		WallpaperManager.getInstance(service).setBitmap(system);
		show(400, 800);
		frames(6);

		prefs.edit().putBoolean("ut", false).putString("bg", "3").putInt("num", 37).commit();
		// Committing new settings empties the circle list at once, before any frame.
		assertEquals(0, circles().size());
		frames(6);
		// Regrowth at 7 per frame gives 42 circles on the sixth frame, past 37; the next frame
		// trims to 37.
		assertEquals(42, drawn.size());
		frames(1);
		assertEquals(37, drawn.size());
		assertTrue(share(colorOf(R.drawable.bg3)) > 0.2f);
		// Twice the 400 px surface width.
		assertEquals(800, background.getWidth());

		prefs.edit().putString("bg", "0").commit();
		frames(1);
		assertTrue(share(Color.BLACK) > 0.2f);

		// The theme string rules over the single keys: background 2 and 20 circles.
		prefs.edit().putBoolean("ut", true)
				.putString("th", "2 0 0 50 125 125 0 50 100 125 100 125 0 0 5 180 20 4 0 0 1 1 600 1 2 4")
				.commit();
		frames(5);
		assertEquals(20, circles().size());
		assertTrue(share(colorOf(R.drawable.bg2)) > 0.2f);

		prefs.edit().putBoolean("cbg", true).commit();
		frames(1);
		assertTrue(share(colorOf(system)) > 0.2f);
	}

	@Test
	public void scrollEasesTheOffsetAndShiftsCirclesByDepth() throws Exception {
		prefs.edit().putBoolean("ut", false).putString("fly", "0").commit();
		show(480, 854);
		frames(6);
		List<float[]> before = copy(drawn);
		// Before any offset change the 960 px background starts at -480.
		assertEquals(-480, backgroundLeft, 0.001f);

		// xOffset 1 with step 0.25; one frame later the left edge is only part of the way to -720,
		// so the move is eased.
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		frames(1);
		assertTrue(backgroundLeft < -480 && backgroundLeft > -720);
		frames(20);
		// After 20 more frames it has settled 240 px further left.
		assertEquals(-720, backgroundLeft, 0.001f);
		// Each circle's x moved by -240 times its depth z: a circle at z 0.5 moved 120 px left.
		for (int i = 0; i < 35; i++)
			assertEquals(-240 * circles().get(i).z, drawn.get(i)[0] - before.get(i)[0], 0.01f);
	}

	@Test
	public void gatherTakesEveryCircleThroughItsStatesBackToFreeFlight() throws Exception {
		prefs.edit().putBoolean("ut", false).putString("fly", "0").putString("click", "3").commit();
		show(480, 854);
		frames(6);
		// Tap in the centre of the 480 x 854 screen; each circle's first recorded state is the one
		// right after the tap.
		tap(240, 427);
		List<List<Integer>> states = new ArrayList<List<Integer>>();
		for (Circle ci : circles())
			states.add(new ArrayList<Integer>(Arrays.asList(ci.state)));
		// 300 frames give every circle time for the whole cycle; only changes are recorded, so
		// each list should read 5, 1, 2, 3, 4, 0.
		for (int frame = 0; frame < 300; frame++) {
			frames(1);
			for (int i = 0; i < 35; i++) {
				List<Integer> seen = states.get(i);
				Circle ci = circles().get(i);
				if (seen.get(seen.size() - 1) != ci.state)
					seen.add(ci.state);
				// Gathered circles turn white and stop blending.
				if (ci.state == 1)
					assertTrue(ci.r == 255 && ci.g == 255 && ci.b == 255 && !ci.xfer);
			}
		}
		for (List<Integer> seen : states)
			assertEquals(Arrays.asList(5, 1, 2, 3, 4, 0), seen);

		// With num 37 the sixth frame holds 42 circles before the extras are trimmed.
		prefs.edit().putInt("num", 37).commit();
		frames(6);
		// The tap comes before the trimming frame, so all 42 circles, extras included, must be in
		// state 5.
		tap(240, 427);
		for (Circle ci : circles())
			assertEquals(5, ci.state);
	}

	@Test
	public void tapsCallAndDragCirclesAndAQuickSecondTapRunsClick2() throws Exception {
		prefs.edit().putBoolean("ut", false).putString("fly", "0").putString("click", "2").commit();
		show(480, 854);
		frames(6);
		// With click 2 each tap calls the next circle in list order to the tapped point: the first
		// to (100, 200), the second to (300, 600).
		tap(100, 200);
		frames(40);
		tap(300, 600);
		frames(40);
		// Drawn coordinates are relative to the centre (240, 427), so (100, 200) is expected at
		// (-140, -227), within 2 px after 40 frames.
		assertArrayEquals(new float[] { 100 - 240, 200 - 427 }, Arrays.copyOf(drawn.get(0), 2), 2f);
		assertArrayEquals(new float[] { 300 - 240, 600 - 427 }, Arrays.copyOf(drawn.get(1), 2), 2f);

		prefs.edit().putString("click", "1").commit();
		frames(6);
		int under = 0;
		// Takes the first circle within 200 x 400 px of the centre, so the touch lands on the
		// screen.
		while (Math.abs(drawn.get(under)[0]) > 200 || Math.abs(drawn.get(under)[1]) > 400)
			under++;
		float x = drawn.get(under)[0] + 240, y = drawn.get(under)[1] + 427;
		touch(MotionEvent.ACTION_DOWN, x, y);
		int selected = -1;
		// The grabbed circle is found by its select flag; its position is read from the frame
		// before the move.
		for (int i = 0; i < 35; i++)
			if (circles().get(i).select)
				selected = i;
		float[] grabbed = drawn.get(selected).clone();
		// A drag of (30, 40) must move it by exactly that on the next frame, to 0.01 px.
		touch(MotionEvent.ACTION_MOVE, x + 30, y + 40);
		frames(1);
		assertEquals(grabbed[0] + 30, drawn.get(selected)[0], 0.01f);
		assertEquals(grabbed[1] + 40, drawn.get(selected)[1], 0.01f);
		touch(MotionEvent.ACTION_UP, x + 30, y + 40);
		// Releasing clears select on every circle.
		for (Circle ci : circles())
			assertFalse(ci.select);

		frames(2);
		// Two frames after the release, a tap on the same point counts as a quick second tap; it
		// must put every circle in state 5, as the gather tap does.
		tap(x, y);
		for (Circle ci : circles())
			assertEquals(5, ci.state);
	}

	@Test
	public void surfaceSizeSetsTheScaleFactorAndTheBackgroundWidth() throws Exception {
		show(480, 800);
		frames(1);
		// Background is twice the surface width by the surface height: 960 x 800.
		assertEquals(960, background.getWidth());
		assertEquals(800, background.getHeight());
		// Drawn radius is the circle's radius over a scale factor: 480 x 854 turned to the
		// surface's orientation, each side divided by the surface side, then averaged; here (1 +
		// 1.0675) / 2 = 1.03375.
		assertEquals(circles().get(0).radius / ((480 / 480f + 854 / 800f) / 2), drawn.get(0)[2], 0.001f);

		// Turned to 800 x 400 landscape: background 1600 x 400, factor (1.0675 + 1.2) / 2 =
		// 1.13375.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 400);
		frames(1);
		assertEquals(1600, background.getWidth());
		assertEquals(400, background.getHeight());
		assertEquals(circles().get(0).radius / ((854 / 800f + 480 / 400f) / 2), drawn.get(0)[2], 0.001f);
	}

	@Test
	public void hidingAndTeardownStopTheFrameLoop() throws Exception {
		SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		// An orientation sensor is added so the engine has one to listen to; the last assert
		// checks that listener is gone.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		show(480, 854);
		frames(6);
		engine.onVisibilityChanged(false);
		// Hiding empties the circle list and removes the queued frame.
		assertEquals(0, circles().size());
		assertFalse(frameQueued());
		engine.onVisibilityChanged(true);
		assertTrue(frameQueued());
		frames(1);
		// Showing again regrows from zero, 7 circles on the first frame.
		assertEquals(7, circles().size());

		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		// Once the surface is destroyed, neither an offset change nor becoming visible may queue a
		// frame.
		assertFalse(frameQueued());
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		assertFalse(frameQueued());
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertFalse(frameQueued());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void singleKeysAndThemeApplyTheirOwnRules() throws Exception {
		// Single keys: sizes offset by 5 and swapped, speed scaled by 0.01, colour bounds doubled
		// outside SCREEN and the first range halved again by w1.
		prefs.edit().putBoolean("ut", false).putInt("minSize", 100).putInt("maxSize", 20)
				.putInt("speed", 200).putString("xfer", "2").putBoolean("w1", true)
				.putString("Color", "10 20 30 40 50 60").putString("Color2", "10 20 30 40 50 60")
				.commit();
		show(480, 854);
		// minSize 100 and maxSize 20 come out as 25 and 105: swapped, each plus 5; speed 200 times
		// 0.01 gives maxSpeed 2.
		assertEquals(25, field("minSize"));
		assertEquals(105, field("maxSize"));
		assertEquals(2f, engine.maxSpeed, 1e-5f);
		assertEquals(0.2f, engine.minSpeed, 1e-5f);
		// Bounds 10..60 are doubled for xfer 2 to 20..120, and w1 halves the first range back to
		// 10..60.
		assertEquals(10, engine.rMin);
		assertEquals(60, engine.bMax);
		assertEquals(20, engine.rMin2);
		assertEquals(120, engine.bMax2);

		// SCREEN keeps the bounds; w2 halves the second range.
		prefs.edit().putString("xfer", "4").putBoolean("w1", false).putBoolean("w2", true).commit();
		assertEquals(10, engine.rMin);
		// w2 halves the second range's 10 to 5.
		assertEquals(5, engine.rMin2);

		// disxfer drops the transfer mode, doubles the bounds, ignores w1 and w2 and lowers alpha.
		prefs.edit().putBoolean("disxfer", true).putBoolean("w2", false).putBoolean("w1", true).commit();
		assertNull(field("xfermode"));
		// Doubling returns, 10 to 20 in both ranges, and w1 no longer halves it.
		assertEquals(20, engine.rMin);
		assertEquals(20, engine.rMin2);
		frames(1);
		for (Circle ci : circles())
			assertEquals(125, ci.a);

		// Equal sizes still give every circle a depth, so all are drawn where they are.
		prefs.edit().putInt("minSize", 50).putInt("maxSize", 50).commit();
		// Only checks that no drawn x is NaN when minSize equals maxSize.
		frames(1);
		for (float[] circle : drawn)
			assertFalse(Float.isNaN(circle[0]));

		// The theme's numbers are used as given, and Color2 stays unless the theme sets dc.
		prefs.edit().putBoolean("disxfer", false)
				.putString("th", "1 0 0 50 125 125 0 50 100 125 100 125 0 0 7 90 35 3 0 0 0 0 600 1 2 4")
				.putBoolean("ut", true).commit();
		// The theme's 7 and 90 are kept with no swap or plus 5, and its speed 3 is not scaled.
		assertEquals(7, field("minSize"));
		assertEquals(90, field("maxSize"));
		assertEquals(3f, engine.maxSpeed, 1e-5f);
		assertEquals(0.2f, engine.minSpeed, 1e-5f);
		assertEquals(10, engine.rMin2);
		// rMin2 keeps the Color2 value 10 until the theme's second number goes from 0 to 1, which
		// makes it 100.
		prefs.edit().putString("th", "1 1 0 50 125 125 0 50 100 125 100 125 0 0 7 90 35 3 0 0 0 0 600 1 2 4").commit();
		assertEquals(100, engine.rMin2);
	}
}
