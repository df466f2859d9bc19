/*
 * Reports a joystick's product ID straight from the platform input device.
 */
package com.elravo.cloudraiders;

import android.view.InputDevice;

class SDLJoystickHandler_API19 extends SDLJoystickHandler_API16 {
    @Override
    public int getJoystickProductId(InputDevice joydevice) {
        return joydevice.getProductId();
    }
}
