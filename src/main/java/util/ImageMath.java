package util;

/**
 * Small numeric helpers for the image tools.
 */
public class ImageMath {

    /**
     * Maps a value linearly around a centre: the centre gives offset, and each unit away from it
     * adds factor.
     */
    public static float scale(float value, float center, float factor, float offset) {
        // Example: value 5, centre 3, factor 2 and offset 1 give (5 - 3) * 2 + 1 = 5.
        return (value - center) * factor + offset;
    }
}
