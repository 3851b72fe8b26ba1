/*
 * Host stand-in (test class path only): WallpaperManager names android.app.wallpaper.
 * WallpaperDescription, which this android-all lacks, so WallpaperManager.getInstance() fails
 * with NoClassDefFoundError. Nothing calls into it here; an empty class is enough.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
