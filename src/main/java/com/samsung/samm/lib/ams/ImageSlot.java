package com.samsung.samm.lib.ams;

/**
 * The ImageSlot class implements a background image in document.
 * <ul>
 * <li> Type - Defines type of background for current document:</li>
 * <li>0 - No type has been defined.</li>
 * <li>3 - Image, jpg</li>
 * <li>4 - Image, png</li>
 * </ul>
 * <ul>
 * <li> Alpha - Integer value representing transparency (alpha channel)</li>
 * </ul>
 * <ul>
 * <li> Red - Integer value representing red color component</li>
 * </ul>
 * <ul>
 * <li> Green - Integer value representing green color component</li>
 * </ul>
 * <ul>
 * <li> Blue - Integer value representing blue color component</li>
 * </ul>
 * <ul>
 * <li> Status - Integer value representing status of background image</li>
 * </ul>
 * <ul>
 * <li> Default Path - The path to the default BG image</li>
 * </ul>
 * <ul>
 * <li> JpgPath - The base name with ".jpg" appended</li>
 * </ul>
 * <ul>
 * <li> PngPath - The base name with ".png" appended</li>
 * </ul>
 */

public class ImageSlot {
    private int type = 0;
    private int alpha = 0;
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    private int status = 0;
    private String defaultPath = null;
    private String jpgPath = null;
    private String pngPath = null;
    private String baseName;

    /**
     * Constructor of ImageSlot.
     * @param basename The basename of image.
     * @param cached The flag that check caching is enabled.
     * @see ImageSlot
     */
    public ImageSlot(String basename, boolean cached) {
        baseName = basename;
        // Both image paths come from the base name once. For example, base "dir/Bg" gives
        // "dir/Bg.jpg" and "dir/Bg.png".
        initPaths();
    }

    private void initPaths() {
        type = 0;
        status = 0;

        jpgPath = baseName + ".jpg";
        pngPath = baseName + ".png";
    }

    /**
     * Gets type of current image slot.
     * @return The type of image.
     */
    public int getType() {
        return type;
    }

    /**
     * Sets color of current image slot.
     * @param color The color of image.
     * @see ImageSlot
     */
    public void setColor(int color) {

        // Setting a color clears the type to 0, so both path getters return null until an image
        // type is set again.
        type = 0;
        // Splits a packed ARGB int into 0..255 channels. For example, 0x80FF0000 gives alpha 128,
        // red 255, green 0, blue 0. The & 0xFF drops the sign bits that >> copies in.
        alpha = (color >> 24) & 0xFF;
        red = (color >> 16) & 0xFF;
        green = (color >> 8) & 0xFF;
        blue = color & 0xFF;

        status = 0;
    }

    /**
     * Gets current image slot color.
     * @return The color of image.
     */
    public int getColor() {
        // Every channel was masked to 0..255, so this rebuilds exactly the int given to setColor.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Gets type of current image status.
     * @return The type of image status.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Gets default path of current image slot.
     * @return The default path of image, or null if the type is not an image.
     */
    public String getDefaultPath() {
        int type = getType();

        switch (type) {
            case 3:
            case 4:
                return defaultPath;
        }

        return null;
    }

    /**
     * Gets path of current image slot.
     * @return The path of image, or null if the type is not an image.
     */
    public String getImagePath() {
        // Type 3 maps to the .jpg path and 4 to the .png path. Any other type, including 0, gives
        // null.
        switch (type) {
            case 3:
                return jpgPath;
            case 4:
                return pngPath;
        }

        return null;
    }
}
