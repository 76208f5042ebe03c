/*
 * Builds command frames for the beacon and writes them through MainActivity.mLeService. Every
 * frame starts with '$' and a command byte. Then comes the payload and a '*'. Two ASCII hex
 * checksum characters follow, and the frame ends with CR LF. System commands put a sub-command
 * byte after '0' and have no length byte. Normal commands carry a one-byte payload length. Name
 * and UUID frames longer than 20 bytes are split into a 20-byte write and a second write posted
 * 100 ms later through the shared static sendbuff. The constants also hold the defaults used when
 * a scan record lacks fields, and the reply codes the activities match.
 */
package com.dranevik.beacon.configuration.v104;

import android.os.Handler;

import java.io.UnsupportedEncodingException;

public final class BeaconCmdSend {
	/**
	 * Holds the chunk for a pending delayed write; the Runnable reads it when it fires, so it
	 * sends whatever the most recent name or UUID call stored here.
	 */
	private static byte[] sendbuff;
	public static String gPassword;
	
	public static final int DEF_MAJOR = 10044;   //0x273C
	public static final int DEF_MINOR = 47558;   //0xB9C6
	public static final int DEF_ADVINTVL = 200;  //ms
	public static final int DEF_TXPWR = 0;
	public static final int DEF_MSDPWR= -61;
	public static final String DEF_NAME = "DranevikBeacon";
	public static final String DEF_UUID = "FDA50693A4E24FB1AFCFC6EB07647825";
	public static final String DEF_PASSWORD = "1234";
	public static final String UNIVERSAL_KEY = "3111";
	public static final byte SYSCMD_RESET = 'R';
	public static final byte SYSCMD_PASSWORD = 'C';
	public static final byte SYSCMD_FACTORY = 'F';
	
	/**
	 * Reply codes the beacon returns at index 1 of its reply frame.
	 */
	public static final byte BEACON_RELPY_PW_ERR = '#';
	public static final byte BEACON_RELPY_PW_REQ = '*';
	public static final byte BEACON_RELPY_CMD_ERR = '&';
	public static final byte BEACON_RELPY_CMD_OK = '@';
	public static final byte BEACON_RELPY_BATLVL_REP = '?';
	
	/**
	 * System frames use '0' as their command byte; normal commands use the ASCII digits '1'
	 * through '8'.
	 */
	private static final byte SYSCMD_INDEX = '0';
	public static final byte NORCMD_INDEX_UUID = '1';
	public static final byte NORCMD_INDEX_MAJOR = '2';
	public static final byte NORCMD_INDEX_MINOR = '3';
	public static final byte NORCMD_INDEX_MSDPWR= '4';
	public static final byte NORCMD_INDEX_NAME = '5';
	public static final byte NORCMD_INDEX_TXPWR = '6';
	public static final byte NORCMD_INDEX_ADVINTVL = '7';
	public static final byte NORCMD_INDEX_PASSWORD = '8';
	
	 public static void sendSystemCommand(byte sysCmd, String data) {        
	    	// System frames have no length byte: 3 header bytes plus the data plus 5 trailing
	    	// bytes, hence data length + 8.
	    	int buff_lenght = 0;   //$0sysCmdD*CHECKSUM\r\n
	    	int index = 0;

	    	if(data == null) {
	    		buff_lenght = 8;
	    	} else {    		
	        	buff_lenght = data.length() + 8;
	    	}
	    	
	    	// With the 8 fixed bytes, data longer than 12 characters makes the frame exceed 20
	    	// bytes, and the command is not sent.
	    	if(buff_lenght > 20) return;
	    	
	    	byte[] buffer = new byte[buff_lenght];
	    	
	    	if(data != null) {
	    	byte[] value = data.getBytes();
		    	for(index = 0; index < data.length(); index++) {
		    		buffer[index + 3] = value[index];	    		  
		    	}
	    	}
	    	// index ends at the data length (0 for null data), so adding 3 points just past the
	    	// data, where '*' goes.
	    	index += 3;	
	    	
	    	buffer[0] = '$';
	    	buffer[1] = SYSCMD_INDEX;
	    	buffer[2] = sysCmd;
	    	buffer[index] = '*';
	    	byte[] crc = create_crc(buffer, index + 5);
	    	
	    	buffer[index + 1] = crc[0];
	    	buffer[index + 2] = crc[1];
	    	
	    	buffer[index + 3] = 0x0D;
	    	buffer[index + 4] = 0x0A;
	    	
	    	MainActivity.mLeService.writeDataToPeripheral(buffer);
	    	
	 }
	 
