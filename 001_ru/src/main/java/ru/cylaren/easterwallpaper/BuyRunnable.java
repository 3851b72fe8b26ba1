/*
 * Runs the purchase flow on the UI thread. It opens the store page when a store URL is set;
 * otherwise it loads a tariff and opens DialogActivity only if that succeeds.
 */
package ru.cylaren.easterwallpaper;

import android.content.Intent;
import android.net.Uri;

final class BuyRunnable implements Runnable {
    final BuyButtonListener parent;

    BuyRunnable(BuyButtonListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        if (MainApp.storeUrl != null) {
            Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse(MainApp.storeUrl));
            parent.settings.startActivity(marketIntent);
        } else if (MainApp.instance.loadTariff(false)) {
            Intent it = new Intent(parent.settings.getApplicationContext(), DialogActivity.class);
            parent.settings.startActivity(it);
        }
    }
}
