/*
 * Declares an empty interface that OrientationHolder implements, adding no methods.
 */
package app.camera.preview;

public interface PreviewConfig {}
