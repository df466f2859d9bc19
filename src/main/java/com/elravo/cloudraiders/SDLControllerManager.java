package com.elravo.cloudraiders;

import android.os.Build;
import android.view.InputDevice;

// Game controllers: the joystick handler for this Android version, polled when the game asks
class SDLControllerManager {

    protected static SDLJoystickHandler_API12 mJoystickHandler = null;

    /**
     * The handler is picked once, by API level: 19 and up, 16 to 18, otherwise 12.
     */
    public static void initialize() {
        if (mJoystickHandler == null) {
            if (Build.VERSION.SDK_INT >= 19) {
                mJoystickHandler = new SDLJoystickHandler_API19();
            } else if (Build.VERSION.SDK_INT >= 16) {
                mJoystickHandler = new SDLJoystickHandler_API16();
            } else {
                mJoystickHandler = new SDLJoystickHandler_API12();
            }
        }
    }

    public static void update() {
        if (mJoystickHandler != null) {
            mJoystickHandler.pollInputDevices();
        }
    }

    // A device is a joystick if it is a joystick or a game pad / d-pad
    public static boolean isDeviceSDLJoystick(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        // getDevice returns null for ids that no longer exist.
        if (device == null || deviceId < 0) {
            return false;
        }
        int sources = device.getSources();
        // Sources are bit masks; a device matches if all bits of any one of these classes are set.
        return ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
                || ((sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD)
                || ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD);
    }
}
