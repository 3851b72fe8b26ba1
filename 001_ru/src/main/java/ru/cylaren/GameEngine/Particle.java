package ru.cylaren.GameEngine;

public final class Particle {

    public float x;
    public float y;
    public float z;
    public float width;
    public float height;
    public float rotation;
    public int layer;
    public int frame;
    public boolean overlay;
    public TextureData texture;
    public TextureData alphaTexture;
    public int color = -1;
    public String label = null;
    
    /**
     * New particles start at atlas frame 0, not as overlays, with colour -1 (opaque white) and no
     * label.
     */
    public Particle() {
        this.frame = 0;
        this.overlay = false;
    }
}
