/*
 * Parses notification packets from a BLE device and turns each into a message string plus an
 * optional value for the caller, while storing decoded readings in public static fields and in
 * per-address maps. onDataReceive copies a packet into the shared static receive buffer.
 * Program-settings packets (0xFF 0xA8) go straight to schedule collection. Other packets pass
 * through decryption, checksum, length and framing checks before analysisCmd decodes the 16-bit
 * command word. Acknowledgements are dispatched again on the acknowledged command to handlers that
 * read fixed byte offsets from that same buffer, so every handler depends on onDataReceive having
 * loaded the current packet first. Callers match the returned string against the BLE_MANAGER_MSG
 * constants and then read the static fields the handler filled in.
 */
package com.quarolio.bpc.ble;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.util.Log;

import com.quarolio.bpc.Item;
import com.quarolio.bpc.ui.activity.ScheduleActivity;
import com.quarolio.bpc.ui.activity.ScheduleActivity2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Every field the receive path touches is static except the program-settings counters, so all
 * instances share one receive buffer, one set of decoded readings and one pair of status maps
 * keyed by device address.
 */
public class BleManager extends Activity {

    /**
     * These strings are the strReturnData values handed back by onDataReceive; a result of "Nil"
     * means the packet failed a check or its command produces no message.
     */
    public static final String BLE_MANAGER_MSG_SYS_READY = "BLE_MANAGER_MSG_SYS_READY";
    public static final String BLE_MANAGER_MSG_SYS_REPORT = "BLE_MANAGER_MSG_SYS_REPORT";
    public static final String BLE_MANAGER_MSG_ACK_MONITORING_MODE = "BLE_MANAGER_MSG_ACK_MONITORING_MODE";
    public static final String BLE_MANAGER_MSG_ACK_MONITORING_VAL_REPORT = "BLE_MANAGER_MSG_ACK_MONITORING_VAL_REPORT";
    public static final String BLE_MANAGER_MSG_SLEEP_TIMER_SET_DONE = "BLE_MANAGER_MSG_SLEEP_TIMER_SET_DONE";
    public static final String BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE = "BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE";
    public static final String BLE_MANAGER_MSG_PROG_SETTING_ON_DONE = "BLE_MANAGER_MSG_PROG_SETTING_ON_DONE";
    public static final String BLE_MANAGER_MSG_PROG_SETTING_OFF_DONE = "BLE_MANAGER_MSG_PROG_SETTING_OFF_DONE";
    public static final String BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE = "BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE";
    public static final String BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE = "BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE";
    public static final String BLE_MANAGER_MSG_PROG_SETTING_ADD_DONE = "BLE_MANAGER_MSG_PROG_SETTING_ADD_DONE";
    public static final String BLE_MANAGER_MSG_PROG_SETTING_EDIT_DONE = "BLE_MANAGER_MSG_PROG_SETTING_EDIT_DONE";
    public static final String BLE_MANAGER_MSG_PROG_SETTING_UPDATE_DONE = "BLE_MANAGER_MSG_PROG_SETTING_UPDATE_DONE";
    public static final String BLE_MANAGER_MSG_CLR_CALIB_VAL_DONE = "BLE_MANAGER_MSG_CLR_CALIB_VAL_DONE";
    public static final String BLE_MANAGER_MSG_GET_CALIB_VAL_DONE = "BLE_MANAGER_MSG_GET_CALIB_VAL_DONE";
    public static final String BLE_MANAGER_MSG_GET_CLOCK_DONE = "BLE_MANAGER_MSG_GET_CLOCK_DONE";
    public static final String BLE_MANAGER_MSG_GET_HW_INFO_DONE = "BLE_MANAGER_MSG_GET_HW_INFO_DONE";
    public static final String BLE_MANAGER_MSG_FACTORY_RESET_DONE = "BLE_MANAGER_MSG_FACTORY_RESET_DONE";


    /**
     * Zero marks a passing check in the receive pipeline; each check returns -1 on failure.
     */
    static final int CPP_OK = 0;

    public enum State {
        UNKNOWN, IDLE, SCANNING, BLUETOOTH_OFF, CONNECTING, CONNECTED, DISCONNECTING
    }
    public static ArrayList<BluetoothGatt> mGattLst = new ArrayList<BluetoothGatt>();
    /**
     * Maps a device address to four socket on flags taken from the low nibble of a status byte;
     * the INIT ack, the switch-control ack and the system report each replace the whole array
     * rather than merging into it.
     */
    public static HashMap<String, boolean[]> sockStatusLst = new HashMap<String, boolean[]>();
    /**
     * Same shape as sockStatusLst, holding four sleep-timer flags per device address.
     */
    public static HashMap<String, boolean[]> sleepTimerStatusLst = new HashMap<String, boolean[]>();
    /**
     * Single global flags from bits 4 and 5 of the status byte; they are not keyed by address, so
     * the most recently decoded device overwrites them.
     */
    public static boolean batteryMode;
    public static boolean overLoad;
    public static boolean bol_wBootloader;
    public State mState = State.UNKNOWN;
    public static String TAG = "BleManager";
    private String BLE_MANAGER_BC = "BLE_MANAGER_BC";
    /**
     * Set from a monitoring value report as a 16-bit reading divided by ten.
     */
    public static float monitoringVal = 0;

