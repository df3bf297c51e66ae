/*
 * Drives one USB smart-card reader and turns its traffic into per-slot card events and blocking
 * request/reply calls. init() reads allowed vendor/product pairs from an XML resource, picks the
 * first matching attached device, and either asks for USB permission or opens it through
 * addDevice(). addDevice() finds the endpoints and the slot count, after which one CardTerminal is
 * built per slot and a thread running run() dispatches interrupt and bulk-in packets. Replies
 * reach callers through three bounded queues: mAwaitingOperation tells run() what a data block
 * means, and mApduResult and mEscapeResult hand parsed replies or an error reply to waitRAPDU()
 * and waitRESCAPE(). A broadcast receiver repeats the attach steps on permission or attach events
 * and drops terminals on detach.
 */
package com.cyvanor.androidpcsclib;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The instance is shared by the receive thread from startThreads(), the broadcast receiver and the
 * callers of the protected methods, which all read and write the same connection, endpoints,
 * queues and terminal list.
 */
public class PCSC implements Runnable {

    /**
     * onCardStatusChange is invoked from run() on the receive thread, while onTerminalListChange
     * is invoked from init(), attachUsbDevice() and detachUsbDevice().
     */
    public interface PCSCCallbackInterface {
        void onTerminalListChange(List<CardTerminal> cardTerminals);
        void onCardStatusChange(CardTerminal cardTerminal, Boolean isCardPresent);
    }

    private static final String TAG = PCSC.class.getSimpleName();
    /**
     * Derived from this class's package name, so the permission broadcast only matches receivers
     * registered for that exact action string.
     */
    private static final String ACTION_USB_PERMISSION = PCSC.class.getPackage().getName() + ".USB_PERMISSION";
    /**
     * Size of the interrupt read buffer, which is enough for the slot-change notification parsed
     * in run().
     */
    private static final int INTERRUPT_BUFFER_SIZE = 16;
    /**
     * Capacity of the bulk-in buffer; the largest accepted reply, 512 data bytes after a 10-byte
     * header, fits in it.
     */
    private static final int IN_BUFFER_SIZE = 4096;
    /**
     * Slot state values after masking with RDR_TO_PC_SLOT_STATUS_STATE_MASK; only the ABSENT value
     * is compared in run().
     */
    private static final byte RDR_TO_PC_SLOT_STATUS_STATE_POWERED = (byte)0x00;
    private static final byte RDR_TO_PC_SLOT_STATUS_STATE_UNPOWERED = (byte)0x01;
    private static final byte RDR_TO_PC_SLOT_STATUS_STATE_ABSENT = (byte)0x02;
    /**
     * Used to build the wValue of a GET_DESCRIPTOR control transfer as type << 8 | string index,
     * so index 1 gives 0x0301.
     */
    private static final int LIBUSB_DT_STRING = 3;
    private static final int STD_USB_REQUEST_GET_DESCRIPTOR = 0x06;
    /**
     * Timeout in milliseconds passed to every synchronous bulkTransfer() in bulkOUT().
     */
    private static final byte BULK_TIMEOUT_MS = 100;
    /**
     * Operation codes are stored in the high byte of mAwaitingOperation entries with the slot in
     * the low byte; for example WAIT_APDU on slot 1 is (3 << 8) | 1 = 0x301.
     */
    private static final byte WAIT_ATR = 1;
    private static final byte WAIT_ESCAPE = 4;
    private static final byte WAIT_APDU = 3;
    private static final byte WAIT_ATR_REPLY = 2;
    private static final byte WAIT_NONE = 0;
    /**
     * Values of the first byte of a bulk-in or interrupt packet, each matched by a branch in
     * run().
     */
    private static final byte RDR_TO_PC_SLOT_STATUS = (byte)0x81;
    private static final byte RDR_TO_PC_DATA_BLOCK = (byte)0x80;
    private static final byte RDR_TO_PC_ESCAPE = (byte)0x83;
    private static final byte RDR_TO_PC_NOTIFY_SLOT_CHANGE = (byte)0x50;
    /**
     * Capacity of all three queues; offer() returns false and the value is lost once five entries
     * are pending.
     */
    private static final int QUEUE_LENGTH = 5;
    /**
     * Reply queued when an exchange fails, so waitRAPDU() and waitRESCAPE() callers still get a
     * result.
     */
    private static final byte[] RAPDU_ERROR = new byte[]{(byte) 0xFF, (byte) 0xFF};
    /**
     * Offsets into a slot status packet: byte 5 holds the slot number and byte 7 the status, whose
     * two low bits give the card state.
     */
    private static final byte RDR_TO_PC_SLOT_STATUS_SLOT_OFFSET = (byte)0x05;
    private static final byte RDR_TO_PC_SLOT_STATUS_STATE_MASK = (byte)0x03;
    private static final byte RDR_TO_PC_SLOT_STATUS_STATE_OFFSET = (byte)0x07;

    /**
     * Filled by init(); a device qualifies only when both its vendor and product ids match one
     * pair exactly.
     */
    private List<Pair<Integer, Integer>> compliantDevices; // contains vendorId, productId pairs

