/*
 * Turns a schedule entry into occupied time intervals counted in minutes from a weekly origin. The
 * constructor stores the display fields and, for each day bit set in dayOfWeek, adds one start and
 * one end minute to two parallel lists, so equal indexes form one interval.
 */
package com.quarolio.bpc;

import java.util.ArrayList;

public class Item {
    public String strTimeDur;
    public String strSchType;
    public Boolean swPwrOnOff;
    public int slotNum;
    public ArrayList<Integer> occupyStartTimeInMin;
    public ArrayList<Integer> occupyEndTimeInMin;
    private static final int DAY_SUN = 1;
    private static final int DAY_MON = 2;
    private static final int DAY_TUE = 3;
    private static final int DAY_WED = 4;
    private static final int DAY_THU = 5;
    private static final int DAY_FRI = 6;
    private static final int DAY_SAT = 7;

    public Item(String strTimeDur, String strSchType, Boolean swPwrOnOff, int slotNum, int startHour,
                int startMin, int endHour, int endMin, int dayOfWeek) {

        int intOccupyStartTimeInMin;
        int intOccupyEndTimeInMin;
        // Bit 6 pairs with i = DAY_SUN (1) and each pass shifts the mask right, so bit 0 pairs
        // with DAY_SAT (7); a dayOfWeek of 0 leaves both lists empty.
        int dayOfWeek_mask = 64;  // bit 6(64) to bit 0(1)

        this.occupyStartTimeInMin = new ArrayList<Integer>();
        this.occupyEndTimeInMin = new ArrayList<Integer>();
        this.strTimeDur = strTimeDur;
        this.strSchType = strSchType;
        this.swPwrOnOff = swPwrOnOff;
        this.slotNum = slotNum;

        if(dayOfWeek != 0)    // at least one day
        for(int i = DAY_SUN; i<(DAY_SAT+1); i++) {
            if((dayOfWeek&dayOfWeek_mask)>0) {
                intOccupyStartTimeInMin = (i*24 + startHour)*60 + startMin;
                intOccupyEndTimeInMin = (i*24 + endHour)*60 + endMin;
                // An end at or before the start moves to the next day: Monday (i = 2) from 22:00
                // to 2:00 gives start (48+22)*60 = 4200 and end (72+2)*60 = 4440.
                if(intOccupyEndTimeInMin<=intOccupyStartTimeInMin){
                    // this condition is designed for normnal off time case, turn off/on
                    // like from 1:00 turn off then turn on at 2:00
                    intOccupyEndTimeInMin = ((i+1)*24 + endHour)*60 + endMin;
                }
                this.occupyStartTimeInMin.add(intOccupyStartTimeInMin);
                this.occupyEndTimeInMin.add(intOccupyEndTimeInMin);
            }
            dayOfWeek_mask>>=1;
        }
    }
}
