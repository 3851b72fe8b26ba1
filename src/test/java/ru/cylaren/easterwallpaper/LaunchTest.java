/*
 * Checks the launcher entry. The manifest must list both the settings screen and the launch
 * activity under the launcher category. Started with the launcher intent, the launch activity
 * toasts a prompt, asks for the live wallpaper chooser for a result and finishes once that result
 * arrives. When no activity can take the chooser, it toasts instead.
 */
package ru.cylaren.easterwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherEntryOpensWallpaperChooserAndFinishesOnItsResult() {
		Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<String> entries = new ArrayList<>();
		Intent launch = null;
		// Resolves the launcher query against this package only, and builds the launch intent from
		// the resolved component so the activity starts with the same action and category a home
		// screen would send.
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(query, 0)) {
			entries.add(r.activityInfo.name);
			if (r.activityInfo.name.equals(LaunchActivity.class.getName()))
				launch = new Intent(query).setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
		}
		assertTrue(entries.contains(WallpaperSettings.class.getName()));
		assertTrue(entries.contains(LaunchActivity.class.getName()));
		LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
		assertEquals("Please select EasterWallpaper.", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started.intent.getAction());
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void missingChooserToasts() {
		// With activity checking on, Robolectric fails any start that no registered activity
		// resolves, so the chooser start fails and the activity must toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Robolectric.buildActivity(LaunchActivity.class).setup();
		assertEquals("errr", ShadowToast.getTextOfLatestToast());
	}
}
