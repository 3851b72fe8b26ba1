/*
 * Opens the system live wallpaper chooser from the settings screen, after a toast asking the user
 * to pick this wallpaper.
 */
package ru.cylaren.easterwallpaper;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

final class ContinueRunnable implements Runnable {
    final ContinueClickListener parent;

    ContinueRunnable(ContinueClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        Toast.makeText(MainApp.instance, "Please select Happy Easter Live Wallpaper!!!", Toast.LENGTH_LONG).show();
        try {
                // Passes the settings activity's requestCode, so its onActivityResult finishes the
                // settings screen when the chooser returns.
                parent.settings.startActivityForResult(
	            		new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), parent.settings.requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainApp.instance, "errr", Toast.LENGTH_LONG).show();
        }
    }
}
