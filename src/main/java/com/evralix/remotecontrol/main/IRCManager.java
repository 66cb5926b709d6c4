package com.evralix.remotecontrol.main;

import com.evralix.gdusocketmodel.RCUSBType;

/**
 * Declares the callbacks through which remote control USB state changes are reported.
 */
public interface IRCManager {

    /**
     * Listener for remote control USB events.
     */
    interface OnRCManagerListener {

        /**
         * Called with the device model during the AOA check.
         */
        void onAOACheck(String model);

        /**
         * Called when the USB connection is opened.
         */
        void onUsbOpen(RCUSBType usbType);

        /**
         * Called when the USB connection is closed.
         */
        void onUsbClose();

        /**
         * No-op implementation for overriding only the needed callbacks.
         */
        class RCListenerAdapter implements OnRCManagerListener {

            /**
             * Bodies are left empty so subclasses override only the events they handle; the rest
             * are ignored.
             */
            @Override
            public void onAOACheck(String model) {

            }

            @Override
            public void onUsbOpen(RCUSBType usbType) {

            }

            @Override
            public void onUsbClose() {

            }
        }
    }
}
