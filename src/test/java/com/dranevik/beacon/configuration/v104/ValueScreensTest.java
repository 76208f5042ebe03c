/*
 * Robolectric tests of ConfigActivity's value screens: name, UUID, major, minor, measured power,
 * tx power and interval. Each is opened by BeaconSession.open with its list index, 1 to 7. A value
 * is entered or picked with scrollWheel, OK is tapped, and the main looper is idled before the
 * beacon's field is checked. A later '&' reply must not replace the confirmed value in the
 * screen's context text. After handBack, ConfigActivity's row and config.txt must still show the
 * confirmed value.
 */
package com.dranevik.beacon.configuration.v104;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.dranevik.beacon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Each screen that ConfigActivity opens for a value: the beacon takes what it confirms with '@',
 * '&' leaves the value, and ConfigActivity's list and config.txt get the confirmed value.
 */
@RunWith(RobolectricTestRunner.class)
public class ValueScreensTest {

	@Test
	public void renameKeepsANewNameInNameTxtButNotAPreset() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		NameActivity name = session.open(1, NameActivity.class);
		((EditText) name.findViewById(R.id.BeaconNameEditText)).setText("LobbyBeacon-01");
		// OK sends the typed name; the beacon takes it once idling delivers its '@'.
		name.findViewById(R.id.BeaconNameOkBtn).performClick();
		BeaconSession.idle();
		assertEquals("LobbyBeacon-01", session.beacon.name);
		// name_context shows the value the beacon confirmed.
		assertEquals("LobbyBeacon-01", BeaconSession.text(name, R.id.name_context));
		// A typed name is stored in name.txt with a CRLF ending.
		assertEquals("LobbyBeacon-01\r\n", BeaconSession.readRecord("name.txt"));

