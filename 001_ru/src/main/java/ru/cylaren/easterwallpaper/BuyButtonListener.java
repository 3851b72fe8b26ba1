/*
 * Handles the buy button on the settings screen by posting a BuyRunnable to the application's UI
 * handler, which runs the purchase flow on a later turn of the main loop.
 */
package ru.cylaren.easterwallpaper;

import android.view.View;

final class BuyButtonListener implements View.OnClickListener {

    final WallpaperSettings settings;

    BuyButtonListener(WallpaperSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        MainApp.instance.uiHandler.post(new BuyRunnable(this));
    }
}
