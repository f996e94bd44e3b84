package com.quarolio.bpc.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.quarolio.bpc.Item;
import com.quarolio.bpc.stub.StandInPlug;
import com.quarolio.bpc.ui.activity.ScheduleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The frame checks and decoding that every exchange with a plug rests on. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String MAC = "00:11:22:33:44:55";
    private BleManager manager;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        manager = new BleManager();
        gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        // sockStatusLst and scheduleLst are static, so they are cleared to keep one test's decoded
        // entries out of the next.
        BleManager.sockStatusLst.clear();
        ScheduleActivity.scheduleLst.clear();
    }

    private BleManagerReturnData receive(byte[] frame) {
        return manager.onDataReceive(frame, frame.length, gatt);
    }

    /**
     * Builds a COM_ACK frame whose body starts with the acknowledged command as two big-endian
     * bytes. Each payload int follows, cut to its low byte, giving the same body that
     * StandInPlug.ack sends.
     */
    private static byte[] ack(int cmd, int... payload) {
        byte[] body = new byte[payload.length + 2];
        body[0] = (byte) (cmd >> 8);
        body[1] = (byte) cmd;
        for (int i = 0; i < payload.length; i++) {
            body[i + 2] = (byte) payload[i];
        }
        return StandInPlug.frame(BleManager.APP_CPP_CMD_COM_ACK, body);
    }

    @Test
    public void onlyAFrameWithItsChecksumLengthPreambleAndEndIsDecoded() {
        // Payload 0x15 sets bits 0x01, 0x04 and 0x10, which the asserts read as sockets 0 and 2 on
        // and battery mode set. The second byte's 0x01 turns on sleep timer 0.
        byte[] report = StandInPlug.frame(BleManager.APP_CPP_CMD_SYS_REPORT, (byte) 0x15, (byte) 0x01);
        assertEquals(BleManager.BLE_MANAGER_MSG_SYS_REPORT, receive(report).strReturnData);
        assertArrayEquals(new boolean[] {true, false, true, false}, BleManager.sockStatusLst.get(MAC));
        assertTrue(BleManager.batteryMode);
        assertTrue(BleManager.sleepTimerStatusLst.get(MAC)[0]);

        // Each broken copy fails one check only. Where a byte other than the checksum is changed,
        // the last byte is moved by the same amount so the checksum would still match.
        byte[] badSum = report.clone();
        badSum[badSum.length - 1]++;
        byte[] badLength = report.clone();
        // The length byte is off by one while the checksum agrees, so only the length check can
        // reject this frame.
        badLength[2]++;
        badLength[badLength.length - 1]++;
        byte[] badPreamble = report.clone();
        badPreamble[1] = 0x55;
        // 0xA5 becomes 0x55, and the checksum shifts by the same difference.
        badPreamble[badPreamble.length - 1] += (byte) (0x55 - 0xA5);
        byte[] badEnd = report.clone();
        // The end tag just before the checksum is replaced, and the checksum is bumped to match.
        badEnd[badEnd.length - 2] = 0x5B;
        badEnd[badEnd.length - 1]++;
        for (byte[] frame : new byte[][] {badSum, badLength, badPreamble, badEnd}) {
            // Every rejected frame decodes to "Nil" instead of a message.
            assertEquals("Nil", receive(frame).strReturnData);
        }
    }

    @Test
    public void acknowledgementsDecodeTheirPayload() {
        assertEquals(BleManager.BLE_MANAGER_MSG_SYS_READY,
                receive(ack(BleManager.APP_CPP_CMD_COM_INIT, 0x01, 0, 1, 2, 3, 0)).strReturnData);
        assertEquals("FW Ver: 1.2.3 w/o bootloader", BleManager.StrFwVer);
        assertTrue(BleManager.sockStatusLst.get(MAC)[0]);

        // Operation 0, the delete code, on slot 7 gives DEL_DONE with 7 in valRetureData.
        // Operation 9 is no known code and gives "Nil".
        BleManagerReturnData deleted = receive(ack(BleManager.APP_CPP_CMD_PROGRAM_SETTINGS, 0, 7));
        assertEquals(BleManager.BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE, deleted.strReturnData);
        assertEquals(7, deleted.valRetureData);
        assertEquals("Nil", receive(ack(BleManager.APP_CPP_CMD_PROGRAM_SETTINGS, 9, 0)).strReturnData);

        assertEquals(BleManager.BLE_MANAGER_MSG_GET_CLOCK_DONE,
                receive(ack(BleManager.APP_CPP_CMD_GET_CLOCK, 0x01, 0x2C, 0x07, 0xEA, 2, 13, 45, 59)).strReturnData);
        assertEquals(300, BleManager.getClkDayOfYear);
        assertEquals(2026, BleManager.getClkYear);
        assertEquals(13, BleManager.getClkHour);

        // Two little-endian floats follow the zero status bytes: 00 00 C0 3F is 1.5 and 00 00 80
        // 3E is 0.25, in the order StandInPlug writes vFactor and iFactor.
        receive(ack(BleManager.APP_CPP_CMD_GET_CALIB_VAL, 0, 0, 0xC0, 0x3F, 0, 0, 0x80, 0x3E));
        assertEquals(1.5f, BleManager.flo_vFactor, 0);
        assertEquals(0.25f, BleManager.flo_iFactor, 0);

        assertEquals(BleManager.BLE_MANAGER_MSG_ACK_MONITORING_VAL_REPORT, receive(StandInPlug.frame(
                BleManager.APP_CPP_CMD_MONITORING_VAL_REPORT, (byte) 0x01, (byte) 0x2C)).strReturnData);
        assertEquals(30.0f, BleManager.monitoringVal, 0);
    }

    private static byte[] dump(int[] first, int[] second) {
        // A dump packet is raw, with no frame or checksum: FF, the program-settings preamble, then
        // two 8-byte records. Each record is a flag byte (1 for an empty slot, 0 for a used one)
        // followed by the slot's seven program bytes, as StandInPlug's SYNC_ALL sends them.
        byte[] packet = new byte[18];
        packet[0] = (byte) 0xFF;
        packet[1] = BleManager.PREAMBLE_PROG_SETTING;
        int[][] slots = {first, second};
        for (int i = 0; i < 2; i++) {
            packet[2 + i * 8] = 1;
            if (slots[i] != null) {
                packet[2 + i * 8] = 0;
                for (int j = 0; j < 7; j++) {
                    packet[3 + i * 8 + j] = (byte) slots[i][j];
                }
            }
        }
        return packet;
    }

    @Test
    public void aProgramDumpKeepsSlotNumbersAndShowsTwelveHourTimes() {
        int[] midnightToNoon = {0xC0, 1, 0, 0, 0, 12, 15};
        int[] afternoon = {0x81, 0, 0, 13, 5, 23, 59};
        // Ten packets of two records cover slots 0 to 19. Slot 0 is the first record of packet 0,
        // and slot 9 is the second record of packet 4 (4 × 2 + 1). Only the tenth packet returns
        // SYNC_ALL_DONE.
        for (int packet = 0; packet < 10; packet++) {
            String result = receive(dump(packet == 0 ? midnightToNoon : null, packet == 4 ? afternoon : null)).strReturnData;
            assertEquals(packet == 9 ? BleManager.BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE : "Nil", result);
        }
        assertEquals(2, ScheduleActivity.scheduleLst.size());
        Item first = ScheduleActivity.scheduleLst.get(0);
        assertEquals(0, first.slotNum);
        // Hour 0 shows as 12 am and hour 12 as 12 pm.
        assertEquals("12:00 am -- 12:15 pm", first.strTimeDur);
        assertTrue(first.swPwrOnOff);
        Item second = ScheduleActivity.scheduleLst.get(1);
        assertEquals(9, second.slotNum);
        assertEquals("01:05 pm -- 11:59 pm", second.strTimeDur);
        // strSchType is the type byte in hex, and status byte 0 leaves the switch off.
        assertEquals("0x81", second.strSchType);
        assertFalse(second.swPwrOnOff);
    }
}
