/*
 * Holds a spawn timer and position for one engine, with a random initial delay of 0 to 89.
 */
package ru.cylaren.easterwallpaper;

final class SpawnState {
    int timer;
    int delay;
    int x;
    int y;

    final EasterWallpaperEngine owner;

    SpawnState(EasterWallpaperEngine owner) {
        this.owner = owner;
        timer = 0;
        delay = owner.engine.random.nextInt(90);
    }

}
