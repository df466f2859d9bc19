package com.selvaria.android.lights;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Legacy implementation of LeiaDisplayManager that presents a v2-compatible interface to the user.
 * Platform methods are looked up and invoked by reflection.
 */
public class LeiaDisplayManagerV2Impl implements LeiaDisplayManager {
    private static final String TAG = "DisplayManagerV2Impl";

    private LeiaLightsManager mLeiaLightsManager;

    /**
     * Constructor for LeiaDisplayManagerV2Impl. Saves the LeiaLightsManager so the manager can invoke methods on it.
     *
     * @param leiaLightsManager the LeiaLightsManager instance in the SDK
     */
    LeiaDisplayManagerV2Impl(LeiaLightsManager leiaLightsManager) {
        mLeiaLightsManager = leiaLightsManager;
    }

    /**
     * Creates a mapping from the string of each method name to the Method object.
     *
     * @return returns map of method names to methods
     */
    private Map<String, Method> getMethods() {
        // The map is rebuilt on every call. getDeclaredMethods includes non-public methods but not
        // inherited ones. When a name is overloaded only one Method per name survives, and a name
        // the class lacks maps to null.
        Map<String, Method> methods = new HashMap<>();
        for (Method method : LeiaLightsManager.class.getDeclaredMethods()) {
            methods.put(method.getName(), method);
        }
        return methods;
    }

    /**
     * See {@link LeiaDisplayManager#getBacklightMode()}
     */
    @Override
    public BacklightMode getBacklightMode() {
        int mode;
        if (getPlatformVersion().equals("2.0")) {
            Log.d(TAG, "Invoking getBacklightMode() on legacy platform.");
            // Only a zero-argument method is accepted. The check runs before invoking, so a
            // changed platform signature fails with a clear message.
            Method getBacklightMode = getMethods().get("getBacklightMode");

            //check method signature
            if (getBacklightMode.getGenericParameterTypes().length != 0) {
                throw new RuntimeException("Unexpected method parameters.");
            }

            //invoke method
            try {
                // invoke returns a boxed value. A non-Integer result raises ClassCastException,
                // which is wrapped like the reflective failures.
                mode = (int) getBacklightMode.invoke(mLeiaLightsManager);
            } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
                throw new RuntimeException(e);
            }

            // In the legacy integer codes, 2 is 2D and 3 is 3D. setBacklightMode and
            // setBacklightRatios use the same codes in reverse.
            switch (mode) {
                case 2:
                    return BacklightMode.MODE_2D;
                case 3:
                    return BacklightMode.MODE_3D;
                default:
                    throw new RuntimeException("Unexpected backlight mode " + mode);
            }
        } else {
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

    }

    /**
     * Get the fixed view configuration of the display panel.
     *
     * @return fixed view configuration of the legacy platform
     */
    private ViewConfig getViewConfig() {
        Log.d(TAG, "Invoking getViewConfig() on legacy platform.");
        // These panel values are fixed. getDisplayConfig swaps the axes, so DisplayConfig reports
        // x = 1440 and y = 2560.
        int resolutionX = 2560;
        int resolutionY = 1440;
        int horizontalNumberOfViews = 4;
        int verticalNumberOfViews = 4;

        return new ViewConfig(resolutionX, resolutionY, horizontalNumberOfViews, verticalNumberOfViews);
    }

