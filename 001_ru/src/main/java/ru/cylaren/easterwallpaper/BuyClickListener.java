/*
 * Handles the confirm button of the purchase dialog. It asks the payment client to confirm an SMS
 * payment for the current tariff, shows a toast and always closes the dialog, whether or not the
 * call succeeded.
 */
package ru.cylaren.easterwallpaper;

import android.view.View;
import android.widget.Toast;

final class BuyClickListener implements View.OnClickListener {
    final DialogActivity dialog;

    BuyClickListener(DialogActivity dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        try {
            // Reads the tariff that DialogActivity.onDestroy clears. Any exception, including a
            // null tariff or a null monetizer, takes the catch branch.
            MainApp.instance.monetizer.confirmSmsPayment(MainApp.instance.tariff.getTransactionId(), MainApp.instance.tariff.getResultCode(), "full");
        } catch (Exception e) {
            Toast.makeText(MainApp.instance, "Your country is not available", Toast.LENGTH_SHORT).show();
            dialog.finish();
            return;
        }
        Toast.makeText(MainApp.instance, "please wait...", Toast.LENGTH_LONG).show();
        dialog.finish();
    }
}
