/*
 * Keeps a camera's view size, derived from tunable registry parameters: width comes from
 * CameraWidth, height is width times the height-to-width aspect ratio, and depth is the
 * field-of-view value times half the width. The constructor computes the view at aspect 1, then
 * centres the camera on the view and pulls it back by the depth. setViewport recomputes the sizes
 * but leaves the centre as it was.
 */
package ru.cylaren.GameEngine;

public final class Camera2 {

    public static Parameter cameraWidth = Parameter.getOrCreate("CameraWidth", 60.0f, "visual game scaling");
    private static Parameter cameraFov = Parameter.getOrCreate("CameraFov", 1.6f, "field of view - effect of depth");
    public static Parameter camFollowX = Parameter.getOrCreate("CamFollow_x", 2.0f, "follow speed x");
    private static Parameter camFollowY = Parameter.getOrCreate("CamFollow_y", 6.0f, "follow speed y");
    private static Parameter camFollowZ = Parameter.getOrCreate("CamFollow_z", 3.0f, "follow speed z");
    public float viewWidth;
    public float viewHeight;
    public float viewDepth;
    public float aspectRatio;
    private SpriteState followTarget;
    boolean following;
    private float smoothX;
    private float smoothY;
    private final float cameraDistance;
    public float centerX;
    public float centerY;
    public float centerZ;

    Camera2() {
        this.aspectRatio = 1.0f;
        this.followTarget = null;
        this.following = false;
        this.smoothX = 0.0f;
        this.smoothY = 0.0f;
        this.cameraDistance = 50.0f;
        this.updateView();
        this.centerX = this.viewWidth / 2.0f;
        this.centerY = this.viewHeight / 2.0f;
        this.centerZ = -this.viewDepth;
    }

    private void updateView() {
        this.viewWidth = cameraWidth.value;
        this.viewHeight = cameraWidth.value * this.aspectRatio;
        // With the defaults this gives a depth of 1.6 * 60 / 2 = 48.
        this.viewDepth = cameraFov.value * this.viewWidth / 2.0f;
    }

    final void setViewport(float width, float height) {
        // Width must be nonzero; a 480 by 800 viewport gives a ratio of about 1.667, so the view
        // height becomes 100.
        this.aspectRatio = height / width;
        this.updateView();
    }
}
