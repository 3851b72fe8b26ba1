/*
 * Holds one Particle and its sort key while SceneBuilder orders a frame by layer.
 */
package ru.cylaren.GameEngine;

final class SortSlot {
    Particle command;
    int key;
    final SceneBuilder owner;

    SortSlot(SceneBuilder sceneBuilder) {
        owner = sceneBuilder;
    }
}
