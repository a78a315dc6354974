/*
 * Runs a live wallpaper that draws a panning background and a set of coloured circles that drift,
 * change depth and react to touch. The service creates one engine per wallpaper instance. Each
 * engine copies every setting from shared preferences into fields, and a frame callback that
 * reposts itself then advances circle motion and draws. Touch handlers only change circle targets,
 * states and selection flags, and the next physics step acts on them. A circle's horizontal screen
 * position shifts with the home-screen offset in proportion to its z, which is tied to its radius.
 */
package com.nordelix.beauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.nordelix.R;

import java.util.List;
import java.util.Vector;

public class Beauty extends WallpaperService {
	public static final String SHARED_PREFS_NAME = "cube2settings";

	/**
	 * Set in onCreate; the engine constructor calls getContext to reach the sensor service, so the
	 * service must be created before any engine.
	 */
	private static Context CONTEXT;

	@Override
	public void onCreate() {
		super.onCreate();
		CONTEXT = this;
	}

	public static Context getContext() {
		return CONTEXT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each call builds a separate engine with its own circles, preference listener and sensor
		// registration.
		return new CubeEngine();
	}

	/**
	 * Holds all simulation and drawing state for one wallpaper surface. The preference listener
	 * rewrites the configuration fields, and drawFrame runs physics and drawing on the handler's
	 * thread every frame.
	 */
	class CubeEngine extends Engine implements
			OnSharedPreferenceChangeListener, SensorEventListener {
		/**
		 * Filled a few circles per frame by updatePhysics until it holds exactly num. It is
		 * cleared on every settings change, surface change and hide, which restarts that fill with
		 * fresh sizes and colours.
		 */
		private Vector<Circle> circles;
		private final Handler mHandler = new Handler();
		private final Paint mPaint = new Paint();
		private final Paint mPaint2 = new Paint();
		private final Paint mPaint3 = new Paint();
		private final Paint mPaint4 = new Paint();
		/**
		 * Offset as drawn, from 0 to 1; drawCube moves it a third of the remaining gap toward
		 * mTargetOffset, the launcher's latest offset, on each frame.
		 */
		private float mOffset = 0.5f;
		private float mTargetOffset = 0.5f;
		/**
		 * Touch position in surface pixels; set back to -1 when the gesture ends.
		 */
		private float mTouchX = -1;
		private float mTouchY = -1;
		
		/**
		 * Radius bounds; when read from preferences each is the stored value plus 5, swapped if
		 * reversed.
		 */
		private int minSize;
		private int maxSize;
		/**
		 * Side of the square around a circle's home (sx, sy) in which it picks its next target;
		 * targets more than area / 2 from home are redrawn.
		 */
		private int area;
		private int num;
		/**
		 * Colour channel ranges: the first set is used by default, the second (suffix 2) for about
		 * half the circles when dc is on.
		 */
		int rMin, rMax, rMin2, rMax2, gMin, gMax, gMin2, gMax2, bMin, bMax,
				bMin2, bMax2;

		private Bitmap bg;
		private boolean mVisible;
		/**
		 * Half the surface width and height, equal to the centre; a full screen width is therefore
		 * 2 * mWidth throughout the drawing code.
		 */
		private float mWidth;
		private float mHeight;
		private float mCenterX;
		private float mCenterY;
		/**
		 * System wallpaper drawable, drawn instead of bg when cbg is set.
		 */
		private Drawable wp;
		private final Runnable mDrawCube = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
		/**
		 * Indexed by xferSlot; slot 5 holds null, so a paint given that entry has no transfer
		 * mode.
		 */
		private final Xfermode[] xfermodes = new Xfermode[6];
		private int xferSlot = 4;
		private int isEditing;
		public int timer;
		private boolean running = false;
		public float gatherY;
		public float[] gatherX;
		/**
		 * Frames left in the double-tap window: a tap sets it to 5 and each physics step lowers it
		 * by one.
		 */
		private int delay;
		private SensorManager sensorMgr;
		private Sensor sensor;
		private SensorEventListener sensorEventListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent sensorEvent) {
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		};
		/**
		 * Background choice: 1 to 10 pick a bundled bitmap, values below 1 give plain black.
		 */
		private int bgS = 1;
		/**
		 * Motion model: 2 accelerates toward the target, 1 heads straight at it, any other value
		 * keeps circles still.
		 */
		private int fly = 2;
		/**
		 * Antialiasing: 0 never, 1 only for circles whose fast_move is true, any other value
		 * always.
		 */
		private int quality = 1;
		private boolean disxfer = false;
		private boolean cbg = false;
		private boolean xO = false;
		private boolean yO = false;
		private boolean ss = false;
		private boolean dc = false;
		private boolean ut = true;
		private boolean w1 = false;
		private boolean w2 = false;
		private boolean z = false;
		boolean landscape = false;
		/**
		 * Primary and secondary touch actions: 1 drags, 2 calls a circle, 3 gathers all circles.
		 */
		private int click = 2;
		private int click2 = 3;
		/**
		 * True while a drag holds a circle or a call has sent one; both are cleared when the
		 * gesture ends.
		 */
		private boolean selected = false;
		private boolean calling = false;
		/**
		 * Offset from the grabbed circle's centre to the finger, kept so the circle does not jump
		 * under it.
		 */
		float xdif, ydif, mLastOffset;
		private Canvas c = null;
		/**
		 * True on frames where quality is 0 and the offset moved, which skips the physics step.
		 */
		boolean noUp = false;
		/**
		 * Reference size that scaleFactor compares the surface with; drawn radii are divided by
		 * scaleFactor.
		 */
		float dispX = 854;
		float dispY = 480;
		float scaleFactor = 1;
		/**
		 * Speed range from which each circle draws its own maxSpeed.
		 */
		float minSpeed = 1;
		float maxSpeed = 3;
		/**
		 * Next circle to send in callCircle, cycling round the list.
		 */
		int callIndex = 0;
		private String[] colors;
		private String[] colors2;
		/**
		 * Theme slots in the order of the "th" preference string; slots 0 to 25 get defaults here.
		 */
		private String[] themes;
		private SharedPreferences mPrefs;

