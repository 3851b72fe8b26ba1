package ru.cylaren.easterwallpaper;

import ru.cylaren.GameEngine.Animation;

final class FlockState {
    int activeCount;
    int colorIndex;
    int direction;
    boolean paused;
    int spawnCount;
    int spawnDelay;
    Animation[] sprites;
    int turn;

    final EasterWallpaperEngine owner;
	int lane;
	int speed;
	int wave;
	int waveStep;
	int x;
	int y;

    FlockState(EasterWallpaperEngine owner) {
        this.owner = owner;
        x = 0;
        y = 0;

        spawnDelay = owner.engine.random.nextInt(30) + 30;
        direction = 1;
        turn = -1;
        speed = 1;
        paused = false;
    }

}
