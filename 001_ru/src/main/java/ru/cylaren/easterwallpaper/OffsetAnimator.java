/*
 * Runs on its own thread and feeds synthetic horizontal offsets into the owning engine's
 * onOffsetsChanged, with the vertical offset fixed at 0. It starts after a 3-second pause, and
 * setting stopped ends the loop after the current step.
 */
package ru.cylaren.easterwallpaper;

// Sweeps the wallpaper offset back and forth between 0 and 1 until stopped.
final class OffsetAnimator extends Thread {
    /**
     * volatile so that a write from another thread is seen by the loop.
     */
    public volatile boolean stopped;

    final EasterWallpaperEngine owner;

    OffsetAnimator(EasterWallpaperEngine owner) {
        stopped = false;
        this.owner = owner;
    }

    @Override
    public final void run() {
        float offset = 0f;
        float step = 0.003f;
        try {
            sleep(3000L);
        } catch (InterruptedException e) {
        }
        while (!stopped) {
            try {
                // An interrupt only cuts a sleep short; only stopped ends the loop.
                sleep(30L);
            } catch (InterruptedException e) {
            }
            offset += step;
            // The direction flips only after the offset passes a bound, so it briefly overshoots.
            // Steps of 0.003 reach about 1.002 before turning back.
            if (offset > 1.0f || offset < 0.0f)
                step = -step;
            // At one 0.003 step every 30 ms, a full sweep from 0 to 1 takes roughly 10 seconds.
            owner.onOffsetsChanged(offset, 0.0f, -1.0f, 0.0f, 0, 0);
        }
    }
}
