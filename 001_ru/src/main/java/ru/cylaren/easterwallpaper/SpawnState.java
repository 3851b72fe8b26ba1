package ru.cylaren.easterwallpaper;

final class SpawnState {
    int age;
    int startDelay;
    int x;
    int y;

    final EasterWallpaperEngine owner;

    SpawnState(EasterWallpaperEngine owner) {
        this.owner = owner;
        age = 0;
        startDelay = owner.engine.random.nextInt(90);
    }

}