	 public static void sendNormalCommand(byte norCmd, String Data) {
	    	int value_len = 0;
	    	byte[] value;
	    	try
	    	{
	      	value = Data.getBytes("UTF-8");
	      	value_len = value.length;
	    	}catch(UnsupportedEncodingException e){
	    		return;
	    	}
	    	
	    	// An empty string builds and sends nothing; gPassword is then left unchanged too.
	    	if(value_len > 0) {
		    	byte[] send_buff = new byte[8 + value_len];
	    		send_buff[0] = '$';
	    		send_buff[1] = norCmd;
	    		// The length byte counts UTF-8 bytes, not characters.
	    		send_buff[2] = (byte)value_len;
		    	for(int i = 0; i < value_len; i++) {
		    		send_buff[i+3] = value[i];	    		  
		    	}
		    	send_buff[value_len+3] = '*';
		    	// Example: index '7' with "300" XORs 0x37^0x03^0x33^0x30^0x30 = 0x07, so the
		    	// checksum characters are '0','7' and the frame is 11 bytes.
		    	byte[] crc = create_crc(send_buff, value_len+4);
		    	
		    	send_buff[value_len+4]= crc[0];
		    	send_buff[value_len+5] = crc[1];
		    	
		    	send_buff[value_len+6] = 0x0D;
		    	send_buff[value_len+7] = 0x0A;		    	
		    	MainActivity.mLeService.writeDataToPeripheral(send_buff);
		    	// gPassword is recorded as soon as the frame is written, before any reply from the
		    	// beacon.
		    	if(norCmd == BeaconCmdSend.NORCMD_INDEX_PASSWORD)
		    		gPassword = Data;
	    	}
	 }
	 
