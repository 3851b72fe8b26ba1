/*
 * Click handler for a settings-screen button that passes each click to a new ContinueClickListener
 * built on the same WallpaperSettings.
 */
package ru.cylaren.easterwallpaper;

import android.view.View;

final class ImageButton2ClickListener implements View.OnClickListener {
    final WallpaperSettings settings;

    ImageButton2ClickListener(WallpaperSettings settings) {
        this.settings = settings;
    }

    // Opens the live wallpaper chooser, as b_continue does.
    @Override
    public final void onClick(View v) {
        new ContinueClickListener(settings).onClick(v);
    }
}
