/*
 * Stand-in, not a real device: a two-slot USB CCID smart card reader, with the controls that the
 * demo's start and the tests use to plug it in, answer its permission request and insert cards.
 * It reaches PCSC through the Robolectric shadows in this folder.
 */
package com.cyvanor.ccidstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class CcidReader {

    /** The first reader of the device filter, SCM Microsystems' SCR3310. */
    public static final int VENDOR_ID = 1254;
    public static final int PRODUCT_ID = 20758;
    public static final int SLOTS = 2;

    private static final Map<String, CcidReader> READERS = new ConcurrentHashMap<>();
    private static final int HEADER_LENGTH = 10;
    private static final byte ICC_ACTIVE = 0, ICC_INACTIVE = 1, ICC_ABSENT = 2;
    private static final byte COMMAND_FAILED = 0x40;
    private static final byte ICC_MUTE = (byte) 0xFE, CMD_NOT_SUPPORTED = 0;

    private final Context mContext;
    private final UsbDevice mDevice;
    private final UsbEndpoint mBulkIn, mInterruptIn;
    private final byte[][] mAtrs = new byte[SLOTS][];
    private final boolean[] mPowered = new boolean[SLOTS];
    /** Frames for bulk-in and interrupt-in, in the order that the reader sent them. */
    private final ArrayDeque<byte[]> mFrames = new ArrayDeque<>();
    private int mPlugCount = 0;
    private boolean mPluggedIn = false;
    private PendingIntent mPermissionIntent;

    public CcidReader(Context context) {
        this(context, VENDOR_ID, PRODUCT_ID);
    }

    public CcidReader(Context context, int vendorId, int productId) {
        mContext = context;
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        mBulkIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        mInterruptIn = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16);
        UsbInterface usbInterface = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {bulkOut, mBulkIn, mInterruptIn});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        String name = "/dev/bus/usb/001/" + (READERS.size() + 2);
        mDevice = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in",
                "Dual Slot CCID Reader", "1.00", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
        READERS.put(name, this);
    }

    static CcidReader of(UsbDevice device) {
        return READERS.get(device.getDeviceName());
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    /** Plugs the reader in, as permitted or not, and sends the system's attach broadcast. */
    public void plugIn(boolean permitted) {
        synchronized (this) {
            mPluggedIn = true;
            mPlugCount++;
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(mDevice, permitted);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** Unplugs the reader: its connections end and the system's detach broadcast goes out. */
    public void unplug() {
        synchronized (this) {
            mPluggedIn = false;
            notifyAll();
        }
        shadowOf(usbManager()).removeUsbDevice(mDevice);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /** The user's answer to the permission request, sent through the app's PendingIntent. */
    public void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        if (granted) {
            shadowOf(usbManager()).addOrUpdateUsbDevice(mDevice, true);
        }
        mPermissionIntent.send(mContext, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, mDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    public synchronized void insertCard(int slot, byte[] atr) {
        mAtrs[slot] = atr.clone();
        notifySlotChange(slot);
    }

    public synchronized void removeCard(int slot) {
        mAtrs[slot] = null;
        mPowered[slot] = false;
        notifySlotChange(slot);
    }

    /** Runs the app's main looper until the condition holds, for five seconds at the most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    void setPermissionIntent(PendingIntent intent) {
        mPermissionIntent = intent;
    }

    synchronized int plugCount() {
        return mPluggedIn ? mPlugCount : -1;
    }

    /** A new connection starts with no replies pending. */
    synchronized void reset() {
        mFrames.clear();
    }

    /** The device and configuration descriptors with the smart card class descriptor. */
    byte[] rawDescriptors() {
        int vendorId = mDevice.getVendorId(), productId = mDevice.getProductId();
        // Only the length, type and bMaxSlotIndex of the CCID class descriptor are set and the
        // rest stays zero, whereas a real reader lists its voltages, protocols, clocks and buffer
        // sizes there.
        byte[] device = {18, 1, 0x10, 0x01, 0, 0, 0, 64, (byte) vendorId, (byte) (vendorId >> 8),
                (byte) productId, (byte) (productId >> 8), 0, 1, 1, 2, 0, 1};
        byte[] configuration = {9, 2, 93, 0, 1, 1, 0, (byte) 0x80, 50};
        byte[] usbInterface = {9, 4, 0, 0, 3, 0x0B, 0, 0, 0};
        byte[] smartCard = new byte[54];
        smartCard[0] = 54;
        smartCard[1] = 0x21;
        smartCard[4] = SLOTS - 1;
        byte[] raw = new byte[18 + 9 + 9 + 54];
        System.arraycopy(device, 0, raw, 0, 18);
        System.arraycopy(configuration, 0, raw, 18, 9);
        System.arraycopy(usbInterface, 0, raw, 27, 9);
        System.arraycopy(smartCard, 0, raw, 36, 54);
        return raw;
    }

    /** A frame written to bulk-out: the reply for the same slot and sequence goes to bulk-in. */
    synchronized void command(byte[] frame) {
        final int length = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
        final byte[] data = Arrays.copyOfRange(frame, HEADER_LENGTH, HEADER_LENGTH + length);
        final int slot = frame[5];
        final byte[] atr = slot < SLOTS ? mAtrs[slot] : null;
        switch (frame[0]) {
            case 0x63: // PC_to_RDR_IccPowerOff
                if (atr != null) {
                    mPowered[slot] = false;
                }
                // fall through
            case 0x65: // PC_to_RDR_GetSlotStatus
                reply(0x81, frame, iccStatus(slot), (byte) 0, new byte[0]);
                break;
            case 0x62: // PC_to_RDR_IccPowerOn
                if (atr == null) {
                    reply(0x80, frame, (byte) (COMMAND_FAILED | ICC_ABSENT), ICC_MUTE, new byte[0]);
                } else {
                    mPowered[slot] = true;
                    reply(0x80, frame, ICC_ACTIVE, (byte) 0, atr);
                }
                break;
            case 0x6F: // PC_to_RDR_XfrBlock
                if (atr == null || !mPowered[slot]) {
                    reply(0x80, frame, (byte) (COMMAND_FAILED | iccStatus(slot)), ICC_MUTE, new byte[0]);
                } else {
                    reply(0x80, frame, ICC_ACTIVE, (byte) 0, cardAnswer(data));
                }
                break;
            // A real CCID reader's answer to an escape is defined by its vendor rather than being
            // an echo.
            case 0x6B: // PC_to_RDR_Escape: the reader echoes the command
                reply(0x83, frame, iccStatus(slot), (byte) 0, data);
                break;
            default:
                reply(0x81, frame, (byte) (COMMAND_FAILED | iccStatus(slot)), CMD_NOT_SUPPORTED, new byte[0]);
        }
    }

    /** Takes the oldest frame whose endpoint is ready for it, or gives null. */
    synchronized byte[] takeFrame(Predicate<UsbEndpoint> ready) {
        for (Iterator<byte[]> frames = mFrames.iterator(); frames.hasNext(); ) {
            byte[] frame = frames.next();
            if (ready.test(endpointOf(frame))) {
                frames.remove();
                return frame;
            }
        }
        return null;
    }

    /** RDR_to_PC_NotifySlotChange goes to interrupt-in, every reply to bulk-in. */
    UsbEndpoint endpointOf(byte[] frame) {
        return frame[0] == 0x50 ? mInterruptIn : mBulkIn;
    }

    /** The card answers an APDU with its data field and 90 00, or 67 00 for a wrong length. */
    private static byte[] cardAnswer(byte[] apdu) {
        // Unlike a real card, this one accepts any instruction. For example, 00A40400023F00 gives
        // 3F009000, and a five-byte APDU such as 00B0000010 gives only 9000 whatever Le asks for.
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && apdu.length != 5 + lc && apdu.length != 6 + lc) {
            return new byte[] {0x67, 0x00};
        }
        byte[] answer = new byte[lc + 2];
        System.arraycopy(apdu, apdu.length > 5 ? 5 : 0, answer, 0, lc);
        answer[lc] = (byte) 0x90;
        answer[lc + 1] = 0x00;
        return answer;
    }

    private byte iccStatus(int slot) {
        if (slot >= SLOTS || mAtrs[slot] == null) {
            return ICC_ABSENT;
        }
        return mPowered[slot] ? ICC_ACTIVE : ICC_INACTIVE;
    }

    private void reply(int type, byte[] command, byte status, byte error, byte[] data) {
        byte[] frame = new byte[HEADER_LENGTH + data.length];
        frame[0] = (byte) type;
        frame[1] = (byte) data.length;
        frame[2] = (byte) (data.length >> 8);
        frame[5] = command[5];
        frame[6] = command[6];
        frame[7] = status;
        frame[8] = error;
        System.arraycopy(data, 0, frame, HEADER_LENGTH, data.length);
        mFrames.add(frame);
        notifyAll();
    }

    /** RDR_to_PC_NotifySlotChange: two bits a slot, card present and changed. */
    private void notifySlotChange(int changedSlot) {
        int bits = 0;
        for (int slot = 0; slot < SLOTS; slot++) {
            bits |= (mAtrs[slot] != null ? 1 : 0) << (2 * slot);
        }
        bits |= 2 << (2 * changedSlot);
        mFrames.add(new byte[] {0x50, (byte) bits});
        notifyAll();
    }

    private UsbManager usbManager() {
        return (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(Intent intent) {
        mContext.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, mDevice));
    }
}