    /**
     * Framing bytes: a checked packet starts 0xFF 0xA5 and has END_TAG as its second-last byte,
     * while 0xFF followed by PREAMBLE_PROG_SETTING marks a program-settings packet that skips
     * every check.
     */
    public static final byte PREAMBLE_1 = (byte) 0xFF;
    public static final byte PREAMBLE_2 = (byte) 0xA5;
    public static final byte PREAMBLE_PROG_SETTING = (byte) 0xA8;
    public static final byte END_TAG = (byte) 0x5A;
    private byte[] sendByteBuf = new byte[20];
    private int sendLen = 0;
    /**
     * Replaced by a fresh copy on each onDataReceive, so its length follows the packet; the static
     * ack handlers read from it directly and do no length test of their own.
     */
    private static byte[] recvByteBuf = new byte[20];
    private static int recvLen = 0;
    private int MAX_SOCK_SINGLE_DEV = 4;
    /**
     * Decoded results of the GET_CLOCK, GET_HW_INFO, INIT and GET_CALIB_VAL acks; they hold valid
     * data only after the matching DONE string has been returned, and the next such ack from any
     * device overwrites them.
     */
    public static int getClkYear;
    public static int getClkDayOfYear;
    public static int getClkHour;
    public static int getClkMin;
    public static int getClkSec;
    public static int getHwRamSize;
    public static int getHwFlashSize;
    public static int getClkDayOfWeek;
    public static int getHwInfoICVer;
    public static String StrFwVer;
    public static float flo_vFactor;
    public static float flo_iFactor;

    private byte[][] pwrSwitchStatus;
    private byte[][] fwVer;
    private byte[] fwWithBootloader;

    /**
     * saveProgSettingsIndex counts program-settings packets toward a batch of ten, and
     * progSlotIndex numbers each 8-byte slot across the batch; both reset together when the batch
     * completes.
     */
    private int saveProgSettingsIndex = 0;
    private int progSlotIndex = 0;

    public BleManager() {
        pwrSwitchStatus = new byte[10][MAX_SOCK_SINGLE_DEV];
        fwVer = new byte[20][3];
        fwWithBootloader = new byte[20];
        for(int i=0 ; i<10 ; i++){
            pwrSwitchStatus[i] = new byte[MAX_SOCK_SINGLE_DEV];
            fwVer[i] = new byte[3];
        }
    }

    /**
     * Removing an address that has no entry leaves the map unchanged.
     */
    public static void clearSockStatusLst(String macAddr) {
        sockStatusLst.remove(macAddr);
    }

    public static void clearSleepTimerStatusLst(String macAddr) {
        sleepTimerStatusLst.remove(macAddr);
    }


    /**
     * Always returns CPP_OK, so the decryption stage in onDataReceive passes every packet through
     * unchanged.
     */
    private int decryptPacket() {
        return 0;
    }

    /**
     * Compares checkSumCalc over all bytes before the last with the last byte, which holds the
     * transmitted checksum; this runs before the length check, so it relies on recvLen rather than
     * on the header's length byte.
     */
    private int chkSumProcess() {
        // check sum
        int rtn = 0;
        byte chksum = checkSumCalc(recvByteBuf, recvLen);
        if(chksum != recvByteBuf[recvLen-1]) {
            rtn = -1;
            Log.e(TAG, "Check sum error");
        }
        return rtn;
    }

    /**
     * Requires the header length byte at index 2 to equal the whole packet length, including
     * preamble, end tag and checksum; a 20-byte notification must carry 0x14 there. The byte is
     * compared signed, so only lengths up to 127 can match.
     */
    private int lengthChk() {
        //length check
        int rtn = 0;
        if (recvLen != recvByteBuf[2]) {
            rtn = -1;
            Log.e(TAG, "Length error");
        }

        return rtn;
    }

