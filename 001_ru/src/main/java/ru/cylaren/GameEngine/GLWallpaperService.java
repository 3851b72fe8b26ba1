package ru.cylaren.GameEngine;

import android.service.wallpaper.WallpaperService;

/**
 * WallpaperService whose engines draw with GL: subclasses return a GameWallpaperEngine from
 * onCreateEngine.
 */
public abstract class GLWallpaperService extends WallpaperService
{
}
