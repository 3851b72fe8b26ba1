package ru.cylaren.easterwallpaper;

import ru.cylaren.GameEngine.Animation;

final class FlowerState {
    int age;
    int fadeStep;
    int frameCount;
    int lifetime;
    int phase;
    Animation shadowSprite;
    Animation sprite;

    final EasterWallpaperEngine owner;

    FlowerState(EasterWallpaperEngine owner) {
        this.owner = owner;
        age = 0;
        fadeStep = 0;
        lifetime = owner.engine.random.nextInt(210) + 210;
    }

}
