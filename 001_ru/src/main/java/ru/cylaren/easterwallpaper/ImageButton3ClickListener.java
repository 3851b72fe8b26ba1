/*
 * Click handler that keeps the WallpaperSettings activity it was built with and ends that activity
 * on every click.
 */
package ru.cylaren.easterwallpaper;

import android.view.View;

final class ImageButton3ClickListener implements View.OnClickListener {
    final WallpaperSettings settings;

    ImageButton3ClickListener(WallpaperSettings settings) {
        this.settings = settings;
    }

    // Closes the settings screen.
    @Override
    public final void onClick(View v) {
        settings.finish();
    }
}
