package com.selvaria.android.lights;

/**
 * Provides access to configurable parameters of Leia "lightfield" or 3D displays.
 */
public interface LeiaDisplayManager {

    /**
     * Return display backlight mode, either 2D or 3D.
     */
    BacklightMode getBacklightMode();

    /**
     * Set the display backlight mode to 2D or 3D.
     *
     * @param mode Backlight mode to set, either 2D or 3D
     */
    void setBacklightMode(BacklightMode mode);

    /**
     * Get the current full display configuration.
     *
     * @return Complete display configuration
     **/
    DisplayConfig getDisplayConfig();

    /**
     * Return Leia platform hardware version string.
     *
     * @return Leia platform hardware version string.
     */
    String getPlatformVersion();

    /**
     * Backlight mode identifier.
     */
    enum BacklightMode {
        /**
         * The legacy platform reports and accepts these two modes as the integers 2 and 3
         * respectively.
         */
        MODE_2D,
        MODE_3D
    }
}
