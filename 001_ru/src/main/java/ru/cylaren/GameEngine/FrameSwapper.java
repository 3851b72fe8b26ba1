/*
 * Double-buffers two Frame2 objects. init must run before current or swap. It fills each frame's
 * item list with new Particle objects up to capacity, and swap flips the index between 0 and 1.
 */
package ru.cylaren.GameEngine;

public final class FrameSwapper {

    private Frame2[] frames;
    private int index = 0;

    public final Frame2 current() {
        return this.frames[this.index];
    }

    public final void swap() {
        this.index = (this.index + 1) % 2;
    }

    public final void init() {
        this.frames = new Frame2[2];

        for (int idx = 0; idx < 2; ++idx) {
            Frame2 f = new Frame2();
            int capacity = f.items.capacity();

            for (int j = 0; j < capacity; ++j) {
                f.items.add(new Particle());
            }

            this.frames[idx] = f;
        }
    }
}
