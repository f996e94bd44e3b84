/*
 * Bundles a string and an integer so both travel as one value.
 */
package com.quarolio.bpc.ble;

public class BleManagerReturnData{
    public String strReturnData;
    public int valRetureData;

    public BleManagerReturnData(String str, int val){
        strReturnData = str;
        valRetureData = val;
    }
}
