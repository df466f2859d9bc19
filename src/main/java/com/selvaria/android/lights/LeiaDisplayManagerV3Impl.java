/*
 * Adapts a LeiaLightsManager to the LeiaDisplayManager interface by delegating each call to it
 * directly, with no reflection. Mode and orientation values are translated case by case between
 * this package's enums and the LeiaLightsManager enums before each call. getDisplayConfig builds a
 * DisplayConfig from the private getters, which copy values from the manager into a local
 * ViewConfig. It swaps x and y for panel resolution and view counts. Landscape values go in x and
 * portrait values in y.
 */
package com.selvaria.android.lights;

import android.util.Log;

import java.util.Arrays;

public class LeiaDisplayManagerV3Impl implements LeiaDisplayManager {
    private static final String TAG = "DisplayManagerV3Impl";

    /**
     * Set once by the constructor; every method reads through it, so a null manager fails on first
     * use.
     */
    private LeiaLightsManager mLeiaLightsManager;

    /**
     * Constructor for LeiaDisplayManagerV3Impl.
     *
     * @param leiaLightsManager the LeiaLightsManager instance in the SDK
     */
    LeiaDisplayManagerV3Impl(LeiaLightsManager leiaLightsManager) {
        mLeiaLightsManager = leiaLightsManager;
    }

    @Override
    public String getPlatformVersion() {
        // Asks the LeiaLightsManager class for its version, whereas LeiaDisplayManagerV2Impl
        // returns a fixed "2.0".
        return LeiaLightsManager.getVersion();
    }

    @Override
    public BacklightMode getBacklightMode() {
        // A null mode from the manager makes the switch throw NullPointerException before any case
        // is reached.
        LeiaLightsManager.BacklightMode v3mode = mLeiaLightsManager.getBacklightMode();
        switch (v3mode) {
            case MODE_3D:
                return BacklightMode.MODE_3D;
            case MODE_2D:
                return BacklightMode.MODE_2D;
            default:
                throw new RuntimeException("Unexpected backlight mode " + v3mode.name());
        }
    }

    /**
     * Get the view configuration of the display panel.
     *
     * @return view configuration reported by the LeiaLightsManager
     */
    private ViewConfig getViewConfig() {
        // Copies x and y in the order reported; the swap into DisplayConfig happens only in
        // getDisplayConfig.
        LeiaLightsManager.ViewConfig v3Config = mLeiaLightsManager.getViewConfig();
        return new ViewConfig(v3Config.resolution.x, v3Config.resolution.y,
                v3Config.numberOfViews.x, v3Config.numberOfViews.y);
    }

