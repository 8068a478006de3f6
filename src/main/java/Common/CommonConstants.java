/*
 * Holds the shared temporary folder path as a constant.
 */
package Common;

public final class CommonConstants {
    public static final String TEMP_FOLDER = "/tmp";
}
