/*
 * Holds mutable per-flock animation state for one wallpaper engine. It starts at the origin on
 * layer 1, not tappable, with frame -1 and a random delay.
 */
package ru.cylaren.easterwallpaper;

import ru.cylaren.GameEngine.Animation;

final class FlockState {
    int state;
    int homeY;
    int loopLength;
    boolean tappable;
    int timer;
    int delay;
    Animation[] sprites;
    int frame;

    final EasterWallpaperEngine owner;
	int homeX;
	int layer;
	int width;
	int height;
	int posX;
	int posY;

    FlockState(EasterWallpaperEngine owner) {
        this.owner = owner;
        posX = 0;
        posY = 0;

        // nextInt(30) returns 0 to 29, so delay starts between 30 and 59.
        delay = owner.engine.random.nextInt(30) + 30;
        loopLength = 1;
        frame = -1;
        layer = 1;
        tappable = false;
    }

}
