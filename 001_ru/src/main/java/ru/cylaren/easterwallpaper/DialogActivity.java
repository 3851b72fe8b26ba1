/*
 * Shows the purchase confirmation dialog, built from the tariff MainApp fetched, and wires its
 * confirm and cancel buttons. When the dialog is destroyed it drops the tariff, so a new purchase
 * attempt has to go through loadTariff again, as BuyRunnable does.
 */
package ru.cylaren.easterwallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.UFT.easterwallpaper.R;

import java.text.DecimalFormat;

public class DialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity);

		String txid = MainApp.instance.tariff == null ? "vrt" : MainApp.instance.tariff.getTransactionId();
		// The price is in hundredths and the #.## format trims zeros: 1000 prints as 10 and 1050
		// as 10.5. With no tariff, the text uses the defaults vrt and 1000.
		int price = MainApp.instance.tariff == null ? 1000 : MainApp.instance.tariff.getResultCode().intValue();

		String text = "Are you want to buy full version?" + " ("+txid+" "+new DecimalFormat("#.##").format(price/100f)+")" + "?";

		TextView tv = (TextView) findViewById(R.id.text);
		tv.setText(text);

		Button b = (Button) findViewById(R.id.b1);
		b.setOnClickListener(new BuyClickListener(this));

		b = (Button) findViewById(R.id.b2);
		b.setOnClickListener(new CancelClickListener(this));
	}

	@Override
	protected void onDestroy() {
		// Clearing here means no later confirm click can reuse this tariff once the dialog is
		// gone.
		MainApp.instance.tariff = null;
		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();
		if (MainApp.instance.tracker != null) {
			MainApp.instance.tracker.trackPageView("/buy");
		}
    }
}
