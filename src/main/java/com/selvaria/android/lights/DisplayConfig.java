package com.selvaria.android.lights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents display configuration information.
 * <p>
 * This class is a container for Leia display configuration information, such as the number of views, dot pitch,
 * resolution, etc., for both portrait and landscape orientations.
 */
public class DisplayConfig {
    /**
     * Fields are package-private and stay null until a display manager in this package fills them.
     * The getters return them as they are.
     */
    XyPair<Float> mDotPitchInMm;
    XyPair<Integer> mPanelResolution;
    XyPair<Integer> mNumViews;

    XyPair<Float> mAlignmentOffset;
    XyPair<List<Float>> mViewSharpeningCoefficients;
    int mSystemDisparity;

    DisplayConfig() {
    }

    /**
     * Get dot pitch for portrait and landscape orientations in millimeters.
     *
     * @return dot pitch for portrait and landscape orientations in millimeters
     */
    public XyPair<Float> getDotPitchInMm() {
        return mDotPitchInMm;
    }

    /**
     * Get display panel resolution for portrait and landscape orientations.
     *
     * @return display panel resolution for portrait and landscape orientations
     */
    public XyPair<Integer> getPanelResolution() {
        return mPanelResolution;
    }

    /**
     * Get number of views for portrait and landscape orientations.
     *
     * @return number of views for portrait and landscape orientations
     */
    public XyPair<Integer> getNumViews() {
        return mNumViews;
    }

    /**
     * Get view alignment offset for portrait and landscape orientations.
     *
     * @return view alignment offset
     */
    public XyPair<Float> getAlignmentOffset() {
        return mAlignmentOffset;
    }

    /**
     * Get view sharpening coefficients for portrait and landscape orientations.
     *
     * @return view sharpening coefficients for portrait and landscape orientations
     */
    public XyPair<List<Float>> getViewSharpeningCoefficients() {
        return mViewSharpeningCoefficients;
    }

    /**
     * Get view disparity (degree of 3D-ness).
     *
     * @return view disparity (degree of 3D-ness)
     */
    public int getSystemDisparity() {
        return mSystemDisparity;
    }

    /**
     * Get display panel size for portrait and landscape orientations in mm.
     *
     * @return display panel size for portrait and landscape orientations in mm
     */
    public XyPair<Integer> getDisplaySizeInMm() {
        // Resolution times dot pitch, cast to int, which truncates toward zero, so 71.9 mm becomes
        // 71. This throws NullPointerException if either pair or one of its members is unset.
        int sizeX = (int) (getPanelResolution().x * getDotPitchInMm().x);
        int sizeY = (int) (getPanelResolution().y * getDotPitchInMm().y);
        return new XyPair<>(sizeX, sizeY);
    }

    /**
     * Get view resolution for portrait and landscape orientations, i.e. the panel resolution divided by the
     * number of views.
     *
     * @return view resolution for portrait and landscape orientations
     */
    public XyPair<Integer> getViewResolution() {
        // Integer division drops the remainder, and a zero view count throws ArithmeticException.
        // With the legacy values the result is 1440 / 4 = 360 for x and 2560 / 4 = 640 for y.
        int viewResolutionX = getPanelResolution().x / getNumViews().x;
        int viewResolutionY = getPanelResolution().y / getNumViews().y;
        return new XyPair<>(viewResolutionX, viewResolutionY);
    }

    /**
     * Get view sharpening convolution kernel for portrait and landscape orientations.
     *
     * @return view sharpening convolution kernel for portrait and landscape orientations
     */
    public XyPair<List<Float>> getViewSharpeningKernel() {
        // Each list must hold at least two coefficients, a at index 0 and c at index 1. Any extra
        // entries are ignored.
        List<Float> kernelX = viewSharpeningCoefficientsToKernel(
                mViewSharpeningCoefficients.x.get(0),
                mViewSharpeningCoefficients.x.get(1)
        );
        List<Float> kernelY = viewSharpeningCoefficientsToKernel(
                mViewSharpeningCoefficients.y.get(0),
                mViewSharpeningCoefficients.y.get(1)
        );
        return new XyPair<>(kernelX, kernelY);
    }

    /**
     * Convert view sharpening coefficients to a symmetric five-tap convolution kernel.
     *
     * @return view sharpening convolution kernel
     */
    private List<Float> viewSharpeningCoefficientsToKernel(float a, float c) {
        // Dividing every tap by this makes the five taps sum to 1. For example, a = 0.09 and c =
        // 0.035 give normalization 0.75 and a kernel of about [-0.047, -0.12, 1.333, -0.12,
        // -0.047]. When a + c = 0.5 the float division yields infinite or NaN taps rather than an
        // exception.
        float normalization = 1.0f - 2.0f * a - 2.0f * c;
        List<Float> kernel = new ArrayList<>(5);
        // The taps run outer, inner, centre, inner, outer, mirrored about index 2.
        kernel.add(-c / normalization);
        kernel.add(-a / normalization);
        kernel.add(1.0f / normalization);
        kernel.add(-a / normalization);
        kernel.add(-c / normalization);
        return kernel;
    }

    @Override
    public String toString() {
        return "DisplayConfig{\n" +
                "  mDotPitchInMm=" + mDotPitchInMm + ",\n" +
                "  mPanelResolution=" + mPanelResolution + ",\n" +
                "  mNumViews=" + mNumViews + ",\n" +
                "  mAlignmentOffset=" + mAlignmentOffset + ",\n" +
                "  mViewSharpeningCoefficients=" + mViewSharpeningCoefficients + ",\n" +
                "  mSystemDisparity=" + mSystemDisparity + ",\n" +
                '}';
    }

    /**
     * Generic class used for parameters that differ between orientations.
     *
     * @param <T> parameter type
     */
    public static class XyPair<T> {
        /**
         * Only the references are final, so a mutable member such as a List can still change.
         */
        public final T x;
        public final T y;

        public XyPair(T x, T y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "{" + "x=" + arrayToStringHelper(x) + ", y=" + arrayToStringHelper(y) + '}';
        }

        /**
         * Primitive float arrays print their contents through Arrays.toString. Anything else uses
         * its own toString, so a null member throws NullPointerException.
         */
        private String arrayToStringHelper(T value) {
            if (value instanceof float[]) {
                return Arrays.toString((float[]) value);
            }

            return value.toString();
        }
    }
}
