/*
 * Stand-in for a beacon of this maker, a device, on Robolectric's Bluetooth shadows: it advertises
 * its values to the scan callbacks, takes a GATT connection to its BluetoothDevice and answers the
 * frames the app writes as the wire protocol says. Every answer is computed from what it holds and
 * what it is sent.
 */
package com.dranevik.beacon.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import com.dranevik.beacon.configuration.v104.BeaconCmdSend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Keeps a beacon's settings in public fields and serves them over Robolectric's Bluetooth shadows:
 * advertise passes scanRecord to the adapter's registered LE scan callbacks, and connectGatt on
 * the device lands in accept through the interceptor set in the constructor. accept builds the
 * 0000fff0 service, wraps the app's GATT callback so each event reaches the app first, and posts
 * the connection 100 ms later. Enabling notifications clears loggedIn and asks for the password.
 * Each write then goes through receive, which buffers until CR LF, and answer, which checks the
 * checksum and routes the frame: system commands need the password, and setting writes need a
 * prior login. Replies and the connection are posted to the main looper's Handler, so a test sees
 * them only once that looper runs.
 */
public class BeaconStandIn {
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** The longest frame: a UUID's, 32 characters and 8 bytes of framing. */
	private static final int MAX_FRAME = 40;

	public final String address;
	public String name;
	public String uuid;
	public int major;
	public int minor;
	public int msdpwr;
	public int txpwr;
	public int interval;
	public int battery = 100;
	public String password;
	/** Every write the app made to 0000fff1, as it came. */
	public final List<byte[]> writes = new ArrayList<byte[]>();

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notifyChar;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean loggedIn;

	public BeaconStandIn(String address) {
		this.address = address;
		adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		restoreDefaults();
	}

	private void restoreDefaults() {
		name = BeaconCmdSend.DEF_NAME;
		uuid = BeaconCmdSend.DEF_UUID;
		major = BeaconCmdSend.DEF_MAJOR;
		minor = BeaconCmdSend.DEF_MINOR;
		msdpwr = BeaconCmdSend.DEF_MSDPWR;
		txpwr = BeaconCmdSend.DEF_TXPWR;
		interval = BeaconCmdSend.DEF_ADVINTVL;
		password = BeaconCmdSend.DEF_PASSWORD;
	}

