/*
 * Turns BLE scan records into beacon fields and keeps the found beacons. The static parsers read
 * the service-data section (AD type 0x16) and the manufacturer section (0xFF). isBeacon filters on
 * their exact lengths, and getBeaconInfoFromScanRecord returns the fields as a positional list. An
 * instance keeps devices in an ordered list and each field in a map keyed by MAC address, so
 * position-based getters go list → address → map.
 */
package com.dranevik.beacon.configuration.v104;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconsInfo {
	private static String TAG = "MyLog";
	/**
	 * Order of discovery; gives each beacon its position for the index-based getters.
	 */
	private List<BluetoothDevice> BeaconsList;
	private Map<String,Integer> BeaconsRssi;
	private Map<String,byte[]> BeaconsUUID;
	private Map<String,Integer> BeaconsMajor;
	private Map<String,Integer> BeaconsMinor;
	private Map<String,Integer> BeaconsTxpower;
	private Map<String,Integer> BeaconsMeasuredpower;
	private Map<String,Integer> BeaconsBatteryLevel;
	private Map<String,Integer> BeaconsAdvInterval;
	
	public BeaconsInfo(){
    	BeaconsList = new ArrayList<BluetoothDevice>();
    	BeaconsRssi = new HashMap<String, Integer>();
    	BeaconsUUID = new HashMap<String, byte[]>();
    	BeaconsMajor = new HashMap<String, Integer>();
    	BeaconsMinor = new HashMap<String, Integer>();
    	BeaconsTxpower = new HashMap<String, Integer>();
        BeaconsMeasuredpower = new HashMap<String, Integer>();
        BeaconsBatteryLevel = new HashMap<String, Integer>();
        BeaconsAdvInterval = new HashMap<String, Integer>();
	}
	

    /**
     * Returns seven entries in this order: 16-byte UUID, major, minor, measured power, TX power,
     * interval in ms, battery level. addBeacon reads them by these positions. Sections that are
     * missing or too short fall back to zeros or the BeaconCmdSend defaults.
     */
    public static List<Object> getBeaconInfoFromScanRecord(byte[] scanRecord) {
        List<Object> beaconInfo = new ArrayList<Object>();
        byte[] UUID = new byte[16];
        short bat_lvl;
        byte Txpower;
        int adv_interval;

        int MH, ML;
        
        int Major;
        int Minor;
        byte Measured_Power;
	    // AD type 0x16: service data
	    byte[] type_data = ParseLeAdvData.adv_report_parse((short) 0x16,scanRecord);
	    if(type_data != null && type_data.length >= 15) {
	        bat_lvl = type_data[0];
	        Txpower = type_data[13];
	        // The interval byte counts hundreds of ms, so 3 becomes 300.
	        adv_interval = type_data[14] * 100;
	    } else {
	        bat_lvl = 0;
	        Txpower = (byte) BeaconCmdSend.DEF_TXPWR;
	        adv_interval = BeaconCmdSend.DEF_ADVINTVL;
	    }
	    Log.d(TAG, "Battery Level:" + bat_lvl);
	    Log.d(TAG, "Adv Interval:" + adv_interval);
	    
	    // AD type 0xFF: manufacturer specific data
	    type_data = ParseLeAdvData.adv_report_parse((short) 0xFF,scanRecord);
	    if(type_data != null && type_data.length >= 25) {
	        for(int i = 0; i<16; i++) UUID[i] = type_data[i+4];
	        // Adding 256 turns a negative signed byte into 0–255. Bytes 0x27 and 0x3C give 39<<8 |
	        // 60 = 10044, which is DEF_MAJOR.
	        if(type_data[20]<0) MH = type_data[20] + 256;
	        else MH = type_data[20];
	        if(type_data[21]<0) ML = type_data[21] + 256;
	        else ML = type_data[21];
	        Major = MH << 8 | ML;
	        if(type_data[22]<0) MH = type_data[22] + 256;
	        else MH = type_data[22];
	        if(type_data[23]<0) ML = type_data[23] + 256;
	        else ML = type_data[23];
	        Minor = MH << 8 | ML;
	        Measured_Power = type_data[24];
	    } else {
	        Major = BeaconCmdSend.DEF_MAJOR;
	        Minor = BeaconCmdSend.DEF_MINOR;
	        Measured_Power = (byte) BeaconCmdSend.DEF_MSDPWR;
	    }
        Log.d(TAG, "Major :" + Major);
        Log.d(TAG, "Minor :" + Minor);
        Log.d(TAG, "Measured_Power :" + Measured_Power);
        beaconInfo.add(UUID);
        beaconInfo.add(Major);
        beaconInfo.add(Minor);
        // Measured and TX power stay signed, so a stored -61 reads back as -61.
        beaconInfo.add((int)Measured_Power);
        beaconInfo.add((int)Txpower);
        beaconInfo.add(adv_interval);
        beaconInfo.add((int)bat_lvl);
	    return beaconInfo;
    }
    
    /**
     * Service data is optional, but if present it must be exactly 15 bytes with 'u' at index 1.
     * Manufacturer data is required and must be exactly 25 bytes. The parser above accepts longer
     * sections.
     */
    public static boolean isBeacon(byte[] scanRecord){
    	byte[] type_data = ParseLeAdvData.adv_report_parse((short) 0x16,scanRecord);
    	if(type_data!=null){
    		if(type_data.length!=15 || type_data[1]!='u' ) return false;
    	}
	    type_data = ParseLeAdvData.adv_report_parse((short) 0xFF,scanRecord);
	    if(type_data==null || type_data.length!=25) return false;
	    return true;
    }
    
    /**
     * Each call appends the device to the list, while the maps overwrite by address. A device
     * added twice therefore appears twice in the list, and both entries share the newest values.
     */
    public void addBeacon(BluetoothDevice beaconDev, int rssi, List<Object> newBeaconInfo){
    	String addr = beaconDev.getAddress();
    	byte[] uuid = (byte[])newBeaconInfo.get(0);
        int major = (Integer)newBeaconInfo.get(1);
        int minor = (Integer)newBeaconInfo.get(2);
        int msdpwr = (Integer)newBeaconInfo.get(3);
        int txpwr = (Integer)newBeaconInfo.get(4);
        int advintvl = (Integer)newBeaconInfo.get(5);
        int batlvl = (Integer)newBeaconInfo.get(6);
    	BeaconsList.add(beaconDev);
    	BeaconsRssi.put(addr, rssi);
    	BeaconsUUID.put(addr, uuid);
    	BeaconsMajor.put(addr, major);
    	BeaconsMinor.put(addr, minor);
    	BeaconsMeasuredpower.put(addr, msdpwr);
    	BeaconsTxpower.put(addr, txpwr);
    	BeaconsAdvInterval.put(addr, advintvl);
    	BeaconsBatteryLevel.put(addr, batlvl);
    }

    public void refleshBeaconRssi(BluetoothDevice dev, int rssi){
    	BeaconsRssi.put(dev.getAddress(),rssi);
    }
    
    /**
     * The device must already have been added; otherwise unboxing the missing RSSI throws.
     */
    public int getBeaconRssi(BluetoothDevice dev){
    	return BeaconsRssi.get(dev.getAddress());
    }
    
    public BluetoothDevice getBeaconDev(int location){
    	return BeaconsList.get(location);
    }
    
    /**
     * Returns the list field itself, so changes through it affect the position lookups.
     */
    public List<BluetoothDevice> getBeaconsList(){
    	return BeaconsList;
    }
    
    /**
     * location must be a valid list index; the value then comes from the map under that device's
     * address.
     */
    public int getBeaconRssi(int location){
    	String addr = BeaconsList.get(location).getAddress();
    	return BeaconsRssi.get(addr);
    }
    
    public byte[] getBeaconUUID(int location){
    	String addr = BeaconsList.get(location).getAddress();
    	return BeaconsUUID.get(addr);
    }
    
    public int getBeaconMajor(int location){
    	String addr = BeaconsList.get(location).getAddress();
    	return BeaconsMajor.get(addr);
    }
    
    public int getBeaconMinor(int location){
    	String addr = BeaconsList.get(location).getAddress();
    	return BeaconsMinor.get(addr);
    }
    
    public int getBeaconTxpower(int location){
    	String addr = BeaconsList.get(location).getAddress();
    	return BeaconsTxpower.get(addr);
    }
    
    public int getBeaconMeasuredpower(int location){
    	String addr = BeaconsList.get(location).getAddress();
    	return BeaconsMeasuredpower.get(addr);
    }
    
    public int getBeaconBatteryLevel(int location){
    	String addr = BeaconsList.get(location).getAddress();
    	return BeaconsBatteryLevel.get(addr);
    }
    
    public int getBeaconAdvInterval(int location){
    	String addr = BeaconsList.get(location).getAddress();
    	return BeaconsAdvInterval.get(addr);
    }
}
