/*
 * Runs the app under Robolectric through BeaconSession and checks how ConfigActivity handles
 * login, the disconnect control, reply framing, the detail screens and the config.txt round trip.
 * Each test builds a fresh session and drives the screens with clicks and broadcasts. It then
 * checks labels, the list's alpha, toasts, dialogs, started activities and the bytes the beacon
 * received.
 */
package com.dranevik.beacon.configuration.v104;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevik.beacon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

	@Test
	public void defaultPasswordUnlocksTheList() throws Exception {
		BeaconSession session = new BeaconSession();
		ConfigActivity config = session.connect();
		assertEquals("Disconnect", BeaconSession.text(config, R.id.common_disconnectTv));
		session.login(BeaconCmdSend.DEF_PASSWORD);
		assertEquals("Password accepted", ShadowToast.getTextOfLatestToast());
		// Alpha 1 marks the unlocked list; the tests below read 0.7 as locked.
		assertEquals(1f, config.findViewById(R.id.beaconInfoList).getAlpha(), 0f);
		ListView list = (ListView) config.findViewById(R.id.beaconInfoList);
		// Row 10 is the Settings entry, which also carries an icon.
		View row = list.getAdapter().getView(10, null, list);
		assertEquals("Settings", ((TextView) row.findViewById(R.id.infoItem)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.logoImgV)).getDrawable());
		// The first thing the beacon received is compared byte for byte as ASCII text.
		assertEquals("$0C1234*77\r\n", new String(session.beacon.writes.get(0), "US-ASCII"));
	}

	@Test
	public void wrongPasswordOrCancelShowsTheLoginDialogAndDisconnects() throws Exception {
		BeaconSession session = new BeaconSession();
		ConfigActivity config = session.connect();
		// A password the beacon rejects ends in the "Login failed" dialog, with the control back
		// on "Connect".
		session.login("9999");
		assertLoginFailed(config);

		config.findViewById(R.id.common_disconnectTv).performClick();
		BeaconSession.idle();
		// Tapping the control again reconnects, and the beacon's request opens a new prompt, which
		// is cancelled this time.
		RequriedPasswordActivity prompt = BeaconSession.started(config, RequriedPasswordActivity.class);
		prompt.findViewById(R.id.CancelPWButton).performClick();
		BeaconSession.handBack(config, prompt);
		assertLoginFailed(config);
	}

	private static void assertLoginFailed(ConfigActivity config) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login failed", shadowOf(dialog).getTitle().toString());
		assertEquals("Connect", BeaconSession.text(config, R.id.common_disconnectTv));
		dialog.dismiss();
	}

	@Test
	public void disconnectControlTogglesDisconnectAndReconnect() throws Exception {
		BeaconSession session = new BeaconSession();
		ConfigActivity config = session.loggedIn();
		config.findViewById(R.id.common_disconnectTv).performClick();
		BeaconSession.idle();
		assertEquals("Connect", BeaconSession.text(config, R.id.common_disconnectTv));
		assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
		assertEquals(0.7f, config.findViewById(R.id.beaconInfoList).getAlpha(), 0f);

		// A second tap reconnects; the list stays dimmed until the login completes.
		config.findViewById(R.id.common_disconnectTv).performClick();
		BeaconSession.idle();
		assertEquals("Disconnect", BeaconSession.text(config, R.id.common_disconnectTv));
		session.login(BeaconCmdSend.DEF_PASSWORD);
		assertEquals(1f, config.findViewById(R.id.beaconInfoList).getAlpha(), 0f);
	}

	@Test
	public void aRefusedConnectLeavesTheControlToConnectAgain() throws Exception {
		BeaconSession session = new BeaconSession();
		final int[] connects = {0}, disconnects = {0};
		// Set after the session starts and before connect, so ConfigActivity uses this LeService,
		// whose connect always fails and whose calls are counted.
		MainActivity.mLeService = new LeService() {
			@Override
			public boolean connectPeripheral(String address) {
				connects[0]++;
				return false;
			}

			@Override
			public void disconnectPeripheral() {
				disconnects[0]++;
			}
		};
		ConfigActivity config = session.connect();
		config.findViewById(R.id.common_disconnectTv).performClick();
		// Two connects and no disconnect: after the refused first attempt, the control tries to
		// connect again instead of disconnecting.
		assertEquals(2, connects[0]);
		assertEquals(0, disconnects[0]);
	}

	@Test
	public void batteryReportOpensBatLvlWithThatLevel() throws Exception {
		BeaconSession session = new BeaconSession();
		session.connect();
		// Set before login, so the battery level the beacon reports afterwards is 57.
		session.beacon.battery = 57;
		session.login(BeaconCmdSend.DEF_PASSWORD);
		// Row 8 of the list shows the battery level; opening it passes the same text to
		// BatLvlActivity.
		assertEquals("57%", session.configValue(8));
		BatLvlActivity batlvl = session.open(8, BatLvlActivity.class);
		assertEquals("57%", BeaconSession.text(batlvl, R.id.batlvl_context));
		batlvl.findViewById(R.id.batlvlConfirmBtn).performClick();
		assertTrue(batlvl.isFinishing());
	}

	@Test
	public void macShowsTheAddress() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		// Row 0 opens MacActivity, which must show the session's address.
		MacActivity mac = session.open(0, MacActivity.class);
		assertEquals(BeaconSession.ADDRESS, BeaconSession.text(mac, R.id.mac_addr_context));
		mac.findViewById(R.id.macConfirmBtn).performClick();
		assertTrue(mac.isFinishing());
	}

	@Test
	public void repliesUnlockOnceAndOtherShapesAreIgnored() throws Exception {
		BeaconSession session = new BeaconSession();
		ConfigActivity config = session.connect();
		BeaconSession.started(config, RequriedPasswordActivity.class);
		// A frame one byte short, one with CR and LF swapped and one not starting with '$' must
		// all be ignored.
		send(session, new byte[] {'$', '@', 0, '\r'});
		send(session, new byte[] {'$', '@', 0, '\n', '\r'});
		send(session, new byte[] {'#', '@', 0, '\r', '\n'});
		assertEquals(0.7f, config.findViewById(R.id.beaconInfoList).getAlpha(), 0f);
		while (shadowOf(config).getNextStartedActivityForResult() != null);
		((ListView) config.findViewById(R.id.beaconInfoList)).performItemClick(null, 0, 0);
		// The loop above drained earlier starts; with the list still locked, tapping row 0 starts
		// nothing.
		assertNull(shadowOf(config).getNextStartedActivityForResult());

		int toasts = ShadowToast.shownToastCount();
		session.reply('@');
		session.reply('@');
		// Two '@' replies give one toast and unlock the list once; the second reply is ignored.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(1f, config.findViewById(R.id.beaconInfoList).getAlpha(), 0f);
		// A '*' after unlocking still opens the password prompt.
		session.reply('*');
		BeaconSession.started(config, RequriedPasswordActivity.class);
	}

	@Test
	public void configTxtRoundTripKeepsGoodLinesAndTheMacPlaceholder() throws Exception {
		BeaconSession session = new BeaconSession();
		ConfigActivity config = session.loggedIn();
		SettingsActivity settings = session.open(10, SettingsActivity.class);
		// The Major and UUID lines are malformed, Name holds the __MAC__ placeholder and Minor is
		// valid.
		BeaconSession.writeRecord("config.txt", "Name:__MAC__\r\nMajor:12x\r\nMinor:7\r\nUUID:a:b\r\n");
		Intent result = new Intent().putExtra("SettingsActivity.EXTRA", "SettingsActivity.SETTINGS_FASTCONFIG");
		// Hands ConfigActivity the fast-config result directly, as SettingsActivity does after
		// FastConfigActivity succeeds.
		shadowOf(config).receiveResult(settings.getIntent(), android.app.Activity.RESULT_OK, result);
		// The placeholder turns into the address without colons, the malformed lines leave the
		// list showing DEF_UUID and 10044, and Minor takes 7.
		assertEquals("C4BE84200001", session.configValue(1));
		assertEquals(BeaconCmdSend.DEF_UUID, session.configValue(2));
		assertEquals("10044", session.configValue(3));
		assertEquals("7", session.configValue(4));
		// The file is rewritten in a fixed key order with every field, and it keeps __MAC__ rather
		// than the address.
		assertEquals("Name:__MAC__\r\nUUID:" + BeaconCmdSend.DEF_UUID + "\r\nMajor:10044\r\nMinor:7\r\n"
				+ "Msdpwr:-61\r\nTxpwr:0\r\nInterval:200\r\n", BeaconSession.readRecord("config.txt"));
	}

	/**
	 * Broadcasts a raw frame as LeService would and lets the main looper run so the receivers
	 * handle it.
	 */
	private static void send(BeaconSession session, byte[] frame) {
		Intent intent = new Intent(LeService.ACTION_NOTIFICATION);
		intent.putExtra(LeService.EXTRA_DATA, frame);
		LocalBroadcastManager.getInstance(session.main).sendBroadcast(intent);
		BeaconSession.idle();
	}
}