    /**
     * Checks both preamble bytes and that END_TAG sits just before the checksum, which gives the
     * frame layout FF A5 len seg src dst cmdHi cmdLo data... 5A chk.
     */
    private int preambleEndChk() {
        // preamble and end chk
        int rtn = 0;

        if((recvByteBuf[0] != PREAMBLE_1) || (recvByteBuf[1] != PREAMBLE_2) ||
                (recvByteBuf[recvLen-2] != END_TAG)) {
            rtn = -1;
            Log.e(TAG, "Preamble or end");
        }

        return rtn;
    }

    /**
     * Adds the signed bytes from index len-2 down to 0, skipping the final checksum byte, and
     * keeps the low 8 bits; two's complement addition wraps the same way, so this equals the
     * unsigned byte sum modulo 256. Example: data FF 02 gives -1 + 2 = 1, the same as 255 + 2 =
     * 257 mod 256, so the expected checksum is 0x01.
     */
    private byte checkSumCalc(byte[] data, int len) {
        Integer chkSum = 0;

        for(int i=len-2 ; i>=0 ; i--) {
            chkSum += data[i];
        }

        return Integer.valueOf(chkSum & 0xFF).byteValue();
    }

    /**
     * Unlike checkSumCalc, it sums every element and excludes none, so the list must hold only the
     * bytes to be covered; the low-8-bit wrap is the same.
     */
    public static byte checkSumCalc2(ArrayList<Byte> data) {
        Integer chkSum = 0;

        for(int i=0 ; i<data.size() ; i++) {
            chkSum += data.get(i);
        }

        return Integer.valueOf(chkSum & 0xFF).byteValue();
    }

    /**
     * Entry point for one notification: it copies inDataLen bytes of inData into the shared
     * buffer, so a length beyond inData pads with zeros and a shorter one truncates. The packet
     * needs at least two bytes, since index 1 is read before any check, and gatt supplies the
     * address that keys the status maps. Any failed check leaves the default "Nil"/0 result.
     */
    public BleManagerReturnData onDataReceive(byte[] inData, int inDataLen, BluetoothGatt gatt) {
        int cppRtn = CPP_OK;
        Arrays.fill(recvByteBuf, (byte)0);
        recvByteBuf = Arrays.copyOf(inData, inDataLen);
        recvLen = inDataLen;
        String macAddr = gatt.getDevice().getAddress();
        BleManagerReturnData bleManagerReturnDataRtn = new BleManagerReturnData("Nil", 0);

        // Program-settings packets carry schedule slots rather than a command frame, so they skip
        // all four checks and return only a string, leaving the value at 0.
        if((recvByteBuf[0] == PREAMBLE_1) && (recvByteBuf[1] == PREAMBLE_PROG_SETTING)) {
            String strRtn = saveProgSettings();
            bleManagerReturnDataRtn.strReturnData = strRtn;
        } else {
            // The checks run in order and the first failure stops the chain, so at most one error
            // is logged per bad packet, and analysisCmd runs only if all four pass.
            if (decryptPacket() != CPP_OK) {
                cppRtn = -1;
            } else if (chkSumProcess() != CPP_OK) {
                cppRtn = -1;
            } else if (lengthChk() != CPP_OK) {
                cppRtn = -1;
            } else if (preambleEndChk() != CPP_OK) {
                cppRtn = -1;
            }

            if (cppRtn == CPP_OK) {
                bleManagerReturnDataRtn = analysisCmd(macAddr);
            }
        }

        return bleManagerReturnDataRtn;
    }