    /**
     * Get the view alignment offset.
     *
     * @param orientation orientation of offset to get
     * @return view alignment offset
     */
    private int getOffset(Orientation orientation) {
        // Maps each local Orientation constant by name to the matching LeiaLightsManager constant,
        // not by ordinal.
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getOffset(LeiaLightsManager.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getOffset(LeiaLightsManager.Orientation.LANDSCAPE);
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Get the view sharpening alpha and AntiCrossTalk.
     *
     * @param orientation orientation ACT to get
     * @return view sharpening alpha and AntiCrossTalk
     */
    private float[] getACT(Orientation orientation) {
        // The returned array comes straight from the manager; getDisplayConfig reads only indices
        // 0 and 1.
        switch (orientation) {
            case PORTRAIT:
                return mLeiaLightsManager.getACT(LeiaLightsManager.Orientation.PORTRAIT);
            case LANDSCAPE:
                return mLeiaLightsManager.getACT(LeiaLightsManager.Orientation.LANDSCAPE);
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Get the view disparity (degree of 3D-ness).
     *
     * @return view disparity
     */
    private int getSystemDisparity() {
        return mLeiaLightsManager.getSystemDisparity();
    }


    @Override
    public DisplayConfig getDisplayConfig() {
        // DisplayConfig has no setters, so its package-private fields are filled directly here.
        DisplayConfig displayConfig = new DisplayConfig();

        //get values from other LeiaDisplayManagerV3Impl methods
        ViewConfig viewConfig = getViewConfig();
        // Each getter queries the manager separately, so values read in one call are not
        // guaranteed to come from a single snapshot.
        int systemDisparity = getSystemDisparity();
        int portraitOffset = getOffset(Orientation.PORTRAIT);
        int landscapeOffset = getOffset(Orientation.LANDSCAPE);
        float[] ACT_portrait = getACT(Orientation.PORTRAIT);
        float[] ACT_landscape = getACT(Orientation.LANDSCAPE);

        // x and y are swapped. For example, a reported 2560 by 1440 resolution with 4 by 4 views
        // becomes (1440, 2560), and DisplayConfig.getViewResolution then gives (360, 640).
        displayConfig.mPanelResolution = new DisplayConfig.XyPair<>(viewConfig.resolution.y, viewConfig.resolution.x);
        // Landscape goes in x and portrait in y, widened from int to float.
        displayConfig.mAlignmentOffset = new DisplayConfig.XyPair<>((float) (landscapeOffset), (float) (portraitOffset));
        // Each ACT array needs at least two entries or this throws ArrayIndexOutOfBoundsException;
        // getViewSharpeningKernel later reads the same two positions.
        displayConfig.mViewSharpeningCoefficients =
                new DisplayConfig.XyPair<>(Arrays.asList(ACT_landscape[0], ACT_landscape[1]),
                        Arrays.asList(ACT_portrait[0], ACT_portrait[1]));
        displayConfig.mSystemDisparity = systemDisparity;
        //dot pitch is hardcoded
        displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(0.049305554f, 0.04921875f);
        // Swapped the same way as the panel resolution so the two stay paired when
        // getViewResolution divides them.
        displayConfig.mNumViews = new DisplayConfig.XyPair<>(viewConfig.numberOfViews.y, viewConfig.numberOfViews.x);
        return displayConfig;
    }

    public void restoreDefaults() {
        // Delegates to factoryReset on the manager.
        mLeiaLightsManager.factoryReset();
    }

    public void setBrightnessLevel(int level) {
        mLeiaLightsManager.setBrightnessLevel(level);
    }

    /**
     * The float offsets are cast to int, which truncates toward zero, so 2.9f becomes 2 and -1.5f
     * becomes -1. Portrait is written before landscape.
     */
    public void setAlignmentOffset(float portraitOffset, float landscapeOffset) {
        mLeiaLightsManager.setOffset(LeiaLightsManager.Orientation.PORTRAIT, (int) portraitOffset);
        mLeiaLightsManager.setOffset(LeiaLightsManager.Orientation.LANDSCAPE, (int) landscapeOffset);
    }

    /**
     * Portrait coefficients are set before landscape, each as an (a, c) pair per orientation.
     */
    public void setViewSharpeningCoefficients(float a_portrait, float c_portrait, float a_landscape, float c_landscape) {
        mLeiaLightsManager.setACT(LeiaLightsManager.Orientation.PORTRAIT, a_portrait, c_portrait);
        mLeiaLightsManager.setACT(LeiaLightsManager.Orientation.LANDSCAPE, a_landscape, c_landscape);
    }

    /**
     * Only logs a warning; neither argument reaches the manager.
     */
    public void setBacklightTransition(float backlightOnOff, float somethingElse) {
        Log.w(TAG, "setBacklightTransition() unimplemented on this platform.");
        return;
    }

    /**
     * The mode is translated and the manager's ratio array is returned as is, whatever the current
     * backlight mode.
     */
    public float[] getBacklightRatios(BacklightMode mode) {
        LeiaLightsManager.BacklightMode backlightMode;
        switch (mode) {
            case MODE_2D:
                backlightMode = (LeiaLightsManager.BacklightMode.MODE_2D);
                break;
            case MODE_3D:
                backlightMode = (LeiaLightsManager.BacklightMode.MODE_3D);
                break;
            default:
                throw new RuntimeException();
        }

        return mLeiaLightsManager.getBacklightRatios(backlightMode);
    }

    /**
     * Both ratios are passed with the translated mode in a single manager call.
     */
    public void setBacklightRatios(BacklightMode mode, float ratio_average, float ratio_3d) {
        LeiaLightsManager.BacklightMode backlightMode;
        switch (mode) {
            case MODE_2D:
                backlightMode = LeiaLightsManager.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
                backlightMode = LeiaLightsManager.BacklightMode.MODE_3D;
                break;
            default:
                throw new RuntimeException();
        }
        mLeiaLightsManager.setBacklightRatios(backlightMode, ratio_average, ratio_3d);
    }

    @Override
    public void setBacklightMode(BacklightMode mode) {
        LeiaLightsManager.BacklightMode backlightMode;
        // A null mode throws NullPointerException at this switch; the default branch only covers
        // constants outside the two listed.
        switch (mode) {
            case MODE_2D:
                backlightMode = LeiaLightsManager.BacklightMode.MODE_2D;
                break;
            case MODE_3D:
                backlightMode = LeiaLightsManager.BacklightMode.MODE_3D;
                break;
            default:
                throw new RuntimeException();
        }
        mLeiaLightsManager.setBacklightMode(backlightMode);
    }

    /**
     * Field that identifies screen orientation: portrait or landscape.
     */
    enum Orientation {
        /**
         * Kept separate from LeiaLightsManager.Orientation, so adding a constant here needs a
         * matching case in getOffset and getACT.
         */
        LANDSCAPE, PORTRAIT
    }

    /**
     * Container for the view parameters of {@link DisplayConfig}.
     */
    static class ViewConfig {
        Resolution resolution;
        NumberOfViews numberOfViews;

        /**
         * Stores values unchanged; x and y keep the manager's meaning until getDisplayConfig swaps
         * them.
         */
        ViewConfig(int resolutionX, int resolutionY, int numberOfViewsX, int numberOfViewsY) {
            resolution = new Resolution(resolutionX, resolutionY);
            numberOfViews = new NumberOfViews(numberOfViewsX, numberOfViewsY);
        }

        @Override
        public String toString() {
            return "ViewConfig{" +
                    "resolution=" + resolution +
                    ", numberOfViews=" + numberOfViews +
                    '}';
        }

        static class NumberOfViews {
            int x;
            int y;

            NumberOfViews(int x, int y) {
                this.x = x;
                this.y = y;
            }

            @Override
            public String toString() {
                return "NumberOfViews{" +
                        "x=" + x +
                        ", y=" + y +
                        '}';
            }
        }

        static class Resolution {
            int x;
            int y;

            Resolution(int x, int y) {
                this.x = x;
                this.y = y;
            }

            @Override
            public String toString() {
                return "Resolution{" +
                        "x=" + x +
                        ", y=" + y +
                        '}';
            }
        }
    }
}
