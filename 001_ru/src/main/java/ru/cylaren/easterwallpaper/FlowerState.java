/*
 * Holds per-flower state for one engine; age and timer start at zero.
 */
package ru.cylaren.easterwallpaper;

import ru.cylaren.GameEngine.Animation;

final class FlowerState {
    int age;
    int timer;
    int x;
    int lifetime;
    int y;
    Animation breakSprite;
    Animation sprite;

    final EasterWallpaperEngine owner;

    FlowerState(EasterWallpaperEngine owner) {
        this.owner = owner;
        age = 0;
        timer = 0;
        // nextInt(210) returns 0 to 209, so lifetime is 210 to 419.
        lifetime = owner.engine.random.nextInt(210) + 210;
    }

}
