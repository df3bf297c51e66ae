/*
 * Stand-in, not Android's code: a Robolectric shadow of UsbDeviceConnection that carries PCSC's
 * USB traffic to and from a CcidReader of this folder. requestWait() blocks until a queued
 * request completes, one reader frame a request, and gives null once the connection is closed,
 * its requests are cancelled, the waiting thread is interrupted or the reader is unplugged.
 */
package com.cyvanor.ccidstub;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbDeviceConnection.class)
public class ShadowCcidDeviceConnection {

    private CcidReader mReader;
    private int mPlugCount;
    private boolean mClosed = false;
    private final List<UsbRequest> mQueued = new ArrayList<>();

    @Implementation
    protected void __constructor__(UsbDevice device) {
        mReader = CcidReader.of(device);
        mPlugCount = mReader.plugCount();
        mReader.reset();
    }

    /**
     * The interface and force arguments are ignored, and claiming succeeds whenever the connection
     * is open, even where Android would refuse an interface held by another driver.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return isOpen();
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return isOpen();
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return isOpen() ? mReader.rawDescriptors() : null;
    }

    /**
     * Any endpoint, bulk-in included, takes the buffer as a command frame and the timeout is
     * ignored. Android's bulkTransfer reads on an IN endpoint and gives up when the timeout
     * expires.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (!isOpen()) {
            return -1;
        }
        mReader.command(Arrays.copyOf(buffer, length));
        return length;
    }

    @Implementation
    protected UsbRequest requestWait() {
        synchronized (mReader) {
            try {
                while (isOpen() && !mQueued.isEmpty()) {
                    byte[] frame = mReader.takeFrame(endpoint -> requestFor(endpoint) != null);
                    if (frame != null) {
                        UsbRequest request = requestFor(mReader.endpointOf(frame));
                        mQueued.remove(request);
                        ((ShadowCcidRequest) Shadow.extract(request)).complete(frame);
                        return request;
                    }
                    mReader.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    @Implementation
    protected void close() {
        synchronized (mReader) {
            mClosed = true;
            mReader.notifyAll();
        }
    }

    boolean queue(UsbRequest request) {
        synchronized (mReader) {
            if (!isOpen()) {
                return false;
            }
            mQueued.add(request);
            mReader.notifyAll();
            return true;
        }
    }

    boolean cancel(UsbRequest request) {
        synchronized (mReader) {
            mReader.notifyAll();
            return mQueued.remove(request);
        }
    }

    private UsbRequest requestFor(UsbEndpoint endpoint) {
        for (UsbRequest request : mQueued) {
            if (request.getEndpoint() == endpoint) {
                return request;
            }
        }
        return null;
    }

    private boolean isOpen() {
        return !mClosed && mPlugCount >= 0 && mReader.plugCount() == mPlugCount;
    }
}
