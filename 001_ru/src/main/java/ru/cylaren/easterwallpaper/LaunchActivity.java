/*
 * Opens the system live wallpaper chooser as soon as it is created and finishes itself when the
 * chooser returns, so it acts as a one-step launcher.
 */
package ru.cylaren.easterwallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class LaunchActivity extends Activity {

    private int requestCode = 1;

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a result tagged with requestCode 1, which is the chooser's, closes this activity.
        if (request == requestCode) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toast.makeText(this, "Please select EasterWallpaper.", Toast.LENGTH_LONG).show();
        try {
            startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "errr", Toast.LENGTH_LONG).show();
        }

    }


}
