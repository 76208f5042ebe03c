package com.dranevik.beacon.configuration.v104;

/**
 * Reads the AD structures of an advertising record: a length byte, a type byte, then length - 1
 * data bytes. A zero length ends the record.
 */
public final class ParseLeAdvData {

	/**
	 * Returns the data bytes of the first structure of the given type, or null when there is none
	 * or the record is cut short before that structure ends.
	 */
	public static byte[] adv_report_parse(short type, byte[] scanRecord) {
		int index = 0;
		while (scanRecord != null && index < scanRecord.length) {
			int length = scanRecord[index] & 0xFF;
			if (length == 0 || index + length >= scanRecord.length) {
				return null;
			}
			if ((scanRecord[index + 1] & 0xFF) == type) {
				byte[] data = new byte[length - 1];
				System.arraycopy(scanRecord, index + 2, data, 0, length - 1);
				return data;
			}
			index += length + 1;
		}
		return null;
	}
}
