/*
 * Stand-in, for the tests only: a Robolectric shadow of WallpaperManager whose getDrawable() hands
 * back the bitmap that a run set as the system wallpaper, so that the engine's getWallpaper() (and
 * with it the cbg background) has a picture to draw. Name it in @Config(shadows = ...).
 */
package com.nordelix.beauty;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class ShadowSystemWallpaper extends ShadowWallpaperManager {
	@Implementation
	protected Drawable getDrawable() {
		Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
		// Null when nothing was set, where the platform returns its built-in default wallpaper.
		return bitmap == null ? null : new BitmapDrawable(null, bitmap);
	}
}
