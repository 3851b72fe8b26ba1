/*
 * Handles the reset button on the settings screen by posting a ResetRunnable to the application's
 * UI handler.
 */
package ru.cylaren.easterwallpaper;

import android.view.View;

final class ResetClickListener implements View.OnClickListener {
    final WallpaperSettings settings;

    ResetClickListener(WallpaperSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        MainApp.instance.uiHandler.post(new ResetRunnable(this));
    }
}
