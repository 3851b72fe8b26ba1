package ru.cylaren.GameEngine;

public final class Particle {

    public float posX;
    public float posY;
    public float velX;
    public float velY;
    public float scale;
    public float rotation;
    public int frameIndex;
    public int flags;
    public boolean visible;
    public TextureData texture;
    public TextureData shadowTexture;
    public int layer = -1;
    public String label = null;
    
    /**
     * New particles start hidden, with no flags, layer -1 and no label.
     */
    public Particle() {
        this.flags = 0;
        this.visible = false;
    }
}
