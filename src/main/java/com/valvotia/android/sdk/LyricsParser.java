/*
 * Parses a byte buffer holding a fixed-offset header block and a lyrics block into an array of
 * line times and an array of line strings. parse resets the header flags and lyrics info, then
 * runs ReadHeaderObjt, which checks the header tag, size and version and stores the encryption
 * flags and a 16-bit key value. Only if that succeeds does it run ReadLyricsObjt, which reads the
 * counts, the per-line times and the UTF-16LE line texts, XOR-decoding them with the key from
 * unscrambleHeaderValue when the encrypted flag is 1. Every multi-byte number is read
 * little-endian, and each step logs and returns 0 on success or 90001 on failure.
 */
package com.valvotia.android.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class LyricsParser {

	/**
	 * Holds the parsed header: version is filled from bytes 12 to 15 and encoding from bytes 24 to
	 * 27, while trackInfo and reserved are only set here with fresh default objects.
	 */
	private class FileHeader {
		byte[] version;
		private TrackInfo2 trackInfo;
		HeaderFlags encoding;
		@SuppressWarnings("unused")
		private ReservedFields reserved;

		private FileHeader() {
			version = new byte[4];
			trackInfo = new TrackInfo2();
			encoding = new HeaderFlags();
			reserved = new ReservedFields();}

		public void setTrackInfo(TrackInfo2 trackInfo) {
			this.trackInfo = trackInfo;}
		public void setReserved(ReservedFields reserved) {
			this.reserved = reserved;}}

	public class TrackInfo2 {
		@SuppressWarnings("unused")
		byte kind;
		@SuppressWarnings("unused")
		int size;
		@SuppressWarnings("unused")
		byte flags;

		public TrackInfo2() {
			kind = (byte)0;
			size = 0;
			flags = (byte)0;}}

	/**
	 * Flags read from the header: encrypted from byte 24, scheme from byte 25, and value as a
	 * little-endian 16-bit number from bytes 26 and 27. value is built by shifting into its
	 * current contents, so it must be zero before ReadHeaderObjt runs, which parse ensures by
	 * replacing the whole object.
	 */
	public class HeaderFlags {
		byte encrypted;
		byte scheme;
		int value;
		public HeaderFlags() {
			encrypted = (byte)0;
			scheme = (byte)0;
			value = 0;}}

	public class ReservedFields {
		@SuppressWarnings("unused")
		byte[] tag;
		@SuppressWarnings("unused")
		byte[] payload;
		public ReservedFields() {
			tag = new byte[2];
			payload = new byte[6];}}

	/**
	 * Counts from the lyrics block: lineCount from bytes 56 to 59, timeBase from bytes 64 and 65,
	 * and lineLength (bytes per text slot) from bytes 66 and 67. Each is accumulated by shifting,
	 * so parse replaces this object before every read.
	 */
	private class LyricsInfo {
		int lineCount;
		int timeBase;
		int lineLength;
		private LyricsInfo() {
			lineCount = 0;
			timeBase = 0;
			lineLength = 0;}}

	/**
	 * Eight-byte tags expected at offset 0 and offset 44, compared byte for byte with
	 * Arrays.equals.
	 */
	private static final byte[] headerMagic  = { 0x4D, 0x48, 0x44, 0x52, 0x4F, 0x42, 0x4A, 0x54 };
	private static final byte[] lyricsMagic  = { 0x4D, 0x4C, 0x52, 0x43, 0x4F, 0x42, 0x4A, 0x54 };
	private static final byte[] expectedVersion = { 0x32, 0x2E, 0x30, 0x30}; //'2.00'
	private FileHeader header;
	private LyricsInfo info;

	/**
	 * Results of the last parse that got past the line-count check. They are null until then and
	 * keep their old contents when an earlier step fails.
	 */
	private int  lineTimes[];
	private String lines[];

	/**
	 * The null assignments are overwritten at once, leaving a header with default parts, an empty
	 * LyricsInfo and no results yet.
	 */
	public LyricsParser() {
		header = null;
		info = null;
		lineTimes = null;
		lines = null;
		header = new FileHeader();
		header.setTrackInfo(new TrackInfo2());
		header.encoding = new HeaderFlags();
		header.setReserved(new ReservedFields());
		info = new LyricsInfo();
	}

	/**
	 * Validates the start of the buffer and stores the encryption fields into header. Each
	 * System.arraycopy is wrapped so that a too-short buffer becomes a logged 90001 instead of an
	 * exception.
	 */
	private int ReadHeaderObjt(byte[] data) {
		String message = "";
		if (data == null) {
			ResultLogger.log(90001);
			message = "ReadHeaderObjt:Data Parameter is Null Error.";
		} else if (data.equals("")) {
			ResultLogger.log(90001);
			message = "ReadHeaderObjt:Data Parameter is Blank Error.";
		} else {
			byte[] headerTag = new byte[8];

			try {
				System.arraycopy(data, 0, headerTag, 0, headerTag.length);
			} catch (IndexOutOfBoundsException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Header IndexOutOfBounds:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (ArrayStoreException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Header ArrayStore:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (NullPointerException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Header NullPointer:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			}

			if (!Arrays.equals(headerTag, headerMagic)) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt:Header Matching is Error.";
				ResultLogger.log(message);
				return 90001;
			}

			byte[] sizeV = new byte[4];
			int headerSize = 0;
			try {
				System.arraycopy(data, 8, sizeV, 0, sizeV.length);
			} catch (IndexOutOfBoundsException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Size IndexOutOfBounds:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (ArrayStoreException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Size ArrayStore:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (NullPointerException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Size NullPointer:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			}

			// Little-endian decode: the loop starts from the last byte and shifts left, and (b +
			// 256) % 256 maps a signed byte to 0..255, so -1 becomes 255. Bytes {0x2C, 0, 0, 0}
			// give 44, the only size accepted below.
			for (int i = 0; i < sizeV.length; i++) {
				headerSize = (headerSize << 8) + ((sizeV[(sizeV.length - 1 - i)] + 256) % 256);
			}

			if ((headerSize != 44)) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt:Header Size is Error.";
				ResultLogger.log(message);
				return 90001;
			}

			try {
				System.arraycopy(data, 12, header.version, 0, header.version.length);
			} catch (IndexOutOfBoundsException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Version IndexOutOfBounds:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (ArrayStoreException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Version ArrayStore:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (NullPointerException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Version NullPointer:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			}

			if (!Arrays.equals(header.version, expectedVersion)) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt:Version is Error.";
				ResultLogger.log(message);
				return 90001;
			}

			// Bytes 24 and 25 are indexed directly, so this guard protects those reads; a 26- or
			// 27-byte buffer passes it and then fails on the copy of bytes 26 and 27.
			if (data.length < 26) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt:Header Size is Error.";
				ResultLogger.log(message);
				return 90001;
			}

			header.encoding.encrypted = data[24];
			header.encoding.scheme = data[25];

			byte[] valueBytes = new byte[2];
			try {
				System.arraycopy(data, 26, valueBytes, 0, valueBytes.length);
			} catch (IndexOutOfBoundsException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Value IndexOutOfBounds:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (ArrayStoreException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Value ArrayStore:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (NullPointerException e) {
				ResultLogger.log(90001);
				message = "ReadHeaderObjt::Value NullPointer:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			}

			// Relies on value being zero on entry; bytes {0x34, 0x12} give 0x1234.
			for (int i = 0; i < valueBytes.length; i++) {
				header.encoding.value = (header.encoding.value << 8) + ((valueBytes[(valueBytes.length - 1 - i)] + 256) % 256);
			}
			ResultLogger.log(0);
			return 0;
		}
		ResultLogger.log(message);
		return 90001;
	}

	// Rearranges the 2-bit groups of the header value into the XOR key
	private int unscrambleHeaderValue() {
		// The eight 2-bit groups of value are permuted only when encrypted is non-zero and scheme
		// is 1; otherwise value is returned unchanged. Groups 0 and 7 stay put, and the pairs
		// (1,2), (3,4) and (5,6) swap, so 0x0010 (group 2 = 1) becomes 0x0004 (group 1 = 1). The
		// (byte) casts act on values 0 to 3 and change nothing.
		int encvalue = 0;
		if ((header.encoding.encrypted != (byte)0x0) && (header.encoding.scheme == (byte)01)) {
			byte xor0 = (byte)(header.encoding.value & 0x00003);

			int ti1 = (header.encoding.value & 0x00030) >> 4;
			int xor1 = (byte)ti1 << 2;

			int ti2 = (header.encoding.value & 0x0000C) >> 2;
			int xor2 = (byte)ti2 << 4;

			int ti3 = (header.encoding.value & 0x00300) >> 8;
			int xor3 = (byte)ti3 << 6;

			int ti4 = (header.encoding.value & 0x000C0) >> 6;
			int xor4 = (byte)ti4 << 8;

			int ti5 = (header.encoding.value & 0x03000) >> 12;
			int xor5 = (byte)ti5 << 10;

			int ti6 = (header.encoding.value & 0x00C00) >> 10;
			int xor6 = (byte)ti6 << 12;

			int ti7 = (header.encoding.value & 0x0C000) >> 14;
			int xor7 = (byte)ti7 << 14;

			encvalue = xor0 | xor1 | xor2 | xor3 | xor4 | xor5 | xor6 | xor7;

		} else {
			encvalue = header.encoding.value;
		}

		return(encvalue);
	}

	/**
	 * Reads the lyrics block using the key fields stored by ReadHeaderObjt, so it must run after
	 * that method succeeds. It uses this layout: the tag at 44, line count at 56, timeBase at 64
	 * and lineLength at 66. From offset 204 come one 2-byte time per line, then lineCount text
	 * slots of lineLength bytes each.
	 */
	private int ReadLyricsObjt(byte[] data) {
		String message = "";
		if (data == null) {
			ResultLogger.log(90001);
			message = "ReadLyricsObjt:Data Parameter is Null Error.";
		} else if (data.equals("")) {
			ResultLogger.log(90001);
			message = "ReadLyricsObjt:Data Parameter is Blank Error.";
		} else {
			byte[] lyricsTag = new byte[8];
			int lyricsSize = 0;
			try {
				System.arraycopy(data, 44, lyricsTag, 0, lyricsTag.length);
			} catch (IndexOutOfBoundsException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Lyrics IndexOutOfBounds:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (ArrayStoreException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Lyrics ArrayStore:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (NullPointerException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Lyrics NullPointer:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			}

			if (!Arrays.equals(lyricsTag, lyricsMagic)) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt:Header Matching is Error.";
				ResultLogger.log(message);
				return 90001;
			}

			byte[] sizeV = new byte[4];
			try {
				System.arraycopy(data, 52, sizeV, 0, sizeV.length);
			} catch (IndexOutOfBoundsException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Size IndexOutOfBounds:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (ArrayStoreException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Size ArrayStore:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (NullPointerException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Size NullPointer:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			}

			for (int i = 0; i < sizeV.length; i++) {
				lyricsSize = (lyricsSize << 8) + ((sizeV[(sizeV.length - 1 - i)] + 256) % 256);
			}

			byte[] lineCountBytes = new byte[4];
			try {
				System.arraycopy(data, 56, lineCountBytes, 0, lineCountBytes.length);
			} catch (IndexOutOfBoundsException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Allline IndexOutOfBounds:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (ArrayStoreException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Allline ArrayStore:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (NullPointerException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Allline NullPointer:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			}

			for (int i = 0; i < lineCountBytes.length; i++) {
				// After four shifts the result is a signed int, so a top byte of 0x80 or more
				// gives a negative lineTotal, which is rejected below.
				info.lineCount = (info.lineCount << 8) + ((lineCountBytes[(lineCountBytes.length - 1 - i)] + 256) % 256);
			}

			int oddLine = info.lineCount % 2;
			int lineTotal = info.lineCount;

			// Requires the time table to fit after offset 204; 10 lines need at least 224 bytes.
			// The long casts keep lineTotal * 2 from overflowing. Text slots are not covered here
			// and fail later on their copy instead.
			if ((lineTotal < 0) || ((lineTotal > 0) && ((long) lineTotal * 2 > (long) data.length - 204L))) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt:Line Count is Error.";
				ResultLogger.log(message);
				return 90001;
			}

			lineTimes = new int[lineTotal];
			lines = new String[lineTotal];

			// The key is computed once and used for both the times and the texts.
			int encvalue = unscrambleHeaderValue();

			byte[] wordBytes = new byte[2];
			try {
				System.arraycopy(data, 64, wordBytes, 0, wordBytes.length);
			} catch (IndexOutOfBoundsException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::TimeInfo IndexOutOfBounds:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (ArrayStoreException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::TimeInfo ArrayStore:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (NullPointerException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::TimeInfo NullPointer:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			}

			for (int i = 0; i < wordBytes.length; i++) {
				info.timeBase = (info.timeBase << 8) + ((wordBytes[(wordBytes.length - 1 - i)] + 256) % 256);
			}

			try {
				System.arraycopy(data, 66, wordBytes, 0, wordBytes.length);
			} catch (IndexOutOfBoundsException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Oneline IndexOutOfBounds:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (ArrayStoreException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Oneline ArrayStore:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			} catch (NullPointerException e) {
				ResultLogger.log(90001);
				message = "ReadLyricsObjt::Online NullPointer:" + e.getMessage();
				ResultLogger.log(message);
				return 90001;
			}

			for (int i = 0; i < wordBytes.length; i++) {
				info.lineLength = (info.lineLength << 8) + ((wordBytes[(wordBytes.length - 1 - i)] + 256) % 256);
			}

			int wrapCount = 0;
			int rawTime = 0;
			int previousTime = 0;
			// rawTime is accumulated by shifting, which is why it is reset to zero at the end of
			// every pass.
			for (int i = 0; i < lineTotal; i++) {
				try {
					System.arraycopy(data, 204 + i * 2, wordBytes, 0, wordBytes.length);
				} catch (IndexOutOfBoundsException e) {
					ResultLogger.log(90001);
					message = "ReadLyricsObjt::Data IndexOutOfBounds:" + e.getMessage();
					ResultLogger.log(message);
					return 90001;
				} catch (ArrayStoreException e) {
					ResultLogger.log(90001);
					message = "ReadLyricsObjt::Data ArrayStore:" + e.getMessage();
					ResultLogger.log(message);
					return 90001;
				} catch (NullPointerException e) {
					ResultLogger.log(90001);
					message = "ReadLyricsObjt::Data NullPointer:" + e.getMessage();
					ResultLogger.log(message);
					return 90001;
				}

				for (int j = 0; j < wordBytes.length; j++) {
					rawTime = (rawTime << 8) + ((wordBytes[(wordBytes.length - 1 - j)] + 256) % 256);
				}

				// Decoding applies only when encrypted is exactly 1, although
				// unscrambleHeaderValue permutes for any non-zero flag with scheme 1.
				if (header.encoding.encrypted == (byte)0x01) {
					rawTime ^= encvalue;
				}

				// 16-bit times wrap around; add 65536 per wrap to keep them ascending
				int time;
				// With a previous time of 65000 and a raw value of 100, wrapCount rises to 1 and
				// time becomes 65636. wrapCount is never reset, so every later line keeps that
				// offset.
				do {
					time = rawTime + wrapCount * 65536;
					if (previousTime <= time) {
						break;
					}
					wrapCount++;
				} while (previousTime > time);

				// The stored value is ten times the unwrapped count; previousTime keeps the
				// unscaled value for the next comparison.
				lineTimes[i] = (time * 10);
				previousTime = time;
				rawTime = 0;
			}

			// One 66-byte buffer is reused for every line, so a lineLength above 66 makes the copy
			// throw and the parse returns 90001.
			byte[] lineBytes = new byte[66];
			for (int i = 0; i < info.lineCount; i++) {
				try {
					System.arraycopy(data, 204 + lineTotal * 2 + i * info.lineLength, lineBytes, 0, info.lineLength);
				} catch (IndexOutOfBoundsException e) {
					ResultLogger.log(90001);
					message = "ReadLyricsObjt::Data2 IndexOutOfBounds:" + e.getMessage();
					ResultLogger.log(message);
					return 90001;
				} catch (ArrayStoreException e) {
					ResultLogger.log(90001);
					message = "ReadLyricsObjt::Data2 ArrayStore:" + e.getMessage();
					ResultLogger.log(message);
					return 90001;
				} catch (NullPointerException e) {
					ResultLogger.log(90001);
					message = "ReadLyricsObjt::Data2 NullPointer:" + e.getMessage();
					ResultLogger.log(message);
					return 90001;
				}

				int count = 0;
				if (header.encoding.encrypted == (byte)0x01) {
					int limit = info.lineLength;
					int pos = 0;
					// Walks 2-byte UTF-16 units and stops on a raw 00 00 unit before decoding it.
					// Each unit's low byte is XORed with the key's low byte and its high byte with
					// the key's high byte, and count ends as the number of decoded bytes.
					while (pos < limit) {
						int low = (lineBytes[pos] & 0xff);
						int high = (lineBytes[pos + 1] & 0xff);

						if ((low == 0x00) && (high == 0x00)) {
							break;
						}

						lineBytes[pos] ^= encvalue & 0xff;
						lineBytes[pos + 1] ^= ((encvalue & 0xff00) >> 8);
						pos += 2;
						count = pos;
					}

					// When the walk used the whole slot without meeting a terminator, a 00 00 pair
					// is written just after it if the buffer has room; the string below is bounded
					// by count and does not read that pair.
					if ((count == info.lineLength) && (count + 1 < lineBytes.length)) {
						lineBytes[count] = 0;
						lineBytes[count + 1] = 0;
					}

				} else {
					// the byte counter stops at the first null terminator of the line
					while ((count + 1 < info.lineLength) && ((lineBytes[count] != 0) || (lineBytes[count + 1] != 0))) {
						// For lineLength 6 and bytes 41 00 42 00 00 00, count stops at 4 and the
						// text is "AB"; an odd trailing byte is never counted.
						count += 2;
					}
				}

				try {
					// count only grows in steps of 2, so every decoded UTF-16 unit is whole.
					lines[i] = new String(lineBytes, 0, count, "UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					ResultLogger.log(90001);
					message = "ReadLyricsObjt::Exception:" + e.getMessage();
					ResultLogger.log(message);
					return 90001;
				}
				// replaceAll treats its argument as a regex, and "\r\n" matches only a carriage
				// return directly followed by a line feed, so lone CR or LF characters stay.
				lines[i] = lines[i].replaceAll("\r\n", "");
			}
			ResultLogger.log(0);
			return 0;
		}
		ResultLogger.log(message);
		return 90001;
	}

	/**
	 * Returns 0 only when both reads succeed. Fresh HeaderFlags and LyricsInfo are needed because
	 * their numbers are built by shifting into existing values, so a second parse without them
	 * would mix in the first buffer's numbers. version needs no reset because it is overwritten in
	 * full.
	 */
	public int parse(byte[] data) {
		String message = "";
		if (data == null) {
			ResultLogger.log(90001);
			message = "getSyncData:Data Parameter is Null Error.";
		} else if (data.equals("")) {
			ResultLogger.log(90001);
			message = "getSyncData:Data Parameter is Blank Error.";
		} else {
			header.encoding = new HeaderFlags();
			info = new LyricsInfo();
			int ret = ReadHeaderObjt(data);
			if (ret != 0) {
				return ret;
			}

			ret = ReadLyricsObjt(data);
			if (ret != 0) {
				return ret;
			}
			ResultLogger.log(0);
			return 0;
		}
		ResultLogger.log(message);
		return 90001;
	}

	/**
	 * Returns the parser's own array, not a copy, so changes made by the caller show in later
	 * calls until the next parse replaces it.
	 */
	public int[] getLineTimes() {
		return lineTimes;
	}

	/**
	 * Shared the same way as getLineTimes; a slot that starts with a 00 00 unit yields an empty
	 * string.
	 */
	public String[] getLines() {
		return lines;
	}
}
