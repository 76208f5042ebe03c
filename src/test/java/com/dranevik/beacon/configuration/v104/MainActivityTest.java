/*
 * Robolectric tests of MainActivity: the scan list, the row tap that starts the config screen, the
 * about menu, and the checks at start for BLE support and Bluetooth being on. Each test builds a
 * BeaconSession or calls BeaconAppStart.launchMainActivity. Advertisements reach the list through
 * the shadow adapter's LE scan callback. The main looper is idled before the list is read, so rows
 * and toasts exist by the time each assert runs.
 */
package com.dranevik.beacon.configuration.v104;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dranevik.beacon.R;
import com.dranevik.beacon.stubs.BeaconAppStart;
import com.dranevik.beacon.stubs.BeaconStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void scanListsEachBeaconOnceAndRefreshesItsRssi() throws Exception {
		// The session's own beacon becomes row 0, with the default values and an RSSI of -50dBm.
		BeaconSession session = new BeaconSession();
		// A second beacon at another address; only its major and battery differ from the defaults.
		BeaconStandIn other = new BeaconStandIn("C4:BE:84:20:00:02");
		other.major = 7;
		other.battery = 64;
		// scan_mind shows while the list is empty and is GONE once a row arrives.
		assertEquals(View.VISIBLE, session.main.findViewById(R.id.scan_mind).getVisibility());
		session.scan();
		// Created after the session's beacon, this one is asserted as row 1.
		other.advertise(-80);
		BeaconSession.idle();
		assertEquals(View.GONE, session.main.findViewById(R.id.scan_mind).getVisibility());
		assertEquals(BeaconSession.text(session.main, R.id.scanner_text_id), "Stop");
		// rowTexts joins the row's TextView children with " | ". The order is name, address, UUID,
		// major, minor, measured power, tx power, interval, battery and RSSI.
		assertEquals("DranevikBeacon | C4:BE:84:20:00:01 | FDA50693A4E24FB1AFCFC6EB07647825 | 10044 | 47558"
				+ " | -61dBm | 0dBm | 200ms | 100% | -50dBm", BeaconAppStart.rowTexts(session.main, 0));
		// contains is used because only the tail from the major on carries this beacon's own
		// values.
		assertTrue(BeaconAppStart.rowTexts(session.main, 1).contains(" | 7 | 47558 | -61dBm | 0dBm | 200ms | 64% | -80dBm"));

		// A repeat advertisement from a listed address adds no row; it only replaces that row's
		// RSSI, here -50 to -65.
		session.beacon.advertise(-65);
		BeaconSession.idle();
		assertEquals(2, session.devices().getAdapter().getCount());
		assertTrue(BeaconAppStart.rowTexts(session.main, 0).endsWith("| -65dBm"));

		// A record that isBeacon refuses lists nothing; a new scan starts from an empty list.
		BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		// Overwriting byte 3 of a valid record with 25 is enough to fail isBeacon.
		byte[] shortRecord = session.beacon.scanRecord();
		shortRecord[3] = 25;
		// The record goes straight into the single LE scan callback the shadow adapter holds, from
		// a third, unlisted address.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("C4:BE:84:20:00:03"), -40, shortRecord);
		BeaconSession.idle();
		assertEquals(2, session.devices().getAdapter().getCount());
		// The first tap stops scanning and the second starts a new scan. That scan empties the
		// list, and nothing advertises afterwards.
		session.main.findViewById(R.id.scanner_text_id).performClick();
		session.main.findViewById(R.id.scanner_text_id).performClick();
		assertEquals(0, session.devices().getAdapter().getCount());
	}

	@Test
	public void tapOnRowOpensConfigWithTheBeaconsValues() throws Exception {
		BeaconSession session = new BeaconSession();
		// Non-default tx power and battery show that these values travel from the advertisement
		// into the extras.
		session.beacon.txpwr = -8;
		session.beacon.battery = 80;
		session.scan();
		session.devices().performItemClick(null, 0, 0);
		// The extras keys are matched literally, so a renamed key on either side loses that value.
		Bundle extras = shadowOf(session.main).getNextStartedActivity().getExtras();
		assertEquals(BeaconSession.ADDRESS, extras.getString("beacon address"));
		assertEquals("DranevikBeacon", extras.getString("beacon name"));
		assertEquals(BeaconCmdSend.DEF_UUID, extras.getString("beacon uuid"));
		assertEquals(10044, extras.getInt("beacon major"));
		assertEquals(47558, extras.getInt("beacon minor"));
		assertEquals(-61, extras.getInt("beacon measured power"));
		assertEquals(-8, extras.getInt("beacon tx power"));
		assertEquals(200, extras.getInt("beacon ADV Interval"));
		assertEquals(80, extras.getInt("beacon baterry level"));
		// Tapping a row also ends the scan, which puts the button back to "Scan".
		assertEquals("Scan", BeaconSession.text(session.main, R.id.scanner_text_id));
	}

	@Test
	public void aboutOpensTheIntroductionAndQuitCloses() throws Exception {
		MainActivity main = BeaconAppStart.launchMainActivity();
		main.findViewById(R.id.set_logo_id).performClick();
		// Item 0 of the about dialog starts IntroductionActivity and item 1 finishes MainActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Robolectric does not start the requested activity, so the test builds it from the
		// recorded intent.
		IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
		assertTrue(BeaconSession.text(intro, R.id.IntroductionText).startsWith("This app finds the beacons"));
		intro.findViewById(R.id.common_backImgV).performClick();
		assertTrue(intro.isFinishing());

		main.findViewById(R.id.set_logo_id).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(main.isFinishing());
	}

	@Test
	public void startWithoutBleClosesAndWithBluetoothOffAsksToTurnItOn() throws Exception {
		// Built before launchMainActivity enables the BLE feature, so MainActivity finishes at
		// once with a toast.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals("This device does not support Bluetooth Low Energy", ShadowToast.getTextOfLatestToast());

		BeaconAppStart.launchMainActivity();
		// The BLE feature is set, but the adapter is now off, so the next MainActivity asks to
		// enable Bluetooth.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Refusing the enable request gives a toast.
		shadowOf(main).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
		assertEquals("Turn on Bluetooth first", ShadowToast.getTextOfLatestToast());
	}
}
