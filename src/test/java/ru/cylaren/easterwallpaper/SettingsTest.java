/*
 * Exercises the settings screen through Robolectric: its full-screen window and which views show,
 * the refresh when the prize preference changes, the share chooser with the saved icon, and the
 * reset and buy buttons. It also covers the buttons that open the live wallpaper chooser or close
 * the screen. Opening with the main action stands for a start from the launcher, while a null
 * action stands for any other start, which hides the continue button.
 */
package ru.cylaren.easterwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.UFT.easterwallpaper.R;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Builds the activity with the given action on an explicit intent and runs the full setup
	 * through resume, so each test sees the screen as after a real start.
	 */
	private static WallpaperSettings open(String action) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), WallpaperSettings.class).setAction(action);
		return Robolectric.buildActivity(WallpaperSettings.class, it).setup().get();
	}

	/**
	 * Idling the main looper after the click runs any work the click posted, so the assertions see
	 * its toasts and started activities.
	 */
	private static void press(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void fullScreenShowsThanksAndRefreshesOnPreferenceChange() {
		WallpaperSettings a = open(Intent.ACTION_MAIN);
		// With the state a fresh application gives, the buy button and offer images are hidden and
		// only the thanks image and continue button show.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.INVISIBLE, shown(a, R.id.b_buy));
		assertEquals(View.INVISIBLE, shown(a, R.id.i_full));
		assertEquals(View.INVISIBLE, shown(a, R.id.i_desc));
		assertEquals(View.VISIBLE, shown(a, R.id.i_thanks));
		assertEquals(View.VISIBLE, shown(a, R.id.b_continue));

		// The thanks image is hidden by hand, then prize is written, so only a refresh triggered
		// by that preference write can make the image visible again.
		a.findViewById(R.id.i_thanks).setVisibility(View.GONE);
		a.getSharedPreferences("Easter", Context.MODE_PRIVATE).edit().putInt("prize", 3).commit();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, shown(a, R.id.i_thanks));
	}

	@Test
	public void continueHiddenUnlessStartedFromLauncher() {
		assertEquals(View.INVISIBLE, shown(open(null), R.id.b_continue));
	}

	@Test
	public void shareOffersTextAndSavedIcon() throws Exception {
		WallpaperSettings a = open(Intent.ACTION_MAIN);
		press(a, R.id.imageButton5);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share is wrapped in a chooser, so the send intent is read from the chooser's extra
		// intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals("Try this cool easter live wallpaper:", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.UFT.easterwallpaper"));
		File icon = a.getFileStreamPath("eicon.jpg");
		assertTrue(icon.length() > 0);
		// the saved icon stays private: the receiver gets a content Uri it may read
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading the Uri back must give as many bytes as the private file holds, which shows the
		// Uri resolves to that saved icon.
		try (InputStream in = a.getContentResolver().openInputStream(stream)) {
			assertEquals(icon.length(), in.readAllBytes().length);
		}
	}

	@Test
	public void resetCountsTap() {
		WallpaperSettings a = open(Intent.ACTION_MAIN);
		int taps = MainApp.instance.tapCount;
		press(a, R.id.but_reset);
		assertEquals(taps + 1, MainApp.instance.tapCount);
	}

	@Test
	public void buyWithoutNetworkToastsAndStaysHere() {
		WallpaperSettings a = open(Intent.ACTION_MAIN);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection, so the buy button must stop at its toast
		// and start nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		press(a, R.id.b_buy);
		assertEquals("Internet connection is not present", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void buyLoadsTariffAndOpensPurchaseDialog() {
		WallpaperSettings a = open(Intent.ACTION_MAIN);
		// The tariff is cleared first, so a non-null tariff afterwards shows that the buy button
		// loaded it before opening the dialog.
		MainApp.instance.tariff = null;
		press(a, R.id.b_buy);
		assertEquals(DialogActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(MainApp.instance.tariff);
	}

	@Test
	public void continueOpensChooserAndFinishesOnItsResult() {
		WallpaperSettings a = open(Intent.ACTION_MAIN);
		press(a, R.id.b_continue);
		assertEquals("Please select Happy Easter Live Wallpaper!!!", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started.intent.getAction());
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void imageButton2OpensChooserEvenWhenContinueHidden() {
		WallpaperSettings a = open(null);
		press(a, R.id.imageButton2);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started.intent.getAction());
		// The chooser is started with the request code held in the activity's requestCode field.
		assertEquals(a.requestCode, started.requestCode);
	}

	@Test
	public void imageButton3Closes() {
		WallpaperSettings a = open(Intent.ACTION_MAIN);
		press(a, R.id.imageButton3);
		assertTrue(a.isFinishing());
	}
}
