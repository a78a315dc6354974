package com.nordelix.beauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSystemWallpaper.class)
public class BeautyTest {
	private Beauty service;
	private SharedPreferences prefs;
	private Beauty.CubeEngine engine;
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
			drawn.clear();
			engine.drawCube(canvas);
		}
	}

	private void touch(int action, float x, float y) {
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

	private boolean frameQueued() throws Exception {
		return ((Handler) field("mHandler")).hasCallbacks((Runnable) field("mDrawCube"));
	}

	private static int colorOf(Bitmap bitmap) {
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
		return n / (float) pixels.length;
	}

	private List<float[]> copy(List<float[]> list) {
		return new ArrayList<float[]>(list);
	}

	@Test
	public void startsAndDrawsTheBackgroundWithGrowingMovingCircles() throws Exception {
		show(480, 854);
		assertTrue(frameQueued());
		frames(1);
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
		assertTrue(share(colorOf(R.drawable.bg)) > 0.2f);
		assertTrue(share(colorOf(R.drawable.bg)) < 1f);
	}
}
