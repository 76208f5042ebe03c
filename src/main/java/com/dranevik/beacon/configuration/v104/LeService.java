/*
 * Bound service that owns one Bluetooth LE GATT link to a beacon and reports its progress through
 * local broadcasts. A client binds, takes the instance from LocalBinder, calls initializeLeSerivce
 * and then connectPeripheral. The GATT callbacks chain connection, service discovery, lookup of
 * the target service with its write and notify characteristics, and enabling notifications, and
 * ACTION_CONNECTED is sent only after the notification descriptor write succeeds. Commands go out
 * through writeDataToPeripheral, each notification from the notify characteristic is rebroadcast
 * as ACTION_NOTIFICATION with its bytes in EXTRA_DATA, and unbinding closes the link.
 */
package com.dranevik.beacon.configuration.v104;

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

import java.util.UUID;

public class LeService extends Service {
	private final static String TAG = "MyLog";
	
	/**
	 * Used as local broadcast actions; receivers such as FastConfigActivity filter on them.
	 */
	public final static String ACTION_CONNECT_FAIL = "com.ceibacity.rgb.LeService.ACTION_CONNECT_FAIL";
	public final static String ACTION_CONNECTED = "com.ceibacity.rgb.LeService.ACTION_CONNECTED";
	public final static String ACTION_DISCONNECTED = "com.ceibacity.rgb.LeService.ACTION_DISCONNECTED";
	public final static String ACTION_NOTIFICATION = "com.ceibacity.rgb.LeService.ACTION_NOTIFICATION";
	
	public final static String EXTRA_DATA = "com.ceibacity.rgb.LeService.EXTRA_DATA";
	public final static String EXTRA_IMGVID = "com.ceibacity.rgb.LeService.EXTRA_IMGVID";
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * getService hands back this service object itself rather than a remote interface.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Current link; set by connectPeripheral and cleared by mGattClose.
	 */
	private BluetoothGatt mBluetoothGatt;
	
	/**
	 * Filled by getPeripheralSerivce after discovery; enablePeripheralNotify and
	 * writeDataToPeripheral depend on them.
	 */
	private BluetoothGattService mTargetService;
	private BluetoothGattCharacteristic mWriteChar;
	private BluetoothGattCharacteristic mNotifyChar;
	
	/**
	 * 16-bit IDs on the Bluetooth base UUID; the last is the standard client characteristic
	 * configuration descriptor, whose write turns notifications on.
	 */
	private static final UUID UUIDOfService = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUIDOfWriteChar = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID UUIDOfNotifyChar = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID UUIDOfNotifyCCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private String remoteDeviceAddress;

	
 	public class LocalBinder extends Binder {
		public LeService getService() {
            return LeService.this;
        }
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Service onCreate");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Service onBind");
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		mGattClose();
		Log.d(TAG, "Service onUnbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy(){
		Log.d(TAG, "on Destory...");
		super.onDestroy();
	}
	
	/**
	 * Must succeed before any connect call, because those calls use mBluetoothAdapter; returns
	 * false when there is no Bluetooth manager or adapter.
	 */
	public boolean initializeLeSerivce() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
 		mBluetoothAdapter = mBluetoothManager.getAdapter();
		
