package app.photo.main;

/**
 * A tool screen that MainActivity asks about the up button and hands Back and Up to first; a
 * handler returns true when it dealt with the key itself.
 */
public interface CropCallback {
    /**
     * Whether the up button shows while this screen is current.
     */
    boolean hasUpButton();

    boolean handleBack(ActionHandle handle);

    boolean handleHomeUp(ActionHandle handle);
}
