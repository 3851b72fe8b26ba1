/*
 * Declares an empty final class with no members; GameView holds a field of this type, set to null.
 */
package ru.cylaren.GameEngine;

public final class FrameTiming
{
}
