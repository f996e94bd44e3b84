/*
 * Holds a Bluetooth device with its display name, MAC address and a slot index set after
 * construction. Each constructor fills the fields only for a non-null device; for null every field
 * keeps its default, so the strings stay null and slotIdx stays 0.
 */
package com.quarolio.bpc;

import android.bluetooth.BluetoothDevice;

public class DevItem {
    public String strDevName;
    public String strMacAddr;
    public BluetoothDevice btDev;
    public int slotIdx;

    public DevItem(BluetoothDevice btDev){
        if(btDev!=null){
            this.btDev = btDev;
            this.strDevName = btDev.getName();
            this.strMacAddr = btDev.getAddress();
        }
    }

    /**
     * Uses the given name instead of the device's own, while the address still comes from the
     * device.
     */
    public DevItem(BluetoothDevice btDev, String btName){
        if(btDev!=null){
            this.btDev = btDev;
            this.strDevName = btName;
            this.strMacAddr = btDev.getAddress();
        }
    }

    public DevItem(BluetoothDevice btDev, String btName, String btAddr){
        if(btDev!=null){
            this.btDev = btDev;
            this.strDevName = btName;
            this.strMacAddr = btAddr;
        }
    }

    public void setStateSlotUsingIdx(int idx){
        this.slotIdx = idx;
    }

    public String getStrDevName() {
        return strDevName;
    }

    public String getStrMacAddr() {
        return strMacAddr;
    }

    public BluetoothDevice getBtDev() {
        return btDev;
    }
}
