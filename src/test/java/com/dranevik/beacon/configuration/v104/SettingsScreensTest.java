/*
 * Robolectric tests of four screens: PasswordActivity, SettingsActivity, FastConfigActivity and
 * OperatingActivity. Each starts from a logged-in ConfigActivity, which BeaconSession.open reaches
 * by list index: 9 for the password row, 10 for settings. The beacon's replies steer the screens:
 * '@' confirms, '&' refuses a command, and '#' answers a wrong password. Results go back to
 * ConfigActivity through BeaconSession.handBack. After that, configValue reads ConfigActivity's
 * list rows: 1 name, 2 UUID, 3 major, 4 minor, 6 tx power, 7 interval. The main looper must be
 * idled after each tap before the beacon's fields or the toasts are checked.
 */
package com.dranevik.beacon.configuration.v104;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.dranevik.beacon.R;
import com.dranevik.beacon.stubs.BeaconStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The password screen, the settings screen and fast config, run from ConfigActivity against the
 * beacon stand-in, and the operating screen they show.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * A password must be 1 to 12 characters; an empty one and a 13-character one both get the same
	 * toast.
	 */
	@Test
	public void newPasswordIsAcceptedAndTheNextLoginNeedsIt() throws Exception {
		BeaconSession session = new BeaconSession();
		ConfigActivity config = session.loggedIn();
		PasswordActivity password = session.open(9, PasswordActivity.class);
		EditText edit = (EditText) password.findViewById(R.id.PasswordEditText);
		// Counting writes first lets the check below prove that neither refused entry sent a
		// frame.
		int writes = session.beacon.writes.size();
		for (String refused : new String[] {"", "1234567890123"}) {
			edit.setText(refused);
			password.findViewById(R.id.PasswordOkBtn).performClick();
			assertEquals("Enter a password of 1 to 12 characters", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(writes, session.beacon.writes.size());
		edit.setText("5678");
		password.findViewById(R.id.PasswordOkBtn).performClick();
		BeaconSession.idle();
		assertEquals("5678", session.beacon.password);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your new password is: 5678", shadowOf(dialog).getMessage().toString());
		// A '&' arriving while the password screen is open gives the refusal toast.
		session.reply('&');
		assertEquals("The beacon refused the command", ShadowToast.getTextOfLatestToast());
		// Returns the password screen's result to ConfigActivity, as finishing it would.
		BeaconSession.handBack(config, password);

		// common_disconnectTv toggles: the first tap disconnects and the second connects again,
		// leaving the session ready to log in.
		config.findViewById(R.id.common_disconnectTv).performClick();
		BeaconSession.idle();
		config.findViewById(R.id.common_disconnectTv).performClick();
		BeaconSession.idle();
		// The beacon now accepts only the new password, so this login succeeds only because the
		// change went through.
		session.login("5678");
		assertEquals("Password accepted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void factoryResetPutsTheDefaultValuesInTheList() throws Exception {
		BeaconSession session = new BeaconSession();
		session.beacon.name = "Gate";
		session.beacon.major = 5;
		session.beacon.interval = 900;
		session.loggedIn();
		// Row 3 shows the major read from the beacon at login, before the reset.
		assertEquals("5", session.configValue(3));
		SettingsActivity settings = session.open(10, SettingsActivity.class);
		settings.findViewById(R.id.factoryBtn).performClick();
		// After the reset the beacon holds the default name.
		BeaconSession.idle();
		assertEquals(BeaconCmdSend.DEF_NAME, session.beacon.name);
		// Only after the handBack does ConfigActivity's list show the defaults: name, major 10044
		// and a 200ms interval.
		BeaconSession.handBack(session.config, settings);
		assertEquals("DranevikBeacon", session.configValue(1));
		assertEquals("10044", session.configValue(3));
		assertEquals("200ms", session.configValue(7));
	}

	@Test
	public void resetWrongPasswordDisconnectAndCancel() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		SettingsActivity settings = session.open(10, SettingsActivity.class);
		// gPassword is static in BeaconCmdSend and shared by every screen. Changing it makes the
		// reset carry a password the beacon refuses with "Wrong password".
		BeaconCmdSend.gPassword = "0000";
		settings.findViewById(R.id.resetBtn).performClick();
		BeaconSession.idle();
		assertTrue(ShadowToast.showedToast("Wrong password"));
		// ConfigActivity takes the '#' for a refused login too and disconnects.
		assertTrue(settings.isFinishing());
		// The refused reset left ConfigActivity disconnected, which reconnect expects.
		reconnect(session);
		settings = session.open(10, SettingsActivity.class);
		settings.findViewById(R.id.resetBtn).performClick();
		BeaconSession.idle();
		// A reset with the right password ends with "Done", closes settings and leaves
		// ConfigActivity disconnected, its button showing "Connect".
		assertTrue(ShadowToast.showedToast("Done"));
		assertTrue(settings.isFinishing());
		assertEquals("Connect", BeaconSession.text(session.config, R.id.common_disconnectTv));

		reconnect(session);
		settings = session.open(10, SettingsActivity.class);
		// Cancel finishes without any exchange with the beacon, so no idling is needed.
		settings.findViewById(R.id.cancelBtn).performClick();
		assertTrue(settings.isFinishing());
		settings = session.open(10, SettingsActivity.class);
		// The disconnect button closes settings and drops the link, as the reset does.
		settings.findViewById(R.id.disconnectBtn).performClick();
		BeaconSession.idle();
		assertTrue(settings.isFinishing());
		assertEquals("Connect", BeaconSession.text(session.config, R.id.common_disconnectTv));
	}

	/**
	 * Expects ConfigActivity to be disconnected: a single tap connects, and login then sends the
	 * default password. Called while connected, the tap would disconnect instead.
	 */
	private static void reconnect(BeaconSession session) {
		session.config.findViewById(R.id.common_disconnectTv).performClick();
		BeaconSession.idle();
		session.login(BeaconCmdSend.DEF_PASSWORD);
	}

	@Test
	public void fastConfigFromSettingsWithNoConfigTxtWritesTheDefaultsToTheBeacon() throws Exception {
		// With no config.txt written, fast config falls back to the default values.
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		// Every field is set away from its default, so each assert after confirming proves a
		// command reached the beacon.
		BeaconStandIn beacon = session.beacon;
		beacon.name = "Gate";
		beacon.uuid = "00112233445566778899AABBCCDDEEFF";
		beacon.major = 5;
		beacon.minor = 6;
		beacon.msdpwr = -50;
		beacon.txpwr = -8;
		beacon.interval = 900;
		SettingsActivity settings = session.open(10, SettingsActivity.class);
		settings.findViewById(R.id.fastConfigBtn).performClick();
		FastConfigActivity fast = BeaconSession.started(settings, FastConfigActivity.class);
		// The preview line shows the default name that will be written.
		assertEquals("Name:DranevikBeacon", BeaconSession.text(fast, R.id.fastName));
		int writes = beacon.writes.size();
		fast.findViewById(R.id.fastConfirmBtn).performClick();
		BeaconSession.idle();
		assertTrue(ShadowToast.showedToast("Fast config complete"));
		assertTrue(fast.isFinishing());
		// The name of 14 bytes and the UUID take two writes each, the five numbers one each.
		assertEquals(writes + 9, beacon.writes.size());
		assertEquals(BeaconCmdSend.DEF_NAME, beacon.name);
		assertEquals(BeaconCmdSend.DEF_UUID, beacon.uuid);
		assertEquals(BeaconCmdSend.DEF_MAJOR, beacon.major);
		assertEquals(BeaconCmdSend.DEF_MINOR, beacon.minor);
		assertEquals(BeaconCmdSend.DEF_MSDPWR, beacon.msdpwr);
		assertEquals(BeaconCmdSend.DEF_TXPWR, beacon.txpwr);
		assertEquals(BeaconCmdSend.DEF_ADVINTVL, beacon.interval);
		// Results pass back one screen at a time, fast config to settings, then settings to
		// ConfigActivity.
		BeaconSession.handBack(settings, fast);
		BeaconSession.handBack(session.config, settings);
		assertEquals("DranevikBeacon", session.configValue(1));
		assertEquals("FDA50693A4E24FB1AFCFC6EB07647825", session.configValue(2));
		assertEquals("47558", session.configValue(4));
		assertEquals("200ms", session.configValue(7));
	}

	@Test
	public void fastConfigFromSettingsWritesConfigTxtsValuesToTheBeacon() throws Exception {
		// "__MAC__" asks for the beacon's address as its name. The other values come from the
		// record.
		BeaconSession.writeRecord("config.txt", "Name:__MAC__\r\nMajor:321\r\nMinor:9\r\nTxpwr:-4\r\n");
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		SettingsActivity settings = session.open(10, SettingsActivity.class);
		settings.findViewById(R.id.fastConfigBtn).performClick();
		FastConfigActivity fast = BeaconSession.started(settings, FastConfigActivity.class);
		// The marker is shown as words on screen. It is written as the address without colons:
		// C4:BE:84:20:00:01 becomes C4BE84200001.
		assertEquals("Name:MAC address as name", BeaconSession.text(fast, R.id.fastName));
		int writes = session.beacon.writes.size();
		fast.findViewById(R.id.fastConfirmBtn).performClick();
		// Each command waits for the '@' of the one before.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
		assertEquals(writes + 1, session.beacon.writes.size());
		BeaconSession.idle();
		assertTrue(fast.isFinishing());
		// The UUID takes two writes, the name of 12 characters and the five numbers one each.
		assertEquals(writes + 8, session.beacon.writes.size());
		assertEquals("C4BE84200001", session.beacon.name);
		assertEquals(321, session.beacon.major);
		assertEquals(9, session.beacon.minor);
		assertEquals(-4, session.beacon.txpwr);
		BeaconSession.handBack(settings, fast);
		BeaconSession.handBack(session.config, settings);
		assertEquals("C4BE84200001", session.configValue(1));
		assertEquals("321", session.configValue(3));
		assertEquals("9", session.configValue(4));
		assertEquals("-4dBm", session.configValue(6));
	}

	@Test
	public void fastConfigStopsAtAFailedCommand() throws Exception {
		// "12x" is not a number, so the major command fails after the name command has gone
		// through.
		BeaconSession.writeRecord("config.txt", "Name:Gate\r\nMajor:12x\r\n");
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		// Built directly with just the address extra, without going through SettingsActivity.
		Intent intent = new Intent(session.config, FastConfigActivity.class).putExtra("beacon address", BeaconSession.ADDRESS);
		FastConfigActivity fast = Robolectric.buildActivity(FastConfigActivity.class, intent).setup().get();
		// Set after setup, so the "Gate" seen below can only come from the confirmed name command.
		session.beacon.name = "Old";
		fast.findViewById(R.id.fastConfirmBtn).performClick();
		BeaconSession.idle();
		assertEquals("Gate", session.beacon.name);
		assertEquals(BeaconCmdSend.DEF_MINOR, session.beacon.minor);
		// Changing the minor and idling again shows that nothing is sent after the failed command.
		session.beacon.minor = 1;
		BeaconSession.idle();
		assertEquals(1, session.beacon.minor);
		// On a failure the screen stays open with its confirm button disabled.
		assertFalse(fast.isFinishing());
		assertFalse(fast.findViewById(R.id.fastConfirmBtn).isEnabled());
	}

	@Test
	public void operatingScreenClosesOnConnectAndAfterConfiguring() throws Exception {
		BeaconSession session = new BeaconSession();
		session.scan();
		session.devices().performItemClick(null, 0, 0);
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class,
				shadowOf(session.main).getNextStartedActivity()).setup().get();
		// On start, ConfigActivity requests OperatingActivity for a result, showing "Connecting…"
		// until the link is up.
		Intent showConnecting = shadowOf(config).getNextStartedActivityForResult().intent;
		OperatingActivity connecting = Robolectric.buildActivity(OperatingActivity.class, showConnecting).create().get();
		assertEquals("Connecting…", BeaconSession.text(connecting, R.id.tvOperating));
		assertFalse(connecting.isFinishing());
		// The connection completes during idling, and that closes the connecting screen.
		BeaconSession.idle();
		assertTrue(connecting.isFinishing());

		// OP_TEXT sets the shown text. Here the screen waits on the beacon's replies to the
		// configuration commands.
		Intent intent = new Intent(config, OperatingActivity.class).putExtra(OperatingActivity.OP_TEXT, "Configuring…");
		OperatingActivity configuring = Robolectric.buildActivity(OperatingActivity.class, intent).setup().get();
		// Six confirmations leave it open; the seventh '@' closes it.
		for (int i = 0; i < 6; i++)
			session.reply('@');
		assertFalse(configuring.isFinishing());
		session.reply('@');
		assertTrue(configuring.isFinishing());
		configuring = Robolectric.buildActivity(OperatingActivity.class, intent).setup().get();
		// A single '&' closes a fresh configuring screen at once.
		session.reply('&');
		assertTrue(configuring.isFinishing());
	}
}
