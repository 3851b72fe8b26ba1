/*
 * Per-frame draw data: an item list holding up to 512 entries, an item count, a texture count, and
 * two coordinates that start at 0.5.
 */
package ru.cylaren.GameEngine;

public final class Frame2 {

    public int itemCount;
    float screenCenterX;
    float screenCenterY;
    public int loadedTextures;
    public ObjectList items;

    Frame2() {
        this.itemCount = 0;
        this.screenCenterX = 0.5f;
        this.screenCenterY = 0.5f;
        this.loadedTextures = 0;
        this.items = new ObjectList(512);
    }
}