    /**
     * Each call consumes one packet holding two 8-byte slots at offsets 2 and 10: available, type,
     * status, socket, start hour, start minute, end hour, end minute. A slot becomes an Item only
     * when its available byte is 0, and that Item is appended to both schedule lists. Returns
     * "Nil" until the tenth packet of a batch, then SYNC_ALL_DONE.
     */
    private String saveProgSettings() {
        String strRtn = "Nil";

        Log.i(TAG, "Program settings " + saveProgSettingsIndex);
        for(int i=0 ; i<2; i++) {
            // progSlotIndex still advances for skipped slots, so each Item's slot number reflects
            // its position in the batch, 0 to 19.
            if(recvByteBuf[2+(i*8)]==0) {
                byte startHour = recvByteBuf[6+(i*8)];
                byte startMin = recvByteBuf[7+(i*8)];
                byte endHour = recvByteBuf[8+(i*8)];
                byte endMin = recvByteBuf[9+(i*8)];
                String strStartAPM;
                // Converts to a 12-hour clock: 12 stays 12 pm, 13 to 23 lose 12, and 0 becomes 12
                // am. Example: start 0:30 and end 13:05 give "12:30 am -- 01:05 pm".
                if (startHour >= 12) {
                    strStartAPM = " pm";
                    if(startHour > 12)
                        startHour -= 12;
                } else {
                    strStartAPM = " am";
                }
                if(startHour == 0)
                    startHour = 12;
                String strEndAPM;
                if (endHour >= 12) {
                    strEndAPM = " pm";
                    if(endHour > 12)
                        endHour -= 12;
                } else {
                    strEndAPM = " am";
                }
                if(endHour == 0)
                    endHour = 12;
                String strTimeDur = String.format("%02d", startHour) + ":" + String.format("%02d", startMin) + strStartAPM + " -- " +
                                    String.format("%02d", endHour) + ":" + String.format("%02d", endMin) + strEndAPM;

                String strType = "";
                // Formatting a Byte with %x treats negative values as unsigned, so a type byte of
                // 0xA3 prints as "0xa3".
                strType = strType + String.format("0x%02x", recvByteBuf[3 + (i*8)]);
                // Only a status byte of exactly 1 counts as on; any other value is off.
                Boolean swOnOff = (recvByteBuf[4+(i*8)]==1)? true : false;

                Log.i(TAG, "Available     :" + recvByteBuf[2+(i*8)]);
                Log.i(TAG, "Type          :" + strType);
                Log.i(TAG, "Status        :" + recvByteBuf[4+(i*8)]);
                Log.i(TAG, "Socket Number :" + recvByteBuf[5+(i*8)]);
                Log.i(TAG, "Start Hour    :" + recvByteBuf[6+(i*8)]);
                Log.i(TAG, "Start Min     :" + recvByteBuf[7+(i*8)]);
                Log.i(TAG, "End Hour      :" + recvByteBuf[8+(i*8)]);
                Log.i(TAG, "End Min       :" + recvByteBuf[9+(i*8)]);

                // The Item keeps the raw 24-hour hour and minute bytes and the raw type byte
                // alongside the formatted strings.
                Item item = new Item(strTimeDur, strType, swOnOff, progSlotIndex, recvByteBuf[6+(i*8)], recvByteBuf[7+(i*8)], recvByteBuf[8+(i*8)], recvByteBuf[9+(i*8)], recvByteBuf[3 + (i*8)]);
                // Both lists receive the same Item object, so a change made to it through one list
                // shows in the other.
                ScheduleActivity.scheduleLst.add(item);
                ScheduleActivity2.scheduleLst.add(item);
            }
            Log.i(TAG, "Program slot :" + progSlotIndex++);
        }

        saveProgSettingsIndex++;
        // Ten packets of two slots cover twenty slots; after the tenth, both counters reset so the
        // next sync starts at slot 0. A batch cut short leaves the counters part-way, and the next
        // packet continues from there.
        if(saveProgSettingsIndex == 10) {
            saveProgSettingsIndex = 0;
            progSlotIndex = 0;
            strRtn = BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE;
        }

        return strRtn;
    }

    /**
     * Reads the command word from bytes 6-7 and the first data word from bytes 8-9, both
     * big-endian; for an ACK the data word is the command being acknowledged. Example: bytes 00 03
     * 00 14 give cmd 3 (ACK) and ackCmd 0x14 (GET_CLOCK).
     */
    private BleManagerReturnData analysisCmd(String macAddr) {
        BleManagerReturnData BleManagerReturnDataInst = new BleManagerReturnData("Nil", 0);
        String strRtn;
        Byte cmdHi = recvByteBuf[6];
        Byte cmdLo = recvByteBuf[7];
        int cmd = ((int)(cmdHi & 0xFF) << 8) | (cmdLo & 0xFF);
        cmdHi = recvByteBuf[8];
        cmdLo = recvByteBuf[9];
        int ackCmd = ((int)(cmdHi & 0xFF) << 8) | (cmdLo & 0xFF);

        switch(cmd) {
            case APP_CPP_CMD_COM_ECHO:
                Log.i(TAG, "APP_CPP_CMD_COM_ECHO");
                break;

            case APP_CPP_CMD_COM_RST:
                Log.i(TAG, "APP_CPP_CMD_COM_RST");
                break;

            case APP_CPP_CMD_COM_INIT:
                Log.i(TAG, "APP_CPP_CMD_COM_INIT");
                break;

            // Only ACK, system report and monitoring report produce a result; the other commands
            // are logged and return "Nil".
            case APP_CPP_CMD_COM_ACK:
                Log.i(TAG, "APP_CPP_CMD_COM_ACK");
                BleManagerReturnDataInst = ackCmdHandler(ackCmd, macAddr);
                break;

            case APP_CPP_CMD_COM_NACK:
                Log.i(TAG, "APP_CPP_CMD_COM_NACK");
                break;

            case APP_CPP_CMD_SYS_REPORT:
                Log.i(TAG, "APP_CPP_CMD_SYS_REPORT");
                // A system report carries no acknowledged command, so its status bytes sit at 8
                // and 9 rather than 10 and 11.
                strRtn = sysReportHandler(ackCmd, macAddr);
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            case APP_CPP_CMD_MONITORING_VAL_REPORT:
                Log.i(TAG, "APP_CPP_CMD_MONITORING_VAL_REPORT");

                // The reading is a big-endian unsigned 16-bit value in tenths: bytes 04 D2 are
                // 1234, stored as 123.4.
                Byte valHi = recvByteBuf[8];
                Byte valLo = recvByteBuf[9];
                int val = ((int)(valHi & 0xFF) << 8) | (valLo & 0xFF);
                monitoringVal = (float)val/(float)10.0;
                strRtn = BLE_MANAGER_MSG_ACK_MONITORING_VAL_REPORT;
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            case APP_CPP_CMD_PROGRAM_SETTINGS:
                Log.i(TAG, "APP_CPP_CMD_PROGRAM_SETTINGS");
                break;

            default:
                break;
        }
        return BleManagerReturnDataInst;
    }

