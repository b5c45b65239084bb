/*
 * Runs a Bluetooth LE link to one device as a bound Android service. After connect() opens GATT,
 * the callback discovers the service at STR_UUID and enables notifications on the RX and RX-ready
 * characteristics, one descriptor write at a time, and then sends a first identification request.
 * Each outgoing frame is built by a request method, split into 20-byte writes by
 * writeRXCharacteristic and closed by a one-byte signal on TX-ready. Incoming bytes collect in
 * inBuff until RX-ready reports 0; the frame is then checked, parsed into param and broadcast, and
 * the next request is sent, so polling continues by itself. The public start methods only raise
 * flags that choose which request goes out at the next frame end.
 */
package ru.dalnovan.tklsconf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class UartService extends Service {
    private final static String TAG = "TKLS";
    /**
     * Action strings for intents sent through LocalBroadcastManager by broadcastUpdate; receivers
     * in the same process filter on these exact values, so renaming one means changing every
     * receiver's filter too.
     */
    public final static String EXTRA_DATA =
            "ru.dalnovan.tklsconf.EXTRA_DATA";
    public final static String ACTION_GATT_CONNECTED =
            "ru.dalnovan.tklsconf.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "ru.dalnovan.tklsconf.ACTION_GATT_DISCONNECTED";
    public final static String DEVICE_DOES_NOT_SUPPORT_UART =
            "ru.dalnovan.tklsconf.DEVICE_DOES_NOT_SUPPORT_UART";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "ru.dalnovan.tklsconf.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "ru.dalnovan.tklsconf.ACTION_DATA_AVAILABLE";
    public final static String ACTION_WRITE_SETTINGS_SUCCESS =
            "ru.dalnovan.tklsconf.ACTION_WRITE_SETTINGS_SUCCESS";
    public final static String ACTION_WRITE_SETTINGS_FAIL =
            "ru.dalnovan.tklsconf.ACTION_WRITE_SETTINGS_FAIL";
    public final static String ACTION_WRONG_PASSWORD =
            "ru.dalnovan.tklsconf.ACTION_WRONG_PASSWORD";
    /**
     * STR_UUID names the GATT service and RX_CHAR_UUID a characteristic inside it; both hold the
     * same UUID value, which works because services and characteristics are looked up separately.
     * RX and RX-ready carry notifications from the device, while TX and TX-ready are written by
     * this service.
     */
    public static final UUID STR_UUID =
            UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHAR_UUID =
            UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID =
            UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_READY_CHAR_UUID =
            UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_READY_CHAR_UUID =
            UUID.fromString("00000004-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration Descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the remote device send notifications for the owning characteristic.
     */
    public static final UUID CCCD =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Local connection states kept in mConnectionState; only STATE_CONNECTED is tested, by
     * isConnected.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Set by startRequestConfig and consumed at the next frame end in onCharacteristicChanged,
     * where it has the highest priority and causes configRequest.
     */
    private boolean requestParam = false;
    private boolean startRecv = false;
    /**
     * Set by startCheckPass; at the next frame end, if requestParam is clear, it makes checkPass
     * run and arms needMsgWrongPass.
     */
    private boolean needCheckPass = false;
    private boolean validPass = false;
    /**
     * True while a password check awaits its answer; parsParam clears it when the reply holds a
     * password entry, and if it is still set after parsing, ACTION_WRONG_PASSWORD is broadcast.
     */
    private boolean needMsgWrongPass = false;
    /**
     * When true, the next frame end sends writeParam; set by startWriteConfig or by parsParam
     * whenever a read reply contains a password entry.
     */
    private boolean needWriteParam = false;
    /**
     * Count of bytes still waiting in wrBuff to be written; 0 means the current frame is fully
     * written and the TX-ready signal may follow.
     */
    private int offsetWr = 0;
    /**
     * Write position in inBuff for the frame being received; reset to 0 when the device signals a
     * frame start and again after each frame end.
     */
    private int offsetRd = 0;
    /**
     * Assembles one incoming frame from successive RX notifications; its first two bytes are read
     * as the little-endian frame length.
     */
    private byte[] inBuff=new byte[1024];
    /**
     * Holds the part of an outgoing frame beyond its first 20 bytes until the previous write is
     * acknowledged.
     */
    private byte[] wrBuff=new byte[1024];
    /**
     * One-byte counter written to TX-ready after each frame; reset to 0 for each new session and
     * incremented after every use.
     */
    private byte rts;
    private int mConnectionState = STATE_DISCONNECTED;
    public  String mBluetoothDeviceAddress;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Latest values read from the device; replaced in initialize and filled field by field by
     * parsParam, then attached to data broadcasts.
     */
    public ParamSensor param;
    /**
     * Values to send with writeParam and to compare in checkPacket; its needUpdate bits choose
     * which entries are sent. This class never assigns it, so it must be set before
     * startWriteConfig.
     */
    public ParamSensor wrParam;
    /**
     * Password whose first eight UTF-8 bytes are sent by checkPass and writeParam; it must be set
     * before either of them runs.
     */
    public String currentPass;
    /**
     * Returned from onBind so clients in the same process reach this instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Receives all GATT events. Setup steps are chained here because Android GATT handles one
     * outstanding operation at a time, so each write starts only from the completion callback of
     * the one before it.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    Log.i(TAG, "status = "+newState);
                    // Connection is reported to receivers only after discovery completes in
                    // onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mConnectionState = STATE_CONNECTED;
                        mBluetoothGatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Any disconnect is reported, whatever the status code; the GATT object is
                        // kept, so connect can reuse it for the same address.
                        mConnectionState = STATE_DISCONNECTED;
                        broadcastUpdate(ACTION_GATT_DISCONNECTED);
                    }
                }

                // Continues notification setup: once the RX descriptor is written it writes the
                // RX-ready descriptor, and once that succeeds it sends the first request with
                // stdRequest. A failed descriptor write ends the chain with only a log line, so no
                // traffic starts.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor,
                                              int status) {
                    Log.i(TAG, "onDescriptorWrite = " + status);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (descriptor.getUuid().equals(CCCD)) {
                            if (descriptor.getCharacteristic().getUuid().equals(RX_CHAR_UUID)) {
                                BluetoothGattService RxService = mBluetoothGatt.getService(STR_UUID);
                                BluetoothGattCharacteristic RxReadyChar =
                                        RxService.getCharacteristic(RX_READY_CHAR_UUID);
                                BluetoothGattDescriptor descriptorRxReadyChar =
                                        RxReadyChar.getDescriptor(CCCD);

                                descriptorRxReadyChar.setValue(BluetoothGattDescriptor.
                                        ENABLE_NOTIFICATION_VALUE);
                                mBluetoothGatt.writeDescriptor(descriptorRxReadyChar);
                            } else if (descriptor.getCharacteristic().getUuid().
                                    equals(RX_READY_CHAR_UUID)) {
                                // From here the request-reply loop runs by itself: each reply that
                                // ends on RX-ready triggers the next request.
                                stdRequest();
                            }
                        }
                    }
                }

                // Checks that the service and both notifying characteristics exist, broadcasting
                // DEVICE_DOES_NOT_SUPPORT_UART at the first one missing; a failed discovery is
                // treated as a disconnect.
                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService RxService =
                                mBluetoothGatt.getService(STR_UUID);
                        if (RxService == null) {
                            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
                        } else {
                            BluetoothGattCharacteristic RxChar =
                                    RxService.getCharacteristic(RX_CHAR_UUID);
                            if (RxChar == null) {
                                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
                            } else {
                                BluetoothGattCharacteristic RxReadyChar =
                                        RxService.getCharacteristic(RX_READY_CHAR_UUID);
                                if (RxReadyChar == null) {
                                    broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
                                } else {
                                    // setCharacteristicNotification only enables local delivery;
                                    // the CCCD writes make the device send notifications. Only the
                                    // RX descriptor is written here, because the RX-ready one has
                                    // to wait for onDescriptorWrite.
                                    mBluetoothGatt.setCharacteristicNotification(RxChar, true);
                                    mBluetoothGatt.setCharacteristicNotification(RxReadyChar, true);

                                    BluetoothGattDescriptor descriptorRxChar =
                                            RxChar.getDescriptor(CCCD);

                                    descriptorRxChar.setValue(BluetoothGattDescriptor.
                                            ENABLE_NOTIFICATION_VALUE);
                                    mBluetoothGatt.writeDescriptor(descriptorRxChar);
                                    // Clears request flags, offsets and the rts counter for the
                                    // new session, so state left from an earlier link does not
                                    // carry over.
                                    initLocalVariable();
                                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                                }
                            }
                        }
                    } else {
                        Log.i(TAG, "error discover");
                        mConnectionState = STATE_DISCONNECTED;
                        broadcastUpdate(ACTION_GATT_DISCONNECTED);
                    }
                }

                // Drives chunked sending: each acknowledged TX write either sends the next chunk
                // held in wrBuff or, when offsetWr is 0, signals the frame end with startSend.
                // Failed writes are only logged, so that frame goes no further.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (characteristic.getUuid().equals(TX_CHAR_UUID)) {
                            if(offsetWr==0)
                                startSend();
                            else
                                writeRXCharacteristic(wrBuff,offsetWr);
                        } else if (characteristic.getUuid().equals(TX_READY_CHAR_UUID)) {
                        }
                    } else {
                        Log.i(TAG, "write status = " + status);
                    }
                }

                @Override
                // Result of a characteristic read operation
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    Log.i(TAG, "onCharacteristicRead");
                }

                // Frames arrive as RX notifications bracketed by RX-ready notifications: a first
                // byte of 1 starts a frame and 0 ends it; any other value is ignored.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Receive Ready characteristic
                    if (characteristic.getUuid().equals(RX_READY_CHAR_UUID)) {
                        byte rtr = characteristic.getValue()[0];

                        if (rtr == 1) {
                            offsetRd = 0;
                        } else if (rtr == 0) {
                            // The length is little-endian in the first two bytes and counts the
                            // whole frame, CRC included; e.g. bytes 0x0A 0x00 give 10, so the
                            // payload is bytes 4 to 8 and the CRC is byte 9.
                            int len = (unsignedByteToInt(inBuff[1]) << 8) +
                                        unsignedByteToInt(inBuff[0]);
                            // A frame is dispatched only if it is longer than the 4-byte header,
                            // byte 2 equals 0x92 and the last byte matches crc_1wire over all the
                            // bytes before it. Otherwise it is dropped without a broadcast, but
                            // the next request is still sent.
                            if(len>4)
                                if(unsignedByteToInt(inBuff[2]) == 0x92)
                                    if(inBuff[len-1] == crc_1wire.crc_calc(inBuff, len - 1))
                                        switch (inBuff[3]) {
                                            // Both read replies fall through to the same handling:
                                            // the payload starts after the 4-byte header and has
                                            // length len - 5, excluding header and CRC.
                                            case TKLSConfigConst.CMD_READ_CONF://ответ параметров
                                            case TKLSConfigConst.CMD_READ_WITH_PASS://ответ измеряемых параметров
                                                parsParam(inBuff, 4, len - 5);
                                                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                                                // needMsgWrongPass is still set after parsing only
                                                // when the reply to checkPass had no password entry.
                                                if(needMsgWrongPass){
                                                    needMsgWrongPass=false;
                                                    broadcastUpdate(ACTION_WRONG_PASSWORD, characteristic);
                                                }
                                            break;
                                            case TKLSConfigConst.CMD_WRITE_WITH_PASS:
                                                // The write reply echoes stored values; success
                                                // means every field marked in wrParam.needUpdate
                                                // came back with the value that was sent.
                                                if(checkPacket(inBuff, 4, len - 5))
                                                    broadcastUpdate(ACTION_WRITE_SETTINGS_SUCCESS, characteristic);
                                                else
                                                    broadcastUpdate(ACTION_WRITE_SETTINGS_FAIL, characteristic);
                                            break;
                                        }
                            offsetRd = 0;
                            // Exactly one request is sent per frame end, in fixed priority:
                            // configuration, password check, parameter write, and otherwise
                            // measurement polling. Flags raised by the start methods therefore
                            // wait for the current exchange to finish.
                            if (requestParam) {
                                requestParam = false;
                                configRequest();
                            }else if (needCheckPass){
                                // Armed before sending so that the reply to this check can clear
                                // it in parsParam.
                                needMsgWrongPass=true;
                                needCheckPass=false;
                                checkPass();
                            }else if(needWriteParam){
                                needWriteParam=false;
                                writeParam();
                            }else
                                requestMeasuringParam();
                        }
                    }// Rx characteristic
                    else if (characteristic.getUuid().equals(RX_CHAR_UUID)) {
                        // Each RX notification is appended at offsetRd; a whole frame has to fit
                        // in the 1024 bytes of inBuff.
                        byte[] rd = characteristic.getValue();
                        System.arraycopy(rd, 0, inBuff, offsetRd, rd.length);
                        offsetRd += rd.length;
                    }
                }
            };

    /**
     * Reads a byte as 0..255, e.g. (byte)0xFE becomes 254 rather than -2, so shifted multi-byte
     * values are built without sign extension.
     */
    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
    /**
     * Resets request flags, both buffer offsets and the rts counter at the start of each session.
     */
    private void initLocalVariable(){
        requestParam = false;
        startRecv = false;
        needCheckPass = false;
        validPass = false;
        needWriteParam = false;
        offsetWr = 0;
        offsetRd = 0;
        rts = 0;
    }
    /**
     * Builds one write frame: an 8-byte header with a 4-byte time value, the eight password bytes,
     * then a type byte plus little-endian value for each field whose bit is set in
     * wrParam.needUpdate, and a CRC. With all thirteen entries present the frame is 62 bytes,
     * which fits the 128-byte buffer and the single length byte.
     */
    private void writeParam(){
        byte[] arrPass;
        try {
            // If the password cannot be encoded, nothing is sent; it must give at least eight
            // bytes, because indexes 0 to 7 are read below.
            arrPass = currentPass.getBytes("UTF-8");
        }catch (Exception e){
            return;
        }
        byte[]wr=new byte[128];
        wr[0]=(byte)0;//len L
        wr[1]=(byte)0;//len H
        // logTime is the number of seconds elapsed since a fixed calendar moment in the default
        // time zone, minus 3600.
        long current_time=new GregorianCalendar().getTimeInMillis();
        long fix_time=new GregorianCalendar(2014, Calendar.JANUARY, 1,0,0,0).getTimeInMillis();
        long logTime=TimeUnit.MILLISECONDS.toSeconds(current_time-fix_time)-60*60;// Линух время
        // Stored little-endian in bytes 2 to 5, e.g. 0x01020304 becomes 04 03 02 01; the other
        // requests leave these bytes zero.
        wr[2]=(byte)(logTime & 0xFF);
        wr[3]=(byte)((logTime >> 8) & 0xFF);
        wr[4]=(byte)((logTime >> 16) & 0xFF);
        wr[5]=(byte)((logTime >> 24) & 0xFF);
        wr[6]=(byte)(0x82);//команда
        wr[7]=TKLSConfigConst.CMD_WRITE_WITH_PASS;//команда
        wr[8]=arrPass[0];
        wr[9]=arrPass[1];
        wr[10]=arrPass[2];
        wr[11]=arrPass[3];
        wr[12]=arrPass[4];
        wr[13]=arrPass[5];
        wr[14]=arrPass[6];
        wr[15]=arrPass[7];
        // This local counter is separate from the field offsetWr, which writeRXCharacteristic uses
        // for chunking; here it is the next free index, starting after the 16 bytes of header and
        // password.
        int offsetWr=16;
        // The password entry is added only when the new password has exactly eight bytes;
        // otherwise nothing is sent for it and bit 18 stays set.
        if ((wrParam.needUpdate & (1 << 18))!=0)
            if(wrParam.pass.length == 8) {
                wr[offsetWr+0] = TKLSConfigConst.PARAM_PASS_BT;
                wr[offsetWr+1] = wrParam.pass[0];
                wr[offsetWr+2] = wrParam.pass[1];
                wr[offsetWr+3] = wrParam.pass[2];
                wr[offsetWr+4] = wrParam.pass[3];
                wr[offsetWr+5] = wrParam.pass[4];
                wr[offsetWr+6] = wrParam.pass[5];
                wr[offsetWr+7] = wrParam.pass[6];
                wr[offsetWr+8] = wrParam.pass[7];
                offsetWr+=9;
            }
        // Each entry is a type byte followed by the value, low byte first; e.g. fullTank 1000
        // (0x3E8) is written as the type, then E8 03 00 00, and the index advances by 5.
        if ((wrParam.needUpdate & (1 << 3))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_FULL_TANK;//тип
            wr[offsetWr+1]=(byte)(wrParam.fullTank & 0xFF);
            wr[offsetWr+2]=(byte)((wrParam.fullTank >> 8) & 0xFF);
            wr[offsetWr+3]=(byte)((wrParam.fullTank >> 16) & 0xFF);
            wr[offsetWr+4]=(byte)((wrParam.fullTank >> 24) & 0xFF);
            offsetWr+=5;
        }
        if ((wrParam.needUpdate & (1 << 4))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_EMPTY_TANK;//тип
            wr[offsetWr+1]=(byte)(wrParam.emptyTank & 0xFF);
            wr[offsetWr+2]=(byte)((wrParam.emptyTank >> 8) & 0xFF);
            wr[offsetWr+3]=(byte)((wrParam.emptyTank >> 16) & 0xFF);
            wr[offsetWr+4]=(byte)((wrParam.emptyTank >> 24) & 0xFF);
            offsetWr+=5;
        }if ((wrParam.needUpdate & (1 << 0))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_ADDRESS_LLS;//тип
            wr[offsetWr+1]=(byte)(wrParam.addr & 0xFF);
            offsetWr+=2;
        }
        if ((wrParam.needUpdate & (1 << 2))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_BAUDRATE;//тип
            wr[offsetWr+1]=(byte)(wrParam.baudRate & 0xFF);
            wr[offsetWr+2]=(byte)((wrParam.baudRate >> 8) & 0xFF);
            wr[offsetWr+3]=(byte)((wrParam.baudRate >> 16) & 0xFF);
            wr[offsetWr+4]=(byte)((wrParam.baudRate >> 24) & 0xFF);
            offsetWr+=5;
        }if ((wrParam.needUpdate & (1 << 1))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_PROTOCOL;//тип
            wr[offsetWr+1]=(byte)(wrParam.protocol & 0xFF);
            offsetWr+=2;
        }if ((wrParam.needUpdate & (1 << 14))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_AVERAGING_TYPE;//тип
            wr[offsetWr+1]=(byte)(wrParam.typeAveraging & 0xFF);
            offsetWr+=2;
        }if ((wrParam.needUpdate & (1 << 5))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_TIME_AVERAGING;//тип
            wr[offsetWr+1]=(byte)(wrParam.averagingTime & 0xFF);
            wr[offsetWr+2]=(byte)((wrParam.averagingTime >> 8) & 0xFF);
            offsetWr+=3;
        }if ((wrParam.needUpdate & (1 << 26))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_OUT_FORMAT;//тип
            wr[offsetWr+1]=(byte)(wrParam.outFormat & 0xFF);
            offsetWr+=2;
        }if ((wrParam.needUpdate & (1L << 34))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_TYPE_OUT_FREQ_MODE;//тип
            wr[offsetWr+1]=(byte)(wrParam.outFreqMode & 0xFF);
            offsetWr+=2;
        }if ((wrParam.needUpdate & (1L << 35))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_RANGE_OUT;//тип
            wr[offsetWr+1]=(byte)(wrParam.rangeOut & 0xFF);
            offsetWr+=2;
        }if ((wrParam.needUpdate & (1L << 16))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_FREQ_FULL_TANK;//тип
            wr[offsetWr+1]=(byte)(wrParam.freqFullTank & 0xFF);
            wr[offsetWr+2]=(byte)((wrParam.freqFullTank >> 8) & 0xFF);
            offsetWr+=3;
        }if ((wrParam.needUpdate & (1L << 17))!=0) {
            wr[offsetWr]=TKLSConfigConst.PARAM_FREQ_EMPTY_TANK;//тип
            wr[offsetWr+1]=(byte)(wrParam.freqEmptyTank & 0xFF);
            wr[offsetWr+2]=(byte)((wrParam.freqEmptyTank >> 8) & 0xFF);
            offsetWr+=3;
        }
        // Only the low length byte is filled; the frame never exceeds 62 bytes, so the high byte
        // stays 0. The length counts the CRC, e.g. offsetWr 23 gives length 24 with the CRC at
        // index 23.
        wr[0] =  (byte)(((offsetWr + 1) & 0xFF));
        wr[offsetWr] =  crc_1wire.crc_calc(wr, offsetWr);
        // Frames over 20 bytes go out in several writes, e.g. 62 bytes as 20, 20, 20 and 2.
        writeRXCharacteristic(wr, offsetWr + 1);
    }
    /**
     * Matches a write reply against wrParam: for each echoed entry whose value equals what was
     * sent, the matching needUpdate bit is cleared. Returns true only when no bit is left, so a
     * field missing from the reply or echoed with another value means failure, and the bits still
     * set show which fields those were.
     */
    private boolean checkPacket(byte[] buff, int startOffset, int len) {
        int offset=startOffset;
        // len excludes header and CRC, so the walk stops before the CRC byte; each case advances
        // by that entry's fixed size.
        while ((offset-startOffset) < len) {
            switch (buff[offset]) {
                case TKLSConfigConst.PARAM_ADDRESS_LLS: // addr
                    if(wrParam.addr==unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<0);
                    offset += 2;
                break;
                case TKLSConfigConst.PARAM_PROTOCOL: // Протокол
                    if(wrParam.protocol==unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<1);
                    offset += 2;
                break;
                case TKLSConfigConst.PARAM_BAUDRATE: // baudRate
                    // The four value bytes are rebuilt low byte first, mirroring the encoding in
                    // writeParam.
                    if(wrParam.baudRate==
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                            (unsignedByteToInt(buff[offset + 3]) << 16) +
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                             unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<2);
                    offset += 5;
                break;
                case TKLSConfigConst.PARAM_FULL_TANK: // full Tank
                    if(wrParam.fullTank==
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                                    (unsignedByteToInt(buff[offset + 3]) << 16) +
                                    (unsignedByteToInt(buff[offset + 2]) << 8) +
                                     unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<3);
                    offset += 5;
                break;
                case TKLSConfigConst.PARAM_EMPTY_TANK: // empty Tank
                    if(wrParam.emptyTank==
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                                    (unsignedByteToInt(buff[offset + 3]) << 16) +
                                    (unsignedByteToInt(buff[offset + 2]) << 8) +
                                     unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<4);
                    offset += 5;
                break;
                case TKLSConfigConst.PARAM_TIME_AVERAGING://Averaging time
                    if(wrParam.averagingTime==
                                    (unsignedByteToInt(buff[offset + 2]) << 8) +
                                    unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<5);
                    offset += 3;
                break;
                case TKLSConfigConst.PARAM_AVERAGING_TYPE://тип усреднения
                    if(wrParam.typeAveraging==unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<14);
                    offset += 2;
                    break;
                case TKLSConfigConst.PARAM_FREQ_FULL_TANK://freqFullTank
                    if(wrParam.freqFullTank==
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                                    unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<16);
                    offset += 3;
                    break;
                case TKLSConfigConst.PARAM_FREQ_EMPTY_TANK://freqEmptyTank
                    if(wrParam.freqEmptyTank==
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                                    unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<17);
                    offset += 3;
                    break;
                case TKLSConfigConst.PARAM_OUT_FORMAT://outFormat
                    if(wrParam.outFormat==unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1<<26);
                    offset += 2;
                break;
                // Password bytes are compared as raw signed bytes on both sides, so the match is
                // exact.
                case TKLSConfigConst.PARAM_PASS_BT://Password
                    if(wrParam.pass[0]==buff[offset + 1] &&
                        wrParam.pass[1]==buff[offset + 2] &&
                        wrParam.pass[2]==buff[offset + 3] &&
                        wrParam.pass[3]==buff[offset + 4] &&
                        wrParam.pass[4]==buff[offset + 5] &&
                        wrParam.pass[5]==buff[offset + 6] &&
                        wrParam.pass[6]==buff[offset + 7] &&
                        wrParam.pass[7]==buff[offset + 8] )
                        wrParam.needUpdate&=~(1<<18);
                    offset += 9;
                    break;
                case TKLSConfigConst.PARAM_TYPE_OUT_FREQ_MODE://Freq Out Mode
                    if(wrParam.outFreqMode==unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1L<<34);
                    offset += 2;
                    break;
                case TKLSConfigConst.PARAM_RANGE_OUT://rangeOut
                    if(wrParam.rangeOut==unsignedByteToInt(buff[offset + 1]))
                        wrParam.needUpdate&=~(1L<<35);
                    offset += 2;
                break;
                default:
                    // unknown type: stop parsing
                    offset=startOffset+len;
                    break;
            }
        }
        return (wrParam.needUpdate==0);
    }
    /**
     * Decodes the type-value entries of a read reply into param and records each type seen as a
     * bit in param.needUpdate. The bits are cleared first, so receivers learn which fields this
     * reply carried. Each case advances by its fixed entry size; an unknown type ends the walk, so
     * any later entries in that reply are not read.
     */
    private void parsParam(byte[] buff, int startOffset, int len) {
        int offset=startOffset;
        param.needUpdate=0;
        while ((offset-startOffset) < len) {
            switch (buff[offset]) {
                case TKLSConfigConst.PARAM_ADDRESS_LLS: // addr
                    param.addr = unsignedByteToInt(buff[offset + 1]);
                    offset += 2;
                    param.needUpdate |= (1 << 0);
                    break;
                case TKLSConfigConst.PARAM_PROTOCOL: // Протокол
                    param.protocol = unsignedByteToInt(buff[offset + 1]);
                    offset += 2;
                    param.needUpdate |= (1 << 1);
                    break;
                case TKLSConfigConst.PARAM_BAUDRATE: // baudRate
                    param.baudRate =
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                                    (unsignedByteToInt(buff[offset + 3]) << 16) +
                                    (unsignedByteToInt(buff[offset + 2]) << 8) +
                                    unsignedByteToInt(buff[offset + 1]);
                    offset += 5;
                    param.needUpdate |= (1 << 2);
                    break;
                case TKLSConfigConst.PARAM_FULL_TANK: // full Tank
                    param.fullTank =
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                                    (unsignedByteToInt(buff[offset + 3]) << 16) +
                                    (unsignedByteToInt(buff[offset + 2]) << 8) +
                                    unsignedByteToInt(buff[offset + 1]);
                    offset += 5;
                    param.needUpdate |= (1 << 3);
                    break;
                case TKLSConfigConst.PARAM_EMPTY_TANK: // empty Tank
                    param.emptyTank =
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                                    (unsignedByteToInt(buff[offset + 3]) << 16) +
                                    (unsignedByteToInt(buff[offset + 2]) << 8) +
                                    unsignedByteToInt(buff[offset + 1]);
                    offset += 5;
                    param.needUpdate |= (1 << 4);
                    break;
                case TKLSConfigConst.PARAM_TIME_AVERAGING://Averaging time
                    param.averagingTime=
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                            unsignedByteToInt(buff[offset + 1]);
                    offset += 3;
                    param.needUpdate |= (1 << 5);
                    break;
                case TKLSConfigConst.PARAM_TEMPERATURE: // T
                    // Temperature is kept as a signed byte, so 0xF6 reads as -10.
                    param.temperature = buff[offset + 1];
                    offset += 2;
                    param.needUpdate |= (1 << 7);
                break;
                case TKLSConfigConst.PARAM_RAW_FREQ:
                    param.rawFreq =
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                            (unsignedByteToInt(buff[offset + 3]) << 16) +
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                             unsignedByteToInt(buff[offset + 1]);
                    offset += 5;
                    param.needUpdate |= (1 << 8);
                break;
                case TKLSConfigConst.PARAM_LEVEL_LLS:
                    param.levelTank=
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                            unsignedByteToInt(buff[offset + 1]);
                    offset += 3;
                    param.needUpdate |= (1 << 9);
                break;
                // The processor identifier entry is skipped without storing anything or setting a
                // bit.
                case TKLSConfigConst.PARAM_PROC_ID:
                    offset += 5;
                break;
                case TKLSConfigConst.PARAM_VERSION_FW:// N35
                    // Builds a four-digit number from ASCII digits at entry offsets 6, 7, 9 and
                    // 10, skipping offset 8. E.g. '0','1',x,'3','6' gives 136, which is above 135
                    // and adds the range-out request in configRequest and requestMeasuringParam.
                    param.numberFW=
                            (buff[offset + 6] - 0x30) * 1000 +
                            (buff[offset + 7] - 0x30) * 100 +
                            (buff[offset + 9] - 0x30) * 10 +
                            (buff[offset + 10] - 0x30);
                    offset += 17;
                    param.needUpdate |= (1 << 11);
                    break;
                case TKLSConfigConst.PARAM_SERIAL_NUM:
                    param.serial=
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                                    (unsignedByteToInt(buff[offset + 3]) << 16) +
                                    (unsignedByteToInt(buff[offset + 2]) << 8) +
                                     unsignedByteToInt(buff[offset + 1]);
                    offset += 5;
                    param.needUpdate |= (1 << 12);
                break;
                case TKLSConfigConst.PARAM_STATUS_DEV:
                    param.status=
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                            (unsignedByteToInt(buff[offset + 3]) << 16) +
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                             unsignedByteToInt(buff[offset + 1]);
                    offset += 5;
                    param.needUpdate |= (1 << 13);
                break;
                case TKLSConfigConst.PARAM_AVERAGING_TYPE://типусреднения
                    param.typeAveraging=unsignedByteToInt(buff[offset+1]);
                    offset += 2;
                    param.needUpdate |= (1 << 14);
                    break;
                // This type and 0x19 further down are skipped with a fixed size of 7 bytes; only
                // their presence bit is set.
                case (byte)(0x0f)://попытки дозвона
                    offset += 7;
                    param.needUpdate |= (1 << 15);
                    break;
                case TKLSConfigConst.PARAM_FREQ_FULL_TANK://freqFullTank
                    param.freqFullTank=
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                                    unsignedByteToInt(buff[offset + 1]);
                    offset += 3;
                    param.needUpdate |= (1 << 16);
                    break;
                case TKLSConfigConst.PARAM_FREQ_EMPTY_TANK://freqEmptyTank
                    param.freqEmptyTank=
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                                    unsignedByteToInt(buff[offset + 1]);
                    offset += 3;
                    param.needUpdate |= (1 << 17);
                    break;
                // The password value itself is not stored. The entry's presence clears
                // needMsgWrongPass, which counts the password check as passed, and sets
                // needWriteParam so that the next frame end sends writeParam.
                case TKLSConfigConst.PARAM_PASS_BT://password
                    needWriteParam=true;
                    needMsgWrongPass=false;
                    offset += 9;
                    param.needUpdate |= (1 << 18);
                    break;
                case TKLSConfigConst.PARAM_NOT_COMP: // Raw Freq Not comp
                    param.rawFreqNotComp =
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                            (unsignedByteToInt(buff[offset + 3]) << 16) +
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                             unsignedByteToInt(buff[offset + 1]);
                    offset += 5;
                    param.needUpdate |= (1 << 20);
                break;
                case TKLSConfigConst.PARAM_DEV_FLAGS: // flags device
                    param.devFlags=
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                            (unsignedByteToInt(buff[offset + 3]) << 16) +
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                            unsignedByteToInt(buff[offset + 1]);
                    offset += 5;
                    param.needUpdate |= (1 << 21);
                break;
                case TKLSConfigConst.PARAM_RAW_FREQ_AVER://Raw Frequency Averaging
                    param.rawFreqAver=
                            (unsignedByteToInt(buff[offset + 4]) << 24) +
                            (unsignedByteToInt(buff[offset + 3]) << 16) +
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                             unsignedByteToInt(buff[offset + 1]);
                    offset += 5;
                    param.needUpdate |= (1 << 22);
                break;
                case TKLSConfigConst.PARAM_BT_POWER:// Power Status Bit
                    param.statPowerBt = unsignedByteToInt(buff[offset + 1]);
                    offset += 2;
                    param.needUpdate |= (1 << 23);
                break;
                case TKLSConfigConst.PARAM_TERM_COMP_ACTIVATE://term comp status
                    param.statTermComp = unsignedByteToInt(buff[offset + 1]);
                    offset += 2;
                    param.needUpdate |= (1 << 24);
                break;
                case (byte)(0x19)://Phone number
                    offset += 7;
                    param.needUpdate |= (1 << 25);
                    break;
                case TKLSConfigConst.PARAM_OUT_FORMAT://Формат вывода данных
                    param.outFormat = (unsignedByteToInt(buff[offset + 1]));
                    offset += 2;
                    param.needUpdate |= (1 << 26);
                break;
                case TKLSConfigConst.PARAM_ROLL://roll
                    // The high byte is not masked, so the result is signed 16-bit: low byte 0xFE
                    // with high byte 0xFF gives -256 + 254 = -2.
                    param.roll = (buff[offset + 2] << 8) + unsignedByteToInt(buff[offset + 1]);
                    offset += 3;
                    param.needUpdate |= (1 << 30);
                break;
                case TKLSConfigConst.PARAM_TANGAGE://tangage
                    param.tangage = (buff[offset + 2] << 8) + unsignedByteToInt(buff[offset + 1]);
                    offset += 3;
                    param.needUpdate |= 1L << 31;
                    break;
                case TKLSConfigConst.PARAM_OUT_FREQ://freq Out
                    param.outFreq=
                            (unsignedByteToInt(buff[offset + 2]) << 8) +
                            unsignedByteToInt(buff[offset + 1]);
                    offset += 3;
                    param.needUpdate |= 1L << 32;
                    break;
                case TKLSConfigConst.PARAM_TYPE_OUT_FREQ_MODE://Freq Out Mode
                    param.outFreqMode=
                            unsignedByteToInt(buff[offset+1]);
                    offset += 2;
                    param.needUpdate |= 1L << 34;
                    break;
                case TKLSConfigConst.PARAM_RANGE_OUT://Range Out
                    // Stored as a signed byte, unlike the other one-byte fields.
                    param.rangeOut = buff[offset + 1];
                    offset += 2;
                    param.needUpdate |= 1L << 35;
                    break;
                default:
                    // unknown type: stop parsing
                    offset=startOffset+len;
            }
        }
    }
    /**
     * Requests the configuration fields by listing their type bytes after the header. The frame is
     * 24 bytes, or 25 with the range-out type when param.numberFW, filled from the stdRequest
     * reply, exceeds 135; the CRC always goes in the last byte.
     */
    private void configRequest(){
        byte[] outBuff=new byte[25];
        byte len=24;

        outBuff[1]=(byte)0;//len L
        outBuff[2]=(byte)0;//len H
        outBuff[3]=(byte)0;//ack
        outBuff[4]=(byte)0;
        outBuff[5]=(byte)0;
        outBuff[6]=(byte)(0x82);//команда
        outBuff[7]=TKLSConfigConst.CMD_READ_CONF;//команда
        outBuff[8]=TKLSConfigConst.PARAM_ADDRESS_LLS;//addr
        outBuff[9]=TKLSConfigConst.PARAM_PROTOCOL;//protocol
        outBuff[10]=TKLSConfigConst.PARAM_BAUDRATE;//baudRate
        outBuff[11]=TKLSConfigConst.PARAM_FULL_TANK;//full tank
        outBuff[12]=TKLSConfigConst.PARAM_EMPTY_TANK;//empty tank
        outBuff[13]=TKLSConfigConst.PARAM_TIME_AVERAGING;//averaging time
        outBuff[14]=TKLSConfigConst.PARAM_FLAGS;
        outBuff[15]=TKLSConfigConst.PARAM_AVERAGING_TYPE;//type averaging
        outBuff[16]=TKLSConfigConst.PARAM_FREQ_FULL_TANK;//freqFullTank
        outBuff[17]=TKLSConfigConst.PARAM_FREQ_EMPTY_TANK;//freqEmptyTank
        outBuff[18]=TKLSConfigConst.PARAM_OUT_FORMAT;//type out format
        outBuff[19]=TKLSConfigConst.PARAM_TYPE_OUT_FREQ_MODE;//type freq out mode
        outBuff[20]=TKLSConfigConst.PARAM_PASS_BT;//pass
        outBuff[21]=TKLSConfigConst.PARAM_TERM_COMP_ACTIVATE;//term comp status
        outBuff[22]=TKLSConfigConst.PARAM_BT_POWER;//power status

        if (param.numberFW>135) {
            outBuff[23] = TKLSConfigConst.PARAM_RANGE_OUT;//range out
            len = 25;
        }

        outBuff[0]=len;//len
        // E.g. len 25 puts the CRC at index 24, computed over bytes 0 to 23; with len 24 the CRC
        // takes index 23, left unused by the type list.
        outBuff[len-1]=crc_1wire.crc_calc(outBuff,len-1);
        writeRXCharacteristic(outBuff,len);
    }
    /**
     * Sends a read carrying the current password in bytes 8 to 15 and asking for the password
     * entry; onCharacteristicChanged judges the reply by whether parsParam finds that entry.
     */
    private void checkPass(){
        byte[] arrPass;
        try {
            arrPass = currentPass.getBytes("UTF-8");
        }catch (Exception e){
            return;
        }
        // 18 bytes: 8 header, 8 password, 1 type and 1 CRC, so the frame fits in a single 20-byte
        // write.
        byte len=18;
        byte[] outBuff=new byte[len];

        outBuff[0]=len;//len
        outBuff[1]=(byte)0;//len H
        outBuff[2]=(byte)0;//ack
        outBuff[3]=(byte)0;
        outBuff[4]=(byte)0;
        outBuff[5]=(byte)0;
        outBuff[6]=(byte)(0x82);//команда
        outBuff[7]=TKLSConfigConst.CMD_READ_WITH_PASS;//команда
        outBuff[8]=arrPass[0];
        outBuff[9]=arrPass[1];
        outBuff[10]=arrPass[2];
        outBuff[11]=arrPass[3];
        outBuff[12]=arrPass[4];
        outBuff[13]=arrPass[5];
        outBuff[14]=arrPass[6];
        outBuff[15]=arrPass[7];
        outBuff[16]=TKLSConfigConst.PARAM_PASS_BT;//pass
        outBuff[17]=crc_1wire.crc_calc(outBuff,len-1);
        writeRXCharacteristic(outBuff,len);
    }
    /**
     * Polling request for live measurements, sent at each frame end when no flag is pending; 17
     * bytes, or 18 with range-out when the firmware number is above 135.
     */
    private void requestMeasuringParam(){
        byte[] outBuff=new byte[18];
        byte len=17;
        outBuff[0]=(byte)0;//len L
        outBuff[1]=0;
        outBuff[2]=0;
        outBuff[3]=0;
        outBuff[4]=0;
        outBuff[5]=0;
        outBuff[6]=(byte)(0x82);//команда
        outBuff[7]=TKLSConfigConst.CMD_READ_CONF;//команда
        outBuff[8]=TKLSConfigConst.PARAM_TEMPERATURE;//t
        outBuff[9]=TKLSConfigConst.PARAM_RAW_FREQ;//freq
        outBuff[10]=TKLSConfigConst.PARAM_LEVEL_LLS;
        outBuff[11]=TKLSConfigConst.PARAM_STATUS_DEV;
        outBuff[12]=TKLSConfigConst.PARAM_OUT_FREQ;//freqOut
        outBuff[13]=TKLSConfigConst.PARAM_TANGAGE;//tangage
        outBuff[14]=TKLSConfigConst.PARAM_ROLL;//roll
        outBuff[15]=TKLSConfigConst.PARAM_RAW_FREQ_AVER;//raw freq averaging
        if (param.numberFW>135) {
            outBuff[16] = TKLSConfigConst.PARAM_RANGE_OUT;//range out
            len = 18;
        }
        outBuff[0]=len;//len
        outBuff[len-1]=crc_1wire.crc_calc(outBuff,len-1);
        writeRXCharacteristic(outBuff,len);
    }
    /**
     * First request of a session, sent once notifications are on; its reply fills serial, status,
     * flags and numberFW, which later requests consult. 14 bytes: header, five type bytes and CRC.
     */
    private void stdRequest(){
        byte[] outBuff=new byte[14];
        byte len=14;
        outBuff[0]=len;//len L
        outBuff[1]=(byte)0;
        outBuff[2]=(byte)0;
        outBuff[3]=(byte)0x00;
        outBuff[4]=(byte)0x00;
        outBuff[5]=(byte)0x00;
        outBuff[6]=(byte)(0x82);//команда
        outBuff[7]=TKLSConfigConst.CMD_READ_CONF;//команда
        outBuff[8]=TKLSConfigConst.PARAM_PROC_ID;
        outBuff[9]=TKLSConfigConst.PARAM_SERIAL_NUM;//serial
        outBuff[10]=TKLSConfigConst.PARAM_STATUS_DEV;//status
        outBuff[11]=TKLSConfigConst.PARAM_VERSION_FW;//numberFW
        outBuff[12]=TKLSConfigConst.PARAM_DEV_FLAGS;//flags
        outBuff[len-1]=crc_1wire.crc_calc(outBuff,len-1);
        writeRXCharacteristic(outBuff,len);
    }
    /**
     * Starts a connection and returns true once it is initiated, not once it completes; the
     * outcome arrives through the callback and its broadcasts. A repeat call for the same address
     * reuses the existing GATT object.
     */
    public boolean connect(final BluetoothDevice dev)
    {
        if (dev == null) {
            return false;
        }
        if (mBluetoothDeviceAddress != null && dev.getAddress().equals(mBluetoothDeviceAddress) &&
            mBluetoothGatt != null) {
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        // A different device gets a fresh GATT object; close releases the previous one first.
        close();
        // autoConnect false asks for a direct connection attempt instead of waiting for the device
        // to become available.
        mBluetoothGatt = dev.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = dev.getAddress();
        mConnectionState = STATE_CONNECTING;
        return true;
    }
    /**
     * Must succeed before disconnect has any effect, since disconnect returns early while
     * mBluetoothAdapter is null. Each successful call replaces param with a new empty instance.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        param=new ParamSensor();
        return true;
    }
    /**
     * Lets clients bound in the same process get this service object directly.
     */
    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    /**
     * Releases the GATT object and forgets the address, so the next connect builds a new
     * connection; does nothing when no GATT object exists.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothDeviceAddress = null;
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }
    /**
     * Broadcasts an action with no extras; used for connection and support events.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Attaches the current param under the key ParamSensor's simple class name, so receivers must
     * read it with that same key. The characteristic argument does not change the intent.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.putExtra(ParamSensor.class.getSimpleName(), param);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Writes a frame to TX in chunks of at most 20 bytes: the first chunk goes out now, and the
     * rest is copied to wrBuff with offsetWr set to its size, to be sent from
     * onCharacteristicWrite. When called with wrBuff itself, the overlapping copy still comes out
     * right, because System.arraycopy behaves as if it copied through a temporary array.
     */
    private void writeRXCharacteristic(byte[] value, int len) {
        BluetoothGattService TxService = mBluetoothGatt.getService(STR_UUID);
        if (TxService == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
        } else {
            BluetoothGattCharacteristic TxChar =
                    TxService.getCharacteristic(TX_CHAR_UUID);
            if (TxChar == null) {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            } else {
                offsetWr=0;
                byte [] arrTmp=new byte[(len>20)?20:len];
                System.arraycopy(value, 0, arrTmp, 0, ((len>20)?20:len));
                // E.g. len 62: 20 bytes are written and 42 remain; the next call sends 20 and
                // keeps 22, then sends 20 and keeps 2, then sends 2 with offsetWr 0.
                if(len>20){
                    System.arraycopy(value, 20, wrBuff, 0, len-20);
                    offsetWr=len-20;
                }
                // Write with response, so onCharacteristicWrite confirms each chunk before the
                // next one is sent.
                TxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                TxChar.setValue(arrTmp);
                mBluetoothGatt.writeCharacteristic(TxChar);
            }
        }
    }
    /**
     * Marks the end of an outgoing frame by writing the rts counter to TX-ready; the device's
     * reply then arrives through the RX and RX-ready notifications.
     */
    private void startSend(){
        // Post-increment sends the current value, e.g. 0 first and 1 next; the byte wraps from 127
        // to -128.
        byte []value={rts++};
        BluetoothGattService TxReadyService = mBluetoothGatt.getService(STR_UUID);
        BluetoothGattCharacteristic TxReadyChar =
                TxReadyService.getCharacteristic(TX_READY_CHAR_UUID);
        if (TxReadyChar == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
        } else {
            TxReadyChar.setValue(value);
            mBluetoothGatt.writeCharacteristic(TxReadyChar);
        }
    }
    /**
     * Requests disconnection but keeps the GATT object; the disconnect broadcast comes later from
     * onConnectionStateChange.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
    }
    /**
     * The start methods only set flags; the request goes out after the current reply ends, so
     * nothing is sent while no request-reply exchange is running.
     */
    public void startRequestConfig(){
        requestParam=true;
    }
    public void startWriteConfig(){
        needWriteParam=true;
    }
    public void startCheckPass(){
        needCheckPass=true;
    }
    /**
     * True only after the callback has reported a connection and until it reports a disconnect or
     * discovery fails; connect itself sets only the connecting state.
     */
    public boolean isConnected(){
        return (mConnectionState == STATE_CONNECTED);
    }
}
