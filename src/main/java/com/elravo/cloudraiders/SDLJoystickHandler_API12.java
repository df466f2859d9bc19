/*
 * Each poll compares the system's current input device ids with the kept list. Ids not yet listed
 * that qualify as joysticks are added with their name, descriptor and product id, and listed
 * entries whose id has vanished are dropped. The descriptor and product id come from overridable
 * methods, which here give the name and 0.
 */
package com.elravo.cloudraiders;

import android.view.InputDevice;

import java.util.ArrayList;

// Keeps the list of connected joysticks and game pads up to date (base of the API16/API19 handlers)
class SDLJoystickHandler_API12 {

    /**
     * One connected controller as seen at the poll that added it; its fields are not refreshed
     * later.
     */
    static class SDLJoystick {
        public int device_id;
        public String name;
        public String desc;
        public int product_id;
    }

    private final ArrayList<SDLJoystick> mJoysticks = new ArrayList<SDLJoystick>();

    public void pollInputDevices() {
        int[] deviceIds = InputDevice.getDeviceIds();

        for (int deviceId : deviceIds) {
            // Ids already listed are skipped first, so a device appears in the list only once.
            if (getJoystick(deviceId) == null && SDLControllerManager.isDeviceSDLJoystick(deviceId)) {
                InputDevice joystickDevice = InputDevice.getDevice(deviceId);
                SDLJoystick joystick = new SDLJoystick();
                joystick.device_id = deviceId;
                joystick.name = joystickDevice.getName();
                joystick.desc = getJoystickDescriptor(joystickDevice);
                joystick.product_id = getJoystickProductId(joystickDevice);
                mJoysticks.add(joystick);
                IntLog.d("SDL", "Joystick added: " + joystick.device_id + " " + joystick.name + " (" + joystick.desc + ", product " + joystick.product_id + ")");
            }
        }

        // Walks backwards so that remove(i) doesn't shift entries still to be visited: with ids 3,
        // 5 and 7 listed and only 3 and 7 present, index 2 stays, index 1 (id 5) goes and index 0
        // stays.
        for (int i = mJoysticks.size() - 1; i >= 0; i--) {
            SDLJoystick joystick = mJoysticks.get(i);
            boolean present = false;
            for (int deviceId : deviceIds) {
                if (deviceId == joystick.device_id) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                mJoysticks.remove(i);
                IntLog.d("SDL", "Joystick removed: " + joystick.device_id + " " + joystick.name);
            }
        }
    }

    protected SDLJoystick getJoystick(int deviceId) {
        for (SDLJoystick joystick : mJoysticks) {
            if (joystick.device_id == deviceId) {
                return joystick;
            }
        }
        return null;
    }

    /**
     * Falls back to "" for a null or empty name, so desc is never null.
     */
    public String getJoystickDescriptor(InputDevice joydevice) {
        String desc = joydevice.getName();
        if (desc != null && !desc.isEmpty()) {
            return desc;
        }
        return "";
    }

    public int getJoystickProductId(InputDevice joydevice) {
        return 0;
    }
}
