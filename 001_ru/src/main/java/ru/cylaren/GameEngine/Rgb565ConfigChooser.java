/*
 * Chooser that targets 5, 6 and 5 bits of red, green and blue.
 */
package ru.cylaren.GameEngine;

public final class Rgb565ConfigChooser extends RgbaConfigChooser {
    
    public Rgb565ConfigChooser(int glesVersion) {
        super(glesVersion);
        redBits = 5;
        greenBits = 6;
        blueBits = 5;
    }
}