		public CubeEngine() {
			// The table must be filled before xfermode is read from it here and in
			// onSharedPreferenceChanged.
			xfermodes[0] = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
			xfermodes[1] = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
			xfermodes[2] = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);
			xfermodes[3] = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
			xfermodes[4] = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
			xfermodes[5] = null;
			xfermode = xfermodes[xferSlot];
			final Paint paint = mPaint;
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			final Paint paint2 = mPaint2;
			paint2.setColor(Color.WHITE);
			paint2.setAntiAlias(true);
			paint2.setStrokeWidth(0f);
			paint2.setAlpha(255);
			paint2.setStrokeCap(Cap.ROUND);
			paint2.setStyle(Paint.Style.STROKE);

			final Paint paint3 = mPaint3;
			paint3.setColor(0xff00ffff);
			paint3.setXfermode(xfermode);

			final Paint paint4 = mPaint4;
			paint4.setColor(0xffff0000);
			paint4.setXfermode(xfermode);

			// Must exist before onSharedPreferenceChanged, which clears it.
			circles = new Vector<Circle>();
			gatherX = new float[num];

			colors = new String[6];
			colors2 = new String[6];
			themes = new String[50];
			themes[0] = "1"; // bg
			themes[1] = "1"; // dc
			themes[2] = "0"; // rmin
			themes[3] = "50"; // rmax
			themes[4] = "125"; // gmin
			themes[5] = "125"; // gmax
			themes[6] = "0"; // bmin
			themes[7] = "50"; // bmax
			themes[8] = "100"; // rmin2
			themes[9] = "125"; // rmax2
			themes[10] = "100"; // gmin2
			themes[11] = "125"; // gmax2
			themes[12] = "0"; // bmin2
			themes[13] = "0"; // bmax2
			themes[14] = "5"; // minsize
			themes[15] = "180"; // maxsize
			themes[16] = "35"; // num
			themes[17] = "4"; // speed
			themes[18] = "0"; // xO
			themes[19] = "0"; // yO
			themes[20] = "1"; // w1
			themes[21] = "1"; // w2
			themes[22] = "600"; // area
			themes[23] = "1"; // z
			themes[24] = "2"; // fly
			themes[25] = "4"; // xfer
			bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg);

			wp = getWallpaper();

			mPrefs = Beauty.this.getSharedPreferences(SHARED_PREFS_NAME,
					MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// A null key still loads everything, because the listener reads every key whatever
			// changed.
			onSharedPreferenceChanged(mPrefs, null);

			// Orientation sensor
			sensorMgr = (SensorManager) getContext().getSystemService(
					Context.SENSOR_SERVICE);
			// Registers with the first orientation sensor, if any; running records whether
			// registration succeeded.
			List<Sensor> sensors = sensorMgr
					.getSensorList(Sensor.TYPE_ORIENTATION);

			if (sensors.size() > 0) {
				sensor = sensors.get(0);
				running = sensorMgr.registerListener(sensorEventListener,
						sensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
		}

		/**
		 * Copies every setting into fields, lets the theme string override most of them, derives
		 * the transfer mode and colour scaling, reloads the background and clears the circles so
		 * new ones are built from the new values.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			cbg = prefs.getBoolean("cbg", false);
			xO = prefs.getBoolean("xO", false);
			yO = prefs.getBoolean("yO", false);
			ss = prefs.getBoolean("ss", false);
			dc = prefs.getBoolean("dc", false);
			ut = prefs.getBoolean("ut", true);
			w1 = prefs.getBoolean("w1", false);
			w2 = prefs.getBoolean("w2", false);
			z = prefs.getBoolean("z", false);
			disxfer = prefs.getBoolean("disxfer", false);
			minSize = prefs.getInt("minSize", 0);
			// Stored sizes are offsets from 5, so a stored 0 means a radius of 5.
			minSize += 5;
			maxSize = prefs.getInt("maxSize", 175);
			maxSize += 5;
			num = prefs.getInt("num", 35);
			gatherX = new float[num];
			// Example: stored 180 and 10 become 185 and 15, then are swapped to 15 and 185.
			if (minSize > maxSize) {
				int t = maxSize;
				maxSize = minSize;
				minSize = t;
			}
			// Stored as hundredths: the default 400 gives a maxSpeed of 4.0 and a minSpeed of 0.4.
			maxSpeed = prefs.getInt("speed", 400);
			maxSpeed *= .01f;
			minSpeed = maxSpeed / 10f;
			area = prefs.getInt("area", 600);
			// Integer.parseInt throws NumberFormatException if a list preference holds something
			// other than an integer.
			bgS = Integer.parseInt(prefs.getString("bg", "1"));
			fly = Integer.parseInt(prefs.getString("fly", "2"));
			quality = Integer.parseInt(prefs.getString("quality", "1"));
			click = Integer.parseInt(prefs.getString("click", "1"));
			click2 = Integer.parseInt(prefs.getString("click2", "3"));
			xferSlot = Integer.parseInt(prefs.getString("xfer", "4"));
			// Six space-separated integers in the order rMin rMax gMin gMax bMin bMax; fewer
			// tokens make the indexing below throw.
			colors = prefs.getString("Color", "25 75 25 75 25 75").split(" ");
			rMin = Integer.parseInt(colors[0]);
			rMax = Integer.parseInt(colors[1]);
			gMin = Integer.parseInt(colors[2]);
			gMax = Integer.parseInt(colors[3]);
			bMin = Integer.parseInt(colors[4]);
			bMax = Integer.parseInt(colors[5]);
			colors2 = prefs.getString("Color2", "25 75 25 75 25 75").split(" ");
			rMin2 = Integer.parseInt(colors2[0]);
			rMax2 = Integer.parseInt(colors2[1]);
			gMin2 = Integer.parseInt(colors2[2]);
			gMax2 = Integer.parseInt(colors2[3]);
			bMin2 = Integer.parseInt(colors2[4]);
			bMax2 = Integer.parseInt(colors2[5]);

			// Theme tokens are copied by position, so a shorter string keeps the earlier contents
			// of the trailing slots. Theme values are used as stored: sizes get no +5 or swap, and
			// maxSpeed takes the raw number while minSpeed keeps the value derived from "speed".
			if (ut) {
				String[] themes2 = prefs
						.getString(
								"th",
								"1 1 0 50 125 125 0 50 100 125 100 125 0 0 5 180 35 4 0 0 1 1 600 1 2 4")
						.split(" ");
				for (int i = 0; i < themes2.length; i++)
					themes[i] = themes2[i];
				int i = 0;
				bgS = Integer.parseInt(themes[i++]);
				dc = Integer.parseInt(themes[i++]) == 1;
				// The second colour ranges come from the theme only when the theme turns dc on;
				// otherwise the Color2 values stay.
				if (dc) {
					rMin2 = Integer.parseInt(themes[8]);
					rMax2 = Integer.parseInt(themes[9]);
					gMin2 = Integer.parseInt(themes[10]);
					gMax2 = Integer.parseInt(themes[11]);
					bMin2 = Integer.parseInt(themes[12]);
					bMax2 = Integer.parseInt(themes[13]);
				}
				rMin = Integer.parseInt(themes[2]);
				rMax = Integer.parseInt(themes[3]);
				gMin = Integer.parseInt(themes[4]);
				gMax = Integer.parseInt(themes[5]);
				bMin = Integer.parseInt(themes[6]);
				bMax = Integer.parseInt(themes[7]);
				minSize = Integer.parseInt(themes[14]);
				maxSize = Integer.parseInt(themes[15]);
				num = Integer.parseInt(themes[16]);
				gatherX = new float[num];
				maxSpeed = Integer.parseInt(themes[17]);
				xO = Integer.parseInt(themes[18]) == 1;
				yO = Integer.parseInt(themes[19]) == 1;
				w1 = Integer.parseInt(themes[20]) == 1;
				w2 = Integer.parseInt(themes[21]) == 1;
				area = Integer.parseInt(themes[22]);
				z = Integer.parseInt(themes[23]) == 1;
				fly = Integer.parseInt(themes[24]);
				xferSlot = Integer.parseInt(themes[25]);
			}

			// disxfer forces slot 5, which has no transfer mode. This must come before the lookup,
			// and xferSlot must stay in 0..5 to index xfermodes.
			if (disxfer)
				xferSlot = 5;
			xfermode = xfermodes[xferSlot];

			// Example: with slot 2 and the default 25 to 75 range, each channel range becomes 50
			// to 150.
			if (xferSlot != 4 || disxfer) {
				rMin *= 2;
				rMax *= 2;
				gMin *= 2;
				gMax *= 2;
				bMin *= 2;
				bMax *= 2;
				rMin2 *= 2;
				rMax2 *= 2;
				gMin2 *= 2;
				gMax2 *= 2;
				bMin2 *= 2;
				bMax2 *= 2;
			}
			// Integer halving: 25 to 75 becomes 12 to 37, or after the doubling above returns to
			// 25 to 75.
			if (w1 && !disxfer) {
				rMin /= 2;
				rMax /= 2;
				gMin /= 2;
				gMax /= 2;
				bMin /= 2;
				bMax /= 2;
			}
			if (w2 && !disxfer) {
				rMin2 /= 2;
				rMax2 /= 2;
				gMin2 /= 2;
				gMax2 /= 2;
				bMin2 /= 2;
				bMax2 /= 2;
			}	
			
			// Values of bgS outside 1 to 10 keep the previously decoded bitmap.
			final Resources res = getResources();
			// Background image
			if (bgS == 1) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg);
			} else if (bgS == 2) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg2);
			} else if (bgS == 3) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg3);
			} else if (bgS == 4) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg4);
			} else if (bgS == 5) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg5);
			} else if (bgS == 6) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg6);
			} else if (bgS == 7) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg7);
			} else if (bgS == 8) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg8);
			} else if (bgS == 9) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg9);
			} else if (bgS == 10) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg10);
			}
			// Before the first onSurfaceChanged mWidth is 0 and the bitmap stays unscaled;
			// afterwards it is scaled to mWidth * 4 by mHeight * 2, twice the screen width.
			if (mWidth > 0)
				bg = Bitmap.createScaledBitmap(bg, (int) (mWidth * 4),
						(int) (mHeight * 2), true);
			circles.clear();
			isEditing = 15;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Needed for onTouchEvent to receive events.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			// Reverses the registrations made in the constructor and stops the frame loop.
			super.onDestroy();
			circles.clear();
			mHandler.removeCallbacks(mDrawCube);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			sensorMgr.unregisterListener(sensorEventListener);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Showing restarts the loop through drawFrame; hiding drops the pending frame and the
			// circles, which are rebuilt when the loop runs again.
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				circles.clear();
				mHandler.removeCallbacks(mDrawCube);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			// mWidth and mHeight hold half sizes, the same values as the centre.
			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;
			mWidth = mCenterX;
			mHeight = mCenterY;
			// Circles are cleared in both orientations so they are regenerated for the new size.
			if (width > height) {
				landscape = true;
				circles.clear();
			} else {
				landscape = false;
				circles.clear();
			}
			drawFrame();

			final Resources res = getResources();
			// Background image
			if (bgS == 1) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg);
			} else if (bgS == 2) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg2);
			} else if (bgS == 3) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg3);
			} else if (bgS == 4) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg4);
			} else if (bgS == 5) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg5);
			} else if (bgS == 6) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg6);
			} else if (bgS == 7) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg7);
			} else if (bgS == 8) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg8);
			} else if (bgS == 9) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg9);
			} else if (bgS == 10) {
				bg = BitmapFactory.decodeResource(res, R.drawable.bg10);
			}
			// Twice the surface width and the full height, matching the mWidth * 4 by mHeight * 2
			// scaling used in onSharedPreferenceChanged.
			bg = Bitmap.createScaledBitmap(bg, width * 2, height, true);
			if (landscape) {
				// Example: a 720 by 1280 portrait surface gives (480 / 720 + 854 / 1280) / 2,
				// about 0.667, so a radius of 90 is drawn as about 135; an 854 by 480 landscape
				// surface gives exactly 1.
				scaleFactor = ((dispX / (mWidth * 2) + (dispY / (mHeight * 2))) / 2);
			} else if (!landscape) {
				scaleFactor = ((dispY / (mWidth * 2) + (dispX / (mHeight * 2))) / 2);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			circles.clear();
			// Clearing mVisible stops drawFrame from reposting itself.
			mVisible = false;
			mHandler.removeCallbacks(mDrawCube);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Only the target is stored; drawCube eases mOffset toward it over the following
			// frames.
			drawFrame();
			mTargetOffset = xOffset;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// A first finger or an extra finger both count as a tap.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| (event.getAction() & MotionEvent.ACTION_MASK)
							== MotionEvent.ACTION_POINTER_DOWN) {
				mTouchX = event.getX();
				mTouchY = event.getY();
				if (click == 1) {
					dragCircle();
				} else if (click == 2) {
					callCircle();
				} else if (click == 3) {
					gatherCircles();
				}
				// Keeps a drag or call that is already under way going when another finger lands.
				if (click2 == 1 && selected) {
					dragCircle();
				} else if (click2 == 2 && calling) {
					callCircle();
				}
				// A second tap shortly after the previous one triggers the secondary action
				if (delay != 0 && delay <= 4) {
					delay = 0;
					if (click2 == 1) {
						dragCircle();
					} else if (click2 == 2) {
						callCircle();
					} else if (click2 == 3) {
						gatherCircles();
					}
				} else
					delay = 5;

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Secondary actions in progress are updated before the primary action, the reverse
				// of the order on touch down.
				mTouchX = event.getX();
				mTouchY = event.getY();
				if (click2 == 1 && selected) {
					dragCircle();
				} else if (click2 == 2 && calling) {
					callCircle();
				}
				if (click == 1) {
					dragCircle();
				} else if (click == 2) {
					callCircle();
				} else if (click == 3) {
					gatherCircles();
				}
			} else {
				// Any other action, such as lifting the finger, releases every circle and ends the
				// call.
				for (int i = 0; i < circles.size(); i++) {
					Circle ci = circles.get(i);
					ci.select = false;
				}
				selected = false;
				calling = false;
				mTouchX = -1;
				mTouchY = -1;

			}
			super.onTouchEvent(event);
		}

		/**
		 * Draws one frame if the surface can be locked and the engine is visible, then schedules
		 * the next one. It is also called from visibility, surface and offset callbacks, so it
		 * must not leave two frames pending.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			try {
				c = holder.lockCanvas();
				if (c != null && mVisible)
					drawCube(c);
			} finally {
				// Unlocking in finally posts the canvas even if drawing throws.
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			// Dropping any pending run first keeps a single scheduled frame however often
			// drawFrame is called.
			mHandler.removeCallbacks(mDrawCube);

			if (mVisible) {
				// 1000 / 25 gives 40 ms between frames, about 25 per second.
				mHandler.postDelayed(mDrawCube, 1000 / 25);
			}
		}

		void drawCube(Canvas c) {
			c.save();

			// Offset easing pauses only when ss is on and a circle is being dragged or called.
			// Example: going from 0 toward 1 gives 0.333, 0.556, 0.704 and so on until within
			// 0.005, where it snaps.
			if (!selected && !calling || ss == false) {
				if (mOffset < mTargetOffset - .005) {
					mOffset += (mTargetOffset - mOffset) / 3f;
				} else if (mOffset > mTargetOffset + .005) {
					mOffset -= (mOffset - mTargetOffset) / 3f;
				} else {
					mOffset = mTargetOffset;
				}
			}
			// mLastOffset keeps the previous frame's value, so noUp is true only while the offset
			// is still moving.
			if (mOffset != mLastOffset && quality == 0) {
				noUp = true;
			} else
				noUp = false;
			mLastOffset = mOffset;

			// From here on the origin is the screen centre, so on-screen x runs from -mWidth to
			// mWidth.
			c.translate(mCenterX, mCenterY);

			// Background
			if (cbg) {
				// Portrait bounds are four half-widths wide, two screens, and scroll like the
				// bitmap; landscape bounds are three half-widths wide and three half-heights tall
				// and scroll half as far.
				if (!landscape)
					wp.setBounds((int) (-mWidth * mOffset * 2 - mWidth),
							(int) -mHeight, (int) (-mWidth * mOffset * 2 - mWidth
									+ mWidth * 4),
							(int) (-mHeight + mHeight * 2));
				else
					wp.setBounds((int) (-mWidth * mOffset - mWidth),
							(int) -mHeight,
							(int) (-mWidth * mOffset - mWidth + mWidth * 3),
							(int) (-mHeight + mHeight * 3));
				wp.draw(c);
			} else if (bgS >= 1) {
				// Example: with mWidth 240, offset 0 puts the bitmap's left edge at -240, the
				// screen's left edge, and offset 1 puts it at -720, so its 960-pixel width ends at
				// the screen's right edge.
				if (!landscape)
					c.drawBitmap(bg, -mWidth * mOffset * 2 - mWidth, -mHeight,
							null);
				else
					c.drawBitmap(bg, -mWidth * mOffset - mWidth, -mHeight, null);
			} else
				c.drawColor(Color.BLACK);

			// Move and draw the circles
			if (noUp == false)
				updatePhysics();
			// Circles are drawn every frame even when the physics step was skipped.
			drawLines(c);

			c.restore();
		}

		/**
		 * Builds one circle at a random size, depth, position, velocity and colour and appends it
		 * to the list.
		 */
		void createCircle() {
			Circle ci = new Circle();

			ci.radius = (float) (Math.random() * (maxSize - minSize) + minSize);
			// z runs from 1 to 4 as the radius runs from minSize to maxSize; with sizes 5 and 180
			// a radius of 92.5 gives z = 2.5. Equal sizes divide by 1 instead of 0.
			ci.z = 1 + ((ci.radius - minSize) / (maxSize != minSize ? maxSize - minSize : 1)) * 3;
			if (!yO) {
				// The x range grows with z because drawing subtracts a parallax shift proportional
				// to z.
				ci.x = (float) (Math.random() * mWidth * 4 * ci.z);
			} else {
				ci.x = mCenterX * mOffset * 2 * ci.z + mCenterX;
			}
			if (!xO) {
				ci.y = (float) (Math.random() * mHeight * 2 - mHeight);
			} else {
				ci.y = 0;
			}
			ci.sx = ci.x;
			ci.sy = ci.y;
			ci.fx = ci.x;
			ci.fy = ci.y;
			ci.fz = ci.z;
			ci.vx = (float) (Math.random() * 4 - 2);
			ci.vy = (float) (Math.random() * 4 - 2);
			// Redraws velocities in -1 to 1 while both components are under 0.3 in size, so no
			// circle starts nearly still.
			while (ci.vx > -.3 && ci.vx < .3 && ci.vy > -.3 && ci.vy < .3) {
				ci.vx = (float) (Math.random() * 2 - 1);
				ci.vy = (float) (Math.random() * 2 - 1);
			}

			// About half the circles use the second colour ranges when dc is on.
			if (dc == true && Math.random() > .5) {
				ci.r = (int) (Math.random() * (rMax2 - rMin2) + rMin2);
				ci.g = (int) (Math.random() * (gMax2 - gMin2) + gMin2);
				ci.b = (int) (Math.random() * (bMax2 - bMin2) + bMin2);
				if (disxfer == false) {
					// Alpha is 255 when transfer modes are allowed; with disxfer it is 65 or 125
					// depending on the w flag checked.
					ci.a = 255;
				} else if (disxfer == true && w1)
					ci.a = 65;
				else
					ci.a = 125;
			} else {
				ci.r = (int) (Math.random() * (rMax - rMin) + rMin);
				ci.g = (int) (Math.random() * (gMax - gMin) + gMin);
				ci.b = (int) (Math.random() * (bMax - bMin) + bMin);
				if (disxfer == false)
					ci.a = 255;
				else if (disxfer == true && w2)
					ci.a = 65;
				else
					ci.a = 125;
			}

			// Each circle gets its own speed cap between minSpeed and maxSpeed.
			ci.maxSpeed = (float) (Math.random() * (maxSpeed - minSpeed) + minSpeed);

			// About half the circles get a border ring.
			if (Math.random() > .5)
				ci.border = true;
			else
				ci.border = false;

			circles.add(ci);
		}

		/**
		 * Configures the single shared mPaint for the next draw call, so each call overwrites the
		 * previous circle's settings.
		 */
		public void resetColor(int a, int r, int g, int b, boolean fill,
				boolean antiA, boolean xfer) {
			Paint paint = mPaint;
			if (quality == 0) {
				paint.setAntiAlias(false);
			} else if (quality == 1)
				paint.setAntiAlias(antiA);
			else
				paint.setAntiAlias(true);
			paint.setARGB(a, r, g, b);
			if (fill)
				paint.setStyle(Paint.Style.FILL);
			else
				paint.setStyle(Paint.Style.STROKE);
			if (xfer)
				paint.setXfermode(xfermode);
			else
				paint.setXfermode(null);
		}

		/**
		 * Draws each circle as a filled disc plus, for some, a 2-pixel ring, both at radius /
		 * scaleFactor.
		 */
		void drawLines(Canvas c) {
			if (circles != null)
				for (int i = 0; i < circles.size(); i++) {
					Circle ci = circles.get(i);

					// Parallax mapping from world to screen. Example: mWidth 240, offset 0.5, z
					// 2.5 and x 1000 give -600 - 240 + 1000 = 160.
					float xx = -mWidth * mOffset * 2 * ci.z - mWidth + ci.x;
					float yy = ci.y;

					resetColor(ci.a, ci.r, ci.g, ci.b, true, ci.fast_move,
							ci.xfer);

					c.drawCircle(xx, yy, (ci.radius / scaleFactor),
							mPaint);

					// Circle border
					if (disxfer == false)
						resetColor(255, ci.r, ci.g, ci.b, false, ci.fast_move,
								ci.xfer);
					else
						resetColor(ci.a, ci.r, ci.g, ci.b, false,
								ci.fast_move, ci.xfer);
					// Rings are drawn only for circles whose xfer flag and border flag are both
					// set.
					if (ci.xfer && ci.border) {
						mPaint.setStrokeWidth(2f);
						c.drawCircle(xx, yy,
								(ci.radius / scaleFactor), mPaint);
					}
				}
		}

		/**
		 * Advances each circle by one frame according to its state, then adds or removes circles
		 * until the list holds num. Motion runs only when the count is exactly num.
		 */
		void updatePhysics() {
			if (delay > 0)
				delay--;
			if (circles != null) {
				if (circles.size() == num) {
					// Go through circles
					int grow = 0;
					for (int i = 0; i < circles.size(); i++) {
						Circle ci = circles.get(i);
						if (timer > 0)
							timer = 0;
						// Flying and jumping
						if (ci.state == 0) {
							// Within a 20-pixel box of the current target, a new target is picked
							// around home.
							if (ci.x < ci.fx + 20 && ci.x > ci.fx - 20
									&& ci.y < ci.fy + 20 && ci.y > ci.fy - 20) {
								if (xO == false) {
									ci.fx = (float) (Math.random() * area
											- area / 2 + ci.sx);
								} else
									ci.fx = ci.sx;
								if (yO == false) {
									ci.fy = (float) (Math.random() * area
											- area / 2 + ci.sy);
								} else
									ci.fy = ci.sy;
								if (z == true) {
									ci.fz = (float) (Math.random() * 3 + 1);
								} else {
									ci.fz = ci.z;
								}
								// Redraws until the target lies within area / 2 of home; when xO
								// and yO are both set the distance is 0 and the loop ends at once.
								while (Math.hypot(ci.fx - ci.sx, ci.fy - ci.sy) > area / 2) {
									if (xO == false) {
										ci.fx = (float) (Math.random() * area
												- area / 2 + ci.sx);
									} else
										ci.fx = ci.sx;
									if (yO == false) {
										ci.fy = (float) (Math.random() * area
												- area / 2 + ci.sy);
									} else
										ci.fy = ci.sy;
								}
							}
							// Velocity changes by maxSpeed / 10 per frame per axis, 0.4 at the
							// default speed, and is clipped to the circle's own cap.
							if (fly == 2) {
								if (ci.x > ci.fx)
									ci.vx -= maxSpeed / 10;
								else if (ci.x < ci.fx)
									ci.vx += maxSpeed / 10;
								if (ci.y > ci.fy)
									ci.vy -= maxSpeed / 10;
								else if (ci.y < ci.fy)
									ci.vy += maxSpeed / 10;
								if (ci.z > ci.fz)
									ci.vz -= maxSpeed / 10;
								else if (ci.z < ci.fz)
									ci.vz += maxSpeed / 10;
								if (ci.vx > ci.maxSpeed)
									ci.vx = ci.maxSpeed;
								if (ci.vy > ci.maxSpeed)
									ci.vy = ci.maxSpeed;
								if (ci.vx < -ci.maxSpeed)
									ci.vx = -ci.maxSpeed;
								if (ci.vy < -ci.maxSpeed)
									ci.vy = -ci.maxSpeed;
								if (ci.vz > ci.maxSpeed)
									ci.vz = ci.maxSpeed;
								if (ci.vz < -ci.maxSpeed)
									ci.vz = -ci.maxSpeed;
							} else if (fly == 1) {
								// Sets velocity directly: the longer axis moves at the cap and the
								// other in proportion. Example: 100 to go in x and 50 in y gives
								// vx = cap and vy = cap / 2.
								if (ci.fx > ci.x && ci.fy > ci.y) {
									if ((ci.fx - ci.x) > (ci.fy - ci.y)) {
										ci.vx = ci.maxSpeed;
										ci.vy = ((ci.fy - ci.y) / (ci.fx - ci.x))
												* ci.maxSpeed;
									} else {
										ci.vx = ((ci.fx - ci.x) / (ci.fy - ci.y))
												* ci.maxSpeed;
										ci.vy = ci.maxSpeed;
									}
								} else if (ci.fx > ci.x && ci.fy < ci.y) {
									if ((ci.fx - ci.x) > -(ci.fy - ci.y)) {
										ci.vx = ci.maxSpeed;
										ci.vy = -(-(ci.fy - ci.y) / (ci.fx - ci.x))
												* ci.maxSpeed;
									} else {
										ci.vx = ((ci.fx - ci.x) / -(ci.fy - ci.y))
												* ci.maxSpeed;
										ci.vy = -ci.maxSpeed;
									}
								} else if (ci.fx < ci.x && ci.fy > ci.y) {
									if (-(ci.fx - ci.x) > (ci.fy - ci.y)) {
										ci.vx = -ci.maxSpeed;
										ci.vy = ((ci.fy - ci.y) / -(ci.fx - ci.x))
												* ci.maxSpeed;
									} else {
										ci.vx = -(-(ci.fx - ci.x) / (ci.fy - ci.y))
												* ci.maxSpeed;
										ci.vy = ci.maxSpeed;
									}
								} else {
									if (-(ci.fx - ci.x) > -(ci.fy - ci.y)) {
										ci.vx = -ci.maxSpeed;
										ci.vy = -(-(ci.fy - ci.y) / -(ci.fx - ci.x))
												* ci.maxSpeed;
									} else {
										ci.vx = -(-(ci.fx - ci.x) / -(ci.fy - ci.y))
												* ci.maxSpeed;
										ci.vy = -ci.maxSpeed;
									}
								}
								if (ci.z > ci.fz)
									ci.vz -= maxSpeed / 10;
								else if (ci.z < ci.fz)
									ci.vz += maxSpeed / 10;

								if (ci.vz > ci.maxSpeed)
									ci.vz = ci.maxSpeed;
								if (ci.vz < -ci.maxSpeed)
									ci.vz = -ci.maxSpeed;
							} else {
								ci.vx = 0;
								ci.vy = 0;
								ci.vz = 0;
							}

							// A selected circle is moved only by dragCircle.
							if (!ci.select) {
								ci.x2 = ci.x;
								ci.y2 = ci.y;
								// The x change below keeps the on-screen position fixed while z
								// changes: x rises by mWidth * mOffset * 2 times the increase in
								// z.
								float x = mWidth * mOffset * 2 * ci.z + ci.x;
								ci.z += ci.vz * .01f;
								// This inverts the mapping in createCircle: z runs from 1 to 4
								// and radius from minSize to maxSize. With sizes 5 and 180, z =
								// 2.5 gives a radius of 1.5 / 3 * 175 + 5 = 92.5.
								ci.radius = (ci.z - 1) / 3 * (maxSize - minSize)
										+ minSize;
								ci.x -= x
										- (mWidth * mOffset * 2 * ci.z + ci.x);
								ci.x += ci.vx;
								ci.y += ci.vy;
							}
						}

						else if (ci.state >= 1 && ci.state < 5) {
							// States 1 to 4 ease a third of the remaining distance toward the
							// target each frame and act once within 2 pixels.
							ci.x2 = ci.x;
							ci.y2 = ci.y;
							ci.x -= (ci.x - ci.fx) / 3;
							ci.y -= (ci.y - ci.fy) / 3;
							if (ci.x < ci.fx + 2 && ci.x > ci.fx - 2
									&& ci.y < ci.fy + 2 && ci.y > ci.fy - 2) {

								// State 1 snaps onto the target and moves to state 2.
								if (ci.state == 1) {
									ci.x = ci.fx;
									ci.y = ci.fy;
									ci.state++;
								} else if (ci.state == 3) {
									// State 3 gives the circle a new size, depth, colour, speed
									// and home, shifts x so it stays where it is on screen, and
									// sends it home as state 4.
									float x = mWidth * mOffset * 2 * ci.z
											- mWidth + mTouchX + mWidth;
									float y = mTouchY - mHeight;
									ci.radius = (float) (Math.random()
											* (maxSize - minSize) + minSize);
									ci.z = 1 + ((ci.radius - minSize) / (maxSize != minSize ? maxSize - minSize : 1)) * 3;
									ci.fz = ci.z;
									if (dc == true && Math.random() > .5) {
										ci.r = (int) (Math.random()
												* (rMax2 - rMin2) + rMin2);
										ci.g = (int) (Math.random()
												* (gMax2 - gMin2) + gMin2);
										ci.b = (int) (Math.random()
												* (bMax2 - bMin2) + bMin2);
									} else {
										ci.r = (int) (Math.random()
												* (rMax - rMin) + rMin);
										ci.g = (int) (Math.random()
												* (gMax - gMin) + gMin);
										ci.b = (int) (Math.random()
												* (bMax - bMin) + bMin);
									}
									ci.maxSpeed = (float) (Math.random()
											* (maxSpeed - minSpeed) + minSpeed);

									if (yO == false) {
										ci.sx = (float) (Math.random() * mWidth
												* 4 * ci.z);
									} else {
										ci.sx = mCenterX * mOffset * 2 * ci.z
												+ mCenterX;
									}
									if (xO == false) {
										ci.sy = (float) (Math.random()
												* mHeight * 2 - mHeight);
									} else {
										ci.sy = 0;
									}
									ci.fx = ci.sx;
									ci.fy = ci.sy;

									ci.x -= x
											- (mWidth * mOffset * 2 * ci.z
													- mWidth + mTouchX + mWidth);
									ci.y -= y - (mTouchY - mHeight);

									ci.state++;
									ci.xfer = true;
									if (Math.random() > .5)
										ci.border = true;
									else
										ci.border = false;
								} else if (ci.state == 2) {
									// State 2 halves the radius each frame down to 5; a circle at
									// 5 counts toward grow.
									if (ci.radius > 5) {
										ci.radius = ci.radius / 2;
									} else {
										ci.radius = 5;
										grow++;
									}
								} else if (ci.state == 4) {
									// State 4 has arrived: free flight resumes around the new
									// home.
									ci.state = 0;
								}
							} else {
								// While still travelling in state 1 the circle shrinks by half
								// each frame down to 5.
								if (ci.state == 1) {
									if (ci.radius > 5) {
										ci.radius = ci.radius / 2;
									} else {
										ci.radius = 5;
									}
								}
							}
						} else if (ci.state == 5) {
							// State 5 keeps its old velocity and brightens each channel by 30 per
							// frame. Example: r = 50 goes 80, 110 and so on to 230, then 255 on
							// the seventh frame.
							ci.x += ci.vx;
							ci.y += ci.vy;
							if (ci.r < 225)
								ci.r += 30;
							else
								ci.r = 255;
							if (ci.g < 225)
								ci.g += 30;
							else
								ci.g = 255;
							if (ci.b < 225)
								ci.b += 30;
							else
								ci.b = 255;

							// Once fully white the circle drops its transfer mode and travels to
							// the gather point as state 1.
							if (ci.r == 255 && ci.g == 255 && ci.b == 255) {
								ci.xfer = false;
								ci.state = 1;
							}
						}

						// The parallax terms cancel, so this compares the move since the last
						// frame, over 20 pixels on either axis, and whether the offset is still
						// more than 0.05 from its target; either sets fast_move false.
						if (((((-mWidth * mOffset * 2 * ci.z - mWidth + ci.x) - (-mWidth * mOffset * 2 * ci.z - mWidth + ci.x2)) > 20) || (((-mWidth * mOffset * 2 * ci.z - mWidth + ci.x) - (-mWidth * mOffset * 2 * ci.z - mWidth + ci.x2)) < -20))
								|| (((ci.y - ci.y2) > 20) || ((ci.y - ci.y2) < -20))
								|| ((mTargetOffset - mOffset > .05) || (mTargetOffset
										- mOffset < -.05))) {
							ci.fast_move = false;
						} else
							ci.fast_move = true;
					}

					// Only when every circle sits in state 2 at radius 5 does the whole group move
					// to state 3.
					if (grow == circles.size()) {
						for (int i = 0; i < circles.size(); i++) {
							Circle ci = circles.get(i);
							ci.state = 3;
						}
					}
				}

				else if (circles.size() < num) {
					// Adds num / 5 circles per frame, 7 for num 35; below 5, one per frame. An
					// overshoot is trimmed from the end on a later frame.
					if (num >= 5)
						for (int i = 0; i < num / 5; i++)
							createCircle();
					else
						createCircle();
				} else if (circles.size() > num) {
					int dif = circles.size() - num;
					for (int i = 0; i < dif; i++)
						circles.remove(circles.size() - 1);
				}
			}
		}

		/**
		 * Starts the gather sequence: every circle is set to z = 1 without moving on screen, given
		 * the touch point as target and put in state 5.
		 */
		void gatherCircles() {
			gatherX = new float[circles.size()];
			for (int i = 0; i < circles.size(); i++) {
				Circle ci = circles.get(i);
				// Subtracts mWidth * mOffset * 2 * (z - 1), which keeps the drawn position the
				// same once z is 1.
				ci.x -= mWidth * mOffset * 2 * ci.z
						- mWidth
						- ((mWidth * mOffset * 2 * 1) - mWidth);
				ci.z = 1;
				gatherX[i] = mWidth * mOffset * 2 * ci.z - mWidth + mTouchX
						+ mWidth;
				gatherY = mTouchY - mHeight;
				timer = circles.size();
				ci.state = 5;
				ci.fx = gatherX[i];
				ci.fy = gatherY;
			}
		}

		/**
		 * Grabs the first circle, in list order, whose square bounding box at its drawn size
		 * contains the touch, then moves every selected circle that is in free flight to follow
		 * the finger.
		 */
		void dragCircle() {
			for (int i = 0; i < circles.size(); i++) {
				Circle ci = circles.get(i);
				// The touch is mapped into the circle's world x with the inverse of the parallax
				// mapping in drawLines, using the circle's own z.
				if ((mWidth * mOffset * 2 * ci.z - mWidth + mTouchX + mWidth) > (ci.x - ci.radius
						/ scaleFactor)
						&& (mWidth * mOffset * 2 * ci.z - mWidth + mTouchX + mWidth) < (ci.x + ci.radius
								/ scaleFactor)
						&& (mTouchY - mHeight) > (ci.y - ci.radius
								/ scaleFactor)
						&& (mTouchY - mHeight) < (ci.y + ci.radius
								/ scaleFactor) && !selected) {
					// Once selected is true no further circle can be grabbed until the gesture
					// ends.
					selected = true;
					ci.select = true;
					xdif = (mWidth * mOffset * 2 * ci.z - mWidth + mTouchX + mWidth)
							- ci.x;
					ydif = (mTouchY - mHeight) - ci.y;
				}
			}
			for (int i = 0; i < circles.size(); i++) {
				Circle ci = circles.get(i);
				if (ci.select) {
					// Home and target are set with the position, so on release the circle picks
					// new targets around where it was dropped.
					if (ci.state == 0) {
						ci.x2 = ci.x;
						ci.y2 = ci.y;
						ci.x = (mWidth * mOffset * 2 * ci.z - mWidth + mTouchX + mWidth)
								- xdif;
						ci.y = (mTouchY - mHeight) - ydif;
						ci.sx = (mWidth * mOffset * 2 * ci.z - mWidth + mTouchX + mWidth)
								- xdif;
						ci.sy = (mTouchY - mHeight) - ydif;
						ci.fx = (mWidth * mOffset * 2 * ci.z - mWidth + mTouchX + mWidth)
								- xdif;
						ci.fy = (mTouchY - mHeight) - ydif;
					}
				}
			}
		}

		/**
		 * Sends one circle, chosen round-robin, to the touch point; it is called on every move
		 * event while calling is the active action.
		 */
		void callCircle() {
			if (circles != null && circles.size() > 0) {
				// The list may have been cleared and refilled with fewer circles
				if (callIndex >= circles.size())
					callIndex = 0;
				// If this circle is not in free flight nothing happens and the index stays, so the
				// same circle is tried again next time.
				Circle ci = circles.get(callIndex);
				if (ci.state == 0) {
					ci.sx = mWidth * mOffset * 2 * ci.z - mWidth + mTouchX
							+ mWidth;
					ci.sy = mTouchY - mHeight;
					ci.fx = mWidth * mOffset * 2 * ci.z - mWidth + mTouchX
							+ mWidth;
					ci.fy = mTouchY - mHeight;
					// State 4 eases the circle to the touch point, which is also its new home, and
					// then resumes free flight.
					ci.state = 4;
					callIndex++;
					if (callIndex >= circles.size())
						callIndex = 0;
					calling = true;
				}
			}
		}

		/**
		 * Empty implementations required by SensorEventListener.
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {

		}
	}
}