    /**
     * Get the view alignment offset.
     *
     * @param orientation orientation of offset to get
     * @return view alignment offset
     */
    private int getOffset(Orientation orientation) {
        Log.d(TAG, "Invoking getOffset() on legacy platform.");
        Method getXYCalibration = getMethods().get("getXYCalibration");

        //check method signature
        if (getXYCalibration.getGenericParameterTypes().length != 0) {
            throw new RuntimeException("Unexpected method parameters.");
        }

        //invoke method
        int[] offset;
        try {
            // The cast requires an int[]. Any other return type becomes a RuntimeException.
            offset = (int[]) getXYCalibration.invoke(mLeiaLightsManager);
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            throw new RuntimeException(e);
        }

        //the calibration array holds three values; portrait offset at index 1, landscape offset at index 2
        if (offset.length != 3) {
            // Any other length is rejected before indexing. Index 0 is not read here.
            throw new RuntimeException();
        }
        switch (orientation) {
            case PORTRAIT:
                return offset[1];
            case LANDSCAPE:
                return offset[2];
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
        Log.d(TAG, "Invoking getACT() on legacy platform.");
        //fixed values on the legacy platform
        switch (orientation) {
            // Each pair is {a, c} as consumed by DisplayConfig.viewSharpeningCoefficientsToKernel.
            // The portrait pair gives normalization 1 - 0.18 - 0.07 = 0.75.
            case PORTRAIT:
                return new float[]{0.09f, 0.035f};
            case LANDSCAPE:
                return new float[]{0.002f, 0.003f};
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
        Log.d(TAG, "Invoking getSystemDisparity() on legacy platform.");
        Method getSystemScaling = getMethods().get("getSystemScaling");

        //fall back to a default when the platform lacks this method
        if (getSystemScaling == null) {
            return 8;
        }

        //check method signature
        if (getSystemScaling.getGenericParameterTypes().length != 0) {
            throw new RuntimeException("Unexpected method parameters.");
        }

        //invoke method
        try {
            return (int) getSystemScaling.invoke(mLeiaLightsManager);
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * See {@link LeiaDisplayManager#getDisplayConfig()}
     */
    @Override
    public DisplayConfig getDisplayConfig() {
        // Every step throws RuntimeException on failure, so a caller gets either a fully populated
        // config or none. The calibration is fetched twice, once per orientation.
        DisplayConfig displayConfig = new DisplayConfig();

        //get values from other LeiaDisplayManagerV2Impl methods
        ViewConfig viewConfig = getViewConfig();
        int systemDisparity = getSystemDisparity();
        int portraitOffset = getOffset(Orientation.PORTRAIT);
        int landscapeOffset = getOffset(Orientation.LANDSCAPE);
        float[] ACT_portrait = getACT(Orientation.PORTRAIT);
        float[] ACT_landscape = getACT(Orientation.LANDSCAPE);

        // The axes are swapped here, so the x slot takes the view config's y. The offsets and
        // coefficients below put landscape in x and portrait in y.
        displayConfig.mPanelResolution = new DisplayConfig.XyPair<>(viewConfig.resolution.y, viewConfig.resolution.x);
        displayConfig.mAlignmentOffset = new DisplayConfig.XyPair<>((float) (landscapeOffset), (float) (portraitOffset));
        // The lists take only the first two entries of each ACT array.
        displayConfig.mViewSharpeningCoefficients =
                new DisplayConfig.XyPair<>(Arrays.asList(ACT_landscape[0], ACT_landscape[1]),
                        Arrays.asList(ACT_portrait[0], ACT_portrait[1]));
        displayConfig.mSystemDisparity = systemDisparity;
        //dot pitch is hardcoded
        displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(0.049305554f, 0.04921875f);
        // The view counts are swapped the same way as the resolution. With 4 by 4 views the order
        // has no visible effect.
        displayConfig.mNumViews = new DisplayConfig.XyPair<>(viewConfig.numberOfViews.y, viewConfig.numberOfViews.x);
        return displayConfig;
    }

    /**
     * Set alignment offset. Not implemented on this platform.
     *
     * @param portraitOffset: view alignment offset for portrait orientation
     * @param landscapeOffset: view alignment offset for landscape orientation
     */
    public void setAlignmentOffset(float portraitOffset, float landscapeOffset) {
        // This only logs. No state changes and nothing is thrown.
        Log.w(TAG, "setOffset() unimplemented on this platform.");
        return;
    }

    /**
     * Set view sharpening coefficients. Not implemented on this platform.
     *
     * @param a_portrait: first coefficient for portrait orientation
     * @param c_portrait: second coefficient for portrait orientation
     * @param a_landscape: first coefficient for landscape orientation
     * @param c_landscape: second coefficient for landscape orientation
     */
    public void setViewSharpeningCoefficients(float a_portrait, float c_portrait, float a_landscape, float c_landscape) {
        Log.w(TAG, "setACT() unimplemented on this platform.");
        return;
    }

    /**
     * Set backlight transition. Not implemented on this platform.
     */
    public void setBacklightTransition(float backlightOnOff, float somethingElse) {
        Log.w(TAG, "setBacklightTransition() unimplemented on this platform.");
        return;
    }

    /**
     * Set brightness level of the display.
     *
     * @param level: new brightness level to set
     */
    public void setBrightnessLevel(int level) {
        Log.d(TAG, "Invoking setBrightnessLevel() on legacy platform.");
        Method setBrightnessLevel = getMethods().get("setBrightnessLevel");

        //check method signature
        if (setBrightnessLevel.getGenericParameterTypes().length != 1 || setBrightnessLevel.getGenericParameterTypes()[0] != int.class) {
            throw new RuntimeException("Unexpected method parameters.");
        }

        //invoke method
        try {
            setBrightnessLevel.invoke(mLeiaLightsManager, level);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Return display backlight ratios for the given mode.
     *
     * @param mode Backlight mode whose ratios are to be retrieved
     * @return ratios array
     */
    public float[] getBacklightRatios(BacklightMode mode) {
        Log.d(TAG, "Invoking getBacklightRatios() on legacy platform.");
        float[] ratios = new float[2];
        // This calls getBacklightMode, which itself invokes the platform. For a mode other than
        // the current one the platform is not queried and fixed defaults come back: {1.0, 0.1} for
        // 2D and {0.0, 1.0} for 3D.
        if (mode != getBacklightMode()) {
            //only get current ratio factors on this platform
            switch (mode) {
                case MODE_2D:
                    ratios[0] = 1.0f;
                    ratios[1] = 0.1f;
                    break;
                case MODE_3D:
                    ratios[0] = 0.0f;
                    ratios[1] = 1.0f;
                    break;
                default:
                    throw new RuntimeException();
            }
        } else {
            // For the current mode, index 0 is read from getRatio2d and index 1 from getRatio3d.
            Method getRatio2d = getMethods().get("getRatio2d");
            if (getRatio2d.getGenericParameterTypes().length != 0) {
                throw new RuntimeException("Unexpected method parameters.");
            }
            try {
                ratios[0] = (float) getRatio2d.invoke(mLeiaLightsManager);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }

            Method getRatio3d = getMethods().get("getRatio3d");
            if (getRatio3d.getGenericParameterTypes().length != 0) {
                throw new RuntimeException("Unexpected method parameters.");
            }
            try {
                ratios[1] = (float) getRatio3d.invoke(mLeiaLightsManager);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return ratios;
    }

    /**
     * Set display backlight ratios for the given mode.
     *
     * @param mode          Backlight mode whose ratios are to be set
     * @param ratio_Average backlight ratio when in 2D
     * @param ratio_3d      backlight ratio when in 3D
     */
    public void setBacklightRatios(BacklightMode mode, float ratio_Average, float ratio_3d) {
        Log.d(TAG, "Invoking setBacklightRatios() on legacy platform.");
        //convert mode to the platform's integer backlight mode
        Method setBacklightSettings = getMethods().get("setBacklightSettings");
        int legacyMode;
        switch (mode) {
            case MODE_2D:
                legacyMode = 2;
                break;
            case MODE_3D:
                legacyMode = 3;
                break;
            default:
                throw new RuntimeException();
        }

        try {
            setBacklightSettings.invoke(mLeiaLightsManager, legacyMode, ratio_Average, ratio_3d);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reset display settings to default state. Not implemented on this platform.
     */
    public void restoreDefaults() {
        Log.w(TAG, "restoreDefaults() unimplemented on this platform.");
        return;
    }

    /**
     * Set backlight mode.
     *
     * @param backlightMode backlight mode to set
     */
    @Override
    public void setBacklightMode(BacklightMode backlightMode) {
        Log.d(TAG, "Invoking setBacklightMode() on legacy platform.");
        Method setBacklightMode = getMethods().get("setBacklightMode");
        // The signature check runs before the mode is converted, so a mismatched platform fails
        // even when the mode is valid.
        if (setBacklightMode.getGenericParameterTypes().length != 1
                || setBacklightMode.getGenericParameterTypes()[0] != int.class) {
            throw new RuntimeException("Unexpected method parameters.");
        }
        int mode;
        // A null mode throws NullPointerException at this switch.
        switch (backlightMode) {
            case MODE_2D:
                mode = 2;
                break;
            case MODE_3D:
                mode = 3;
                break;
            default:
                return;
        }

        try {
            setBacklightMode.invoke(mLeiaLightsManager, mode);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * See {@link LeiaDisplayManager#getPlatformVersion()}.
     */
    @Override
    public String getPlatformVersion() {
        // getBacklightMode compares against this exact string to choose the reflective path.
        return "2.0";
    }

    /**
     * Field that identifies screen orientation: portrait or landscape.
     */
    enum Orientation {
        /**
         * This enum is separate from LeiaLightsManager.Orientation and from the V3 enum, and is
         * used only inside this class.
         */
        LANDSCAPE, PORTRAIT
    }

    /**
     * Container for the view parameters of {@link DisplayConfig}.
     */
    static class ViewConfig {
        /**
         * This holds x and y exactly as passed. The swap happens in getDisplayConfig.
         */
        Resolution resolution;
        NumberOfViews numberOfViews;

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