	 /**
	  * Names are limited to 32 UTF-8 bytes, a frame of at most 40 bytes. A frame over 20 bytes goes
	  * out in two writes, the first 20 bytes at once and the rest 100 ms later; a shorter frame goes
	  * out whole 100 ms after the call.
	  */
	 public static void sendBeaconNameCommand(String name) {
	    	int value_len = 0;
	    	byte[] value;
	    	int start_index = 0; 
	    	int buff_length = 0;    
	    	try
	    	{
	      	value = name.getBytes("UTF-8");
	      	value_len = value.length;
	    	}catch(UnsupportedEncodingException e){
	    		return;
	    	}
	    	
	    	if(value_len > 32)  return;
	    	
	    	if(value_len > 0) {
	    		buff_length = value_len + 8;
		    	byte[] buffer = new byte[buff_length];
	    		buffer[0] = '$';
	    		buffer[1] = BeaconCmdSend.NORCMD_INDEX_NAME;
	    		buffer[2] = (byte)value_len;
		    	for(int i = 0; i < value_len; i++) {
		    		buffer[i+3] = value[i];	    		  
		    	}
		    	buffer[value_len+3] = '*';
		    	// Passing the whole length is harmless, since create_crc stops at the '*'.
		    	byte[] crc = create_crc(buffer, buff_length);
		    	buffer[value_len+4] = crc[0];
		    	buffer[value_len+5] = crc[1];
		    	buffer[value_len+6] = 0x0D;
		    	buffer[value_len+7] = 0x0A;
		    	
		    	if(buff_length > 20) {
			    	byte[] send_buff = new byte[20];
			    	for(int i=0; i<20; i++) {
			    		send_buff[i] = buffer[i];
			    	}
		    		MainActivity.mLeService.writeDataToPeripheral(send_buff);
		    		start_index = 20;
		    		buff_length -= 20;
		    	}
		    	byte[] send_buff = new byte[buff_length];
		    	for(int j=0; j<buff_length; j++) {
		    		send_buff[j] = buffer[start_index+j];
		    	}
		    	// The final chunk waits in the static field for the delayed write; a 12-byte name
		    	// (20-byte frame) skips the first write and goes out whole after the delay.
		    	sendbuff = send_buff;
		    	// new Handler() binds to the calling thread's Looper, so callers must run on a
		    	// thread that has one, such as the UI thread.
		    	new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
				            	MainActivity.mLeService.writeDataToPeripheral(sendbuff);	          		          		  	
							}
						}, 100);
	    	}
		    	
	 }
	 
	 public static void sendUuidCommand(String Uuid) {
	    	int value_len = 0;
	    	byte[] value;
	         	    	
	    	try
	    	{
	      	value = Uuid.getBytes("UTF-8");
	      	value_len = value.length;
	    	}catch(UnsupportedEncodingException e){
	    		return;
	    	}
	    	
	    	// Only a 32-byte value is accepted, such as the 32 hex characters of DEF_UUID, so the
	    	// frame is always 40 bytes.
	    	if(value_len != 32) return;

    		final byte[] buffer = new byte[4+value_len+4];
    		buffer[0] = '$';
    		buffer[1] = BeaconCmdSend.NORCMD_INDEX_UUID;
    		buffer[2] = (byte)value_len;
    		int i_byte = 3;
	    	for(byte b: value) {
	    		buffer[i_byte++] = b;	 
	    	}
	    	
	    	// With 32 payload bytes, '*' lands at index 35, the checksum at 36–37 and CR LF at
	    	// 38–39.
	    	buffer[4+value_len-1] = '*';
	    	byte[] crc = create_crc(buffer, 32+4); 
	    	buffer[36] = crc[0];
	    	buffer[37] = crc[1];
	    	buffer[38] = 0x0D;
	    	buffer[39] = 0x0A;	    	
	    	
	    	byte[] send_buff = new byte[20];
	    	for(i_byte=0; i_byte<20; i_byte++) {
	    		send_buff[i_byte] = buffer[i_byte];
	    	}
	    	MainActivity.mLeService.writeDataToPeripheral(send_buff);
	    	
	    	for(i_byte=0; i_byte<20; i_byte++) {
	    		send_buff[i_byte] = buffer[i_byte+20];
	    	}
	    	sendbuff = send_buff;
	    	new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
			            	MainActivity.mLeService.writeDataToPeripheral(sendbuff);	          		          		  	
						}
					}, 100);
	    	
		    	
	 }
	    
	 /**
	  * XORs the bytes from index 1 up to the first '*' (a '*' inside the payload also ends it) and
	  * renders the result as two uppercase hex digits. For example, 0xA5 gives 'A','5'.
	  */
	 private static byte[] create_crc(byte[] buff, int length) {
	    	byte data = 0;
	    	byte temp = 0;
	    	byte[] crc = new byte[2];
	    	
	    	for(int i=1; i<length; i++) {
	    		if(buff[i] == '*') break;
	    		data = (byte) (data ^ buff[i]);
	    	} 
	    	
	    	temp = (byte) ((data & 0xF0) >> 4);
	    	if(temp<10) {
	        	crc[0] = (byte) (temp+'0');
	    	} else {
	    		crc[0] = (byte) (temp-10+'A');
	    	}
	    	
	    	temp = (byte) (data & 0x0F);
	    	if(temp<10) {
	        	crc[1] = (byte) (temp+'0');
	    	} else {
	    		crc[1] = (byte) (temp-10+'A');
	    	}
	    	return crc;
	 }
}
