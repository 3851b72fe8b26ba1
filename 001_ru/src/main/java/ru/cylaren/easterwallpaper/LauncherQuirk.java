/*
 * Declares a package-private enum of seven constants, without fields or methods.
 */
package ru.cylaren.easterwallpaper;

enum LauncherQuirk {
    none, 
    force_5screen, 
    force_7screen, 
    htc_sense, 
    htc_sense_5screen, 
    honeycomb_launcher, 
    no_vertical
}
