/*
 * Stand-in, not Android's code: Robolectric's ShadowUsbManager, which keeps the device list and
 * the permissions, with the permission request handed to the CcidReader asked for, which
 * answers it as the user would through CcidReader.answerPermission().
 */
package com.cyvanor.ccidstub;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowCcidUsbManager extends ShadowUsbManager {

    /**
     * No system dialog appears here, unlike Android, which asks the user before sending the
     * intent.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
        CcidReader.of(device).setPermissionIntent(intent);
    }
}
