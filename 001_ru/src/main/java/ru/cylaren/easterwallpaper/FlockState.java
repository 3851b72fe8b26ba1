package ru.cylaren.easterwallpaper;

import ru.cylaren.GameEngine.Animation;

final class FlockState {
    int state;
    int colorIndex;
    int loopLength;
    boolean paused;
    int timer;
    int delay;
    Animation[] sprites;
    int turn;

    final EasterWallpaperEngine owner;
	int lane;
	int speed;
	int wave;
	int waveStep;
	int posX;
	int posY;

    FlockState(EasterWallpaperEngine owner) {
        this.owner = owner;
        posX = 0;
        posY = 0;

        delay = owner.engine.random.nextInt(30) + 30;
        loopLength = 1;
        turn = -1;
        speed = 1;
        paused = false;
    }

}