    /**
     * When true, run() and bulkOUT() log every packet as hex.
     */
    private boolean mEnableCCIDLogs = false;
    private UsbDevice mReader = null;
    private UsbDeviceConnection mReaderConnection = null;
    private Context mContext;
    private UsbManager mUsbManager = null;
    private UsbEndpoint mBulkOut = null;
    private UsbEndpoint mBulkIn = null;
    private UsbEndpoint mInterruptIn = null;
    /**
     * run() keeps looping only while this field is non-null and the thread is not interrupted, so
     * close() stops the loop by clearing it.
     */
    private Thread mLocalThread = null;
    /**
     * Created and queued by run(); close() cancels them so that a blocked requestWait() can
     * return.
     */
    private UsbRequest mInRequest, mInterruptRequest;
    private Thread mOperationThread = null;
    /**
     * Set by addDevice() to the highest slot index + 1.
     */
    private int mSlotCount = 0;
    /**
     * Set by addDevice(), from the platform on API 21 and above or from string descriptors on
     * older releases.
     */
    private String mManufacturerName;
    private String mProductName;
    /**
     * Pending expectations encoded as operation << 8 | slot; run() reads the head to decide how to
     * treat a data block and clears the queue once the reply is handled.
     */
    private BlockingQueue<Integer> mAwaitingOperation = new ArrayBlockingQueue<>(QUEUE_LENGTH);
    /**
     * Replies for waitRAPDU(), holding either the parsed response or a RAPDU_ERROR reply;
     * bulkOUT() empties it before each command.
     */
    private BlockingQueue<ResponseAPDU> mApduResult = new ArrayBlockingQueue<>(QUEUE_LENGTH);
    /**
     * Replies for waitRESCAPE(), holding escape payloads or a copy of RAPDU_ERROR after a removal
     * during an escape exchange.
     */
    private BlockingQueue<byte[]> mEscapeResult = new ArrayBlockingQueue<>(QUEUE_LENGTH);
    /**
     * Operation decoded from the head of mAwaitingOperation while a reply is processed, and reset
     * to WAIT_NONE afterwards; unknown packets in run() only produce an error reply while it is
     * WAIT_ATR_REPLY.
     */
    private byte mCurrentOperation = WAIT_NONE;
    private int mCurrentSlot = 0;
    private PCSCCallbackInterface callback;
    /**
     * Indexed by slot number in run(), so the terminal at position n must be the one for slot n.
     */
    private CardTerminals mCardTerminals;


    /**
     * If the context implements PCSCCallbackInterface it becomes the callback; otherwise a
     * fallback that only logs is installed. Only the application context is kept, and it is used
     * for receiver registration and system services.
     */
    public PCSC(final Context context) {
        super();
        mContext = context.getApplicationContext();
        try {
            callback = (PCSCCallbackInterface) context;
        } catch (ClassCastException e) {
            callback = new PCSCCallbackInterface() {
                @Override
                public void onTerminalListChange(List<CardTerminal> cardTerminals) {
                    Log.d(TAG, "Updated list of card terminals:");
                    for (CardTerminal ct :
                            cardTerminals) {
                        Log.d(TAG, ct.getName() + ", isCardPresent=" + ct.isCardPresent());
                    }
                }

                @Override
                public void onCardStatusChange(CardTerminal cardTerminal, Boolean isCardPresent) {
                    Log.d(TAG, "Card status changed:");
                    Log.d(TAG, cardTerminal.getName() + ", isCardPresent=" + isCardPresent);
                }
            };
        }
        mCardTerminals = new CardTerminals();
    }

    /**
     * Uses the given callbacks instead of trying to cast the context.
     */
    public PCSC(final Context context, PCSCCallbackInterface callbacks) {
        super();
        mContext = context.getApplicationContext();
        callback = callbacks;
        mCardTerminals = new CardTerminals();
    }

    /**
     * Undoes init(): unregisters the receiver, empties the pending-wait and APDU queues, starts a
     * new empty terminal set, stops the receive loop and releases the reader. unregisterReceiver()
     * throws IllegalArgumentException when the receiver was never registered, so this belongs
     * after init().
     */
    public void close() {
        Log.d(TAG, "Cleaning ...");
        if (mContext != null && mIntentEventReceiver != null) {
            mContext.unregisterReceiver(mIntentEventReceiver);
        }

        mAwaitingOperation.clear();
        mApduResult.clear();
        mCardTerminals = new CardTerminals();
        // Clearing mLocalThread, as well as interrupting it, makes the while condition in run()
        // false.
        if (null != mLocalThread) {
            mLocalThread.interrupt();
            mLocalThread = null;
        }

        // Cancelling the queued reads lets requestWait() in run() return, so the thread can reach
        // its cleanup.
        if (null != mInRequest) {
            mInRequest.cancel();
        }
        if (null != mInterruptRequest) {
            mInterruptRequest.cancel();
        }

        if (null != mOperationThread) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        // Releases interface 0, which is the one addDevice() claims, before closing the
        // connection.
        if (mReaderConnection != null) {
            mReaderConnection.releaseInterface(mReader.getInterface(0));
            mReaderConnection.close();
        }

    }

    public int getCurrentSlot() {
        return mCurrentSlot;
    }

    public List<CardTerminal> getTerminals() {
        return mCardTerminals.list();
    }

    public void enableCCIDLogs(boolean enable) {
        mEnableCCIDLogs = enable;
    }

