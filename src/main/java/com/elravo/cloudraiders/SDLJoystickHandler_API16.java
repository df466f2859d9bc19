/*
 * Prefers the platform input-device descriptor as the joystick's identifier, and falls back to the
 * parent handler when that descriptor is null or empty.
 */
package com.elravo.cloudraiders;

import android.view.InputDevice;

class SDLJoystickHandler_API16 extends SDLJoystickHandler_API12 {
    @Override
    public String getJoystickDescriptor(InputDevice joydevice) {
        String result = joydevice.getDescriptor();
        if (result != null && !result.isEmpty()) {
            return result;
        }
        return super.getJoystickDescriptor(joydevice);
    }
}
