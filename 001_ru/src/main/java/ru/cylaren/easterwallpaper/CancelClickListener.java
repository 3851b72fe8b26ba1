/*
 * Closes the purchase dialog without paying; finishing it runs DialogActivity.onDestroy, which
 * clears the fetched tariff.
 */
package ru.cylaren.easterwallpaper;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final DialogActivity dialog;

    CancelClickListener(DialogActivity dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.finish();
    }
}