 		return mBluetoothAdapter != null;
	}
	
	private void mGattReset() { // reset
		mBluetoothGatt = null;
		mTargetService = null;
		mWriteChar = null;
		mNotifyChar = null;
	}
	
 	
 	/**
 	 * The device is looked up again by its address through the adapter; true means only that a
 	 * direct (non-auto) connection attempt started, and the outcome arrives in
 	 * mBluetoothGattCallback.
 	 */
 	public boolean connectPeripheral(BluetoothDevice dev) {
 		boolean ret = false;
 		if(dev !=null ){
 			String address=dev.getAddress();
 			if(address!=null){
 				final BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(address);
				if (remoteDevice == null) {
					Log.d(TAG, "LeService->No found the device");
				} else {
					mBluetoothGatt = remoteDevice.connectGatt(this, false, mBluetoothGattCallback);
					remoteDeviceAddress = address;

					Log.d(TAG, "LeService->start connecting..");
					ret = true;
				}
 			}
 		}
 		return ret;
 	}
 	
 	/**
 	 * Same steps as the device overload, starting from an address string.
 	 */
 	public boolean connectPeripheral(final String address) {
 		boolean ret = false;
 		if(address!=null){
 			final BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(address);
 			if (remoteDevice == null) {
 				Log.d(TAG, "LeService->No found the device");
 			} else {
 				mBluetoothGatt = remoteDevice.connectGatt(this, false, mBluetoothGattCallback);
 				remoteDeviceAddress = address;
 				Log.d(TAG, "LeService->start connecting..");
 				ret = true;
 			}
 		}
 		return ret;
 	}
 	
 	/**
 	 * Only requests disconnection; the disconnected-state callback then broadcasts and closes the
 	 * gatt.
 	 */
 	private void disconnectPeripheral(BluetoothGatt gatt) {
 		if (mBluetoothAdapter == null || gatt == null) {
 			Log.d(TAG, "mBluetoothGatt || mBluetoothAdapter is null......");
 			return ;
 		}
 		Log.d(TAG, "disconecting......");
 		gatt.disconnect();
 	}
 	
 	public void disconnectPeripheral() {
 		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
 			Log.d(TAG, "mBluetoothGatt || mBluetoothAdapter is null......");
 			return ;
 		}
 		Log.d(TAG, "disconecting......");
 		mBluetoothGatt.disconnect();
 	}
 	
 	private void discoverPeripheralService(BluetoothGatt gatt) {
 		if (mBluetoothAdapter == null || gatt == null) {
 			Log.d(TAG, "mBluetoothGatt || mBluetoothAdapter is null......");
 			return ;
 		}
 		Log.d(TAG, "discoverring......");
 		gatt.discoverServices();
 	}
 	
 	/**
 	 * Succeeds only when the service and both characteristics are all found; whatever was found
 	 * stays in the fields.
 	 */
 	private boolean getPeripheralSerivce(BluetoothGatt gatt) {
 		boolean ret = false;
 		if (gatt == null) {
 			return ret;
 		}
 		
 		mTargetService = mBluetoothGatt.getService(UUIDOfService);
 		if (mTargetService == null) {
 			Log.d(TAG, "Target service not found!");
 		} else {
 			mWriteChar = mTargetService.getCharacteristic(UUIDOfWriteChar);
 			if (mWriteChar == null) {
 				Log.d(TAG, "Write charateristic not found!");
 			} else {
 				mNotifyChar = mTargetService.getCharacteristic(UUIDOfNotifyChar);
 				if (mNotifyChar == null) {
 					Log.d(TAG, "Notify charateristic not found!");
 				} else {
 					ret = true;
 				}
 			}
 		}
 		return ret;
 	}
 	
 	// must be called after getPeripheralSerivce(BluetoothGatt)
 	private void enablePeripheralNotify(BluetoothGatt gatt) {
 		if (gatt == null || mNotifyChar == null) {
 			return ;
 		}
 		Log.d(TAG, "enable Notify operation....");
 		// Both steps are needed: the local flag routes changes to onCharacteristicChanged, and the
 		// descriptor write asks the beacon to send them, with its outcome arriving in
 		// onDescriptorWrite.
 		gatt.setCharacteristicNotification(mNotifyChar, true);
 		BluetoothGattDescriptor descriptor = mNotifyChar.getDescriptor(UUIDOfNotifyCCCD);
 		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
 		gatt.writeDescriptor(descriptor);
 	}
 	
 	
 	/**
 	 * Usable only after ACTION_CONNECTED, once mWriteChar and mBluetoothGatt are set; the write
 	 * status is logged but not returned.
 	 */
 	public void writeDataToPeripheral(byte[] value) {
 		mWriteChar.setValue(value);
 		boolean status = mBluetoothGatt.writeCharacteristic(mWriteChar);
 		Log.d(TAG, "write TXchar - status=" + status);
 	}	
 	
 	/**
 	 * Releases the link and forgets the address; onUnbind calls it.
 	 */
 	private void mGattClose() {
 		if (mBluetoothGatt != null) 
 			mBluetoothGatt.close();
 			
 		mBluetoothGatt = null;
 		remoteDeviceAddress = null;
 	}
 	
 	private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

 		@Override
 		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
 			super.onConnectionStateChange(gatt, status, newState);
 			
 			// A successful connection moves on to discovery, while a connected state with an error
 			// status is broadcast as ACTION_CONNECT_FAIL and closed.
 			if (newState == BluetoothProfile.STATE_CONNECTED) {
 				if (status == BluetoothGatt.GATT_SUCCESS) {
 					Log.d(TAG, "LeService->Connected!");
 					discoverPeripheralService(gatt);
 				} else {
 					Log.d(TAG, "LeService->Connect fail...");
 					serviceBroadcastUpdate(ACTION_CONNECT_FAIL);
 					gatt.close();
 				}
 			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
 				Log.d(TAG, "LeService->Disconnected!");
 				serviceBroadcastUpdate(ACTION_DISCONNECTED);
 				gatt.close();
 			}
 		}
 		
 		@Override
 		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
 			super.onServicesDiscovered(gatt, status);
 			
 			if (status == BluetoothGatt.GATT_SUCCESS) {
 				Log.d(TAG, "LeService->onServicesDiscovered Gatt = " + gatt);
 				// A device lacking the expected service or characteristics is dropped by
 				// disconnecting.
 				if (getPeripheralSerivce(gatt)) {
 					enablePeripheralNotify(gatt);
 				} else {
 					disconnectPeripheral(gatt);
 				}
 				
 			} else {
 				Log.d(TAG, "LeService->onServicesDiscovered:" + status);
 				serviceBroadcastUpdate(ACTION_CONNECT_FAIL);
 				disconnectPeripheral(gatt);
 			}
 		}
 		
 		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
 			super.onDescriptorWrite(gatt, descriptor, status);
 			if (status == BluetoothGatt.GATT_SUCCESS) {
 				Log.d(TAG, "LeService->onDescriptorWrite Success");
 				// This service writes only the notification descriptor, so success here marks the
 				// link ready for commands.
 				serviceBroadcastUpdate(ACTION_CONNECTED);
 			} else {
 				Log.d(TAG, "LeService->onDescriptorWrite fail..");
 				disconnectPeripheral(gatt);
 			}
 		}
 		
 		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
				// Every change is handed on, but the two-argument overload broadcasts only those
				// from the notify characteristic.
				serviceBroadcastUpdate(ACTION_NOTIFICATION, characteristic);
 		}
 	}; 	
 	
 	private void serviceBroadcastUpdate(final String action) {
 		final Intent intent = new Intent(action);
 		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
 		Log.d(TAG, "send Broadcast->" + action);
 	}
 	
 	private void serviceBroadcastUpdate(final String action, BluetoothGattCharacteristic characteristic) {
 		final Intent intent = new Intent(action);
 		// Changes from other characteristics are dropped; the raw bytes are attached unparsed for
 		// receivers to check.
 		if (UUIDOfNotifyChar.equals(characteristic.getUuid())) {
 			intent.putExtra(EXTRA_DATA, characteristic.getValue());
 			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
 		}
 	}
 	
}
