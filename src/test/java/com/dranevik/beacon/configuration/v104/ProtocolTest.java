package com.dranevik.beacon.configuration.v104;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** The rules under every job: BeaconCmdSend's frames, BeaconsInfo and ParseLeAdvData. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void framesAndChecksumsAsTheyReachTheCharacteristic() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		List<byte[]> writes = session.beacon.writes;
		int sent = writes.size();
		BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_ADVINTVL, "300");
		BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_MSDPWR, "-61");
		BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_MAJOR, "");
		BeaconCmdSend.sendUuidCommand("FDA50693A4E24FB1AFCFC6EB0764782");
		BeaconCmdSend.sendSystemCommand(BeaconCmdSend.SYSCMD_PASSWORD, "1234567890123");
		BeaconCmdSend.sendSystemCommand(BeaconCmdSend.SYSCMD_RESET, null);
		BeaconSession.idle();
		assertEquals(sent + 3, writes.size());
		assertEquals("$7\u0003300*07\r\n", new String(writes.get(sent), "UTF-8"));
		assertEquals("$4\u0003-61*1D\r\n", new String(writes.get(sent + 1), "UTF-8"));
		assertEquals("$0R*62\r\n", new String(writes.get(sent + 2), "UTF-8"));
	}

	@Test
	public void nameOf13To32BytesGoesOutInTwoWritesAndALongerOneSendsNothing() throws Exception {
		BeaconSession session = new BeaconSession();
		session.loggedIn();
		List<byte[]> writes = session.beacon.writes;
		int sent = writes.size();
		// 31 characters, 32 UTF-8 bytes: a 40-byte frame, the first 20 bytes at once.
		BeaconCmdSend.sendBeaconNameCommand("Küchenbeacon Haupteingang Nord2");
		assertEquals(sent + 1, writes.size());
		BeaconSession.idle();
		assertEquals(sent + 2, writes.size());
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(writes.get(sent));
		frame.write(writes.get(sent + 1));
		assertEquals(20, writes.get(sent + 1).length);
		assertEquals("$5 Küchenbeacon Haupteingang Nord2*15\r\n", frame.toString("UTF-8"));
		assertEquals("Küchenbeacon Haupteingang Nord2", session.beacon.name);

		// 32 characters, 33 UTF-8 bytes.
		BeaconCmdSend.sendBeaconNameCommand("Küchenbeacon Haupteingang Nord22");
		BeaconSession.idle();
		assertEquals(sent + 2, writes.size());
	}

	private static byte[] record(int[]... structures) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] structure : structures)
			for (int b : structure)
				out.write(b);
		return out.toByteArray();
	}

	private static int[] manufacturer(int major, int minor, int msdpwr) {
		int[] data = new int[27];
		data[0] = 26;
		data[1] = 0xFF;
		data[22] = major >> 8;
		data[23] = major & 0xFF;
		data[24] = minor >> 8;
		data[25] = minor & 0xFF;
		data[26] = msdpwr & 0xFF;
		return data;
	}

	private static int[] service(int length, int battery, int u, int txpwr, int interval) {
		int[] data = new int[length + 2];
		data[0] = length + 1;
		data[1] = 0x16;
		data[2] = battery;
		data[3] = u;
		data[length] = txpwr & 0xFF;
		data[length + 1] = interval;
		return data;
	}

	@Test
	public void isBeaconWantsManufacturerDataOf25AndServiceDataOf15WithU() {
		assertTrue(BeaconsInfo.isBeacon(record(manufacturer(1, 2, -59))));
		assertTrue(BeaconsInfo.isBeacon(record(service(15, 90, 'u', 0, 2), manufacturer(1, 2, -59))));
		assertFalse(BeaconsInfo.isBeacon(record(service(15, 90, 'v', 0, 2), manufacturer(1, 2, -59))));
		assertFalse(BeaconsInfo.isBeacon(record(service(14, 90, 'u', 0, 2), manufacturer(1, 2, -59))));
		int[] longer = manufacturer(1, 2, -59);
		longer[0] = 27;
		assertFalse(BeaconsInfo.isBeacon(record(longer, new int[] {0})));
		assertFalse(BeaconsInfo.isBeacon(record(service(15, 90, 'u', 0, 2))));
	}

	@Test
	public void scanRecordValuesReadUnsignedNumbersSignedBytesAndDefaults() {
		List<Object> info = BeaconsInfo.getBeaconInfoFromScanRecord(
				record(service(15, 200, 'u', -30, 0x82), manufacturer(0xFFFF, 0x8001, -61)));
		assertEquals(65535, info.get(1));
		assertEquals(32769, info.get(2));
		assertEquals(-61, info.get(3));
		assertEquals(-30, info.get(4));
		assertEquals(-12600, info.get(5));
		assertEquals(-56, info.get(6));

		info = BeaconsInfo.getBeaconInfoFromScanRecord(record(new int[] {2, 0x01, 0x06}));
		assertArrayEquals(new byte[16], (byte[]) info.get(0));
		assertEquals(BeaconCmdSend.DEF_MAJOR, info.get(1));
		assertEquals(BeaconCmdSend.DEF_MINOR, info.get(2));
		assertEquals(BeaconCmdSend.DEF_MSDPWR, info.get(3));
		assertEquals(BeaconCmdSend.DEF_TXPWR, info.get(4));
		assertEquals(BeaconCmdSend.DEF_ADVINTVL, info.get(5));
		assertEquals(0, info.get(6));
	}

	@Test
	public void advertisingStructuresEndAtAZeroLengthOrACutRecord() {
		byte[] twoNames = record(new int[] {2, 0x09, 'a'}, new int[] {2, 0x09, 'b'});
		assertArrayEquals(new byte[] {'a'}, ParseLeAdvData.adv_report_parse((short) 0x09, twoNames));
		assertNull(ParseLeAdvData.adv_report_parse((short) 0x16, twoNames));
		assertNull(ParseLeAdvData.adv_report_parse((short) 0x09, record(new int[] {0, 2, 0x09, 'a'})));
		assertNull(ParseLeAdvData.adv_report_parse((short) 0x09, record(new int[] {3, 0x09, 'a'})));
	}
}
