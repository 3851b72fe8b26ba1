/*
 * Settings screen of the wallpaper. onCreate wires its image buttons to listeners, most of which
 * post work to MainApp's UI handler, and registers for changes to the "Easter" preferences, so
 * updateViews reruns when a payment is recorded. The continue button is visible only when the
 * screen was opened with the MAIN action. onActivityResult closes the screen once the chooser
 * started with requestCode returns, and onDestroy removes the preference listener added in
 * onCreate.
 */
package ru.cylaren.easterwallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.UFT.easterwallpaper.R;

public class WallpaperSettings extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * ContinueRunnable passes this to startActivityForResult, and onActivityResult matches against
	 * it.
	 */
	int requestCode = 1;

	private void updateViews() {
		int price = MainApp.instance.getPrice();

			// Each view is null-checked, so a layout without it is tolerated. Every call gives the
			// same result: the buy, full and description views are hidden and the thanks image is
			// shown.
			ImageButton b = (ImageButton) findViewById(R.id.b_buy);
			if (b != null) b.setVisibility(View.INVISIBLE);

		ImageView i = (ImageView) findViewById(R.id.i_full);
		if (i != null) i.setVisibility(View.INVISIBLE);

		i = (ImageView) findViewById(R.id.i_desc);
		if (i != null) i.setVisibility(View.INVISIBLE);

		i = (ImageView) findViewById(R.id.i_thanks);
		if (i != null) i.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == requestCode) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.setting_activity);
		
		ImageButton b = (ImageButton) findViewById(R.id.imageButton2);
		b.setOnClickListener(new ImageButton2ClickListener(this));

		b = (ImageButton) findViewById(R.id.imageButton5);
		b.setOnClickListener(new ShareClickListener(this));

		b = (ImageButton) findViewById(R.id.imageButton3);
		b.setOnClickListener(new ImageButton3ClickListener(this));

		b = (ImageButton) findViewById(R.id.but_reset);
		b.setOnClickListener(new ResetClickListener(this));

		// updateViews makes this button invisible on every resume.
		b = (ImageButton) findViewById(R.id.b_buy);
		b.setOnClickListener(new BuyButtonListener(this));

		Button bb = (Button) findViewById(R.id.b_continue);
		// A null action counts as not MAIN, so the button is hidden, but it still gets its
		// listener.
		if (getIntent().getAction() == null || !getIntent().getAction().equals("android.intent.action.MAIN"))
			bb.setVisibility(View.INVISIBLE);
		bb.setOnClickListener(new ContinueClickListener(this));

		// This is the same preferences file that MainApp.onPaymentResult writes, so a recorded
		// charge reaches onSharedPreferenceChanged.
		SharedPreferences prefs = getSharedPreferences("Easter",
				Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs = getSharedPreferences("Easter",
				Context.MODE_PRIVATE);
		// Pairs with the registration in onCreate.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume picks up changes made while the screen was hidden.
		updateViews();
		if (MainApp.instance.tracker != null) {
			MainApp.instance.tracker.trackPageView("/dialog");
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The key is not checked, so a change to any key refreshes the views.
		updateViews();
	}
}
