/*
 * Declares an empty public class with no members.
 */
package app.colorpicker;

public class EmptyHolder {
}
