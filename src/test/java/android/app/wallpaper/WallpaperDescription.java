/*
 * Host fix, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which
 * android-all for SDK 35 lacks, so WallpaperManager could not load at all under SDK 35. An empty
 * class lets the shadow load; nothing on SDK 35 uses it.
 */
package android.app.wallpaper;

/**
 * Has no members besides its implicit constructor; only the class name has to resolve.
 */
public final class WallpaperDescription {
}
