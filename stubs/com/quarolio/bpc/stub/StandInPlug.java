/*
 * Stand-in for a BPC smart plug, the Bluetooth LE device the app talks to. It is not the plug's
 * firmware: it answers the app's frames under Robolectric with the replies that BleManager and
 * BleService decode, keeps the state those frames change, and delivers every reply later on the
 * main looper, as a real stack does.
 */
package com.quarolio.bpc.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.quarolio.bpc.ble.BleManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class StandInPlug {
    public static final UUID UART_SERVICE = UUID.fromString("79620001-9B8E-42C8-AAE5-4D0EE7794F46");
    public static final UUID UART_TX = UUID.fromString("79620002-9B8E-42C8-AAE5-4D0EE7794F46");
    public static final UUID UART_RX = UUID.fromString("79620003-9B8E-42C8-AAE5-4D0EE7794F46");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int SLOTS = 20;
    public static final float DEFAULT_FACTOR = 1.0f;

    public final BluetoothDevice device;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<byte[]>();

    public boolean socketOn;
    public boolean batteryMode;
    public boolean overload;
    public boolean sleepTimerOn;
    public int sleepTimerMinutes;
    public boolean monitoring;
    public float vFactor = DEFAULT_FACTOR;
    public float iFactor = DEFAULT_FACTOR;
    /** Day of year (2 bytes), year (2 bytes), day of week, hour, minute, second, as INIT sent them. */
    public final byte[] clock = new byte[8];
    public byte[] firmwareVersion = {1, 2, 3};
    public boolean bootloader = true;
    public int icRevision = 2;
    public int ramKb = 64;
    public int flashKb = 512;
    /** A program slot holds type, status, socket, start hour, start minute, end hour, end minute. */
    public final byte[][] programs = new byte[SLOTS][];

    private final Handler main = new Handler(Looper.getMainLooper());
    private final TreeMap<Integer, int[]> hourlyRecords = new TreeMap<Integer, int[]>();
    private float loadWatts;
    private boolean inRange = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;

    private final Runnable monitoringReport = new Runnable() {
        @Override
        public void run() {
            int tenths = socketOn ? Math.round(loadWatts * 10) : 0;
            send(frame(BleManager.APP_CPP_CMD_MONITORING_VAL_REPORT, (byte) (tenths >> 8), (byte) tenths));
            main.postDelayed(this, 1000);
        }
    };

    public StandInPlug(String mac, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    /** Powers the plug: from now on a connectGatt to it reaches this plug. */
    public void switchOn() {
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Advertises once to every LE scan that is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // A fixed RSSI of -50 and an empty scan record are passed, whereas Android reports the
            // measured signal strength and the advertised record bytes.
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    public void setLoad(float watts) {
        loadWatts = watts;
    }

    /** Stores one day of hourly energy for the flash sync. */
    public void addDailyRecord(int year, int dayOfYear, int[] hours) {
        hourlyRecords.put(year * 1000 + dayOfYear, hours.clone());
    }

    /** The plug's own button: flips socket 0 and reports it. */
    public void pressButton() {
        socketOn = !socketOn;
        send(frame(BleManager.APP_CPP_CMD_SYS_REPORT, socketBits(), sleepBits()));
    }

    /** Leaves radio range: a live link drops and new connections are not answered. */
    public void goOutOfRange() {
        inRange = false;
        main.removeCallbacks(monitoringReport);
        if (gatt != null) {
            final ShadowBluetoothGatt link = shadowOf(gatt);
            main.post(() -> link.notifyDisconnection(device.getAddress()));
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        gatt = newGatt;
        ShadowBluetoothGatt link = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UART_TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(UART_RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(rx);
        app = link.getGattCallback();
        link.setGattCallback(new Radio());
        main.post(() -> link.notifyConnection(device.getAddress()));
    }

    /**
     * Sits between the gatt and the app's callback, and hands each event on later. Out of range,
     * only the disconnection gets through.
     */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (inRange) {
                main.post(() -> app.onServicesDiscovered(g, status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (inRange) {
                main.post(() -> app.onDescriptorWrite(g, descriptor, status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!inRange) {
                return;
            }
            byte[] data = characteristic.getValue().clone();
            main.post(() -> app.onCharacteristicWrite(g, characteristic, status));
            received.add(data);
            handle(data);
        }
    }

    private void handle(byte[] in) {
        int cmd = ((in[6] & 0xFF) << 8) | (in[7] & 0xFF);
        switch (cmd) {
            case BleManager.APP_CPP_CMD_COM_INIT:
                System.arraycopy(in, 10, clock, 0, clock.length);
                ack(cmd, socketBits(), sleepBits(), firmwareVersion[0], firmwareVersion[1],
                        firmwareVersion[2], (byte) (bootloader ? 1 : 0));
                break;
            case BleManager.APP_CPP_CMD_SWITCH_CTRL:
                socketOn = in[8] == 1;
                ack(cmd, socketBits());
                break;
            case BleManager.APP_CPP_CMD_MONITORING_MODE:
                ack(cmd);
                if (in[8] == 1 && !monitoring) {
                    monitoring = true;
                    main.post(monitoringReport);
                } else if (in[8] == 0) {
                    monitoring = false;
                    main.removeCallbacks(monitoringReport);
                }
                break;
            case BleManager.APP_CPP_CMD_PROGRAM_SETTINGS:
                program(in);
                break;
            case BleManager.APP_CPP_CMD_SLEEP_TIMER:
                sleepTimerOn = in[9] == 1;
                sleepTimerMinutes = ((in[10] & 0xFF) << 8) | (in[11] & 0xFF);
                ack(cmd);
                break;
            case BleManager.APP_CPP_CMD_CAL_MODE:
            case BleManager.APP_CPP_CMD_DFU_MODE:
                ack(cmd);
                break;
            case BleManager.APP_CPP_CMD_GET_CALIB_VAL:
                ack(cmd, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putFloat(vFactor).putFloat(iFactor).array());
                break;
            case BleManager.APP_CPP_CMD_CLR_CALIB_VAL:
                vFactor = DEFAULT_FACTOR;
                iFactor = DEFAULT_FACTOR;
                ack(cmd);
                break;
            case BleManager.APP_CPP_CMD_FACTORY_RESET:
                Arrays.fill(programs, null);
                sleepTimerOn = false;
                sleepTimerMinutes = 0;
                socketOn = false;
                vFactor = DEFAULT_FACTOR;
                iFactor = DEFAULT_FACTOR;
                ack(cmd);
                break;
            case BleManager.APP_CPP_CMD_GET_CLOCK:
                ack(cmd, clock);
                break;
            case BleManager.APP_CPP_CMD_GET_HW_INFO:
                ack(cmd, (byte) icRevision, (byte) (ramKb >> 8), (byte) ramKb, (byte) (flashKb >> 8), (byte) flashKb);
                break;
            case BleManager.APP_CPP_CMD_SYNC_FLASH_DAT:
                syncFlash(in[8], ((in[9] & 0xFF) << 8) | (in[10] & 0xFF), ((in[11] & 0xFF) << 8) | (in[12] & 0xFF));
                break;
            default:
                break;
        }
    }

    private void program(byte[] in) {
        byte operation = in[8];
        int slot = in[9] & 0xFF;
        byte[] fields = {in[10], (byte) ((in[10] & 0x80) != 0 ? 1 : 0), in[11], in[12], in[13], in[14], in[15]};
        switch (operation) {
            case 1: // ADD, into the first free slot
                for (slot = 0; slot < SLOTS && programs[slot] != null; slot++) { }
                if (slot < SLOTS) {
                    programs[slot] = fields;
                }
                break;
            case 2: // EDIT
                programs[slot] = fields;
                break;
            case 0: // DEL
                programs[slot] = null;
                break;
            case 3: // OFF
            case 4: // ON
                if (programs[slot] != null) {
                    programs[slot][1] = (byte) (operation == 4 ? 1 : 0);
                }
                break;
            case 6: // DEL_ALL
                Arrays.fill(programs, null);
                break;
            case 5: // SYNC_ALL: ten dump packets of two slots each
                for (int packet = 0; packet < SLOTS / 2; packet++) {
                    byte[] dump = new byte[18];
                    dump[0] = (byte) 0xFF;
                    dump[1] = BleManager.PREAMBLE_PROG_SETTING;
                    for (int i = 0; i < 2; i++) {
                        byte[] held = programs[packet * 2 + i];
                        dump[2 + i * 8] = (byte) (held == null ? 1 : 0);
                        if (held != null) {
                            System.arraycopy(held, 0, dump, 3 + i * 8, held.length);
                        }
                    }
                    send(dump);
                }
                return;
            default:
                return;
        }
        ack(BleManager.APP_CPP_CMD_PROGRAM_SETTINGS, operation, (byte) slot);
    }

    /** Sub-code 4 sends every day up to the given one, 3 every day after it. */
    private void syncFlash(byte subCode, int dayOfYear, int year) {
        int key = year * 1000 + dayOfYear;
        Map<Integer, int[]> days = subCode == 4 ? hourlyRecords.headMap(key, true) : hourlyRecords.tailMap(key, false);
        for (Map.Entry<Integer, int[]> day : days.entrySet()) {
            int[] values = new int[26];
            values[0] = day.getKey() % 1000;
            values[1] = day.getKey() / 1000;
            System.arraycopy(day.getValue(), 0, values, 2, 24);
            // Three 20-byte frames: bytes 0-1 hold no preamble, then nine, nine and eight values.
            for (int part = 0, next = 0; part < 3; part++) {
                byte[] record = new byte[20];
                record[1] = (byte) part;
                for (int i = 2; i < 20 && next < values.length; i += 2, next++) {
                    record[i] = (byte) (values[next] >> 8);
                    record[i + 1] = (byte) values[next];
                }
                send(record);
            }
        }
    }

    private byte socketBits() {
        return (byte) ((socketOn ? 0x01 : 0) | (batteryMode ? 0x10 : 0) | (overload ? 0x20 : 0));
    }

    private byte sleepBits() {
        return (byte) (sleepTimerOn ? 0x01 : 0);
    }

    private void ack(int acked, byte... payload) {
        byte[] body = new byte[payload.length + 2];
        body[0] = (byte) (acked >> 8);
        body[1] = (byte) acked;
        System.arraycopy(payload, 0, body, 2, payload.length);
        send(frame(BleManager.APP_CPP_CMD_COM_ACK, body));
    }

    /** The app's framing: FF A5, length, seg, src, dst, command, payload, 5A, checksum. */
    public static byte[] frame(int cmd, byte... payload) {
        ArrayList<Byte> out = new ArrayList<Byte>();
        for (byte b : new byte[] {(byte) 0xFF, (byte) 0xA5, 0, 1, (byte) 0xFF, 0, (byte) (cmd >> 8), (byte) cmd}) {
            out.add(b);
        }
        for (byte b : payload) {
            out.add(b);
        }
        out.add(BleManager.END_TAG);
        out.set(2, (byte) (out.size() + 1));
        out.add(BleManager.checkSumCalc2(out));
        byte[] bytes = new byte[out.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = out.get(i);
        }
        return bytes;
    }

    /** Notifies the app of one frame on RX, later, on the main looper. */
    private void send(final byte[] data) {
        final BluetoothGatt link = gatt;
        main.post(() -> {
            rx.setValue(data);
            app.onCharacteristicChanged(link, rx);
        });
    }
}
