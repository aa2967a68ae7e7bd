/*
 * Abstract PreviewConfig that holds an orientation string, starting as "none".
 */
package app.camera.preview;

public abstract class OrientationHolder implements PreviewConfig {

    public String orientation = "none";
}
