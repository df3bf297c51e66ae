/*
 * Stand-in, not Android's code: a Robolectric shadow of UsbRequest for the connections of
 * ShadowCcidDeviceConnection. queue() does not block; the request completes in requestWait().
 */
package com.cyvanor.ccidstub;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbRequest.class)
public class ShadowCcidRequest {

    @RealObject
    private UsbRequest mRequest;
    private ShadowCcidDeviceConnection mConnection;
    private UsbEndpoint mEndpoint;
    private ByteBuffer mBuffer;
    private int mLength;

    /**
     * Always reports success, unlike Android, where initialize returns false when the native
     * request cannot be set up.
     */
    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        mConnection = Shadow.extract(connection);
        mEndpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        mBuffer = buffer;
        mLength = length;
        return mConnection.queue(mRequest);
    }

    @Implementation
    protected UsbEndpoint getEndpoint() {
        return mEndpoint;
    }

    @Implementation
    protected boolean cancel() {
        return mConnection != null && mConnection.cancel(mRequest);
    }

    /**
     * Only cancels the pending request, unlike Android's close, which also releases the request's
     * native resources.
     */
    @Implementation
    protected void close() {
        cancel();
    }

    /** Fills the buffer with the frame, cut to the length that was queued. */
    void complete(byte[] frame) {
        mBuffer.put(frame, 0, Math.min(frame.length, mLength));
    }
}