    /**
     * Dispatches on the acknowledged command; in acks that carry data, the payload starts at byte
     * 10, after the two command words. Handlers that fill static fields run before the DONE string
     * is set, so a caller that sees that string can read the fields at once.
     */
    private BleManagerReturnData ackCmdHandler(int ackCmd, String macAddr) {
        BleManagerReturnData BleManagerReturnDataInst = new BleManagerReturnData("Nil", 0);
        String strRtn;

        switch(ackCmd){
            case APP_CPP_CMD_COM_INIT:
                Log.i(TAG, "APP_CPP_CMD_COM_INIT, system is ready");
                ackCmdInitHandle(macAddr);
                strRtn = BLE_MANAGER_MSG_SYS_READY;
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            // Switch-control acks update the socket flags but return "Nil", so no message string
            // announces the change.
            case APP_CPP_CMD_SWITCH_CTRL:
                Log.i(TAG, "APP_CPP_CMD_SWITCH_CTRL");
                BleManagerReturnDataInst = ackCmdSwitchCtrlHandle(macAddr);
                break;

            case APP_CPP_CMD_SYNC_FLASH_DAT:
                Log.i(TAG, "APP_CPP_CMD_SYNC_FLASH_DAT");
                break;

            case APP_CPP_CMD_SYNC_RAM_DAT:
                Log.i(TAG, "APP_CPP_CMD_SYNC_RAM_DAT");
                break;

            case APP_CPP_CMD_MONITORING_MODE:
                Log.i(TAG, "APP_CPP_CMD_MONITORING_MODE");
                strRtn = BLE_MANAGER_MSG_ACK_MONITORING_MODE;
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            case APP_CPP_CMD_CAL_MODE:
                Log.i(TAG, "APP_CPP_CMD_CAL_MODE");
                break;

            case APP_CPP_CMD_DFU_MODE:
                Log.i(TAG, "APP_CPP_CMD_DFU_MODE");
                break;

            case APP_CPP_CMD_SET_CLK:
                Log.i(TAG, "APP_CPP_CMD_SET_CLK");
                break;

            case APP_CPP_CMD_PROGRAM_SETTINGS:
                Log.i(TAG, "APP_CPP_CMD_PROGRAM_SETTINGS");
                BleManagerReturnDataInst = ackCmdProgramSettingHandle();
                break;

            case APP_CPP_CMD_SLEEP_TIMER:
                Log.i(TAG, "APP_CPP_CMD_SLEEP_TIMER");
                strRtn = BLE_MANAGER_MSG_SLEEP_TIMER_SET_DONE;
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            case APP_CPP_CMD_CLR_CALIB_VAL:
                Log.i(TAG, "APP_CPP_CMD_CLR_CALIB_VAL");
                strRtn = BLE_MANAGER_MSG_CLR_CALIB_VAL_DONE;
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            case APP_CPP_CMD_GET_CALIB_VAL:
                Log.i(TAG, "APP_CPP_CMD_GET_CALIB_VAL");
                ackCmdGetCalibVal();
                strRtn = BLE_MANAGER_MSG_GET_CALIB_VAL_DONE;
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            case APP_CPP_CMD_FACTORY_RESET:
                Log.i(TAG, "APP_CPP_CMD_FACTORY_RESET");
                strRtn = BLE_MANAGER_MSG_FACTORY_RESET_DONE;
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            case APP_CPP_CMD_GET_CLOCK:
                Log.i(TAG, "APP_CPP_CMD_GET_CLOCK");
                ackCmdGetClk();
                strRtn = BLE_MANAGER_MSG_GET_CLOCK_DONE;
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            case APP_CPP_CMD_GET_HW_INFO:
                Log.i(TAG, "APP_CPP_CMD_GET_HW_INFO");
                ackCmdGetHwInfo();
                strRtn = BLE_MANAGER_MSG_GET_HW_INFO_DONE;
                BleManagerReturnDataInst.strReturnData = strRtn;
                break;

            default:
                break;
        }
        return BleManagerReturnDataInst;
    }