	/** Hands the advertising record to every scan callback on the adapter. */
	public void advertise(int rssi) {
		shadowOf(device).setName(name);
		byte[] record = scanRecord();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks()))
			callback.onLeScan(device, rssi, record);
	}

	/** Flags, manufacturer data of 25 bytes and service data of 15 bytes, then zeros to 62 bytes. */
	public byte[] scanRecord() {
		ByteBuffer record = ByteBuffer.allocate(62);
		record.put(new byte[] {2, 0x01, 0x06});
		record.put((byte) 26).put((byte) 0xFF).put(new byte[4]);
		for (int i = 0; i < 32; i += 2)
			record.put((byte) Integer.parseInt(uuid.substring(i, i + 2), 16));
		record.putShort((short) major).putShort((short) minor).put((byte) msdpwr);
		record.put((byte) 16).put((byte) 0x16).put((byte) battery).put((byte) 'u').put(new byte[11]);
		record.put((byte) txpwr).put((byte) (interval / 100));
		return record.array();
	}

	/** Drops the link on its own, as a beacon going out of range does. */
	public void dropLink() {
		if (gatt != null)
			shadowOf(gatt).notifyDisconnection(address);
	}

	private void accept(BluetoothGatt gatt) {
		this.gatt = gatt;
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notifyChar = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notifyChar);
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
				if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					loggedIn = false;
					reply(BeaconCmdSend.BEACON_RELPY_PW_REQ, 0);
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				app.onCharacteristicWrite(g, characteristic, status);
				receive(characteristic.getValue());
			}
		});
		frame.reset();
		// The real stack answers later: connectGatt has returned before the link comes up.
		handler.postDelayed(() -> shadow.notifyConnection(address), 100);
	}

	/** Joins a frame that comes in two writes; it ends with CR LF. */
	private void receive(byte[] bytes) {
		writes.add(bytes.clone());
		frame.write(bytes, 0, bytes.length);
		byte[] f = frame.toByteArray();
		if (f[0] != '$' || f.length > MAX_FRAME) {
			frame.reset();
			reply(BeaconCmdSend.BEACON_RELPY_CMD_ERR, 0);
		} else if (f.length >= 2 && f[f.length - 2] == '\r' && f[f.length - 1] == '\n') {
			frame.reset();
			answer(f);
		}
	}

	private void answer(byte[] f) {
		int star = f.length - 5;
		if (star < 3 || f[star] != '*' || !checksum(f, star).equals(new String(f, star + 1, 2, StandardCharsets.US_ASCII))) {
			reply(BeaconCmdSend.BEACON_RELPY_CMD_ERR, 0);
			return;
		}
		if (f[1] == '0') {
			String data = new String(f, 3, star - 3, StandardCharsets.UTF_8);
			systemCommand(f[2], data);
		} else if (f[2] == star - 3 && loggedIn) {
			normalCommand(f[1], new String(f, 3, star - 3, StandardCharsets.UTF_8));
		} else {
			reply(BeaconCmdSend.BEACON_RELPY_CMD_ERR, 0);
		}
	}

	private void systemCommand(byte cmd, String data) {
		if (cmd != BeaconCmdSend.SYSCMD_PASSWORD && !loggedIn) {
			reply(BeaconCmdSend.BEACON_RELPY_CMD_ERR, 0);
		} else if (!data.equals(password)) {
			reply(BeaconCmdSend.BEACON_RELPY_PW_ERR, 0);
		} else if (cmd == BeaconCmdSend.SYSCMD_PASSWORD) {
			loggedIn = true;
			reply(BeaconCmdSend.BEACON_RELPY_CMD_OK, 0);
			reply(BeaconCmdSend.BEACON_RELPY_BATLVL_REP, battery);
		} else if (cmd == BeaconCmdSend.SYSCMD_FACTORY) {
			restoreDefaults();
			reply(BeaconCmdSend.BEACON_RELPY_CMD_OK, 0);
		} else if (cmd == BeaconCmdSend.SYSCMD_RESET) {
			reply(BeaconCmdSend.BEACON_RELPY_CMD_OK, 0);
			handler.post(this::dropLink);
		} else {
			reply(BeaconCmdSend.BEACON_RELPY_CMD_ERR, 0);
		}
	}

	private void normalCommand(byte index, String value) {
		try {
			switch (index) {
				case BeaconCmdSend.NORCMD_INDEX_UUID: uuid = value; break;
				case BeaconCmdSend.NORCMD_INDEX_MAJOR: major = Integer.parseInt(value); break;
				case BeaconCmdSend.NORCMD_INDEX_MINOR: minor = Integer.parseInt(value); break;
				case BeaconCmdSend.NORCMD_INDEX_MSDPWR: msdpwr = Integer.parseInt(value); break;
				case BeaconCmdSend.NORCMD_INDEX_NAME: name = value; break;
				case BeaconCmdSend.NORCMD_INDEX_TXPWR: txpwr = Integer.parseInt(value); break;
				case BeaconCmdSend.NORCMD_INDEX_ADVINTVL: interval = Integer.parseInt(value); break;
				case BeaconCmdSend.NORCMD_INDEX_PASSWORD: password = value; break;
				default: reply(BeaconCmdSend.BEACON_RELPY_CMD_ERR, 0); return;
			}
		} catch (NumberFormatException e) {
			reply(BeaconCmdSend.BEACON_RELPY_CMD_ERR, 0);
			return;
		}
		reply(BeaconCmdSend.BEACON_RELPY_CMD_OK, 0);
	}

	/** Two uppercase hex digits of the XOR of the bytes after '$' up to the first '*'. */
	private static String checksum(byte[] f, int end) {
		int xor = 0;
		for (int i = 1; i < end && f[i] != '*'; i++)
			xor ^= f[i];
		return String.format("%02X", xor & 0xFF);
	}

	/** A five-byte notification on 0000fff2, sent after the write that it answers has returned. */
	private void reply(byte code, int value) {
		final byte[] bytes = {'$', code, (byte) value, '\r', '\n'};
		final BluetoothGatt link = gatt;
		handler.post(() -> {
			notifyChar.setValue(bytes);
			app.onCharacteristicChanged(link, notifyChar);
		});
	}
}
