/*
 * Shares the app from the settings screen. It writes the launcher icon to app storage as a JPEG,
 * then opens a chooser for an ACTION_SEND that carries a subject, a store link and the icon URI as
 * the stream.
 */
package ru.cylaren.easterwallpaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.UFT.easterwallpaper.R;

import java.io.FileOutputStream;

final class ShareClickListener implements View.OnClickListener {
    final WallpaperSettings settings;

    ShareClickListener(WallpaperSettings settings) {
	    this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
	    if (MainApp.instance.tracker != null) {
		    MainApp.instance.tracker.a("share", "", "");
	    }
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("image/jpeg");
	    share.putExtra(Intent.EXTRA_SUBJECT, "Try this cool easter live wallpaper:");
	    share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.UFT.easterwallpaper&referrer=utm_source%3DShare%26utm_medium%3Dlink%26utm_campaign%3DEaster");
	    Bitmap icon = BitmapFactory.decodeResource(MainApp.instance.getResources(), R.drawable.icon);
	    // openFileOutput with MODE_PRIVATE overwrites eicon.jpg on every click instead of
	    // appending.
	    try {
		    // The icon file stays private; the app that receives the share reads it through
		    // IconProvider, with the read grant below
		    FileOutputStream output = MainApp.instance.openFileOutput("eicon.jpg", Context.MODE_PRIVATE);
		    // Quality 100 is the highest JPEG quality. The bitmap is recycled right after this,
		    // because only the file is needed.
		    icon.compress(Bitmap.CompressFormat.JPEG, 100, output);
		    icon.recycle();
		    output.close();

	    } catch (Exception e) {
	    }

	    // This runs even when writing the icon failed, because the catch above ignores the error.
	    share.putExtra(Intent.EXTRA_STREAM, IconProvider.ICON);
	    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    // createChooser makes the user pick a target each time rather than using a default app.
	    settings.startActivity(Intent.createChooser(share, "Share via"));
    }
}