    /**
     * Bytes 10-11 hold the day of year and 12-13 the year, both big-endian; bytes 14-17 are day of
     * week, hour, minute and second as single bytes. Single bytes are sign-extended, so values
     * above 127 read as negative. Reading byte 17 means the packet must be at least 20 bytes long
     * for the end tag and checksum to follow.
     */
    private static void ackCmdGetClk() {
        Byte dayOfYearHi = recvByteBuf[10];
        Byte dayOfYearLo = recvByteBuf[11];
        getClkDayOfYear = ((int)(dayOfYearHi & 0xFF) << 8) | (dayOfYearLo & 0xFF);
        Byte yearHi = recvByteBuf[12];
        Byte yearLo = recvByteBuf[13];
        getClkYear = ((int)(yearHi & 0xFF) << 8) | (yearLo & 0xFF);
        getClkDayOfWeek = recvByteBuf[14];
        getClkHour = recvByteBuf[15];
        getClkMin  = recvByteBuf[16];
        getClkSec  = recvByteBuf[17];
    }

    /**
     * The IC version is byte 10; the RAM and flash sizes are big-endian 16-bit values at bytes
     * 11-12 and 13-14, so 10 00 gives 4096.
     */
    private static void ackCmdGetHwInfo() {
        getHwInfoICVer = recvByteBuf[10];
        Byte ramHi = recvByteBuf[11];
        Byte ramLo = recvByteBuf[12];
        getHwRamSize = ((int)(ramHi & 0xFF) << 8) | (ramLo & 0xFF);
        Byte flashHi = recvByteBuf[13];
        Byte flashLo = recvByteBuf[14];
        getHwFlashSize = ((int)(flashHi & 0xFF) << 8) | (flashLo & 0xFF);
    }

