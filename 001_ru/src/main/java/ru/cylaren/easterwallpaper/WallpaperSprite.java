/*
 * Adapts the game engine's GameLogic callbacks to the wallpaper engine. Drawing goes to the
 * owner's drawFrame, with its return value passed back, and each built frame triggers a render
 * request on the owner.
 */
package ru.cylaren.easterwallpaper;

import ru.cylaren.GameEngine.GameView;
import ru.cylaren.GameEngine.GameLogic;
import ru.cylaren.GameEngine.ViewState;

final class WallpaperSprite extends GameLogic {
    final EasterWallpaperEngine owner;

    WallpaperSprite(EasterWallpaperEngine owner, GameView gameview) {
        super(gameview);
        this.owner = owner;
    }

    @Override
    public final int drawFrame(ViewState state) {
        return owner.drawFrame(state);
    }

    @Override
    public final void onFrameBuilt() {
        owner.requestRender();
    }
}
