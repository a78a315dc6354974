/*
 * Stand-in, for the tests only: an empty android.app.wallpaper.WallpaperDescription. Robolectric's
 * ShadowWallpaperManager names this class, which Android SDK 35 does not have; without it the
 * engine's first getWallpaper() fails with NoClassDefFoundError.
 */
package android.app.wallpaper;

/**
 * Declares no members, unlike the platform class of the same name.
 */
public final class WallpaperDescription {
}