    /**
     * Each factor is a 4-byte IEEE 754 float in little-endian order, unlike the big-endian 16-bit
     * fields elsewhere; bytes 00 00 80 3F decode to 1.0.
     */
    private static void ackCmdGetCalibVal() {
        byte [] arr_vFactByte = { recvByteBuf[10], recvByteBuf[11], recvByteBuf[12], recvByteBuf[13] };
        flo_vFactor = java.nio.ByteBuffer.wrap(arr_vFactByte).order(java.nio.ByteOrder.LITTLE_ENDIAN).getFloat();
        byte [] arr_iFactByte = { recvByteBuf[14], recvByteBuf[15], recvByteBuf[16], recvByteBuf[17] };
        flo_iFactor = java.nio.ByteBuffer.wrap(arr_iFactByte).order(java.nio.ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Byte 10 holds the socket flags in bits 0-3, battery mode in bit 4 and overload in bit 5, so
     * 0x25 sets sockets 0 and 2 and overload and leaves battery off. Byte 11 holds the sleep-timer
     * flags in bits 0-3. Bytes 12-14 form a dotted version, printed signed, and byte 15 equal to 1
     * adds the bootloader suffix: 01 02 03 01 gives "FW Ver: 1.2.3 w/ bootloader".
     */
    private static void ackCmdInitHandle(String macAddr) {
        boolean[] sockSt = new boolean[4];
        sockSt[0] = ((recvByteBuf[10]&0x01)==0x01)?true:false;
        // Each test masks one bit and shifts it down to bit 0, so the flag is true exactly when
        // that bit is set.
        sockSt[1] = ((recvByteBuf[10]&0x02)>>1==0x01)?true:false;
        sockSt[2] = ((recvByteBuf[10]&0x04)>>2==0x01)?true:false;
        sockSt[3] = ((recvByteBuf[10]&0x08)>>3==0x01)?true:false;
        sockStatusLst.put(macAddr, sockSt);

        batteryMode = ((recvByteBuf[10]&0x10)>>4==0x01)?true:false;
        overLoad = ((recvByteBuf[10]&0x20)>>5==0x01)?true:false;

        boolean[] sleepTimerSt = new boolean[4];
        sleepTimerSt[0] = ((recvByteBuf[11]&0x01)==0x01)?true:false;
        sleepTimerSt[1] = ((recvByteBuf[11]&0x02)>>1==0x01)?true:false;
        sleepTimerSt[2] = ((recvByteBuf[11]&0x04)>>2==0x01)?true:false;
        sleepTimerSt[3] = ((recvByteBuf[11]&0x08)>>3==0x01)?true:false;
        sleepTimerStatusLst.put(macAddr, sleepTimerSt);

        StrFwVer = "FW Ver: " + Integer.toString(recvByteBuf[12]) +
                "." + Integer.toString(recvByteBuf[13]) +
                "." + Integer.toString(recvByteBuf[14]);
        bol_wBootloader = (recvByteBuf[15]==1)?true:false;
        if(bol_wBootloader)
            StrFwVer += " w/ bootloader";
        else
            StrFwVer += " w/o bootloader";
    }

    /**
     * Reads only the socket nibble of byte 10; battery, overload and sleep-timer state keep their
     * previous values.
     */
    private static BleManagerReturnData ackCmdSwitchCtrlHandle(String macAddr) {
        String strRtn = "Nil";
        BleManagerReturnData bleMRtn = new BleManagerReturnData("Nil", 0);

        boolean[] sockSt = new boolean[4];
        sockSt[0] = ((recvByteBuf[10]&0x01)==0x01)?true:false;
        sockSt[1] = ((recvByteBuf[10]&0x02)>>1==0x01)?true:false;
        sockSt[2] = ((recvByteBuf[10]&0x04)>>2==0x01)?true:false;
        sockSt[3] = ((recvByteBuf[10]&0x08)>>3==0x01)?true:false;
        sockStatusLst.put(macAddr, sockSt);

        bleMRtn.strReturnData = strRtn;
        return bleMRtn;
    }

    /**
     * Byte 10 selects the result: 0 delete, 1 add, 2 edit, 3 off, 4 on, 5 sync all, 6 delete all,
     * 7 update; any other value gives "Nil". Only the delete case also returns byte 11 as the
     * value.
     */
    private static BleManagerReturnData ackCmdProgramSettingHandle() {
        String strRtn = "Nil";
        BleManagerReturnData bleMRtn = new BleManagerReturnData("Nil", 0);

        switch(recvByteBuf[10]) {
            case 0:
                strRtn = BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE;
                bleMRtn.valRetureData = recvByteBuf[11];
                break;

            case 1:
                strRtn = BLE_MANAGER_MSG_PROG_SETTING_ADD_DONE;
                break;

            case 2:
                strRtn = BLE_MANAGER_MSG_PROG_SETTING_EDIT_DONE;
                break;

            case 3:
                strRtn = BLE_MANAGER_MSG_PROG_SETTING_OFF_DONE;
                break;

            case 4:
                strRtn = BLE_MANAGER_MSG_PROG_SETTING_ON_DONE;
                break;

            case 5:
                strRtn = BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE;
                break;

            case 7:
                strRtn = BLE_MANAGER_MSG_PROG_SETTING_UPDATE_DONE;
                break;

            case 6:
                strRtn = BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE;
                break;

            default:
                break;
        }
        bleMRtn.strReturnData = strRtn;
        return bleMRtn;
    }

    /**
     * Uses the same bit layout as the INIT ack but at bytes 8 and 9, and unlike that ack it leaves
     * the firmware version untouched. Always returns SYS_REPORT.
     */
    private String sysReportHandler(int ackCmd, String macAddr) {
        boolean[] sockSt = new boolean[4];
        sockSt[0] = ((recvByteBuf[8]&0x01)==0x01)?true:false;
        sockSt[1] = ((recvByteBuf[8]&0x02)>>1==0x01)?true:false;
        sockSt[2] = ((recvByteBuf[8]&0x04)>>2==0x01)?true:false;
        sockSt[3] = ((recvByteBuf[8]&0x08)>>3==0x01)?true:false;
        sockStatusLst.put(macAddr, sockSt);

        batteryMode = ((recvByteBuf[8]&0x10)>>4==0x01)?true:false;
        overLoad = ((recvByteBuf[8]&0x20)>>5==0x01)?true:false;

        boolean[] sleepTimerSt = new boolean[4];
        sleepTimerSt[0] = ((recvByteBuf[9]&0x01)==0x01)?true:false;
        sleepTimerSt[1] = ((recvByteBuf[9]&0x02)>>1==0x01)?true:false;
        sleepTimerSt[2] = ((recvByteBuf[9]&0x04)>>2==0x01)?true:false;
        sleepTimerSt[3] = ((recvByteBuf[9]&0x08)>>3==0x01)?true:false;
        sleepTimerStatusLst.put(macAddr, sleepTimerSt);



        return BLE_MANAGER_MSG_SYS_REPORT;
    }

    /**
     * Sends an Intent that carries only the BLE_MANAGER_BC action and no extras, through the
     * Activity's context, so receivers must register for that action string.
     */
    private void broadcastMsg(String msgType, String msg){
        Intent mIntent = new Intent();
        mIntent.setAction(BLE_MANAGER_BC);
        sendBroadcast(mIntent);
        Log.i(TAG, "broadcastMsg");
    }


    ///// Header Information
    static final int APP_CPP_PACK_HDR_PREAMBLE_HIB = 0;   //!< Packet header - Preamble high byte
    /**
     * The parser reads these offsets as literal indexes: the command word at 6-7 and command data
     * from 8 on.
     */
    static final int APP_CPP_PACK_HDR_PREAMBLE_LOB = 1;   //!< Packet header - Preamble low byte
    static final int APP_CPP_PACK_HDR_LEN          = 2;   //!< Packet header - Header Length Byte
    static final int APP_CPP_PACK_HDR_SEG_NUM      = 3;  //!< Packet header - Packet Segment ID
    static final int APP_CPP_PACK_HDR_SRC_ID       = 4;  //!< Packet header - Source NodeID
    static final int APP_CPP_PACK_HDR_DES_ID       = 5;  //!< Packet header - Destination NodeID
    static final int APP_CPP_PACK_HDR_CMD_HIB      = 6;  //!< Packet header - Command Byte
    static final int APP_CPP_PACK_HDR_CMD_LOB      = 7;  //!< Packet header - Command Byte
    static final int APP_CPP_PACK_HDR_CMD_DAT      = 8;  //!< Packet header - Command Data

    /**
     * These values are compared with big-endian words built from bytes 6-7 in analysisCmd and from
     * bytes 8-9 in ackCmdHandler, so one value can name either a frame's own command or the
     * command it acknowledges.
     */
    public static final int APP_CPP_CMD_COM_ECHO                 = 0x0000;    //!< Command 0x0000 : COM_Echo
    public static final int APP_CPP_CMD_COM_RST                  = 0x0001;    //!< Command 0x0001 : Reset System
    public static final int APP_CPP_CMD_COM_INIT                 = 0x0002;    //!< Command 0x0002 : System initial.
    public static final int APP_CPP_CMD_COM_ACK                  = 0x0003;    //!< Command 0x0003 : Acknowledge
    public static final int APP_CPP_CMD_COM_NACK                 = 0x0004;    //!< Command 0x0004 : Not Acknowledge
    public static final int APP_CPP_CMD_SYS_REPORT               = 0x0005;    //!< Command 0x0005 : System report.
    public static final int APP_CPP_CMD_SET_CLK                  = 0x0006;    //!< Command 0x0006 : Set clock.
    public static final int APP_CPP_CMD_SWITCH_CTRL              = 0x0007;    //!< Command 0x0007 : Power switch control.
    public static final int APP_CPP_CMD_SYNC_FLASH_DAT           = 0x0008;    //!< Command 0x0008 : Sync Flash data.
    public static final int APP_CPP_CMD_SYNC_RAM_DAT             = 0x0009;    //!< Command 0x0009 : Sync RAM data.
    public static final int APP_CPP_CMD_PAGING                   = 0x000A;    //!< Command 0x000A : Paging.
    public static final int APP_CPP_CMD_MONITORING_MODE          = 0x000B;    //!< Command 0x000B : Monitoring mode.
    public static final int APP_CPP_CMD_MONITORING_VAL_REPORT    = 0x000C;    //!< Command 0x000C : Monitoring value report.
    public static final int APP_CPP_CMD_PROGRAM_SETTINGS         = 0x000D;    //!< Command 0x000D : Program settings.
    public static final int APP_CPP_CMD_SLEEP_TIMER              = 0x000E;    //!< Command 0x000E : Sleep Timer Settings.
    public static final int APP_CPP_CMD_CAL_MODE                 = 0x000F;    //!< Command 0x000F : Calibration Mode Settings.
    public static final int APP_CPP_CMD_GET_CALIB_VAL            = 0x0010;    //!< Command 0x0010 : Get Cal value.
    public static final int APP_CPP_CMD_CLR_CALIB_VAL            = 0x0011;    //!< Command 0x0011 : Clear Cal value.
    public static final int APP_CPP_CMD_FACTORY_RESET            = 0x0012;    //!< Command 0x0012 : Factory reset.
    public static final int APP_CPP_CMD_DFU_MODE                 = 0x0013;    //!< Command 0x0013 : Device Firmware Update mode.
    public static final int APP_CPP_CMD_GET_CLOCK                = 0x0014;    //!< Command 0x0014 : Get clock.
    public static final int APP_CPP_CMD_GET_HW_INFO              = 0x0015;    //!< Command 0x0015 : Get HW info.
}
