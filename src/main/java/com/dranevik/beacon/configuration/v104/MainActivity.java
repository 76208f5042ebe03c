/*
 * Checks for BLE support and an adapter, asks the user to turn Bluetooth on if it is off, and
 * binds LeService, whose instance goes into the static mLeService for the other screens. Taps on
 * the scan text or scan logo toggle a BLE scan. Each scan result is posted to the UI thread,
 * filtered with BeaconsInfo.isBeacon and merged into mBeaconsInfo, which DevicesListAdapter reads
 * by position. A row tap stops the scan and copies that position's fields into extras for
 * ConfigActivity. onDestroy stops the scan and unbinds, but only when onCreate got as far as
 * binding.
 */
package com.dranevik.beacon.configuration.v104;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevik.beacon.R;

/**
 * Start screen: binds LeService, scans for beacons and lists one row a beacon. A tap on a row
 * opens ConfigActivity for that beacon.
 */
public class MainActivity extends Activity {
	private static final String TAG = "MyLog";
	/**
	 * Request code that onActivityResult matches to pick out the answer to the enable-Bluetooth
	 * request.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * The one LeService of the app; ConfigActivity and BeaconCmdSend reach the beacon through it.
	 */
	public static LeService mLeService;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Replaced, not cleared, at each scan start; the adapter and the click listener read this
	 * field every time, so they follow the new instance.
	 */
	private BeaconsInfo mBeaconsInfo = new BeaconsInfo();
	private DevicesListAdapter mDevicesListAdapter;
	/**
	 * Set from startLeScan's return, so a scan the adapter refuses leaves this false and the next
	 * tap tries to start again instead of stopping.
	 */
	private boolean mScanning = false;
	private TextView tvScan;
	private TextView tvScanMind;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mLeService = ((LeService.LocalBinder) service).getService();
			// A failed initialization is only logged; mLeService stays set, so callers still reach
			// this instance.
			if (!mLeService.initializeLeSerivce()) {
				Log.e(TAG, "Unable to initialize LeService");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Screens that use the static field see null from here until the next bind succeeds.
			mLeService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Each early exit finishes before mBluetoothAdapter is set and before bindService, which
		// is what the null check in onDestroy relies on.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			showDebugMsgOnScreen(getResources().getString(R.string.main_not_supports_ble));
			finish();
			return;
		}
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (mBluetoothAdapter == null) {
			showDebugMsgOnScreen(getResources().getString(R.string.main_get_adapter_error));
			finish();
			return;
		}
		// The enable request runs alongside; binding and the layout setup below go ahead without
		// waiting for the user's answer.
		if (!mBluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
		bindService(new Intent(this, LeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

		tvScan = (TextView) findViewById(R.id.scanner_text_id);
		tvScan.setOnClickListener(mOnClickListener);
		findViewById(R.id.scanner_logo_id).setOnClickListener(mOnClickListener);
		findViewById(R.id.set_logo_id).setOnClickListener(mOnClickListener);
		tvScanMind = (TextView) findViewById(R.id.scan_mind);

		ListView devicesList = (ListView) findViewById(R.id.devicesList);
		mDevicesListAdapter = new DevicesListAdapter(this);
		devicesList.setAdapter(mDevicesListAdapter);
		devicesList.setOnItemClickListener(mDeviceItemClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK)
				showDebugMsgOnScreen(getResources().getString(R.string.main_turn_on_bt_success));
			else
				showDebugMsgOnScreen(getResources().getString(R.string.main_turn_on_bt_firstly));
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every other registered view, the scan text and the scan logo, switches scanning to
			// the opposite of its current state.
			if (v.getId() == R.id.set_logo_id)
				showMenu();
			else
				scanLeDevice(!mScanning);
		}
	};

	/**
	 * A new scan starts from an empty list.
	 */
	private void scanLeDevice(boolean enable) {
		if (enable) {
			mBeaconsInfo = new BeaconsInfo();
			// Notifying right after the swap empties the visible list before any new result
			// arrives.
			mDevicesListAdapter.notifyDataSetChanged();
			tvScanMind.setVisibility(View.VISIBLE);
			mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		}
		// The label names what the next tap will do: stop while scanning, scan otherwise.
		tvScan.setText(getResources().getString(mScanning ? R.string.main_stop : R.string.main_scan));
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// The scan callback may arrive off the main thread; posting keeps every change to
			// mBeaconsInfo and the adapter on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addBeacon(device, rssi, scanRecord);
				}
			});
		}
	};

	/**
	 * A beacon already listed only gets its new RSSI, so each beacon keeps one row.
	 */
	private void addBeacon(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (!BeaconsInfo.isBeacon(scanRecord))
			return;
		// BluetoothDevice equality compares addresses, so repeated advertisements from one beacon
		// update its row rather than adding another.
		if (mBeaconsInfo.getBeaconsList().contains(device)) {
			mBeaconsInfo.refleshBeaconRssi(device, rssi);
		} else {
			mBeaconsInfo.addBeacon(device, rssi, BeaconsInfo.getBeaconInfoFromScanRecord(scanRecord));
			// The scanning hint is hidden once the first beacon is listed.
			tvScanMind.setVisibility(View.GONE);
		}
		mDevicesListAdapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener mDeviceItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Scanning stops first so that no callback changes the list while ConfigActivity is
			// opening.
			if (mScanning)
				scanLeDevice(false);
			// The keys are the ones ConfigActivity's onCreate reads.
			Bundle extra = new Bundle();
			// position indexes the same mBeaconsInfo the adapter drew, so the tapped row and the
			// data sent match.
			extra.putString("beacon address", mBeaconsInfo.getBeaconDev(position).getAddress());
			extra.putString("beacon name", mBeaconsInfo.getBeaconDev(position).getName());
			extra.putString("beacon uuid", uuidToString(mBeaconsInfo.getBeaconUUID(position)));
			extra.putInt("beacon major", mBeaconsInfo.getBeaconMajor(position));
			extra.putInt("beacon minor", mBeaconsInfo.getBeaconMinor(position));
			extra.putInt("beacon measured power", mBeaconsInfo.getBeaconMeasuredpower(position));
			extra.putInt("beacon tx power", mBeaconsInfo.getBeaconTxpower(position));
			extra.putInt("beacon ADV Interval", mBeaconsInfo.getBeaconAdvInterval(position));
			extra.putInt("beacon baterry level", mBeaconsInfo.getBeaconBatteryLevel(position));
			Intent intent = new Intent(MainActivity.this, ConfigActivity.class);
			intent.putExtras(extra);
			startActivity(intent);
		}
	};

	/**
	 * The UUID as 32 uppercase hex digits, as UuidActivity and the beacon take it.
	 */
	private static String uuidToString(byte[] uuid) {
		StringBuilder strb = new StringBuilder();
		// Formatter adds 256 to a negative byte, so each byte gives exactly two digits: {0x0A, -1}
		// becomes "0AFF", and 16 bytes give 32 characters.
		for (byte b : uuid)
			strb.append(String.format("%02X", b));
		return strb.toString();
	}

	private void showMenu() {
		final String[] items = {
			getResources().getString(R.string.main_about_us),
			getResources().getString(R.string.main_quit_app),
			getResources().getString(R.string.main_cancel)};
		new AlertDialog.Builder(this)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 2, the cancel entry, needs no branch; picking any item closes the
					// dialog.
					if (which == 0)
						startActivity(new Intent(MainActivity.this, IntroductionActivity.class));
					else if (which == 1)
						finish();
				}
			})
			.show();
	}

	private class DevicesListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public DevicesListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count follows whatever mBeaconsInfo holds now, so a freshly started scan shows
			// zero rows.
			return mBeaconsInfo.getBeaconsList().size();
		}

		@Override
		public Object getItem(int position) {
			return mBeaconsInfo.getBeaconDev(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vg;
			// Recycled rows are reused as they are; every field is set below, so nothing from an
			// earlier beacon stays visible.
			if (convertView != null) {
				vg = (ViewGroup) convertView;
			} else {
				vg = (ViewGroup) inflater.inflate(R.layout.device_element, null);
			}
			BluetoothDevice device = mBeaconsInfo.getBeaconDev(position);
			((TextView) vg.findViewById(R.id.name)).setText(device.getName());
			((TextView) vg.findViewById(R.id.address)).setText(device.getAddress());
			((TextView) vg.findViewById(R.id.BatteryLevel)).setText(mBeaconsInfo.getBeaconBatteryLevel(position) + "%");
			((TextView) vg.findViewById(R.id.rssi)).setText(mBeaconsInfo.getBeaconRssi(position) + "dBm");
			((TextView) vg.findViewById(R.id.AdvInterval)).setText(mBeaconsInfo.getBeaconAdvInterval(position)
					+ getResources().getString(R.string.advinterval_unit_ms));
			((TextView) vg.findViewById(R.id.Txpower)).setText(mBeaconsInfo.getBeaconTxpower(position) + "dBm");
			((TextView) vg.findViewById(R.id.Measuredpower)).setText(mBeaconsInfo.getBeaconMeasuredpower(position) + "dBm");
			((TextView) vg.findViewById(R.id.Major)).setText("" + mBeaconsInfo.getBeaconMajor(position));
			((TextView) vg.findViewById(R.id.Minor)).setText("" + mBeaconsInfo.getBeaconMinor(position));
			((TextView) vg.findViewById(R.id.UUID)).setText(uuidToString(mBeaconsInfo.getBeaconUUID(position)));
			return vg;
		}
	}

	@Override
	protected void onDestroy() {
		// Without an adapter onCreate closed the screen before binding, so there is nothing to undo.
		if (mBluetoothAdapter != null) {
			// Stops the scan before unbinding; scanLeDevice(false) also resets mScanning and the
			// label.
			scanLeDevice(false);
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}

	private void showDebugMsgOnScreen(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
