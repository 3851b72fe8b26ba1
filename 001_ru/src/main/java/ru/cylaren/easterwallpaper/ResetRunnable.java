/*
 * On the UI thread, increments MainApp's tapCount through countTap.
 */
package ru.cylaren.easterwallpaper;

final class ResetRunnable implements Runnable {
    final ResetClickListener parent;

    ResetRunnable(ResetClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        MainApp.instance.countTap();
    }
}
