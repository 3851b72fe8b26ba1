/*
 * Serves the live wallpaper by creating a new EasterWallpaperEngine for each engine request,
 * passing this service as both arguments. Each of the three static arrays holds four entries.
 */
package ru.cylaren.easterwallpaper;

import android.service.wallpaper.WallpaperService;

import ru.cylaren.GameEngine.GLWallpaperService;

public class EasterWallpaperService extends GLWallpaperService {

    /**
     * The factors fall from 1.0 at index 0 to 0.2 at index 3.
     */
    static final float[] scrollFactors = {1.0f, 0.53f , 0.25f, 0.2f};
    static final int[] layerWidths = {5, 4, 3, 3};
    static final int[] depths = {-4, -3, -2, -1};

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new EasterWallpaperEngine(this, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