    /**
     * The receiver is registered first so that permission and attach broadcasts caused by this
     * scan are seen. Only the first compliant device in the device list is considered. Without
     * permission it returns with no terminals, and the later permission broadcast completes setup
     * through attachUsbDevice().
     */
    public void init()
    {
        boolean havedevice = false;

        // Register for USB events
        final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mIntentEventReceiver, filter);
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);


        compliantDevices = new ArrayList<>();

        try {
            XmlResourceParser parser = mContext.getResources().getXml(R.xml.cyvanor_pcsc_device_filter);
            // Parsing starts one event in, then visits every START_TAG; only usb-device tags with
            // a non-zero vendor-id are kept, and a missing product-id becomes 0.
            parser.next();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("usb-device")) {
                        int vendorId = parser.getAttributeIntValue(null, "vendor-id", 0);
                        if (vendorId != 0) {
                            int productId = parser.getAttributeIntValue(null, "product-id", 0);
                            compliantDevices.add(new Pair<>(vendorId, productId));
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Fail to parse the allowed device list", e);
        }

        // The loop stops at the first compliant device whatever the outcome, so a second matching
        // reader is never tried here.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            Log.d(TAG, "Product Id :" + device.getProductId());
            Log.d(TAG, "Vendor Id :" + device.getVendorId());
            if (isCompliantDevice(device))  {
                Log.d(TAG, "Compliant device found !");
                if (!mUsbManager.hasPermission(device)) {
                    Log.e(TAG, "User has no permissions to use this device ");
                    requestUSBPermission(device);
                } else {
                    havedevice = addDevice(device);
                }
                break;
            }
        }


        if (havedevice) {

            // Terminals are created before startThreads() because run() looks them up by slot
            // number from its first packet onward.
            for (int cpt = 0; cpt < mSlotCount; cpt++) {
                CardTerminal ct = new CardTerminal(this, cpt);
                mCardTerminals.add(ct);
                Log.d(TAG, "Adding device, slot " + cpt);
                ct.getSlotStatus((byte)cpt);
            }

            startThreads();

            callback.onTerminalListChange(mCardTerminals.list());

        } else
            Log.d(TAG, "No device found ");


    }


    /**
     * Joins the two descriptor strings; before a device has been added both are null, so the
     * result is "null null".
     */
    public String getName() {
        return mManufacturerName + " " + mProductName;
    }


    public UsbDevice getReader() {
        return mReader;
    }

    /**
     * Receive loop: it queues one interrupt read and one bulk-in read, then waits for either to
     * finish, handles the packet by endpoint, and queues that read again with its buffer rewound.
     * The loop ends when the thread is cleared or interrupted or when requestWait() returns null,
     * and the requests are closed afterwards.
     */
    @Override
    public void run() {
        // Each buffer is reused for every read on its endpoint, so a packet must be fully handled
        // before the request is queued again.
        final ByteBuffer interruptBuffer = ByteBuffer.allocate(INTERRUPT_BUFFER_SIZE);
        final ByteBuffer inBuffer = ByteBuffer.allocate(IN_BUFFER_SIZE);

        // Initialize interrupt request and wait
        mInterruptRequest = new UsbRequest();
        mInterruptRequest.initialize(mReaderConnection, mInterruptIn);
        mInterruptRequest.queue(interruptBuffer, INTERRUPT_BUFFER_SIZE);

        //Initialize bulk request and wait

        mInRequest = new UsbRequest();
        mInRequest.initialize(mReaderConnection, mBulkIn);
        mInRequest.queue(inBuffer, INTERRUPT_BUFFER_SIZE);
        UsbRequest request=null;
        while (mLocalThread!= null && !mLocalThread.isInterrupted()) {
             if (mReaderConnection == null) continue;

             // Blocks until any request queued on this connection completes; the returned
             // request's endpoint tells which buffer now holds data.
             request = mReaderConnection.requestWait();

              if (request == null) break;

              if (request.getEndpoint() == mInterruptIn) { //Event packet
                  byte cpt;

                  if (mEnableCCIDLogs) {
                      Log.d(TAG, "InterruptIn");
                      Log.d(TAG, " < " + Utils.bytesToHex(Arrays.copyOf(interruptBuffer.array(), interruptBuffer.position())));
                  }

                  // Byte 1 carries two bits per slot: bit 1 is set when the state changed and bit
                  // 0 when a card is present. For example, 0x0E gives slot 0 bits 10 (changed,
                  // card removed) and, after the two-bit shift, slot 1 bits 11 (changed, card
                  // inserted).
                  if (interruptBuffer.get(0) == RDR_TO_PC_NOTIFY_SLOT_CHANGE) {
                      byte checkSlot = interruptBuffer.get(1);
                      for (cpt = 0; cpt < mSlotCount; cpt++, checkSlot >>= 2) {
                          if ((checkSlot & 0x2) == 0x2) {//Change in ICC state
                              if ((checkSlot & 0x1) == 0x1) { //Card present
                                  Log.d(TAG, "New card on slot " + cpt);
                                  // Insertion is acted on only when the cache says the slot was
                                  // empty. The queue is cleared and WAIT_ATR is queued before
                                  // powerUP(), so the data block that answers the power-up is read
                                  // as an ATR.
                                  if (!mCardTerminals.get(cpt).isCardPresent()) {
                                      mAwaitingOperation.clear();
                                      mAwaitingOperation.offer((WAIT_ATR << 8) | cpt);
                                      mCardTerminals.get(cpt).setCardState(true);
                                      mCardTerminals.get(cpt).powerUP((byte) cpt);
                                  }

                              } else { // No card present
                                  if (mCardTerminals.get(cpt).isCardPresent()) {//Notify only if a card was present before

                                      Log.d(TAG, "Card removed on slot " + cpt);

                                      // Presence, validity and ATR are all reset so that the
                                      // terminal reads as empty before any callback fires.
                                      mCardTerminals.get(cpt).setCardState(false);
                                      mCardTerminals.get(cpt).setCardValid(false);
                                      mCardTerminals.get(cpt).powerDOWN((byte) cpt);
                                      mCardTerminals.get(cpt).setATR(null);
                                      // A caller blocked in waitRAPDU() would otherwise never
                                      // return; the error reply releases its take(). The
                                      // pending wait tells which exchange is in flight.
                                      final Integer awaited = mAwaitingOperation.peek();
                                      if (awaited != null) mCurrentOperation = (byte) (awaited >> 8);
                                      if (mCurrentOperation == WAIT_APDU) {
                                          mAwaitingOperation.clear();
                                          mCurrentOperation = WAIT_NONE;
                                          // An error reply is offered only when contains() finds
                                          // no equal entry, so at most one is waiting for
                                          // waitRAPDU().
                                          if (!mApduResult.contains(new ResponseAPDU(RAPDU_ERROR))) {
                                              mApduResult.offer(new ResponseAPDU(RAPDU_ERROR));
                                              Log.d(TAG, "RAPDU error 1");
                                          }
                                      } else if (mCurrentOperation == WAIT_ESCAPE) {
                                          // The escape queue is emptied before the error copy is
                                          // offered, so the waiting waitRESCAPE() receives that
                                          // error and not an earlier payload.
                                          mAwaitingOperation.clear();
                                          mEscapeResult.clear();
                                          mCurrentOperation = WAIT_NONE;
                                          mEscapeResult.offer(RAPDU_ERROR.clone());
                                          Log.e(TAG, "Card removed during transcation");
                                      }
                                      // The removal callback fires whatever exchange was pending,
                                      // but only when the cache had a card in this slot.
                                      if (null != callback)
                                          callback.onCardStatusChange(mCardTerminals.get(cpt), false);
                                  }
                              }
                          } //else no change on ICC state
                      }

                  } else {//Unknown interruptBuffer packet received
                      Log.d(TAG, "Unknow mInterruptIn" + Integer.toHexString(interruptBuffer.get(0)));
                      // Any other interrupt packet releases a waitRAPDU() caller with an error
                      // reply, but only while an ATR reply is expected.
                      if (mCurrentOperation == WAIT_ATR_REPLY) {
                          if (!mApduResult.contains(new ResponseAPDU(RAPDU_ERROR))) {
                              mApduResult.offer(new ResponseAPDU(RAPDU_ERROR));
                              Log.d(TAG, "RAPDU error 2");
                          }
                      }
                  }
                  // Rewinding before requeueing makes the next event land at offset 0, where the
                  // checks above read it.
                  interruptBuffer.rewind();
                  mInterruptRequest.queue(interruptBuffer, INTERRUPT_BUFFER_SIZE); //Wait for new event

              }

              if (request.getEndpoint() == mBulkIn) {
                  if (mEnableCCIDLogs) {
                      Log.d(TAG, "mBulkIn");
                      Log.d(TAG, " < " + Utils.bytesToHex(Arrays.copyOf(inBuffer.array(), getCommandLen(inBuffer))));
                  }

                  // A data block is interpreted by the head of mAwaitingOperation; when nothing is
                  // pending the block is dropped. element() reads the head without removing it.
                  if (inBuffer.get(0) == RDR_TO_PC_DATA_BLOCK) {
                      try {
                          if(! mAwaitingOperation.isEmpty()) {
                              final int operation = mAwaitingOperation.element();
                              // For example, head 0x301 gives operation 3 (WAIT_APDU) and slot 1.
                              mCurrentOperation = (byte) (operation >> 8);
                              final int slotNumber = operation & 0xff;

                              if (mCurrentOperation == WAIT_ATR_REPLY || mCurrentOperation == WAIT_ATR) {

                                  int dataLength = (inBuffer.get(1) & 0xff) | (inBuffer.get(2) << 8) & 0xff |
                                          (inBuffer.get(2) << 16) & 0xff | (inBuffer.get(2) << 24) & 0xff;
                                  // Lengths outside 0 to 512 throw IllegalArgumentException, which
                                  // is not caught by the NoSuchElementException handler and so
                                  // ends run() and the receive loop.
                                  if (dataLength < 0 || dataLength > 512) { //Test reception overflow
                                      Log.e(TAG, "Frame length mut be < 512 ");
                                      throw new IllegalArgumentException("Frame length mut be < 512 ");
                                  }

                                  byte[] atrBytes = new byte[dataLength];
                                  // Payload bytes start at offset 10, after the fixed message
                                  // header.
                                  System.arraycopy(inBuffer.array(), 10, atrBytes, 0, dataLength);
                                  mCardTerminals.get(slotNumber).setATR(new ATR(atrBytes));

                                  try {
                                      // Removes the ATR entry that element() just read; the queue
                                      // is not empty, so poll() returns without waiting.
                                      mAwaitingOperation.poll(500, TimeUnit.MILLISECONDS);
                                      Log.d(TAG, "ATR received ");
                                      mCardTerminals.get(slotNumber).setCardValid(true);
                                      if (null != callback)
                                          callback.onCardStatusChange(mCardTerminals.get(slotNumber), true);
                                  } catch (InterruptedException ie) {
                                      Log.e(TAG, "ATR not received ", ie);
                                      mCardTerminals.get(slotNumber).setCardValid(false);
                                      if (null != callback)
                                          callback.onCardStatusChange(mCardTerminals.get(slotNumber), false);
                                      Thread.currentThread().interrupt();
                                  }
                                  mCurrentOperation = WAIT_NONE;

                              } else {

                                  //Not an ATR command
                                  if (mCurrentOperation == WAIT_APDU) {

                                      // Little-endian length from bytes 1 to 4; for example 04 00
                                      // 00 00 gives 4, and bytes 10 to 13 are copied as the
                                      // response.
                                      int dataLength = (inBuffer.get(1) & 0xff) | (inBuffer.get(2) << 8) |
                                              (inBuffer.get(3) << 16) | (inBuffer.get(4) << 24);
                                      if (dataLength < 0 || dataLength > 512) { //Test reception overflow
                                          Log.e(TAG, "Frame length mut be < 512 ");
                                          throw new IllegalArgumentException("Frame length mut be < 512 ");
                                      }

                                      // The hex string is only used for logging; rapdu holds the
                                      // actual bytes.
                                      StringBuilder apdu = new StringBuilder();
                                      apdu.append("0x");
                                      byte[] rapdu = new byte[dataLength];
                                      for (int cpt = 0; cpt < dataLength; cpt++) {
                                          apdu.append(String.format("%02X", inBuffer.get(cpt + 10) & 0xff));
                                          apdu.append(" ");
                                          rapdu[cpt] = inBuffer.get(cpt + 10);
                                      }

                                      // Clearing the waits before the reply is queued means the
                                      // next exchange starts with no stale entry.
                                      mAwaitingOperation.clear();
                                      // A response needs at least the two status bytes, so lengths
                                      // 0 and 1 yield the error reply while 2 or more are stored
                                      // on the terminal and queued for waitRAPDU().
                                      if (dataLength > 0) {
                                          Log.d(TAG, "RAPDU (" + dataLength + ") " + apdu.toString());
                                          if (dataLength < 2) {
                                              Log.d(TAG, "RAPDU length must be >= 2");
                                              // Testing for rapdu error before returning it
                                              if (!mApduResult.contains(new ResponseAPDU(RAPDU_ERROR))) {
                                                  mApduResult.offer(new ResponseAPDU(RAPDU_ERROR));
                                                  Log.d(TAG, "RAPDU error 3");
                                              }
                                          } else {
                                              mCardTerminals.get(slotNumber).setAPDU(new ResponseAPDU(rapdu));
                                              if (!mApduResult.contains(new ResponseAPDU(rapdu))) {
                                                  Log.d(TAG, "RAPDU is in mApduResult !");
                                                  mApduResult.offer(new ResponseAPDU(rapdu));
                                              }
                                          }
                                      } else {
                                          Log.d(TAG, "Zero length RAPDU");
                                          // Testing for rapdu error before returning it
                                          if (!mApduResult.contains(new ResponseAPDU(RAPDU_ERROR))) {
                                              mApduResult.offer(new ResponseAPDU(RAPDU_ERROR));
                                              Log.d(TAG, "RAPDU error 4");
                                          }
                                      }
                                      mCurrentOperation = WAIT_NONE;
                                  } else {
                                      // A data block that arrives while the head names no APDU or
                                      // ATR exchange is logged and dropped, and the pending entry
                                      // stays queued.
                                      Log.d(TAG, "Unknow RDR_TO_PC_DATA_BLOCK " + Integer.toHexString(inBuffer.get(1)));
                                  }
                              }
                          }
                       } catch (NoSuchElementException ignored) {
                    }

                  } else if (inBuffer.get(0) == RDR_TO_PC_ESCAPE) { //Not an APDU command
                      // An escape reply is used only when the head of mAwaitingOperation is
                      // WAIT_ESCAPE; otherwise it is dropped and the queue is left unchanged.
                      if (!mAwaitingOperation.isEmpty()) {
                          mCurrentOperation = (byte) (mAwaitingOperation.element() >> 8);
                          if (mCurrentOperation == WAIT_ESCAPE) {
                              // Same little-endian length at bytes 1 to 4 and the same 512-byte
                              // limit as APDU replies, with the payload again starting at offset
                              // 10.
                              int dataLength = (inBuffer.get(1) & 0xff) | (inBuffer.get(2) << 8) |
                                      (inBuffer.get(3) << 16) | (inBuffer.get(4) << 24);
                              if (dataLength < 0 || dataLength > 512) { //Test reception overflow
                                  Log.e(TAG, "Frame length must be < 512 ");
                                  throw new IllegalArgumentException("Frame length must be < 512 ");
                              }
                              byte[] escapeReply = new byte[dataLength];
                              for (int cpt = 0; cpt < dataLength; cpt++) {
                                  escapeReply[cpt] = inBuffer.get(cpt + 10);
                              }
                              mAwaitingOperation.clear();

                              if (!mEscapeResult.contains(escapeReply)) {
                                  Log.i(TAG, "RESCAPE is in mEscapeResult !");
                                  mEscapeResult.offer(escapeReply);
                              }
                              mCurrentOperation = WAIT_NONE;
                          }
                      }

                  } else if (inBuffer.get(0) == RDR_TO_PC_SLOT_STATUS) {
                      // Slot status packets are compared with the cached presence; only a
                      // difference acts, taking the same power-up path as the interrupt insertion
                      // branch, or clearing the cache without a power-down on removal.
                      Log.d(TAG, "RDR_TO_PC_SLOT_STATUS " + Integer.toHexString(inBuffer.get(1)));

                      // ByteBuffer.get returns a signed byte, so slot bytes of 0x80 and above
                      // become negative and are rejected by the knownSlot test.
                      final int slotNumber = inBuffer.get(RDR_TO_PC_SLOT_STATUS_SLOT_OFFSET);
                      byte slotStatus = inBuffer.get(RDR_TO_PC_SLOT_STATUS_STATE_OFFSET);
                      // For example, a status byte of 0x42 masks to 2 and reads as absent, while
                      // 0x01 masks to 1 and counts as present but unpowered.
                      boolean cardPresent = !((byte) (slotStatus & RDR_TO_PC_SLOT_STATUS_STATE_MASK) == RDR_TO_PC_SLOT_STATUS_STATE_ABSENT);
                      boolean knownSlot = slotNumber >= 0 && slotNumber < mCardTerminals.list().size();
                      boolean cardInCache = knownSlot && mCardTerminals.get(slotNumber).isCardPresent();

                      if (!knownSlot) {
                          Log.d(TAG, "Unknown slot " + slotNumber);
                      } else if (cardPresent != cardInCache) {
                          if (cardPresent) {
                              Log.i(TAG, "Card on slot " + slotNumber);
                              mAwaitingOperation.clear();
                              mAwaitingOperation.offer((WAIT_ATR << 8) | slotNumber);
                              mCardTerminals.get(slotNumber).setCardState(true);
                              mCardTerminals.get(slotNumber).powerUP((byte) slotNumber);
                          } else {
                              Log.i(TAG, "Card removed on slot " + slotNumber);
                              mCardTerminals.get(slotNumber).setCardState(false);
                              mCardTerminals.get(slotNumber).setCardValid(false);
                              mCardTerminals.get(slotNumber).setATR(null);
                              if (null != callback)
                                  callback.onCardStatusChange(mCardTerminals.get(slotNumber), false);
                          }
                      }

                  } else {//Unknow packet received
                      Log.d(TAG, "Unknow Bulk In " + Integer.toHexString(inBuffer.get(0)));
                      // An unrecognised bulk packet, like an unknown interrupt, releases a
                      // waitRAPDU() caller with an error only while an ATR reply is expected.
                      if (mCurrentOperation == WAIT_ATR_REPLY) {
                          if (!mApduResult.contains(new ResponseAPDU(RAPDU_ERROR))) {
                              mApduResult.offer(new ResponseAPDU(RAPDU_ERROR));
                              Log.d(TAG, "RAPDU error 5");
                          }
                      }

                  }
                  // The bulk-in read is queued again with the full IN_BUFFER_SIZE after each
                  // packet.
                  inBuffer.rewind();
                  mInRequest.queue(inBuffer, IN_BUFFER_SIZE);

              }
              // Completions on the bulk-out endpoint are only logged, since commands are sent with
              // the synchronous bulkTransfer() in bulkOUT().
              if (request.getEndpoint() == mBulkOut) {
                  Log.d(TAG, "mBulkOut ack ");

              }
        }
        // Cleanup happens after the loop exits, whether by interruption, by a cleared thread field
        // or by a null requestWait().
        mInterruptRequest.close();
        mInRequest.close();
        if (request != null) {
            request.close();
        }

        Log.d(TAG, "mLocalThread exit ");


        }


    /**
     * Emptying mApduResult first means the next waitRAPDU() can only see a reply or error produced
     * after this command was sent. The transfer blocks for up to BULK_TIMEOUT_MS.
     */
    protected void bulkOUT(byte[] data) {
        //Clearing previous apdu result (if any)
        mApduResult.clear();

        if (mEnableCCIDLogs) {
            Log.d(TAG, " > " + Utils.bytesToHex(data));
        }
        mReaderConnection.bulkTransfer(mBulkOut, data, data.length, BULK_TIMEOUT_MS);

    }

    /**
     * Queues the expectation that the next data block answers an APDU on slot i; run() drops a
     * data block that arrives while the queue is empty, so the entry must be in place before the
     * reader answers.
     */
    protected void waitAPDU(int i) {
        mAwaitingOperation.offer((WAIT_APDU << 8) | i);
    }

    /**
     * Like waitAPDU() but for an escape reply; for example slot 0 is queued as 0x400.
     */
    protected void waitEscape(int i) {
        mAwaitingOperation.offer((WAIT_ESCAPE << 8) | i);
    }

    /**
     * Blocks until run() supplies a reply. An interruption returns null with the interrupt flag
     * restored. Because an error reply is put back, later calls return that same error at once
     * until bulkOUT() clears the queue.
     */
    protected ResponseAPDU waitRAPDU() {
        ResponseAPDU rapdu = null;
        final ResponseAPDU error = new ResponseAPDU(RAPDU_ERROR);

        Log.d(TAG, "waiting for RAPDU ");
        try {
            rapdu = mApduResult.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        //An error reply is put back so that it stays the only pending result
        if (rapdu != null && rapdu.equals(error)) {
            mApduResult.clear();
            mApduResult.offer(rapdu);
        }
        if (rapdu == null)
            Log.d(TAG, "RAPDU error ");
        else
            Log.d(TAG, "RAPDU found ");

        return rapdu;
    }

    /**
     * Blocks until run() offers an escape payload or the error copy; an interruption returns null
     * with the interrupt flag restored. Unlike waitRAPDU(), an error taken here is not put back.
     */
    protected byte[] waitRESCAPE() {
        byte[] rescape = null;

        Log.i(TAG, "waiting for RESCAPE ");
        try {
            rescape = mEscapeResult.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (rescape == null) {
            Log.e(TAG, "No reply to the escape command");
        }
        return rescape;
    }

    /**
     * Returns false until init() has built the list; android.util.Pair compares both members, so a
     * listed product id of 0 matches only devices reporting 0.
     */
    private boolean isCompliantDevice(UsbDevice usbDevice) {
        if (compliantDevices == null)
            return false;
        return compliantDevices.contains(
                new Pair<Integer, Integer>(usbDevice.getVendorId(), usbDevice.getProductId()));
    }

    /**
     * Each call starts a new thread running run() on this instance and replaces the reference that
     * close() and the loop condition use.
     */
    private void startThreads() {
        mLocalThread = new Thread(this);
        mLocalThread.start();
    }

    /**
     * Opens the reader and fills the connection, endpoint, name and slot-count fields, returning
     * false at the first missing piece. The steps run in order: permission, interface 0, open,
     * exclusive claim, endpoint discovery, names, and finally the slot count from the class
     * descriptor. NewApi is suppressed because the name getters are only called behind the SDK
     * check.
     */
    @SuppressLint("NewApi")
    private boolean addDevice(final UsbDevice device) {

        if (!mUsbManager.hasPermission(device)) {
            Log.e(TAG, "User has no permissions to use this device ");
            requestUSBPermission(device);
            return false;
        }

        boolean result = true;

        // Get device interface
        mReader = device;

        if (device.getInterfaceCount() == 0) {//No interface
            Log.e(TAG, "Could not find interface ");
            return false;
        }

        // We always use the first interface
        final UsbInterface usbInterface = mReader.getInterface(0);

        // Get interface endpoints
        if (usbInterface.getEndpointCount() == 0) {//No endpoints found
            Log.e(TAG, "could not find endpoint");
            return false;
        }

        try {
            mReaderConnection = mUsbManager.openDevice(mReader);
        } catch (IllegalArgumentException ignored) {
            return false;
        }

        if (mReaderConnection == null) {//Failed to open connection
            Log.e(TAG, "Unable to attach to new plugged device " + mReader);
            return false;
        }

        if (!mReaderConnection.claimInterface(usbInterface, true)) {
            Log.e(TAG, "Unable to claim exclusive access to this mReader ");
            mReaderConnection.close();
            mReaderConnection = null;
            return false;
        }

        // Check that the interface has correct endpoints
        if (usbInterface.getEndpointCount() > 3) {
            Log.d(TAG, "Found extra endpoints ! ");
        }


        // Each endpoint is sorted by type and direction; if an interface had several of one kind,
        // the last one seen would be kept.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            final UsbEndpoint epCheck = usbInterface.getEndpoint(i);

            if (epCheck.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (epCheck.getDirection() == UsbConstants.USB_DIR_OUT)
                    mBulkOut = epCheck;
                else
                    mBulkIn = epCheck;
            }

            if (epCheck.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (epCheck.getDirection() == UsbConstants.USB_DIR_IN)
                    mInterruptIn = epCheck;
            }
        }

        // If some interface could not be found, stopped here
        if (mBulkOut == null || mBulkIn == null || mInterruptIn == null) {
            Log.e(TAG, "Unable to find required endpoints ");
            mReaderConnection = null;
            return false;
        }

        try {
            // Get data from device descriptor
            final byte[] desc_bytes = mReaderConnection.getRawDescriptors();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mManufacturerName = mReader.getManufacturerName();
                mProductName = mReader.getProductName();
            } else {
                try {
                    // Get manufacturer string
                    final int index_manufacturer = (LIBUSB_DT_STRING << 8) | desc_bytes[14];
                    final byte[] buffer = new byte[255];
                    // A standard device-to-host request addressed to the device.
                    int length = mReaderConnection.controlTransfer(UsbConstants.USB_DIR_IN, STD_USB_REQUEST_GET_DESCRIPTOR, index_manufacturer, 0, buffer, 0xFF, 0);
                    if (length > 0) {
                        // A string descriptor begins with a two-byte length/type header, so the
                        // UTF-16LE text is the length - 2 bytes after it.
                        mManufacturerName = new String(buffer, 2, length - 2, "UTF-16LE");
                    } else {
                        mManufacturerName = mReader.getDeviceName();
                    }

                    // Get product string
                    final int index_product = (LIBUSB_DT_STRING << 8) | desc_bytes[15];
                    length = mReaderConnection.controlTransfer(UsbConstants.USB_DIR_IN, STD_USB_REQUEST_GET_DESCRIPTOR, index_product, 0, buffer, 0xFF, 0);
                    if (length > 0) {
                        mProductName = new String(buffer, 2, length - 2, "UTF-16LE");
                    } else {
                        mProductName = mReader.getDeviceName();
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Unexpected file descriptor data", e);
                }
            }
            // Get max slot index
            for (int offset = 0; offset + 1 < desc_bytes.length; offset += desc_bytes[offset]) {
                final int descLen = desc_bytes[offset];
                final int descType = desc_bytes[offset + 1];

                // A zero or negative length byte, including any byte of 0x80 or above read as
                // signed, stops the walk so it cannot loop forever.
                if (descLen <= 0) {
                    break;
                }

                if (descLen == 0x36 && descType == 0x21 && offset + 4 < desc_bytes.length) {
                    // Descriptor found
                    Log.d(TAG, "Descriptor found, bMaxSlotIndex = " + desc_bytes[offset + 4]);
                    // Byte 4 of that descriptor is the highest slot index, so a value of 1 gives
                    // two slots.
                    mSlotCount = desc_bytes[offset + 4] + 1;
                    break;

                }
            }

            // No smart card class descriptor found
            if (mSlotCount == 0) {
                result = false;
            }

        } catch (final NullPointerException e) {
            return false;
        }
        return result;
    }


    /**
     * Performs the same steps as init() after its device scan, but for a device delivered by the
     * receiver's permission-granted or attached broadcast.
     */
    private synchronized Boolean attachUsbDevice(UsbDevice newUSBDevice) {

        boolean havedevice = addDevice(newUSBDevice);

        if (havedevice) {
            // As in init(), terminals exist before the loop thread starts.
            for (int cpt = 0; cpt < mSlotCount; cpt++) {
                CardTerminal ct = new CardTerminal(this, cpt);
                mCardTerminals.add(ct);
                Log.d(TAG, "Adding device, slot " + cpt);
                ct.getSlotStatus((byte)cpt);
            }

            startThreads();

            callback.onTerminalListChange(mCardTerminals.list());
        } else
            Log.d(TAG, "No device found ");

        return havedevice;
    }


    /**
     * Removes every terminal whose reader device equals the detached device, and fires
     * onTerminalListChange only when at least one matched.
     */
    private synchronized Boolean detachUsbDevice(UsbDevice usbDeviceToRemove) {

        Boolean found = false;
        // Look every for device in our list and remove the one that corresponds to it
        for (CardTerminal cardTerminal : mCardTerminals.list()) {
            if (cardTerminal.getReaderDevice().equals(usbDeviceToRemove)) {
                found = true;
                mCardTerminals.list().remove(cardTerminal);

            }
        }
        // We remove it
        if (found) {
            Log.d(TAG, "Removing device from driver ");
            callback.onTerminalListChange(mCardTerminals.list());
        } else {
            Log.d(TAG, "Device removed ");
        }

        return found;
    }

    /**
     * receiver request USB permission
     */
    private void requestUSBPermission(UsbDevice device) {
        final UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        Log.d(TAG, "onPermissionRequest " + device.toString());
        final PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, permissionIntent);
    }


    /**
     * Ignores broadcasts without an action or device and any device missing from the allowed list.
     * A granted permission or an attach with permission already held leads to attachUsbDevice(); a
     * detach leads to detachUsbDevice().
     */
    private BroadcastReceiver mIntentEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = null;
            UsbDevice dev = null;

            if (intent != null) {
                action = intent.getAction();
                dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            }

            if (action != null && dev != null) {
                if (!isCompliantDevice(dev)) {
                    Log.i(TAG, "device not compliant (skip it) " + dev);
                    return;
                }
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Log.i(TAG, "Device access granted !");
                            attachUsbDevice(dev);

                        } else {
                            Log.d(TAG, "permission denied for device " + dev);
                            // A denied permission only shows a toast and leaves no terminals.
                            Toast.makeText(mContext, "Unauthorized device", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                    detachUsbDevice(dev);
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                    Log.d(TAG, "Device added ! ");

                    final UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    // A newly attached reader without permission triggers a request, and setup
                    // continues when the permission broadcast comes back.
                    if (!usbManager.hasPermission(dev)) {
                        Log.e(TAG, "User has no permissions to use this device");
                        requestUSBPermission(dev);
                    } else {
                        attachUsbDevice(dev);
                    }
                }

            } else
                Log.e(TAG, "unexpected data received");

        }
    };

    /**
     * Reads the little-endian length at bytes 1 to 4, clamps it to between 0 and capacity - 10,
     * then adds the 10-byte header. For example, length 2 gives 12, a negative value gives 10, and
     * a huge one gives the full 4096-byte capacity.
     */
    private static int getCommandLen(ByteBuffer data) {
        int len = (data.get(1) & 0xFF) | (data.get(2) << 8) |
                (data.get(3) << 16) | (data.get(4) << 24);
        return Math.min(Math.max(len, 0), data.capacity() - 10) + 10;
    }

}