		((ListView) name.findViewById(R.id.lvSltName)).performItemClick(null, 1, 1);
		// List item 1 picks the address preset. It goes out as the address without colons and is
		// not added to name.txt.
		name.findViewById(R.id.BeaconNameOkBtn).performClick();
		BeaconSession.idle();
		assertEquals("C4BE84200001", session.beacon.name);
		assertEquals("LobbyBeacon-01\r\n", BeaconSession.readRecord("name.txt"));
		BeaconSession.handBack(session.config, name);
		assertEquals("C4BE84200001", session.configValue(1));
		// config.txt keeps the "__MAC__" marker for this preset, not the address itself.
		assertTrue(BeaconSession.readRecord("config.txt").startsWith("Name:__MAC__\r\n"));
	}

	@Test
	public void uuidGoesOutInTwoWritesAndIsKeptInUuidTxt() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		UuidActivity uuid = session.open(2, UuidActivity.class);
		((EditText) uuid.findViewById(R.id.UuidEditText)).setText("00112233445566778899AABBCCDDEEFF");
		int writes = session.beacon.writes.size();
		uuid.findViewById(R.id.UuidOkBtn).performClick();
		BeaconSession.idle();
		// A 32-character UUID does not fit one write, so it goes out in two.
		assertEquals(writes + 2, session.beacon.writes.size());
		assertEquals("00112233445566778899AABBCCDDEEFF", session.beacon.uuid);
		assertEquals("00112233445566778899AABBCCDDEEFF\r\n", BeaconSession.readRecord("uuid.txt"));

		((EditText) uuid.findViewById(R.id.UuidEditText)).setText("88888888888888888888888888888888");
		// The edited text was never sent, so the '&' only brings a toast and the confirmed UUID
		// stays.
		session.reply('&');
		assertEquals("The beacon refused the command", ShadowToast.getTextOfLatestToast());
		BeaconSession.handBack(session.config, uuid);
		assertEquals("00112233445566778899AABBCCDDEEFF", session.configValue(2));
		assertTrue(BeaconSession.readRecord("config.txt").contains("UUID:00112233445566778899AABBCCDDEEFF\r\n"));
	}

	@Test
	public void nameAndUuidScreensOpenWithTheirPresetsWhenTheRecordCannotBeRead() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		// A folder in the record's place exists but can't be opened as a file.
		BeaconSession.record("name.txt").mkdirs();
		BeaconSession.record("uuid.txt").mkdirs();
		// The presets still fill the list when name.txt cannot be read. Item 2 of the name list
		// gives "Dranevik".
		NameActivity name = session.open(1, NameActivity.class);
		((ListView) name.findViewById(R.id.lvSltName)).performItemClick(null, 2, 2);
		assertEquals("Dranevik", BeaconSession.text(name, R.id.BeaconNameEditText));
		BeaconSession.handBack(session.config, name);
		UuidActivity uuid = session.open(2, UuidActivity.class);
		((ListView) uuid.findViewById(R.id.lvSltUuid)).performItemClick(null, 2, 2);
		// Item 2 of the UUID list gives the preset of thirty-two 8s.
		assertEquals("88888888888888888888888888888888", BeaconSession.text(uuid, R.id.UuidEditText));
	}

	@Test
	public void majorWheelsSpellTheNumberUpTo65535() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		MajorActivity major = session.open(3, MajorActivity.class);
		// Wheel i sets digit i, counting from the left, so setting each wheel to i + 1 spells
		// 12345.
		for (int i = 0; i < 5; i++)
			BeaconSession.scrollWheel(major, i, i + 1);
		assertEquals("12345", BeaconSession.text(major, R.id.tv_majorPicker));
		major.findViewById(R.id.MajorOkBtn).performClick();
		BeaconSession.idle();
		assertEquals(12345, session.beacon.major);
		assertEquals("12345", BeaconSession.text(major, R.id.major_context));

		// The wheels can spell 65535, the top of the 16-bit major range.
		int[] digits = {6, 5, 5, 3, 6};
		for (int i = 0; i < 5; i++)
			BeaconSession.scrollWheel(major, i, digits[i]);
		assertEquals("65535", BeaconSession.text(major, R.id.tv_majorPicker));
		// A '&' with 65535 still on the wheels leaves the confirmed 12345 in major_context.
		session.reply('&');
		assertEquals("12345", BeaconSession.text(major, R.id.major_context));
		BeaconSession.handBack(session.config, major);
		assertEquals("12345", session.configValue(3));
		assertTrue(BeaconSession.readRecord("config.txt").contains("Major:12345\r\n"));
	}

	@Test
	public void confirmedMinorReachesTheListAndConfigTxt() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		MinorActivity minor = session.open(4, MinorActivity.class);
		// Only the last two wheels are moved, and the result of 42 shows the first three read 0.
		BeaconSession.scrollWheel(minor, 3, 4);
		BeaconSession.scrollWheel(minor, 4, 2);
		minor.findViewById(R.id.MinorOkBtn).performClick();
		BeaconSession.idle();
		assertEquals(42, session.beacon.minor);
		// A '&' after the confirmed write does not undo the minor.
		session.reply('&');
		assertEquals("42", BeaconSession.text(minor, R.id.minor_context));
		BeaconSession.handBack(session.config, minor);
		assertEquals("42", session.configValue(4));
		assertTrue(BeaconSession.readRecord("config.txt").contains("Minor:42\r\n"));
	}

	@Test
	public void measuredPowerTakesThePickedValue() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		MsdpwrActivity msdpwr = session.open(5, MsdpwrActivity.class);
		// Wheel position 15 reads -45dBm.
		BeaconSession.scrollWheel(msdpwr, 0, 15);
		assertEquals("-45dBm", BeaconSession.text(msdpwr, R.id.tv_msdpwrPicker));
		msdpwr.findViewById(R.id.MsdpwrOkBtn).performClick();
		BeaconSession.idle();
		assertEquals(-45, session.beacon.msdpwr);
		// The wheel moves away, then a '&' arrives; the context keeps -45dBm, the last confirmed
		// value.
		BeaconSession.scrollWheel(msdpwr, 0, 0);
		session.reply('&');
		assertEquals("-45dBm", BeaconSession.text(msdpwr, R.id.msdpwr_context));
		BeaconSession.handBack(session.config, msdpwr);
		assertEquals("-45dBm", session.configValue(5));
		assertTrue(BeaconSession.readRecord("config.txt").contains("Msdpwr:-45\r\n"));
	}

	@Test
	public void txPowerShowsItsRangeAndTakesThePickedPower() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		TxpowerActivity txpower = session.open(6, TxpowerActivity.class);
		// Position 7 reads 4dBm. The range text under it follows the wheel before OK is tapped.
		BeaconSession.scrollWheel(txpower, 0, 7);
		assertEquals("4dBm", BeaconSession.text(txpower, R.id.tv_txpwrPicker));
		assertEquals("Covers about 60 m", BeaconSession.text(txpower, R.id.tv_coverRangeExpl));
		txpower.findViewById(R.id.TxpwrOkBtn).performClick();
		BeaconSession.idle();
		assertEquals(4, session.beacon.txpwr);
		BeaconSession.scrollWheel(txpower, 0, 0);
		// Moving to position 0 updates the range text at once, without any exchange with the
		// beacon.
		assertEquals("Covers about 2 m", BeaconSession.text(txpower, R.id.tv_coverRangeExpl));
		session.reply('&');
		assertEquals("4dBm", BeaconSession.text(txpower, R.id.txpwr_context));
		BeaconSession.handBack(session.config, txpower);
		assertEquals("4dBm", session.configValue(6));
		assertTrue(BeaconSession.readRecord("config.txt").contains("Txpwr:4\r\n"));
	}

	@Test
	public void intervalTakesThePickedValue() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		AdvIntervalActivity interval = session.open(7, AdvIntervalActivity.class);
		// Position 4 reads 500ms.
		BeaconSession.scrollWheel(interval, 0, 4);
		assertEquals("500ms", BeaconSession.text(interval, R.id.tv_advInterlPicker));
		interval.findViewById(R.id.AdvIntervalOkBtn).performClick();
		BeaconSession.idle();
		assertEquals(500, session.beacon.interval);
		BeaconSession.scrollWheel(interval, 0, 9);
		session.reply('&');
		assertEquals("500ms", BeaconSession.text(interval, R.id.advintvl_context));
		BeaconSession.handBack(session.config, interval);
		assertEquals("500ms", session.configValue(7));
		// config.txt stores the interval as a bare number, without the unit shown in the list.
		assertTrue(BeaconSession.readRecord("config.txt").contains("Interval:500\r\n"));
	}
}
