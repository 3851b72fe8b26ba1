/*
 * Handles the continue button on the settings screen by posting a ContinueRunnable to the
 * application's UI handler.
 */
package ru.cylaren.easterwallpaper;

import android.view.View;

final class ContinueClickListener implements View.OnClickListener {
    final WallpaperSettings settings;

    ContinueClickListener(WallpaperSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        MainApp.instance.uiHandler.post(new ContinueRunnable(this));
    }
}
