package ru.cylaren.GameEngine;

public final class Frame2 {

    public int frameId;
    float offsetX;
    float offsetY;
    public int count;
    public ObjectList items;

    Frame2() {
        this.frameId = 0;
        this.offsetX = 0.5f;
        this.offsetY = 0.5f;
        this.count = 0;
        // Fixed capacity of 512; ObjectList drops adds beyond it.
        this.items = new ObjectList(512);
    }
}
